/*
 * Draws one vanilla sword item for a flying sword, posed at end relative to start and turned along
 * dir, into the client's shared buffer source. Calls to render only queue geometry and set a
 * static queued flag, so flush must follow to end the batch; flush does nothing if no sword was
 * queued since the last flush.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class VanillaFlyingSwordRenderer {

    /**
     * Packed light value passed to renderStatic for every sword.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Set by render after queuing and cleared by flush, shared by all calls.
     */
    private static boolean queued;

    private VanillaFlyingSwordRenderer() {
    }

    static void render(
            Vec3 start,
            Vec3 end,
            Vec3 dir,
            int color,
            int index,
            int formation,
            int level,
            int delay,
            int age) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || start == null || end == null || dir == null) {
            return;
        }

        // Swords closer than 1.55 blocks to start are not drawn, and a near-zero dir would leave
        // normalize and the angles without meaning.
        double distance = start.distanceTo(end);
        if (distance < 1.55D) {
            return;
        }
        if (dir.lengthSqr() < 0.000001D) {
            return;
        }

        Vec3 forward = dir.normalize();
        PoseStack pose = new PoseStack();
        pose.pushPose();
        pose.translate(end.x - start.x, end.y - start.y, end.z - start.z);

        // Yaw about Y, then pitch about X, aim the model along forward. The clamp keeps asin in
        // range when rounding pushes forward.y past ±1. The fixed 90° and 45° turns then orient
        // the item model relative to that axis.
        double yaw = Math.atan2(forward.x, forward.z);
        double pitch = -Math.asin(Math.max(-1.0D, Math.min(1.0D, forward.y)));
        pose.mulPose(Axis.YP.rotation((float) yaw));
        pose.mulPose(Axis.XP.rotation((float) pitch));
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(45.0F));

        // Level 1 or below gives 0.52, level 2 gives 0.59 and higher levels give 0.66. For
        // example, level 2 with a delay in formation 1 gives 0.59 × 0.88 × 1.08 ≈ 0.561, before
        // the ±2.5% pulse.
        float scale = level <= 1 ? 0.52F : level == 2 ? 0.59F : 0.66F;
        if (delay > 0) {
            scale *= 0.88F;
        }
        if (formation == 1) {
            scale *= 1.08F;
        }
        // Slight pulsing so swords in flight don't look static.
        scale *= 1.0F + (float) Math.sin(age * 0.12D + index * 0.43D) * 0.025F;
        pose.scale(scale, scale, scale);

        Item sword = color == 0
                ? Items.GOLDEN_SWORD
                : color == 1 ? Items.DIAMOND_SWORD : color == 2 ? Items.NETHERITE_SWORD : Items.IRON_SWORD;
        ItemStack stack = sword.getDefaultInstance();
        ItemRenderer renderer = mc.getItemRenderer();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        renderer.renderStatic(
                stack,
                ItemDisplayContext.NONE,
                FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                pose,
                buffers,
                mc.level,
                index * 31 + formation * 997);
        queued = true;
        pose.popPose();
    }

    static void flush() {
        if (!queued) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.renderBuffers().bufferSource().endBatch();
        }
        queued = false;
    }
}
