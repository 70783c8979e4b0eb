/*
 * Draws one flying sword as a vanilla sword item model. The model is placed at target, expressed
 * relative to origin, and turned to face outDirection; its size depends on level, delay, formation
 * and a small wobble. Calling render sets a static flag; flush reads it to end the shared batch
 * once, after all swords are queued.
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

/**
 * Flying swords drawn with vanilla sword item models. Rendered swords are queued in the shared buffer
 * source and drawn together by {@link #flush()}.
 */
final class VanillaFlyingSwordRenderer {
	/**
	 * Packed light coordinate passed to renderStatic instead of sampled world light.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/**
	 * Static state shared by every caller: render sets it after queueing, and flush clears it.
	 */
	private static boolean queued;

	private VanillaFlyingSwordRenderer() {}

	static void render(Vec3 origin, Vec3 target, Vec3 outDirection, int color, int slot,
			int formation, int level, int delay, double age) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || origin == null || target == null || outDirection == null) return;
		double distance = origin.distanceTo(target);
		// Swords within 1.55 blocks of the origin are not drawn.
		if (distance < 1.55D) return;
		double directionLengthSqr = outDirection.lengthSqr();
		if (directionLengthSqr < 0.000001D) return;
		Vec3 direction = outDirection.normalize();

		PoseStack pose = new PoseStack();
		pose.pushPose();
		pose.translate(target.x - origin.x, target.y - origin.y, target.z - origin.z);
		double yaw = Math.atan2(direction.x, direction.z);
		// The clamp stops rounding slightly past ±1 from making asin return NaN.
		double pitch = -Math.asin(Math.max(-1.0D, Math.min(1.0D, direction.y)));
		pose.mulPose(Axis.YP.rotation((float) yaw));
		pose.mulPose(Axis.XP.rotation((float) pitch));
		// The fixed 90° and 45° turns align the flat item model's diagonal blade with the flight
		// direction.
		pose.mulPose(Axis.XP.rotationDegrees(90.0F));
		pose.mulPose(Axis.ZP.rotationDegrees(45.0F));

		// Example: level 2, delay 3, formation 1 gives 0.59 * 0.88 * 1.08 ≈ 0.561, then a ±2.5%
		// wave.
		float scale;
		if (level <= 1) scale = 0.52F;
		else if (level == 2) scale = 0.59F;
		else scale = 0.66F;
		if (delay > 0) scale *= 0.88F;
		if (formation == 1) scale *= 1.08F;
		float waveScale = 1.0F + (float) Math.sin(age * 0.12D + slot * 0.43D) * 0.025F;
		scale *= waveScale;
		pose.scale(scale, scale, scale);

		// Colours 0, 1 and 2 select gold, diamond and netherite; any other value uses iron.
		Item swordModel = color == 0 ? Items.GOLDEN_SWORD
				: color == 1 ? Items.DIAMOND_SWORD
				: color == 2 ? Items.NETHERITE_SWORD
				: Items.IRON_SWORD;
		ItemStack stack = swordModel.getDefaultInstance();
		ItemRenderer itemRenderer = minecraft.getItemRenderer();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		// The last argument is a seed built from slot and formation.
		itemRenderer.renderStatic(stack, ItemDisplayContext.NONE, FULL_BRIGHT,
				OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, slot * 31 + formation * 997);
		queued = true;
		pose.popPose();
	}

	/**
	 * endBatch draws everything pending in the shared buffer source, not only swords. Without a
	 * level the batch is skipped, but the flag is still cleared.
	 */
	static void flush() {
		if (!queued) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null) {
			minecraft.renderBuffers().bufferSource().endBatch();
		}
		queued = false;
	}
}
