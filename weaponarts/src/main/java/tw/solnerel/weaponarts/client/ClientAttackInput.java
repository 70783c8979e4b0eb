/*
 * Sends one attack-intent packet to the server each time the attack key goes from released to held
 * while a player exists and no screen is open, so holding the key down sends nothing more.
 */
package tw.solnerel.weaponarts.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tw.solnerel.weaponarts.WeaponArts;
import tw.solnerel.weaponarts.network.AttackIntentPayload;

@EventBusSubscriber(modid = WeaponArts.MOD_ID, value = Dist.CLIENT)
public final class ClientAttackInput {
    private ClientAttackInput() {
    }

    /**
     * Key state from the previous client tick, compared with the current state to detect the press
     * edge.
     */
    private static boolean wasAttackDown = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        boolean attackDown = minecraft.player != null
                && minecraft.screen == null
                && minecraft.options.keyAttack.isDown();

        if (attackDown && !wasAttackDown) {
            PacketDistributor.sendToServer(new AttackIntentPayload());
        }

        wasAttackDown = attackDown;
    }
}
