// Stand-in for Minecraft 1.21.1 (not the game): draws item models; the stand-in counts the items drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class ItemRenderer {
    public int itemsDrawn;
    /** Where the last item was drawn: the pose's origin (relative to the camera). */
    public Vector3f lastDrawnAt;
    /** The overlay the last item was drawn with. */
    public int lastOverlay;

    /**
     * Ignores light, context, level and seed, which the game uses.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int seed) {
        if (!stack.isEmpty()) {
            itemsDrawn++;
            lastDrawnAt = poseStack.last().pose().getTranslation(new Vector3f());
            lastOverlay = overlay;
        }
    }
}
