/*
 * Draws a translucent golden dome of shells, rings, rising beams and a brief top flash around an
 * entity on the client, started by payloads passed to spawn. spawn keeps at most one entry per
 * entity id in the shared VISUALS list. The client tick ages each entry, drops it once its age
 * passes its duration, and clears the list whenever no level is loaded. In the after-particles
 * render stage, each visual whose entity is loaded and alive writes position-color quads into one
 * shared buffer, which is drawn once per frame. The static alpha scale is set by each visual
 * before it emits vertices and reset to 1.0 afterwards.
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

@EventBusSubscriber(
        modid = "weaponarts",
        value = Dist.CLIENT
)
public final class ClientGoldenBellVisual { private static final List<Visual> VISUALS = new ArrayList<>();
    /** Alpha multiplier applied in {@link #vertex}; set per visual while it is being rendered. */
    private static double CURRENT_ALPHA_SCALE = 1.0D;
    private ClientGoldenBellVisual() {
    }

    /**
     * A repeat payload for an entity replaces its running visual, restarting it at age 0. Duration
     * is raised to at least 8 ticks, the length of the fade-out in render, and level is clamped to
     * 1..3. For example, duration 3 becomes 8 and level 5 becomes 3.
     */
    public static void spawn(final GoldenBellVisualPayload payload) {
        VISUALS.removeIf(visual -> visual.entityId == payload.entityId());
        VISUALS.add(new Visual(payload.entityId(), Math.max(8, payload.duration()), Math.max(1, Math.min(3, payload.level()))));
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, every visual is dropped, so no entity id is looked up in a later
        // level.
        if (minecraft.level == null) {
            VISUALS.clear();
            return;
        }
        // Ages every visual by one tick and removes those whose age now exceeds duration. With
        // duration 8, an entry is removed on the tick its age reaches 9.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // Only one stage draws, so the effect is emitted once per frame. An empty list skips all
        // render state changes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        final PoseStack poseStack = event.getPoseStack();
        final Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Moves the origin to the camera so vertices can be given in world coordinates. The matrix
        // below is read after this shift, and popPose at the end undoes it.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        final Matrix4f matrix = poseStack.last().pose();

        // Blending for translucency, culling off so quads show from inside and outside the dome,
        // and depth writes off so overlapping translucent layers do not hide each other. Each
        // change is undone after drawing.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // One buffer is shared by all visuals this frame, so everything is uploaded in a single
        // draw.
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        int drawn = 0;
        for (final Visual visual : VISUALS) {
            final Entity entity = minecraft.level.getEntity(visual.entityId);
            // Visuals with an unloaded or dead entity are skipped but kept in the list; they still
            // expire by age in the tick handler.
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            drawn += visual.render(buffer, matrix, entity.position(), camera);
        }

        // Only a non-null mesh is uploaded. When nothing was drawn, the else branch still calls
        // build to end the builder begun above.
        if (drawn > 0) {
            final MeshData mesh = buffer.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } else {
            buffer.build();
        }

        // Undoes the blend, cull and depth-mask changes made before drawing.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * One entity's effect: the entity to follow, its lifetime in ticks, its level in 1..3, and its
     * age in ticks since spawn.
     */
    private static final class Visual {
        private final int entityId;
        private final int duration;
        private final int level;
        private int age;

        private Visual(final int entityId, final int duration, final int level) {
            this.entityId = entityId;
            this.duration = duration;
            this.level = level;
        }

        private boolean tickAndExpired() {
            age++;
            return age > duration;
        }

        private int render(final BufferBuilder buffer,
                           final Matrix4f matrix,
                           final Vec3 center,
                           final Vec3 camera) {
            // Fades in over the first 5 ticks and out over the last 8. For duration 40: age 2
            // gives 0.4 × 1 = 0.4, age 20 gives 1, and age 36 gives 1 × 4/8 = 0.5.
            final double lifeFactor = clamp(age / 5.0D, 0.0D, 1.0D) * clamp((duration - age) / 8.0D, 0.0D, 1.0D);
            // Near-zero factors emit nothing. This covers age 0 and any age at or past duration.
            // The return happens before the alpha scale is touched.
            if (lifeFactor <= 0.01D) {
                return 0;
            }

            final double pulse = 1.0D + 0.035D * Math.sin(age * 0.55D);
            // The radius swings by ±3.5% with age. The base is 2.08 blocks at level 1 and 2.44 at
            // level 3.
            final double radius = (1.90D + level * 0.18D) * pulse;
            // Values above 1 stretch the dome vertically, because drawHemisphere applies flatten
            // only to y.
            final double flatten = 1.08D;
            final Vec3 effectCenter = center.add(0.0D, 0.08D, 0.0D);
            int vertices = 0;

            /* Fade the effect when the camera is very close to the entity, e.g. in first person. */
            CURRENT_ALPHA_SCALE = closeCameraScale(camera.distanceTo(center.add(0.0D, 1.0D, 0.0D)));

            // Two counter-rotating shells, the inner one 3.5% smaller and paler, at low alpha (35
            // and 24 at full life). The outer shell alone emits 7 × 32 × 4 = 896 vertices.
            vertices += drawHemisphere(buffer, matrix, effectCenter, radius, flatten, 255, 184, 30, (int) (35 * lifeFactor), 7, 32, age * 0.012D);
            vertices += drawHemisphere(buffer, matrix, effectCenter, radius * 0.965D, flatten, 255, 226, 108, (int) (24 * lifeFactor), 6, 32, -age * 0.016D);

            final double spin = age * 0.045D;
            // Three horizontal rings, each with its own spin rate and direction: one near the
            // base, one at 0.72 radius height, and a small one at 1.18 radius, above the dome top
            // at 1.08 radius.
            vertices += drawHorizontalRing(buffer, matrix, effectCenter.add(0.0D, 0.05D, 0.0D), radius * 1.01D,
                    0.028D + level * 0.004D, spin, 255, 200, 55, (int) (175 * lifeFactor), 40);
            vertices += drawHorizontalRing(buffer, matrix, effectCenter.add(0.0D, radius * 0.72D, 0.0D), radius * 0.72D,
                    0.022D, -spin * 1.40D, 255, 235, 145, (int) (135 * lifeFactor), 36);
            vertices += drawHorizontalRing(buffer, matrix, effectCenter.add(0.0D, radius * 1.18D, 0.0D), radius * 0.34D,
                    0.017D, spin * 1.80D, 255, 249, 208, (int) (125 * lifeFactor), 28);

            // Eight beams, evenly spaced and turning with spin, run from just inside the base rim
            // (0.94 radius) up and inward to 0.54 radius at 1.2 radius height. Each top end is
            // turned 0.10 rad ahead.
            for (int i = 0; i < 8; i++) {
                final double angle = spin * 0.55D + Math.PI * 2.0D * i / 8.0D;
                final Vec3 from = effectCenter.add(Math.cos(angle) * radius * 0.94D, 0.08D, Math.sin(angle) * radius * 0.94D);
                final Vec3 to = effectCenter.add(Math.cos(angle + 0.10D) * radius * 0.54D, radius * 1.20D, Math.sin(angle + 0.10D) * radius * 0.54D);
                // The hint is the circle's tangent at the beam's base angle, so each beam's width
                // runs around the dome.
                vertices += beam(buffer, matrix, from, to, new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle)),
                        0.018D + level * 0.003D, 255, 218, 88, (int) (115 * lifeFactor));
            }

            // The flash shows only during the first 10 ticks. At age 5, lifeFactor is 1 and
            // releaseFlash is 0.5, giving a horizontal diamond of corner distance 0.49 radius with
            // alpha 90.
            final double releaseFlash = Math.max(0.0D, 1.0D - age / 10.0D);
            if (releaseFlash > 0.01D) {
                vertices += diamond(buffer, matrix, effectCenter.add(0.0D, radius * 1.45D, 0.0D),
                        new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D),
                        radius * (0.38D + releaseFlash * 0.22D), 255, 252, 218, (int) (180 * lifeFactor * releaseFlash));
            }

            // Resets the scale so it does not apply to vertices written after this visual.
            CURRENT_ALPHA_SCALE = 1.0D;
            return vertices;
        }
    }

    /**
     * Builds the upper half of a sphere as rings × segments quads, from the pole (v = 0) down to
     * the equator (v = π/2). Height is cos v × radius × flatten and horizontal distance is sin v ×
     * radius, so the top ring's quads meet at the pole. Returns 4 per quad, or 0 when alpha is not
     * positive.
     */
    private static int drawHemisphere(final BufferBuilder buffer,
                                      final Matrix4f matrix,
                                      final Vec3 center,
                                      final double radius,
                                      final double flatten,
                                      final int r,
                                      final int g,
                                      final int b,
                                      final int alpha,
                                      final int rings,
                                      final int segments,
                                      final double rotation) {
        if (alpha <= 0) {
            return 0;
        }
        int vertices = 0;
        for (int ring = 0; ring < rings; ring++) {
            final double v0 = Math.PI * 0.5D * ring / rings;
            final double v1 = Math.PI * 0.5D * (ring + 1) / rings;
            final double y0 = Math.cos(v0) * radius * flatten;
            final double y1 = Math.cos(v1) * radius * flatten;
            final double horizontal0 = Math.sin(v0) * radius;
            final double horizontal1 = Math.sin(v1) * radius;
            for (int segment = 0; segment < segments; segment++) {
                final double angle0 = rotation + Math.PI * 2.0D * segment / segments;
                final double angle1 = rotation + Math.PI * 2.0D * (segment + 1) / segments;
                final Vec3 p0 = center.add(Math.cos(angle0) * horizontal0, y0, Math.sin(angle0) * horizontal0);
                final Vec3 p1 = center.add(Math.cos(angle1) * horizontal0, y0, Math.sin(angle1) * horizontal0);
                final Vec3 p2 = center.add(Math.cos(angle1) * horizontal1, y1, Math.sin(angle1) * horizontal1);
                final Vec3 p3 = center.add(Math.cos(angle0) * horizontal1, y1, Math.sin(angle0) * horizontal1);
                quad(buffer, matrix, p0, p1, p2, p3, r, g, b, alpha);
                vertices += 4;
            }
        }
        return vertices;
    }

    /**
     * Flat band in a horizontal plane between radius − thickness and radius + thickness. The loop
     * runs segments + 1 times so the last point lands on the first and closes the band. It yields
     * segments quads, e.g. 40 segments gives 160 vertices.
     */
    private static int drawHorizontalRing(final BufferBuilder buffer,
                                          final Matrix4f matrix,
                                          final Vec3 center,
                                          final double radius,
                                          final double thickness,
                                          final double rotation,
                                          final int r,
                                          final int g,
                                          final int b,
                                          final int alpha,
                                          final int segments) {
        if (alpha <= 0) {
            return 0;
        }
        int vertices = 0;
        Vec3 lastOuter = null;
        Vec3 lastInner = null;
        for (int i = 0; i <= segments; i++) {
            final double angle = rotation + Math.PI * 2.0D * i / segments;
            final Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            final Vec3 base = center.add(radial.scale(radius));
            final Vec3 outer = base.add(radial.scale(thickness));
            final Vec3 inner = base.subtract(radial.scale(thickness));
            if (lastOuter != null) {
                quad(buffer, matrix, lastOuter, outer, inner, lastInner, r, g, b, alpha);
                vertices += 4;
            }
            lastOuter = outer;
            lastInner = inner;
        }
        return vertices;
    }

    private static int beam(final BufferBuilder buffer,
                            final Matrix4f matrix,
                            final Vec3 from,
                            final Vec3 to,
                            final Vec3 planeHint,
                            final double width,
                            final int r,
                            final int g,
                            final int b,
                            final int alpha) {
        // Half-width offset on each side of the from-to line. A near-zero hint falls back to the x
        // axis so normalize never gets a zero vector.
        final Vec3 normal = (planeHint.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : planeHint.normalize()).scale(width);
        quad(buffer, matrix, from.add(normal), to.add(normal), to.subtract(normal), from.subtract(normal), r, g, b, alpha);
        return 4;
    }

    private static int diamond(final BufferBuilder buffer,
                               final Matrix4f matrix,
                               final Vec3 center,
                               final Vec3 u,
                               final Vec3 v,
                               final double size,
                               final int r,
                               final int g,
                               final int b,
                               final int alpha) {
        // Quad whose corners lie size away from the centre along +u, +v, −u and −v in turn.
        quad(buffer, matrix,
                center.add(u.scale(size)),
                center.add(v.scale(size)),
                center.subtract(u.scale(size)),
                center.subtract(v.scale(size)), r, g, b, alpha);
        return 4;
    }

    private static void quad(final BufferBuilder buffer,
                             final Matrix4f matrix,
                             final Vec3 p0,
                             final Vec3 p1,
                             final Vec3 p2,
                             final Vec3 p3,
                             final int r,
                             final int g,
                             final int b,
                             final int alpha) {
        vertex(buffer, matrix, p0, r, g, b, alpha);
        vertex(buffer, matrix, p1, r, g, b, alpha);
        vertex(buffer, matrix, p2, r, g, b, alpha);
        vertex(buffer, matrix, p3, r, g, b, alpha);
    }

    private static void vertex(final BufferBuilder buffer,
                               final Matrix4f matrix,
                               final Vec3 point,
                               final int r,
                               final int g,
                               final int b,
                               final int alpha) {
        // Scales by the current visual's close-camera factor, then clamps to 0..255. For example,
        // alpha 35 at scale 0.2 becomes 7.
        final int adjustedAlpha = Math.max(0, Math.min(255, (int) Math.round(alpha * CURRENT_ALPHA_SCALE)));
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, adjustedAlpha);
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Smoothstep from 0.2 at 1.1 blocks to 1.0 at 3.8 blocks. */
    private static double closeCameraScale(final double distance) {
        if (distance <= 1.10D) return 0.20D;
        if (distance >= 3.80D) return 1.0D;
        // Maps the 1.10 to 3.80 block range onto t in 0..1 and eases with 3t² − 2t³. At 2.45
        // blocks, t = 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
        final double t = Math.max(0.0D, Math.min(1.0D, (distance - 1.10D) / 2.70D));
        return 0.20D + 0.80D * (t * t * (3.0D - 2.0D * t));
    }
}
