/*
 * Draws Hundred Swords casts with vanilla sword item models during a level render stage, using the
 * event's camera-relative pose stack. A normal cast samples up to 1000 logical swords. Each one
 * moves from a launch point behind the cast origin out to its formation slot, waits there, then
 * flies to the cast target. A finisher cast instead drops one large sword onto the target. All
 * swords share the client buffer source, whose batch is ended once, and only if something was
 * drawn.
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

/**
 * Client-only vanilla Minecraft item renderer for Hundred Swords casts.
 */
public final class VanillaSwordArrayRenderer {

    private static final int LOGICAL_SWORDS = 1000;

    private static final int FULL_BRIGHT = 15728880;

    private VanillaSwordArrayRenderer() {
    }

    public static void render(RenderLevelStageEvent event, List<ClientHundredSwordVisual.Cast> casts) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || casts == null || casts.isEmpty()) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        ItemRenderer itemRenderer = minecraft.getItemRenderer();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        boolean emitted = false;

        for (ClientHundredSwordVisual.Cast cast : casts) {
            if (cast.finisher) {
                emitted |= renderFinisher(pose, camera, itemRenderer, buffers, minecraft, cast);
                continue;
            }

            // right and up span the formation plane, perpendicular to the cast direction. When
            // forward is vertical the cross product vanishes, so world X stands in for right.
            Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 perpendicular = cast.forward.cross(worldUp);
            Vec3 right =
                    perpendicular.lengthSqr() < 0.00001D
                            ? new Vec3(1.0D, 0.0D, 0.0D)
                            : perpendicular.normalize();
            Vec3 up = right.cross(cast.forward).normalize();
            // Formations are built 2.35 blocks behind and 0.58 above the cast origin.
            Vec3 launchOrigin = cast.origin.subtract(cast.forward.scale(2.35D)).add(up.scale(0.58D));
            double cameraDistance = camera.distanceTo(launchOrigin);
            // Fewer swords are drawn the farther the camera is from the array.
            int stride = Math.max(1, LOGICAL_SWORDS / (cameraDistance < 5.0D ? 220 : cameraDistance < 14.0D ? 350 : 480));
            ItemStack swordStack = itemForStyle(cast.style).getDefaultInstance();

            for (int i = 0; i < LOGICAL_SWORDS; i += stride) {
                Vec3 slot = swordSlot(launchOrigin, right, up, i, cast.style);
                // Tick at which a sword leaves its slot for the target, staggered by ring and by i
                // % 5. For i = 123 this is 44 + 2 * 2 + 3 = 51.
                int arrival = 44 + i / 50 * 2 + i % 50 % 5;
                Vec3 delta = cast.target.subtract(slot);
                // Floored so that a slot lying on the target does not divide by zero.
                double distance = Math.sqrt(Math.max(0.000001D, delta.lengthSqr()));
                Vec3 awayFromPlayer = delta.scale(1.0D / distance);
                Vec3 worldPosition;
                if (cast.age < arrival) {
                    // Fan-out starts at age 4, with up to 1.92 ticks of stagger, and finishes
                    // about 18 ticks later. The sword then waits at its slot until its arrival
                    // tick.
                    double phase = (cast.age - 4.0D - i % 17 * 0.12D) / 18.0D;
                    worldPosition = launchOrigin.lerp(slot, smooth(clamp(phase)));
                } else {
                    double speed = cast.style == 2 ? 1.75D : cast.style == 1 ? 1.48D : 1.62D;
                    // Dividing by distance makes the trip take about distance / speed ticks, so
                    // far slots cover more ground per tick than near ones.
                    double phase = clamp((cast.age - arrival) * speed / distance);
                    worldPosition = slot.lerp(cast.target, smooth(phase));
                }
                if (camera.distanceTo(worldPosition) < 1.7D) {
                    continue;
                }
                renderSword(
                        pose,
                        camera,
                        itemRenderer,
                        buffers,
                        minecraft,
                        swordStack,
                        worldPosition,
                        awayFromPlayer,
                        i,
                        0.46F);
                emitted = true;
            }
        }
        // A single endBatch covers every cast and is skipped when nothing was drawn.
        if (emitted) {
            buffers.endBatch();
        }
    }

    private static boolean renderFinisher(
            PoseStack pose,
            Vec3 camera,
            ItemRenderer itemRenderer,
            MultiBufferSource.BufferSource buffers,
            Minecraft minecraft,
            ClientHundredSwordVisual.Cast cast) {
        // Visible only for ages 10 through 78. It hangs 18.5 blocks above the target until age 14,
        // then falls 0.82 per tick: at age 30 it is at 18.5 − 16 × 0.82 = 5.38. From age 36 it
        // rests at the 1-block floor.
        if (cast.age < 10 || cast.age > 78) {
            return false;
        }
        double y = 18.5D - Math.max(0, cast.age - 14) * 0.82D;
        Vec3 position = cast.target.add(0.0D, Math.max(1.0D, y), 0.0D);
        Vec3 downward = new Vec3(0.0D, -1.0D, 0.0D);
        // A fixed seed and scale 4.8 give one large sword pointing straight down.
        renderSword(
                pose,
                camera,
                itemRenderer,
                buffers,
                minecraft,
                itemForStyle(cast.style).getDefaultInstance(),
                position,
                downward,
                7777,
                4.8F);
        return true;
    }

    /**
     * Subtracting the camera position turns a world position into the event pose stack's
     * camera-relative space. The push/pop pair keeps each sword's transform from leaking into the
     * next.
     */
    private static void renderSword(
            PoseStack pose,
            Vec3 camera,
            ItemRenderer itemRenderer,
            MultiBufferSource buffers,
            Minecraft minecraft,
            ItemStack stack,
            Vec3 position,
            Vec3 forward,
            int seed,
            float scale) {
        pose.pushPose();
        pose.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
        double yaw = Math.atan2(forward.x, forward.z);
        double pitch = -Math.asin(Math.max(-1.0D, Math.min(1.0D, forward.y)));
        pose.mulPose(Axis.YP.rotation((float) yaw));
        pose.mulPose(Axis.XP.rotation((float) pitch));
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(45.0F));
        pose.scale(scale, scale, scale);
        itemRenderer.renderStatic(
                stack,
                ItemDisplayContext.NONE,
                FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                pose,
                buffers,
                minecraft.level,
                seed);
        pose.popPose();
    }

    private static Item itemForStyle(int style) {
        return switch (style) {
            case 1 -> Items.NETHERITE_SWORD;
            case 2 -> Items.DIAMOND_SWORD;
            case 3 -> Items.GOLDEN_SWORD;
            default -> Items.IRON_SWORD;
        };
    }

    /**
     * Places an index in the formation plane around origin. Style 0 is 20 rings of 50, each ring
     * 0.27 wider and shifted π/25 in angle. Style 1 is a 32-column grid turned 45° and scaled
     * about 1.02, with a small sine jitter. Style 2 is a spiral widening from 0.55 to 6.8 at 0.205
     * rad per index. Any other style is 40 rows of 25, forming arcs that rise 0.18 per row and
     * bulge at the centre.
     */
    private static Vec3 swordSlot(Vec3 origin, Vec3 right, Vec3 up, int index, int style) {
        if (style == 0) {
            int ring = index / 50;
            int position = index % 50;
            double radius = 1.05D + ring * 0.27D;
            // For index 120: ring 2, position 20, radius 1.59, angle 0.8π + 0.08π = 0.88π.
            double angle = Math.PI * 2.0D * position / 50.0D + ring * Math.PI / 25.0D;
            return origin.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }
        if (style == 1) {
            int column = index % 32;
            int row = index / 32;
            double x = (column - 15.5D) * 0.34D;
            double y = (row - 15.5D) * 0.34D;
            double rx = (x - y) * 0.72D + Math.sin(index * 1.73D) * 0.10D;
            double ry = (x + y) * 0.72D - Math.sin(index * 1.73D) * 0.04D;
            return origin.add(right.scale(rx)).add(up.scale(ry));
        }
        if (style == 2) {
            double radius = 0.55D + index / 999.0D * 6.25D;
            double angle = index * 0.205D;
            return origin.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }
        int row = index / 25;
        int column = index % 25;
        double sweep = (column - 12.0D) / 12.0D;
        double radius = 1.15D + row * 0.11D;
        // For row 0, column 12, sweep is 0, so the point sits 1.81 below origin at the top of its
        // arc.
        double height = -2.15D + row * 0.18D + (1.0D - sweep * sweep) * (0.34D + row * 0.009D);
        return origin.add(right.scale(sweep * radius)).add(up.scale(height));
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Smoothstep 3t² − 2t³ maps 0 to 0, 0.5 to 0.5 and 1 to 1, easing motion at both ends. Callers
     * clamp the input first.
     */
    private static double smooth(double value) {
        return value * value * (3.0D - 2.0D * value);
    }
}
