/*
 * Keeps a client-side list of aura effects built from FormationAuraPayload messages, ages them
 * once per client tick, and each frame draws those still visible into a single quad buffer after
 * particles. Each Visual builds a ring-plane basis from the payload direction, picks its ring,
 * beam and diamond layout by formation index, and fades in and out over its lifetime. The render
 * pass sets blend and depth state, shifts to camera-relative space, lets each visual append quads,
 * uploads once and then restores the state. CURRENT_ALPHA_SCALE is shared between Visual.render
 * and vertex, so it must be set before a visual adds its quads.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import tw.solnerel.weaponarts.WeaponArts;
import tw.solnerel.weaponarts.network.FormationAuraPayload;

/**
 * Client-side Formation Aura visual.
 *
 * Draws rings, beams and diamonds as position-color quads after particles.
 * Alpha is scaled down when the camera is close to the aura center.
 */
@EventBusSubscriber(modid = WeaponArts.MOD_ID, value = Dist.CLIENT)
public final class ClientFormationAuraVisual {
    private ClientFormationAuraVisual() {
    }

    /**
     * Filled by spawn, aged and pruned on each client tick, and read by every render pass.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();

    /** Current frame alpha scale for close third-person camera safety. */
    private static double CURRENT_ALPHA_SCALE = 1.0;

    /**
     * Clamps the payload so a visual lives at least 12 ticks and has a level from 1 to 3; a level
     * of 7 becomes 3 and 0 becomes 1.
     */
    public static void spawn(FormationAuraPayload payload) {
        VISUALS.add(new Visual(
                new Vec3(payload.x(), payload.y(), payload.z()),
                new Vec3(payload.dx(), payload.dy(), payload.dz()).normalize(),
                Math.max(12, payload.duration()),
                Math.max(1, Math.min(3, payload.level())),
                payload.color(),
                payload.formation()
        ));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there is nothing to draw into, so pending visuals are dropped
        // rather than resumed in the next world.
        if (minecraft.level == null) {
            VISUALS.clear();
            return;
        }

        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Quads are drawn only at the after-particles stage, and the whole pass is skipped when
        // the list is empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        poseStack.pushPose();
        // Translating by the negated camera position lets every visual pass world coordinates
        // while vertices end up relative to the camera.
        poseStack.translate(-cam.x, -cam.y, -cam.z);

        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because quad winding depends on the ring angles and basis, and depth
        // writes are off so overlapping translucent quads don't hide each other.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        boolean anyRenderable = false;
        for (Visual visual : VISUALS) {
            if (visual.isRenderable()) {
                anyRenderable = true;
                break;
            }
        }
        // Skips building an empty buffer, but the render state already set must still be restored
        // before returning.
        if (!anyRenderable) {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            poseStack.popPose();
            return;
        }

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Partial tick is clamped to 0..1 so the interpolated age never runs past the next tick.
        double partial = Math.max(0.0D, Math.min(1.0D, event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        for (Visual visual : VISUALS) {
            if (!visual.isRenderable()) {
                continue;
            }
            visual.render(buffer, matrix, cam, partial);
        }

        MeshData meshData = buffer.build();
        // Visual.render can still skip a visual whose fade at the fractional time falls to the
        // cutoff, so the buffer may hold no vertices and build can yield null.
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * Point at the given angle on a circle spanned by two unit axes; angle 0 lies on axisA and π/2
     * on axisB.
     */
    private static Vec3 circlePoint(Vec3 center, Vec3 axisA, Vec3 axisB, double angle, double radius) {
        return center.add(axisA.scale(Math.cos(angle) * radius)).add(axisB.scale(Math.sin(angle) * radius));
    }

    private static void drawRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axisA, Vec3 axisB,
                                 double radius, double width, double startAngle,
                                 int r, int g, int b, int a, int segments) {
        // Each segment is one quad spanning radius+width to radius−width, so width is the
        // half-thickness; with radius 1.64 and width 0.049 the band runs from 1.591 to 1.689.
        for (int i = 0; i < segments; i++) {
            double a0 = startAngle + (Math.PI * 2.0D) * i / segments;
            double a1 = startAngle + (Math.PI * 2.0D) * (i + 1) / segments;
            Vec3 p0 = circlePoint(center, axisA, axisB, a0, radius + width);
            Vec3 p1 = circlePoint(center, axisA, axisB, a1, radius + width);
            Vec3 p2 = circlePoint(center, axisA, axisB, a1, radius - width);
            Vec3 p3 = circlePoint(center, axisA, axisB, a0, radius - width);
            quad(buffer, matrix, p0, p1, p2, p3, r, g, b, a);
        }
    }

    private static void drawBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 widthAxis,
                                 double width, int r, int g, int b, int a) {
        // Width is a half-width: the quad edges lie at ±width along widthAxis on both ends.
        Vec3 offset = widthAxis.scale(width);
        quad(buffer, matrix, start.add(offset), end.add(offset), end.subtract(offset), start.subtract(offset), r, g, b, a);
    }

    private static void drawDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 axisA, Vec3 axisB,
                                    double size, int r, int g, int b, int a) {
        // Corners sit at ±size on each axis, so size is the half-diagonal and the diamond lies in
        // the ring plane.
        quad(buffer, matrix,
                center.add(axisA.scale(size)),
                center.add(axisB.scale(size)),
                center.subtract(axisA.scale(size)),
                center.subtract(axisB.scale(size)),
                r, g, b, a);
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4,
                             int r, int g, int b, int a) {
        vertex(buffer, matrix, p1, r, g, b, a);
        vertex(buffer, matrix, p2, r, g, b, a);
        vertex(buffer, matrix, p3, r, g, b, a);
        vertex(buffer, matrix, p4, r, g, b, a);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int r, int g, int b, int a) {
        // The template alpha is scaled by the current visual's camera factor and clamped to
        // 0..255; for example 225 × 0.34 = 76.5 rounds to 77.
        int compensatedAlpha = Math.max(0, Math.min(255, (int) Math.round(a * CURRENT_ALPHA_SCALE)));
        buffer.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, compensatedAlpha);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Palette indices 1 and 2 have their own colours; any other value falls to the default entry,
     * and the same holds for innerColor and coreColor.
     */
    private static int[] outerColor(int color) {
        switch (color) {
            case 1:
                return new int[]{20, 105, 255};
            case 2:
                return new int[]{80, 16, 145};
            default:
                return new int[]{255, 130, 5};
        }
    }

