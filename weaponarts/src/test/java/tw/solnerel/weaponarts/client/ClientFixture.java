package tw.solnerel.weaponarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import standin.GameHost;

/** A fresh world: one player at the origin, looking along +z with an iron sword inscribed by the given runes. */
final class ClientFixture {
    final GameHost host;
    final ServerPlayer player;
    /**
     * Off the origin on purpose; the draws are relative to this camera, and lastMesh and lastItem
     * add it back to get world positions.
     */
    Vec3 camera = new Vec3(4.0, 6.0, -8.0);
    float partialTick = 0.5F;
    /**
     * The items drawn by the last frame.
     */
    int items;

    ClientFixture(String... runes) {
        host = GameHost.start();
        player = host.join(0.0, 0.0, 0.0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        for (String rune : runes) {
            use(rune);
        }
    }

    /** Uses one of the mod's items from the off hand; a rune inscribes the sword in the main hand. */
    void use(String id) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("weaponarts", id)));
        // Used from the off hand so the main hand keeps the sword a rune inscribes.
        player.setItemInHand(InteractionHand.OFF_HAND, stack);
        stack.use(host.level, player, InteractionHand.OFF_HAND);
    }

    Zombie zombie(double x, double z) {
        return host.spawn(new Zombie(host.level), x, 0.0, z);
    }

    /** Draws a frame and returns the vertices it drew; {@link #items} keeps the items it drew. */
    long frame() {
        // Both counters only grow, so a frame's share is the difference taken around it.
        long vertices = BufferUploader.verticesDrawn;
        items = host.minecraft.getItemRenderer().itemsDrawn;
        // Cleared so that lastMesh reports only this frame's mesh, and nothing if the frame drew
        // none.
        BufferUploader.lastDrawn = null;
        host.renderFrame(camera, partialTick);
        items = host.minecraft.getItemRenderer().itemsDrawn - items;
        return BufferUploader.verticesDrawn - vertices;
    }

    /** The vertices of the last mesh drawn, in the world. */
    List<Vec3> lastMesh() {
        // Empty when the last frame drew no mesh: anyMatch on it fails, but allMatch passes.
        return BufferUploader.lastDrawn == null ? List.of()
                : BufferUploader.lastDrawn.positions().stream().map(p -> camera.add(p.x, p.y, p.z)).toList();
    }

    /** Where the last item was drawn, in the world. */
    Vec3 lastItem() {
        var at = host.minecraft.getItemRenderer().lastDrawnAt;
        // The renderer records the position relative to the camera.
        return camera.add(at.x, at.y, at.z);
    }

    /** A frame drawn now and after each of the next ticks shows something, until the last: then nothing. */
    void assertDrawsFor(int ticks) {
        // assertDrawsFor(10): frames after 0 to 9 ticks must draw, the frame after 10 ticks must
        // not.
        for (int tick = 0; tick < ticks; tick++) {
            assertTrue(frame() > 0, "nothing drawn after " + tick + " ticks");
            host.tick(1);
        }
        assertEquals(0, frame(), "still drawn after " + ticks + " ticks");
    }
}
