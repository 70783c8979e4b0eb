/*
 * Draws a translucent golden dome, with rings, slanted pillars and an opening flash, around an
 * entity on the client. `spawn` registers one `Visual` per entity id and `onClientTick` ages each
 * one and drops it once it expires. At the AFTER_PARTICLES stage, `onRenderLevel` adds the quads
 * of every visual whose entity is still alive into one shared POSITION_COLOR buffer and draws it
 * in a single call. `Visual.render` sets the shared `CURRENT_ALPHA_SCALE` before it emits vertices
 * and resets it to 1.0 afterwards, and `vertex` multiplies every alpha by that value.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import tw.solnerel.weaponarts.network.GoldenBellVisualPayload;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientGoldenBellVisual {
    /**
     * Holds at most one entry per entity id, because `spawn` removes any match before it adds.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();
    /**
     * Multiplier that `vertex` applies to each alpha; it differs from 1.0 only while
     * `Visual.render` is drawing a visual close to the camera.
     */
    private static double CURRENT_ALPHA_SCALE = 1.0D;

    private ClientGoldenBellVisual() {
    }

    public static void spawn(GoldenBellVisualPayload payload) {
        // A repeated trigger on the same entity replaces the old visual, so the effect restarts at
        // age 0 instead of stacking.
        VISUALS.removeIf(v -> v.entityId == payload.entityId());
        // Duration is at least 8 ticks, which is the fade-out window in `render`, and level is
        // clamped to 1..3. For example, duration 3 with level 5 becomes 8 and 3.
        VISUALS.add(new Visual(payload.entityId(), Math.max(8, payload.duration()), Math.max(1, Math.min(3, payload.level()))));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded (for example after leaving one), every pending visual is discarded.
        if (mc.level == null) {
            VISUALS.clear();
            return;
        }
        // A visual is removed on the tick its age passes its duration, so it renders with ages 0
        // through the duration.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Geometry is built in world coordinates, so the pose is shifted to make it relative to
        // the camera.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the inside and outside of the dome both show; the depth write is off
        // so overlapping translucent layers don't hide each other.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Counts the vertices actually emitted across all visuals.
        int count = 0;
        for (Visual visual : VISUALS) {
            Entity entity = mc.level.getEntity(visual.entityId);
            // A missing or dead entity only skips drawing; its visual stays in the list until it
            // expires.
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            count += visual.render(builder, matrix, entity.position(), camera);
        }

        // The builder is finished in both branches so the shared Tesselator is not left mid-build;
        // nothing is drawn when no vertex was added.
        if (count > 0) {
            MeshData data = builder.build();
            if (data != null) {
                BufferUploader.drawWithShader(data);
            }
        } else {
            builder.build();
        }

        // Restores the render state changed above, then pops the camera translation.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * Builds a dome from the top pole (angle 0) down to the equator (pi/2). Each ring band uses
     * cos for height, scaled by `yScale`, and sin for horizontal radius, and `phase` rotates the
     * segments. It returns 4 vertices per quad, so 7 rings by 32 segments gives 896.
     */
    private static int drawHemisphere(BufferBuilder builder, Matrix4f matrix, Vec3 center, double radius, double yScale,
                                      int r, int g, int b, int baseAlpha, int rings, int segments, double phase) {
        if (baseAlpha <= 0) {
            return 0;
        }
        int added = 0;
        for (int ring = 0; ring < rings; ring++) {
            double a0 = (Math.PI / 2.0D) * ring / rings;
            double a1 = (Math.PI / 2.0D) * (ring + 1) / rings;
            double y0 = Math.cos(a0) * radius * yScale;
            double y1 = Math.cos(a1) * radius * yScale;
            double r0 = Math.sin(a0) * radius;
            double r1 = Math.sin(a1) * radius;
            for (int seg = 0; seg < segments; seg++) {
                double t0 = phase + (Math.PI * 2.0D) * seg / segments;
                double t1 = phase + (Math.PI * 2.0D) * (seg + 1) / segments;
                Vec3 q0 = center.add(Math.cos(t0) * r0, y0, Math.sin(t0) * r0);
                Vec3 q1 = center.add(Math.cos(t1) * r0, y0, Math.sin(t1) * r0);
                Vec3 q2 = center.add(Math.cos(t1) * r1, y1, Math.sin(t1) * r1);
                Vec3 q3 = center.add(Math.cos(t0) * r1, y1, Math.sin(t0) * r1);
                quad(builder, matrix, q0, q1, q2, q3, r, g, b, baseAlpha);
                added += 4;
            }
        }
        return added;
    }

    /**
     * The band spans from `radius - width` to `radius + width`. The loop runs to `i == segments`
     * so that the last quad joins back to the first point, and it yields 4 * segments vertices.
     */
    private static int drawHorizontalRing(BufferBuilder builder, Matrix4f matrix, Vec3 center, double radius, double width,
                                          double phase, int r, int g, int b, int alpha, int segments) {
        if (alpha <= 0) {
            return 0;
        }
        int added = 0;
        Vec3 prevOuter = null;
        Vec3 prevInner = null;
        for (int i = 0; i <= segments; i++) {
            double theta = phase + (Math.PI * 2.0D) * i / segments;
            Vec3 dir = new Vec3(Math.cos(theta), 0.0D, Math.sin(theta));
            Vec3 point = center.add(dir.scale(radius));
            Vec3 outer = point.add(dir.scale(width));
            Vec3 inner = point.subtract(dir.scale(width));
            if (prevOuter != null) {
                quad(builder, matrix, prevOuter, outer, inner, prevInner, r, g, b, alpha);
                added += 4;
            }
            prevOuter = outer;
            prevInner = inner;
        }
        return added;
    }

    private static int beam(BufferBuilder builder, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 normal, double radius,
                            int r, int g, int b, int alpha) {
        // A near-zero normal falls back to the x axis so that normalising never divides by zero.
        Vec3 n = normal.lengthSqr() < 0.000001D ? new Vec3(1.0D, 0.0D, 0.0D) : normal.normalize();
        Vec3 off = n.scale(radius);
        // A flat strip of total width `2 * radius` between `start` and `end`, offset along the
        // normal.
        quad(builder, matrix, start.add(off), end.add(off), end.subtract(off), start.subtract(off), r, g, b, alpha);
        return 4;
    }

    /**
     * A rhombus whose corners lie at plus or minus `radius` along `right` and `up`.
     */
    private static int diamond(BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double radius,
                               int r, int g, int b, int alpha) {
        quad(builder, matrix,
                center.add(right.scale(radius)),
                center.add(up.scale(radius)),
                center.subtract(right.scale(radius)),
                center.subtract(up.scale(radius)),
                r, g, b, alpha);
        return 4;
    }

    private static void quad(BufferBuilder builder, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bb, int alpha) {
        vertex(builder, matrix, a, r, g, bb, alpha);
        vertex(builder, matrix, b, r, g, bb, alpha);
        vertex(builder, matrix, c, r, g, bb, alpha);
        vertex(builder, matrix, d, r, g, bb, alpha);
    }

    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 pos, int r, int g, int b, int a) {
        // The scaled alpha is rounded and clamped to 0..255. For example, 175 at scale 0.2 becomes
        // 35.
        int adjusted = Math.max(0, Math.min(255, (int) Math.round(a * CURRENT_ALPHA_SCALE)));
        builder.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, adjusted);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Smoothstep fade from 0.20 at 1.10 blocks or nearer to 1.0 at 3.80 or farther. At 2.45, t =
     * 0.5, which gives 0.60.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.10D) return 0.20D;
        if (distance >= 3.80D) return 1.0D;
        double t = (distance - 1.10D) / 2.70D;
        t = Math.max(0.0D, Math.min(1.0D, t));
        t = t * t * (3.0D - 2.0D * t);
        return 0.20D + 0.80D * t;
    }

    private static final class Visual {
        private final int entityId;
        private final int duration;
        private final int level;
        private int age;

        private Visual(int entityId, int duration, int level) {
            this.entityId = entityId;
            this.duration = duration;
            this.level = level;
        }

        /**
         * Advances one tick and reports whether the visual has outlived its duration.
         */
        private boolean tickAndExpired() {
            age++;
            return age > duration;
        }

        private int render(BufferBuilder builder, Matrix4f matrix, Vec3 entityPos, Vec3 camera) {
            // `in` rises from 0 to 1 over 5 ticks and `out` falls to 0 over the last 8, and `life`
            // is their product. With duration 40 at age 36, life = 1 * 0.5 = 0.5.
            double in = clamp(age / 5.0D, 0.0D, 1.0D);
            double out = clamp((duration - age) / 8.0D, 0.0D, 1.0D);
            double life = in * out;
            // At age 0 or at age equal to the duration, life is 0, so nothing is drawn and the
            // alpha scale is left untouched.
            if (life <= 0.01D) {
                return 0;
            }

            // Radius breathes by ±3.5%. At level 3 the base radius is 1.90 + 0.54 = 2.44.
            double pulse = 1.0D + 0.035D * Math.sin(age * 0.55D);
            double radius = (1.90D + 0.18D * level) * pulse;
            double yScale = 1.08D;
            Vec3 center = entityPos.add(0.0D, 0.08D, 0.0D);
            // Camera distance is measured to a point one block above the entity's feet.
            double eyeDistance = camera.distanceTo(entityPos.add(0.0D, 1.0D, 0.0D));
            // Every vertex this visual emits from here on is faded by the closeness of the camera.
            CURRENT_ALPHA_SCALE = closeCameraScale(eyeDistance);
            int added = 0;

            // Gold dome: two counter-rotating hemisphere layers.
            added += drawHemisphere(builder, matrix, center, radius, yScale, 255, 184, 30,
                    (int) (35 * life), 7, 32, age * 0.012D);
            added += drawHemisphere(builder, matrix, center, radius * 0.965D, yScale, 255, 226, 108,
                    (int) (24 * life), 6, 32, -age * 0.016D);

            // Horizontal rings at three heights, each spinning at its own rate.
            double spin = age * 0.045D;
            added += drawHorizontalRing(builder, matrix, center.add(0, 0.05D, 0), radius * 1.01D,
                    0.028D + 0.004D * level, spin, 255, 200, 55, (int) (175 * life), 40);
            added += drawHorizontalRing(builder, matrix, center.add(0, radius * 0.72D, 0), radius * 0.72D,
                    0.022D, -spin * 1.4D, 255, 235, 145, (int) (135 * life), 36);
            added += drawHorizontalRing(builder, matrix, center.add(0, radius * 1.18D, 0), radius * 0.34D,
                    0.017D, spin * 1.8D, 255, 249, 208, (int) (125 * life), 28);

            // Slanted pillars around the dome.
            int pillars = 8;
            for (int i = 0; i < pillars; i++) {
                double a = spin * 0.55D + (Math.PI * 2.0D) * i / pillars;
                Vec3 bottom = center.add(Math.cos(a) * radius * 0.94D, 0.08D, Math.sin(a) * radius * 0.94D);
                Vec3 top = center.add(Math.cos(a + 0.10D) * radius * 0.54D, radius * 1.20D, Math.sin(a + 0.10D) * radius * 0.54D);
                Vec3 normal = new Vec3(-Math.sin(a), 0.0D, Math.cos(a));
                added += beam(builder, matrix, bottom, top, normal, 0.018D + 0.003D * level, 255, 218, 88, (int) (115 * life));
            }

            // Fading flash above the dome during the first ticks.
            double flash = Math.max(0.0D, 1.0D - age / 10.0D);
            if (flash > 0.01D) {
                Vec3 capCenter = center.add(0.0D, radius * 1.45D, 0.0D);
                added += diamond(builder, matrix, capCenter, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D),
                        radius * (0.38D + flash * 0.22D), 255, 252, 218, (int) (180 * life * flash));
            }

            // Resets the alpha scale so later vertices are not faded by this visual's camera
            // distance.
            CURRENT_ALPHA_SCALE = 1.0D;
            return added;
        }
    }
}