    private static int[] innerColor(int color) {
        switch (color) {
            case 1:
                return new int[]{70, 220, 255};
            case 2:
                return new int[]{205, 65, 255};
            default:
                return new int[]{255, 220, 35};
        }
    }

    private static int[] coreColor(int color) {
        switch (color) {
            case 1:
                return new int[]{225, 252, 255};
            case 2:
                return new int[]{250, 220, 255};
            default:
                return new int[]{255, 255, 225};
        }
    }

    /**
     * Soft camera near-distance alpha compensation.
     *
     * Several translucent quads can fill the screen when the camera is close.
     * This scales the effect's alpha down smoothly when camera distance is very small.
     */
    private static double closeCameraScale(double distance) {
        // Below 1.65 blocks the alpha is held at 34 percent, and from 4.20 blocks on it is full.
        if (distance <= 1.65D) {
            return 0.34D;
        }
        if (distance >= 4.20D) {
            return 1.0D;
        }
        // Maps 1.65..4.20 onto 0..1 (4.20 − 1.65 = 2.55), then eases it with smoothstep; at
        // distance 2.925, t = 0.5 stays 0.5 and the scale is 0.34 + 0.33 = 0.67.
        double t = (distance - 1.65D) / 2.55D;
        t = Math.max(0.0D, Math.min(1.0D, t));
        t = t * t * (3.0D - 2.0D * t);
        return 0.34D + 0.66D * t;
    }

