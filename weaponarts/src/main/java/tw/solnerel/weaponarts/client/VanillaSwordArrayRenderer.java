/*
 * Draws sword-array casts in the world as vanilla sword item models during a level render stage.
 * For each ordinary cast it builds a plane across the cast's forward direction and lays 1000
 * logical slots on it in a style-specific pattern. It then draws a distance-thinned subset, where
 * each sword first eases out from the origin to its slot and later flies to the target. Finisher
 * casts instead draw one large sword. Every sword goes into the shared buffer source, which is
 * flushed once after all casts and only if something was drawn.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class VanillaSwordArrayRenderer {
    /**
     * Slot count per cast; the layout and launch maths in swordSlot and swordLaunchDelay assume
     * indices 0..999.
     */
    private static final int LOGICAL_SWORDS = 1000;
    /**
     * Packed light handed to every sword so the array ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private VanillaSwordArrayRenderer() {
    }

    public static void render(RenderLevelStageEvent event, List<ClientHundredSwordVisual.Cast> casts) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || casts == null || casts.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        ItemRenderer itemRenderer = minecraft.getItemRenderer();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        boolean rendered = false;

        for (ClientHundredSwordVisual.Cast cast : casts) {
            if (cast.finisher) {
                rendered |= renderFinisher(poseStack, camera, itemRenderer, buffers, minecraft, cast);
                continue;
            }

            // Builds a basis perpendicular to forward: horizontal = forward × up, vertical =
            // horizontal × forward. When forward is nearly vertical the cross product is near
            // zero, so +X is used instead of normalizing a degenerate vector.
            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 horizontal = cast.forward.cross(up);
            horizontal = horizontal.lengthSqr() < 0.00001D ? new Vec3(1.0D, 0.0D, 0.0D) : horizontal.normalize();
            Vec3 vertical = horizontal.cross(cast.forward).normalize();
            // The array centre sits 2.35 blocks behind the cast origin along forward and 0.58 up
            // along vertical.
            Vec3 origin = cast.origin.subtract(cast.forward.scale(2.35D)).add(vertical.scale(0.58D));
            double cameraDistance = camera.distanceTo(origin);
            int stride = swordRenderStride(cameraDistance);
            ItemStack rendererStack = itemForStyle(cast.style).getDefaultInstance();
            // With stride 4, indices 0, 4, 8, … 996 are drawn, so the layout keeps its full extent
            // while fewer swords are submitted.
            for (int index = 0; index < LOGICAL_SWORDS; index += stride) {
                Vec3 slot = swordSlot(origin, horizontal, vertical, index, cast.style);
                Vec3 outward = cast.target.subtract(slot);
                // The length is floored so a slot lying exactly on the target does not divide by
                // zero.
                double outwardLength = Math.sqrt(Math.max(0.000001D, outward.lengthSqr()));
                outward = outward.scale(1.0D / outwardLength);
                Vec3 position = swordPosition(origin, horizontal, vertical, cast.style, index, cast.renderAge(), cast.target);
                // Swords within 1.7 blocks of the camera are skipped so none fill the view.
                if (camera.distanceTo(position) < 1.7D) {
                    continue;
                }
                renderSword(poseStack, camera, itemRenderer, buffers, minecraft, rendererStack, position, outward, index, 0.46F);
                rendered = true;
            }
        }

        // Flushing only when a sword was queued avoids an empty batch flush for casts that drew
        // nothing.
        if (rendered) {
            buffers.endBatch();
        }
    }

    private static boolean renderFinisher(
            PoseStack poseStack,
            Vec3 camera,
            ItemRenderer itemRenderer,
            MultiBufferSource.BufferSource buffers,
            Minecraft minecraft,
            ClientHundredSwordVisual.Cast cast) {
        // A finisher is drawn from age 1 up to maxLife and only before its impact age is set. From
        // age 12 on, it disappears once its progress reaches 1.
        if (cast.age < 1 || cast.age > cast.maxLife || cast.finisherImpactAge() >= 0 || cast.age >= 12 && cast.finisherProgress() >= 1.0D) {
            return false;
        }

        Vec3 position = cast.finisherCurrentPosition();
        Vec3 direction = cast.finisherDirection();
        // A fixed seed of 7777 and a scale of 4.8, against 0.46 for array swords, make the
        // finisher one large blade.
        renderSword(poseStack, camera, itemRenderer, buffers, minecraft, itemForStyle(cast.style).getDefaultInstance(), position, direction, 7777, 4.8F);
        return true;
    }

    private static void renderSword(
            PoseStack poseStack,
            Vec3 camera,
            ItemRenderer itemRenderer,
            MultiBufferSource buffers,
            Minecraft minecraft,
            ItemStack itemStack,
            Vec3 position,
            Vec3 direction,
            int seed,
            float scale) {
        poseStack.pushPose();
        // The pose stack is camera-relative here, so the world position is offset by the camera
        // position.
        poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);

        // Yaw comes from atan2(x, z) and pitch from asin(y). y is clamped to [-1, 1] so rounding
        // on a unit direction cannot produce NaN.
        double yaw = Math.atan2(direction.x, direction.z);
        double pitch = -Math.asin(Math.max(-1.0D, Math.min(1.0D, direction.y)));
        poseStack.mulPose(Axis.YP.rotation((float) yaw));
        poseStack.mulPose(Axis.XP.rotation((float) pitch));
        // The fixed 90° and 45° turns, applied after aiming, set how the flat item model lies
        // relative to the aim direction.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(45.0F));
        poseStack.scale(scale, scale, scale);
        // Each sword is drawn with the NONE display context, full-bright light and the caller's
        // seed.
        itemRenderer.renderStatic(itemStack, ItemDisplayContext.NONE, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffers, minecraft.level, seed);

        poseStack.popPose();
    }

    /**
     * Styles 1–3 pick netherite, diamond and gold; style 0 and any unknown value give iron.
     */
    private static Item itemForStyle(int style) {
        return switch (style) {
            case 1 -> Items.NETHERITE_SWORD;
            case 2 -> Items.DIAMOND_SWORD;
            case 3 -> Items.GOLDEN_SWORD;
            default -> Items.IRON_SWORD;
        };
    }

    /**
     * Integer division sets the stride. Under 5 blocks, 1000/220 = 4, so 250 swords are drawn;
     * under 14 blocks, 1000/160 = 6, so 167 are drawn; farther away, 1000/100 = 10, so 100 are
     * drawn.
     */
    static int swordRenderStride(double cameraDistance) {
        int visibleAtMost = cameraDistance < 5.0D ? 220 : cameraDistance < 14.0D ? 160 : 100;
        return Math.max(1, LOGICAL_SWORDS / visibleAtMost);
    }

    /**
     * Each group of 50 indices launches 2 ticks after the previous one, plus a 0–4 tick stagger
     * inside the group. For example, index 123 gives 44 + 2·2 + 3 = 51.
     */
    static int swordLaunchDelay(int index) {
        return 44 + (index / 50) * 2 + ((index % 50) % 5);
    }

    static Vec3 swordPosition(Vec3 origin, Vec3 horizontal, Vec3 vertical, int style, int index, double age, Vec3 target) {
        Vec3 slot = swordSlot(origin, horizontal, vertical, index, style);
        int launchDelay = swordLaunchDelay(index);
        if (age < launchDelay) {
            // Gathering phase: index i starts moving after 4 + (i % 17)·0.12 ticks and takes 18
            // ticks. The latest sword settles by about 23.9, well before the earliest launch at
            // 44, so every sword reaches its slot before it leaves.
            double progress = smooth(clamp((age - 4.0D - index % 17 * 0.12D) / 18.0D));
            return origin.lerp(slot, progress);
        }

        // Launch speed per unit of age by style; styles 3 and unknown share 1.62.
        double launchSpeed = switch (style) {
            case 1 -> 1.48D;
            case 2 -> 1.75D;
            case 3 -> 1.62D;
            default -> 1.62D;
        };
        double travelLength = Math.sqrt(Math.max(0.000001D, target.distanceToSqr(slot)));
        // Dividing distance covered by the path length gives each sword the same speed whatever
        // its distance to the target. The clamped value is then eased by smooth.
        return slot.lerp(target, smooth(clamp((age - launchDelay) * launchSpeed / travelLength)));
    }

    static Vec3 swordSlot(Vec3 origin, Vec3 horizontal, Vec3 vertical, int index, int style) {
        // Style 0: 20 rings of 50 slots. The radius grows 0.27 per ring, from 1.05 to 6.18 for
        // ring 19, and each ring's start angle is turned by π/25 per ring.
        if (style == 0) {
            int ring = index / 50;
            int slotIndex = index % 50;
            double radius = 1.05D + ring * 0.27D;
            double theta = (Math.PI * 2.0D * slotIndex / 50.0D) + ring * Math.PI / 25.0D;
            return origin.add(horizontal.scale(Math.cos(theta) * radius)).add(vertical.scale(Math.sin(theta) * radius));
        }

        // Style 1: a 32-wide grid centred on 15.5 with spacing 0.34. It is rotated by summing and
        // differencing x and y and scaled by 0.72, giving a diamond. A small sine term jitters
        // each sword, and the last row (31) holds only columns 0–7.
        if (style == 1) {
            int row = index / 32;
            int col = index % 32;
            double rawX = (col - 15.5D) * 0.34D;
            double rawY = (row - 15.5D) * 0.34D;
            double x = (rawX - rawY) * 0.72D + Math.sin(index * 1.73D) * 0.1D;
            double y = (rawX + rawY) * 0.72D - Math.sin(index * 1.73D) * 0.04D;
            return origin.add(horizontal.scale(x)).add(vertical.scale(y));
        }

        // Style 2: a spiral whose radius grows linearly from 0.55 at index 0 to 6.8 at index 999,
        // turning 0.205 rad per index.
        if (style == 2) {
            double depthPhase = index / (double) (LOGICAL_SWORDS - 1);
            double radius = 0.55D + depthPhase * 6.25D;
            double theta = index * 0.205D;
            return origin.add(horizontal.scale(Math.cos(theta) * radius)).add(vertical.scale(Math.sin(theta) * radius));
        }

        // Style 3 and any other value: 40 rows of 25. across runs from -1 to 1, and the row width
        // grows 0.11 per row. Height starts 2.15 below the centre, rises 0.18 per row and bulges
        // at mid-row; for example, row 0, column 12 lands at lateral 0, arc -1.81.
        int row = index / 25;
        int col = index % 25;
        double across = (col - 12.0D) / 12.0D;
        double lateral = across * (1.15D + row * 0.11D);
        double arc = -2.15D + row * 0.18D + (1.0D - across * across) * (0.34D + row * 0.009D);
        return origin.add(horizontal.scale(lateral)).add(vertical.scale(arc));
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Smoothstep 3v² − 2v³ maps 0, 0.5 and 1 to themselves with zero slope at both ends. Callers
     * clamp first, because values outside [0, 1] overshoot.
     */
    private static double smooth(double value) {
        return value * value * (3.0D - 2.0D * value);
    }
}
