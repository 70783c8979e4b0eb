/*
 * Each client tick, turns buffered presses of three custom key mappings into intent packets for
 * the server, one packet per press, but only while a player exists and no screen is open.
 */
package tw.solnerel.weaponarts.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tw.solnerel.weaponarts.WeaponArts;
import tw.solnerel.weaponarts.network.CycleTechniqueIntentPayload;
import tw.solnerel.weaponarts.network.GetsugaIntentPayload;
import tw.solnerel.weaponarts.network.GoldenBellIntentPayload;

@EventBusSubscriber(modid = WeaponArts.MOD_ID, value = Dist.CLIENT)
public final class ClientDefenseInput {
    private ClientDefenseInput() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }

        // consumeClick returns true once per buffered press, so each loop sends a packet for every
        // press since the last tick rather than just one.
        while (ModKeyMappings.GOLDEN_BELL.consumeClick()) {
            PacketDistributor.sendToServer(new GoldenBellIntentPayload());
        }

        // Within one tick the packets always go out in this order: golden bell, then cycle
        // technique, then getsuga.
        while (ModKeyMappings.CYCLE_TECHNIQUE.consumeClick()) {
            PacketDistributor.sendToServer(new CycleTechniqueIntentPayload());
        }

        while (ModKeyMappings.GETSUGA_TENSHO.consumeClick()) {
            PacketDistributor.sendToServer(new GetsugaIntentPayload());
        }
    }
}