    /**
     * One spawned aura, holding the clamped payload values and its own age in ticks; it lives
     * while age runs from 0 to duration and is removed on the tick age passes duration.
     */
    @SuppressWarnings("unused")
    private static final class Visual {
        private final Vec3 origin;
        private final Vec3 direction;
        private final int duration;
        private final int level;
        private final int color;
        private final int formation;
        /**
         * Ticks since spawn; drives the fades, pulse, spin and progress.
         */
        private int age;

        private Visual(Vec3 origin, Vec3 direction, int duration, int level, int color, int formation) {
            this.origin = origin;
            this.direction = direction;
            this.duration = duration;
            this.level = level;
            this.color = color;
            this.formation = formation;
        }

        private boolean tickAndExpired() {
            age++;
            // With duration 12 the visual is removed on the tick age reaches 13.
            return age > duration;
        }

        private boolean isRenderable() {
            // Uses whole-tick age, so it matches render only roughly; at age 0 fadeIn is 0, and at
            // age equal to duration fadeOut is 0, so both ends report not renderable.
            double fadeIn = clamp(age / 7.0D, 0.0D, 1.0D);
            double fadeOut = clamp((duration - age) / 8.0D, 0.0D, 1.0D);
            return fadeIn * fadeOut > 0.01D;
        }

