/*
 * Starts a GameHost and prints the weaponarts items, each registered payload type with its
 * direction, and the key mappings, then scripts one fight. A player joins at the origin holding an
 * iron sword, and a zombie spawns 4 blocks away along +Z. The player uses the sword_wave_rune from
 * the off hand, and the chat message this leaves is printed. The attack key is then pressed, the
 * host ticks three times, draws one frame from the player's eyes at partial tick 0.5, and ticks
 * ten more times. The zombie's health is printed before and after, along with the vertex and item
 * counts the frame drew.
 */
package tw.solnerel.weaponarts.example;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.GameHost;

/**
 * Plays the host's part: loads Weapon Arts in the stand-in game, learns a sword wave from its rune and swings it
 * at a zombie.
 */
public final class ExampleFight {
    private ExampleFight() {
    }

    public static void main(String[] args) {
        GameHost host = GameHost.start();

        System.out.println("Items:");
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if ("weaponarts".equals(id.getNamespace())) {
                System.out.println("  " + id);
            }
        }
        System.out.println("Payload types:");
        PayloadRegistrar.REGISTERED.forEach((id, registration) ->
                System.out.println("  " + id + (registration.toServer() ? " (to the server)" : " (to the client)")));
        System.out.println("Key mappings:");
        for (KeyMapping key : GameHost.keyMappings()) {
            System.out.println("  " + key.getName() + " = " + (char) key.getDefaultKeyCode());
        }

        ServerPlayer player = host.join(0.0, 0.0, 0.0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // At z = 4 the zombie lies along the player's look, which is (0, 0, 1) while both rotation
        // angles stay 0.
        Zombie zombie = host.spawn(new Zombie(host.level), 0.0, 0.0, 4.0);

        ItemStack rune = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("weaponarts", "sword_wave_rune")));
        player.setItemInHand(InteractionHand.OFF_HAND, rune);
        rune.use(host.level, player, InteractionHand.OFF_HAND);
        System.out.println("After the rune: " + player.getLastMessage().getString());

        System.out.println("Zombie health before: " + zombie.getHealth());
        host.press(host.minecraft.options.keyAttack);
        host.tick(3);
        host.renderFrame(player.getEyePosition(), 0.5F);
        host.tick(10);
        System.out.println("Zombie health after: " + zombie.getHealth());
        System.out.println("Frame drawn: " + BufferUploader.verticesDrawn + " vertices, "
                + host.minecraft.getItemRenderer().itemsDrawn + " items");
    }
}