        private void render(BufferBuilder buffer, Matrix4f matrix, Vec3 cam, double partial) {
            // Fractional age gives smooth animation between ticks.
            double t = age + partial;
            // Progress runs from 0 toward 1 over the lifetime and only gates the shield ring
            // below.
            double progress = t / Math.max(1, duration);
            double fadeIn = clamp(t / 7.0D, 0.0D, 1.0D);
            // Fades in over the first 7 ticks and out over the last 8; with duration 20 and t =
            // 16, fadeOut is 0.5.
            double fadeOut = clamp((duration - t) / 8.0D, 0.0D, 1.0D);
            double alphaScale = fadeIn * fadeOut;
            if (alphaScale <= 0.01D) {
                return;
            }

            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 right;
            // Only the horizontal part of the direction is used, so looking up or down never tilts
            // the ring; a nearly vertical or zero direction falls back to +Z.
            Vec3 forward = new Vec3(direction.x, 0.0D, direction.z);
            if (forward.lengthSqr() < 1.0E-5D) {
                forward = new Vec3(0.0D, 0.0D, 1.0D);
            } else {
                forward = forward.normalize();
            }
            // forward × up is horizontal and perpendicular to forward, and it becomes the ring's
            // first axis in every formation.
            right = forward.cross(up);
            if (right.lengthSqr() < 1.0E-5D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                right = right.normalize();
            }

            Vec3 ringAxisA;
            Vec3 ringAxisB;
            Vec3 center;
            if (formation == 2) {
                // Horizontal ring above the origin.
                ringAxisA = right;
                ringAxisB = forward;
                // The height grows with level: 2.93 at level 1 and 3.29 at level 3.
                center = origin.add(up.scale(2.75D + 0.18D * level));
            } else {
                // Upright ring behind the origin.
                ringAxisA = right;
                ringAxisB = up;
                // Formation 1 sits 0.95 blocks back and the others 0.70, all 1.48 blocks up.
                double forwardOffset = formation == 1 ? -0.95D : -0.70D;
                center = origin.add(forward.scale(forwardOffset)).add(up.scale(1.48D));
            }

            // The camera factor comes from this visual's own centre; since it is baked into each
            // vertex, visuals at different distances fade independently inside one shared draw
            // call.
            CURRENT_ALPHA_SCALE = closeCameraScale(cam.distanceTo(center));

            int[] outer = outerColor(color);
            int[] inner = innerColor(color);
            int[] core = coreColor(color);

            double pulse = 1.0D + 0.055D * Math.sin(t * 0.52D);
            // Base radius is 1.64 at level 1 and 2.08 at level 3, breathing ±5.5 percent with the
            // pulse.
            double baseRadius = (1.42D + 0.22D * level) * pulse;
            // The horizontal formation spins faster; the three rings turn at 1×, −1.35× and 1.8×
            // this spin, so neighbouring rings counter-rotate.
            double spin = t * (formation == 2 ? 0.075D : 0.045D);
            int outerA = (int) (95D * alphaScale);
            int innerA = (int) (175D * alphaScale);
            int coreA = (int) (225D * alphaScale);

            drawRing(buffer, matrix, center, ringAxisA, ringAxisB, baseRadius, 0.040D + 0.009D * level,
                    spin, outer[0], outer[1], outer[2], outerA, 48);
            drawRing(buffer, matrix, center, ringAxisA, ringAxisB, baseRadius * 0.73D, 0.027D,
                    -spin * 1.35D, inner[0], inner[1], inner[2], innerA, 40);
            drawRing(buffer, matrix, center, ringAxisA, ringAxisB, baseRadius * 0.43D, 0.018D,
                    spin * 1.80D, core[0], core[1], core[2], coreA, 32);

            // Spoke count is 8 at level 1 and 12 at level 3; each runs from 0.48 to about 0.88 of
            // the radius.
            int beamCount = 6 + level * 2;
            for (int i = 0; i < beamCount; i++) {
                double angle = spin * 0.55D + (Math.PI * 2.0D) * i / beamCount;
                double innerR = baseRadius * 0.48D;
                double outerR = baseRadius * (0.88D + 0.045D * Math.sin(t * 0.22D + i));
                Vec3 a = circlePoint(center, ringAxisA, ringAxisB, angle, innerR);
                // Even spokes lean +0.10 rad at the tip and odd ones −0.10, giving an alternating
                // slant.
                Vec3 b = circlePoint(center, ringAxisA, ringAxisB, angle + ((i & 1) == 0 ? 0.10D : -0.10D), outerR);
                // Tangent to the circle at the spoke angle, so the spoke's width lies across its
                // length.
                Vec3 beamAxis = ringAxisA.scale(Math.cos(angle + Math.PI / 2.0D)).add(ringAxisB.scale(Math.sin(angle + Math.PI / 2.0D))).normalize();
                drawBeam(buffer, matrix, a, b, beamAxis, 0.012D + 0.003D * level, inner[0], inner[1], inner[2], (int) (110D * alphaScale));
            }

            if (formation == 1) {
                // Two mirrored sets, one on each side along ringAxisA, of three five-segment
                // polylines; each segment starts where the last ended.
                for (int side : new int[]{-1, 1}) {
                    for (int arc = 0; arc < 3; arc++) {
                        Vec3 prev = center.add(ringAxisA.scale(side * baseRadius * 0.18D)).add(ringAxisB.scale(baseRadius * (0.18D - arc * 0.14D)));
                        for (int j = 1; j <= 5; j++) {
                            double along = j / 5.0D;
                            // Each of the three arcs has its own vertical profile along ringAxisB,
                            // from rising to falling, which separates the arcs.
                            double across = arc == 0
                                    ? baseRadius * (0.18D + Math.sin(along * Math.PI * 0.60D) * 0.62D)
                                    : (arc == 1
                                    ? baseRadius * (0.03D + Math.sin(along * Math.PI * 0.55D) * 0.34D)
                                    : baseRadius * (-0.10D - Math.sin(along * Math.PI * 0.52D) * 0.30D));
                            Vec3 next = center
                                    .add(ringAxisA.scale(side * baseRadius * (0.18D + along * (0.90D + 0.12D * arc))))
                                    .add(ringAxisB.scale(across));
                            drawBeam(buffer, matrix, prev, next, ringAxisB, 0.018D + 0.003D * level, inner[0], inner[1], inner[2], (int) (145D * alphaScale));
                            prev = next;
                        }
                    }
                }
            } else if (formation == 0) {
                for (int i = 0; i < 9; i++) {
                    // Nine spokes fan over −1.05..1.05 rad in steps of 0.2625 rad; with cos(a)
                    // positive the tips all lie on the +ringAxisB side, starting from just below
                    // the centre.
                    double a = -1.05D + 2.10D * (i / 8.0D);
                    Vec3 from = center.add(ringAxisB.scale(-baseRadius * 0.10D));
                    Vec3 to = center.add(ringAxisA.scale(Math.sin(a) * baseRadius * 0.92D)).add(ringAxisB.scale(Math.cos(a) * baseRadius * 0.92D));
                    drawBeam(buffer, matrix, from, to, ringAxisA, 0.012D + 0.002D * level, outer[0], outer[1], outer[2], (int) (118D * alphaScale));
                }
            } else if (formation == 2) {
                // An extra outer ring at 1.18× the radius, counter-spinning at −1.85×.
                drawRing(buffer, matrix, center, ringAxisA, ringAxisB, baseRadius * 1.18D, 0.020D,
                        -spin * 1.85D, inner[0], inner[1], inner[2], (int) (125D * alphaScale), 48);
            } else if (formation == 3) {
                // Four short tangential bars orbiting the center.
                double orbSize = baseRadius * (0.66D - 0.12D * Math.sin(t * 0.30D));
                for (int i = 0; i < 4; i++) {
                    double a = spin * 0.35D + (Math.PI / 2.0D) * i;
                    Vec3 o = ringAxisA.scale(Math.cos(a)).add(ringAxisB.scale(Math.sin(a))).normalize();
                    Vec3 tangentAxis = ringAxisA.scale(-Math.sin(a)).add(ringAxisB.scale(Math.cos(a))).normalize();
                    Vec3 point = center.add(o.scale(orbSize));
                    // Each bar spans 0.32 of the base radius along the tangent, with its width
                    // along the radial direction.
                    drawBeam(buffer, matrix, point.subtract(tangentAxis.scale(baseRadius * 0.16D)),
                            point.add(tangentAxis.scale(baseRadius * 0.16D)), o, 0.020D, core[0], core[1], core[2], (int) (185D * alphaScale));
                }
            }

            // Diamond count is 9 at level 1 and 15 at level 3, placed just outside the outer ring
            // and turning at −1.65× spin.
            int diamondCount = 6 + level * 3;
            for (int i = 0; i < diamondCount; i++) {
                double a = -spin * 1.65D + (Math.PI * 2.0D) * i / diamondCount;
                double rr = baseRadius * (1.05D + 0.05D * Math.sin(t * 0.31D + i));
                Vec3 p = circlePoint(center, ringAxisA, ringAxisB, a, rr);
                // The sine is squared, so size stays between 0.045 and 0.063 and never shrinks to
                // zero.
                double size = 0.045D + 0.018D * Math.sin(t * 0.42D + i) * Math.sin(t * 0.42D + i);
                drawDiamond(buffer, matrix, p, ringAxisA, ringAxisB, size, core[0], core[1], core[2], (int) (210D * alphaScale));
            }

            // The shield ring appears only once progress passes 35 percent, nudged 0.10 blocks
            // forward of the other rings.
            if (formation == 3 && progress > 0.35D) {
                double shieldPulse = 0.75D + 0.25D * Math.sin(t * 0.75D);
                drawRing(buffer, matrix, center.add(forward.scale(0.10D)), ringAxisA, ringAxisB, baseRadius * 0.31D * shieldPulse,
                        0.026D, -spin * 2.0D, core[0], core[1], core[2], (int) (235D * alphaScale), 24);
            }

            // Restores the neutral factor so quads added outside a visual's render are not left
            // with this visual's camera fade.
            CURRENT_ALPHA_SCALE = 1.0D;
        }
    }
}
