/*
 * Draws short-lived sword wave effects on the client. spawn turns a network payload into a Visual
 * and adds it to a shared list. Each client tick moves every Visual one step along its direction
 * and removes the expired ones. Once per frame, at the after-particles stage, all visuals are
 * written into one translucent quad buffer and drawn in a single call. Each Visual picks a style
 * routine that stacks ribbons, bolts, diamonds and flashes, all built from beam and quad.
 * CURRENT_ALPHA_SCALE is static state that each Visual sets before emitting its vertices and
 * resets afterwards.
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

import tw.solnerel.weaponarts.network.SwordWaveVisualPayload;

/**
 * Subscribed on the client side only, so the tick and render handlers below receive game bus
 * events without any manual registration.
 */
@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientSwordWaveVisual {
    /**
     * Shared by spawn, the tick handler and the render handler; insertion order is draw order, and
     * later visuals blend over earlier ones.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();
    // Alpha multiplier for the visual currently being rendered; lowered when
    // the visual is very close to the camera.
    private static double CURRENT_ALPHA_SCALE = 1.0;

    /**
     * Holds static members only and is never instantiated.
     */
    private ClientSwordWaveVisual() {
    }

    /**
     * The direction is normalized so that each tick in tickAndExpired advances by its length. The
     * level is clamped to 1..3 (0 becomes 1, 7 becomes 3). The slash sign becomes +1 or -1, with
     * zero counted as +1. The life is clamped to at least 1 by the Visual constructor.
     */
    public static void spawn(SwordWaveVisualPayload payload) {
        Vec3 dir = new Vec3(payload.dx(), payload.dy(), payload.dz()).normalize();
        VISUALS.add(new Visual(
                new Vec3(payload.x(), payload.y(), payload.z()),
                dir,
                payload.life(),
                Math.max(1, Math.min(3, payload.level())),
                payload.slashSign() >= 0 ? 1 : -1,
                payload.style()));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no loaded level, nothing can be drawn, so every pending visual is dropped rather
        // than carried into the next world.
        if (Minecraft.getInstance().level == null) {
            VISUALS.clear();
            return;
        }
        // removeIf runs tickAndExpired on each visual, which moves it and counts down its life,
        // and drops those that report expiry; a visual spawned with life 1 is removed on the first
        // tick after spawning.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires for several stages per frame; without the stage check every visual
        // would be drawn once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // Vertices are given in world coordinates, so the pose is shifted by minus the camera
        // position to make them camera-relative; popPose at the end undoes this for later
        // renderers.
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is disabled so that quads show from both sides, whatever their winding;
        // drawVerticalRibbon winds its quads in the opposite order to the other shapes.
        RenderSystem.disableCull();
        // Depth writes are off so that the stacked translucent layers of one effect do not hide
        // each other; they then blend in emission order.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One QUADS buffer collects every visual, so the whole effect set costs one upload and one
        // draw.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Visual visual : VISUALS) {
            visual.render(buffer, matrix, camera);
        }

        // build returns null when no vertex was added, for example when every layer was skipped
        // for zero alpha; the draw is then skipped.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Restores the render state in reverse order of the changes above, so that later render
        // stages see the usual state.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * One travelling wave; position is the only vector that changes, advancing once per tick,
     * while life counts down to zero.
     */
    private static final class Visual {
        private Vec3 position;
        private final Vec3 direction;
        /**
         * Together with life, this gives the elapsed time: render takes time = maxLife - life, so
         * a visual starts at time 0 and counts up one per tick.
         */
        private final int maxLife;
        private int life;
        private final int level;
        private final int slashSign;
        private final int style;

        /**
         * Both counters are clamped to at least 1, so a payload life of 0 or a negative life still
         * yields one tick of display and never a zero maxLife.
         */
        private Visual(Vec3 position, Vec3 direction, int life, int level, int slashSign, int style) {
            this.position = position;
            this.direction = direction;
            this.maxLife = Math.max(1, life);
            this.life = Math.max(1, life);
            this.level = level;
            this.slashSign = slashSign;
            this.style = style;
        }

        /**
         * The direction is already unit length from spawn, so scale(1.0) moves the visual one
         * block per tick; it reports expiry once life reaches 0.
         */
        private boolean tickAndExpired() {
            position = position.add(direction.scale(1.0));
            life--;
            return life <= 0;
        }

        /**
         * CURRENT_ALPHA_SCALE dims the whole visual when the camera is close (see
         * closeCameraScale). It is set before any vertex is emitted because vertex reads it.
         */
        private void render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera) {
            CURRENT_ALPHA_SCALE = closeCameraScale(camera.distanceTo(position));
            // There is no partial tick, so time holds whole tick counts and the animation steps
            // once per tick.
            double time = maxLife - life;
            // Example with maxLife 10: at time 0 fadeIn is 0.5 and fadeOut is 1, so alpha is 0.5.
            // With life 2 fadeOut is 2/3, and with life 1 it is 1/3.
            float fadeIn = (float) Math.min(1.0, (time + 1.0) / 2.0);
            float fadeOut = (float) Math.min(1.0, life / 3.0);
            float alpha = (float) Math.max(0.0, Math.min(fadeIn, fadeOut));

            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            // Fall back to a fixed horizontal axis when the direction is
            // parallel to the world up axis and the cross product collapses.
            Vec3 right = direction.cross(worldUp);
            if (right.lengthSqr() < 1.0e-5) {
                right = new Vec3(1.0, 0.0, 0.0);
            } else {
                right = right.normalize();
            }
            // slashUp is perpendicular to both right and direction, which gives an orthonormal
            // frame facing along the travel direction; it stays valid in the vertical fallback
            // too, since (1,0,0) is then perpendicular to direction.
            Vec3 slashUp = right.cross(direction).normalize();

            // Style 0, and any value outside 1..5, falls to the diagonal look.
            switch (style) {
                case 1 -> renderVertical(buffer, matrix, right, slashUp, time, alpha);
                case 2 -> renderCross(buffer, matrix, right, slashUp, time, alpha);
                case 3 -> renderTwin(buffer, matrix, right, slashUp, time, alpha);
                case 4 -> renderMoon(buffer, matrix, right, slashUp, time, alpha);
                case 5 -> renderRift(buffer, matrix, right, slashUp, time, alpha);
                default -> renderDiagonal(buffer, matrix, right, slashUp, time, alpha);
            }
            // The trailing fragments are drawn for every style, after the main shape, so they
            // blend on top of it.
            renderSpiritFragments(buffer, matrix, right, slashUp, time, alpha);
            // Reset so that the next visual, or any later caller of vertex, does not inherit this
            // visual's near-camera dimming.
            CURRENT_ALPHA_SCALE = 1.0;
        }

        /**
         * Rotating right and slashUp by the same angle keeps them orthonormal, so every ribbon
         * stays flat in the facing plane, only tilted by 11 degrees toward the slash sign.
         */
        private void renderDiagonal(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            // Slight tilt in the direction of the slash.
            double tilt = 11.0 * slashSign;
            double rad = Math.toRadians(tilt);
            double c = Math.cos(rad);
            double s = Math.sin(rad);
            Vec3 localRight = right.scale(c).add(slashUp.scale(s));
            Vec3 localUp = right.scale(-s).add(slashUp.scale(c));
            // Higher levels are longer but thinner: level 1 is 4.2 by 0.28 and level 3 is 6.2 by
            // 0.19.
            double length = switch (level) {
                case 1 -> 4.2;
                case 2 -> 5.2;
                default -> 6.2;
            };
            double width = switch (level) {
                case 1 -> 0.28;
                case 2 -> 0.24;
                default -> 0.19;
            };

            // Dark outer glow, red body, then two thin bright cores.
            drawStraightRibbon(buffer, matrix, position.subtract(direction.scale(0.28)), localRight, localUp, length * 1.00, width * 1.00, time + 0.9, 52, 10, 10, Math.round(115.0f * alpha));
            drawStraightRibbon(buffer, matrix, position, localRight, localUp, length, width, time, 215, 24, 24, Math.round(195.0f * alpha));
            drawStraightRibbon(buffer, matrix, position.add(direction.scale(0.016)), localRight, localUp, length * 1.01, width * 0.15, time + 0.25, 255, 255, 245, Math.round(235.0f * alpha));
            drawStraightRibbon(buffer, matrix, position.add(direction.scale(0.030)), localRight, localUp, length * 0.96, width * 0.16, time + 0.5, 230, 245, 255, Math.round(220.0f * alpha));
            // flicker stays between 0.55 and 1.0 and scales only the two bolts.
            float flicker = (float) (0.55 + 0.45 * Math.abs(Math.sin(time * 2.45)));
            // A bend of 0 makes diagonalPoint return a straight spine; start and end limit the
            // bolt to a fraction of the slash length, here 0.024 to 0.94.
            drawLightning(buffer, matrix, position, localRight, localUp, length, width, 0.0, time + 1.2, 0.024, 0.94, 1.0, false, 255, 255, 245, Math.round(210.0f * alpha * flicker));
            drawLightning(buffer, matrix, position, localRight, localUp, length, width, 0.0, time + 5.6, 0.07, 0.86, -1.0, false, 255, 32, 32, Math.round(125.0f * alpha * flicker));

            // drawCastFlash fades to zero alpha at time 3, so in practice this check admits ticks
            // 0 to 2. The flash length grows with level: at level 3 it is 1.56 times the length.
            if (time < 3.7) {
                drawCastFlash(buffer, matrix, position.subtract(direction.scale(0.03)), localRight, localUp, length * (0.84 + 0.24 * level), width, time, alpha, 255, 48, 48);
            }
        }

        /**
         * Same rotated frame as renderDiagonal, but tilted 38 degrees. Here the bolt's side sign
         * follows slashSign instead of being fixed.
         */
        private void renderCross(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            double tilt = Math.toRadians(38.0 * slashSign);
            Vec3 localRight = right.scale(Math.cos(tilt)).add(slashUp.scale(Math.sin(tilt)));
            Vec3 localUp = right.scale(-Math.sin(tilt)).add(slashUp.scale(Math.cos(tilt)));
            double length = switch (level) {
                case 1 -> 3.5;
                case 2 -> 4.3;
                default -> 5.2;
            };
            // Widths are 0.15, 0.18 and 0.21 for levels 1 to 3.
            double w = 0.12 + level * 0.030;
            drawStraightRibbon(buffer, matrix, position.subtract(direction.scale(0.18)), localRight, localUp, length, w * 1.8, time, 180, 80, 255, Math.round(75.0f * alpha));
            drawStraightRibbon(buffer, matrix, position, localRight, localUp, length, w, time + 0.4, 220, 120, 255, Math.round(190.0f * alpha));
            drawStraightRibbon(buffer, matrix, position.add(direction.scale(0.022)), localRight, localUp, length * 0.97, w * 0.18, time + 0.45, 255, 245, 255, Math.round(230.0f * alpha));
            drawLightning(buffer, matrix, position, localRight, localUp, length, w, 0.0, time + 3.5, 0.05, 0.92, slashSign, false, 200, 120, 255, Math.round(150.0f * alpha));
            drawDiamond(buffer, matrix, position.add(direction.scale(0.05)), localRight, localUp, w * (1.25 + level * 0.11), 255, 225, 255, Math.round(125.0f * alpha));
            // A thin bar across the centre, spanning 30 percent of the half-length on each side.
            beam(buffer, matrix, position.subtract(localRight.scale(length * 0.30)), position.add(localRight.scale(length * 0.30)), localUp, w * 0.06, 150, 55, 255, Math.round(150.0f * alpha));
            if (time < 3.0) {
                drawCastFlash(buffer, matrix, position, localRight, localUp, length * 0.56, w, time, alpha, 220, 160, 255);
            }
        }

        /**
         * The tilt here is a fixed 18 degrees and ignores slashSign, so this style always leans
         * the same way.
         */
        private void renderTwin(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            double tilt = Math.toRadians(18.0);
            Vec3 localRight = right.scale(Math.cos(tilt)).add(slashUp.scale(Math.sin(tilt)));
            Vec3 localUp = right.scale(-Math.sin(tilt)).add(slashUp.scale(Math.cos(tilt)));

            double length = switch (level) {
                case 1 -> 3.1;
                case 2 -> 4.8;
                default -> 4.8;
            };
            // Levels 2 and 3 share the 4.8 length and differ only in width: 0.096 against 0.114.
            double w = 0.06 + level * 0.018;

            // Main arc with a bright core and a bolt trace.
            drawStraightRibbon(buffer, matrix, position.subtract(direction.scale(0.08)), localRight, localUp, length * 1.02, w * 1.6, time + 0.0, 35, 170, 255, Math.round(72.0f * alpha));
            drawStraightRibbon(buffer, matrix, position, localRight, localUp, length, w, time + 0.2, 70, 220, 255, Math.round(225.0f * alpha));
            drawStraightRibbon(buffer, matrix, position.add(direction.scale(0.018)), localRight, localUp, length * 0.96, w * 0.08, time + 0.5, 238, 255, 255, Math.round(225.0f * alpha));
            drawLightning(buffer, matrix, position, localRight, localUp, length, w, 0.0, time + 1.6, 0.08, 0.88, 1.0, false, 130, 245, 255, Math.round(110.0f * alpha));

            // Two thin echo ribbons above and below, wobbling over time.
            double wobble = Math.sin(time * 0.85) * (0.08 + level * 0.025);
            // The two echoes move in opposite directions along localUp as wobble swings, and sit
            // at different depths behind the main arc.
            drawStraightRibbon(buffer, matrix, position.add(localUp.scale(0.24 + wobble)).subtract(direction.scale(0.08)), localRight, localUp, length * 0.84, w * 0.07, time + 2.0, 130, 250, 255, Math.round(118.0f * alpha));
            drawStraightRibbon(buffer, matrix, position.add(localUp.scale(-0.24 - wobble)).subtract(direction.scale(0.24)), localRight, localUp, length * 0.76, w * 0.06, time + 4.8, 80, 190, 255, Math.round(95.0f * alpha));
        }

        /**
         * Uses the unrotated right/slashUp frame, so the arc bows along slashUp.
         */
        private void renderMoon(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            double length = switch (level) {
                case 1 -> 3.8;
                case 2 -> 5.8;
                default -> 5.8;
            };
            double w = 0.14 + level * 0.028;

            // Dark shadow, blue body, pale core edge, then star cuts.
            drawMoonArc(buffer, matrix, position.subtract(direction.scale(0.14)), right, slashUp, length, w * 2.0, time, 22, 22, 44, Math.round(85.0f * alpha));
            drawMoonArc(buffer, matrix, position, right, slashUp, length, w, time + 0.3, 64, 105, 235, Math.round(190.0f * alpha));
            drawMoonArc(buffer, matrix, position.add(direction.scale(0.016)), right, slashUp, length * 0.98, w * 0.10, time + 0.7, 255, 225, 255, Math.round(205.0f * alpha));

            // Five stars at t = 1/6 .. 5/6, following a parabola slightly taller than the arc's
            // (0.24 against about 0.20 of length) and raised by 1.9w; at i = 3, t = 0.5, so x = 0
            // and y = 0.24·length.
            for (int i = 1; i <= 5; i++) {
                double t = i / 6.0;
                double x = -length + 2.0 * length * t;
                double y = length * 0.24 * (1.0 - Math.pow(2.0 * t - 1.0, 2.0));
                Vec3 p = position.add(right.scale(x)).add(slashUp.scale(y + w * 1.9));
                drawDiamond(buffer, matrix, p, right, slashUp, w * (0.42 + 0.10 * Math.sin(time * 0.75 + i)), 255, 200, 120, Math.round(90.0f * alpha));
            }

            if (time < 3.8) {
                drawCastFlash(buffer, matrix, position, right, slashUp, length * 0.72, w, time, alpha, 255, 170, 135);
            }
        }

        /**
         * The rift runs along slashUp with its width along right, so the main axis is
         * perpendicular to the other styles' sweep.
         */
        private void renderRift(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            double length = switch (level) {
                case 1 -> 3.6;
                case 2 -> 4.8;
                default -> 6.0;
            };
            double w = 0.16 + level * 0.030;

            // Vertical rift along slashUp: dark depth behind brighter layers.
            drawRiftRibbon(buffer, matrix, position.subtract(direction.scale(0.06)), slashUp, right, length, w * 4.8, time + 0.0,  8, 0, 18, Math.round(120.0f * alpha));
            drawRiftRibbon(buffer, matrix, position.subtract(direction.scale(0.10)), slashUp, right, length, w * 1.05, time + 0.16, 35, 0, 130, Math.round(210.0f * alpha));
            drawRiftRibbon(buffer, matrix, position, slashUp, right, length, w * 0.72, time + 0.30, 55, 18, 255, Math.round(180.0f * alpha));
            drawRiftRibbon(buffer, matrix, position.add(direction.scale(0.020)), slashUp, right, length, w * 0.06, time + 0.80, 220, 235, 255, Math.round(210.0f * alpha));

            // Bolts along the rift and short side fractures.
            drawLightning(buffer, matrix, position, slashUp, right, length, w, 0.0, time + 2.4, 0.03, 0.92, 1.0, true, 95, 145, 255, Math.round(78.0f * alpha));
            drawLightning(buffer, matrix, position, slashUp, right, length, w, 0.0, time + 5.1, 0.06, 0.88, -1.0, true, 72, 95, 230, Math.round(60.0f * alpha));
            // The fractures are spread along the rift at steps of 0.16·length. (i & 1) alternates
            // sides, and it also holds for negative i: -2, 0 and 2 go toward +right, while -1 and
            // 1 go toward -right.
            for (int i = -2; i <= 2; i++) {
                double y = i * length * 0.16 + Math.sin(time * 0.5 + i) * 0.10;
                Vec3 base = position.add(slashUp.scale(y));
                double side = (i & 1) == 0 ? 1.0 : -1.0;
                beam(buffer, matrix, base, base.add(right.scale(side * w * (2.3 + 0.16 * Math.abs(i)))).add(slashUp.scale(side * 0.16)), slashUp, 0.055, 135, 180, 255, Math.round(150.0f * alpha));
            }
        }

        /**
         * 29 sample points make 28 quads, each joining the previous top/bottom pair to the current
         * one. The bulge is a parabola that is zero at both ends and peaks at t = 0.5, at about
         * 0.20 of length, breathing slowly with time. taper is sqrt(sin πt), floored at 0.06 so
         * the tips keep some width.
         */
        private static void drawMoonArc(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 slashUp, double length, double width, double time, int r, int g, int b, int alpha) {
            if (alpha <= 0) return;
            int segments = 28;
            Vec3 prevTop = null;
            Vec3 prevBottom = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double x = -length + 2.0 * length * t;
                double bulge = length * (0.20 + 0.036 * Math.sin(time * 0.30)) * (1.0 - Math.pow(2.0 * t - 1.0, 2.0));
                double taper = Math.max(0.06, Math.pow(Math.sin(Math.PI * t), 0.50));
                double wobble = Math.sin(t * 9.0 + time * 0.80) * width * 0.036;
                Vec3 p = center.add(right.scale(x)).add(slashUp.scale(bulge + wobble));
                Vec3 top = p.add(slashUp.scale(width * taper));
                Vec3 bottom = p.subtract(slashUp.scale(width * taper));
                if (prevTop != null) {
                    quad(buffer, matrix, prevTop, top, bottom, prevBottom, r, g, b, alpha);
                }
                prevTop = top;
                prevBottom = bottom;
            }
        }

        /**
         * basePeak is the half-width across side. noise moves the whole spine sideways by up to
         * about 0.27·basePeak, which makes the jagged edge. The local variable right shadows
         * nothing outside and is just the negative-side edge.
         */
        private static void drawRiftRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 upAxis, Vec3 side, double halfHeight, double basePeak, double time, int r, int g, int b, int alpha) {
            if (alpha <= 0) return;
            int segments = 16;
            Vec3 prevLeft = null;
            Vec3 prevRight = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double y = -halfHeight + 2.0 * halfHeight * t;
                double taper = Math.max(0.06, Math.pow(Math.sin(Math.PI * t), 0.45));
                double noise = (Math.sin(i * 2.63 + time * 0.90) + 0.22 * Math.sin(i * 5.11 - time * 0.60)) * basePeak * 0.22;
                Vec3 p = center.add(upAxis.scale(y)).add(side.scale(noise));
                Vec3 left = p.add(side.scale(basePeak * taper));
                Vec3 right = p.subtract(side.scale(basePeak * taper));
                if (prevLeft != null) {
                    quad(buffer, matrix, prevLeft, left, right, prevRight, r, g, b, alpha);
                }
                prevLeft = left;
                prevRight = right;
            }
        }

        /**
         * Level 1 gives 3 fragments and level 3 gives 7. Each later fragment sits 0.30 further
         * back, is smaller and fainter: i = 0 has alpha 96·alpha and i = 6 has 42·alpha. The size
         * floor of 0.024 applies from i = 5, where 0.082 - 0.065 would give 0.017.
         */
        private void renderSpiritFragments(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            // Small diamonds trailing behind the wave; their count grows with level.
            int[] palette = switch (style) {
                case 1 -> new int[]{255, 226, 118};
                case 2 -> new int[]{205, 88, 255};
                case 3 -> new int[]{86, 225, 255};
                case 4 -> new int[]{255, 190, 58};
                case 5 -> new int[]{160, 45, 255};
                default -> new int[]{255, 92, 42};
            };
            int fragmentCount = 1 + level * 2;
            for (int i = 0; i < fragmentCount; i++) {
                double back = 0.42 + i * 0.30 + (i % 2) * 0.08;
                double side = Math.sin(time * 0.82 + i * 1.73) * (0.070 + 0.016 * i);
                double lift = Math.cos(time * 0.67 + i * 2.11) * (0.050 + 0.013 * i);
                Vec3 p = position.subtract(direction.scale(back)).add(right.scale(side)).add(slashUp.scale(lift));
                double size = Math.max(0.024, 0.082 - i * 0.013) * (0.88 + 0.12 * Math.sin(time + i));
                int alphaPart = Math.round((96 - i * 9) * alpha);
                drawDiamond(buffer, matrix, p, right, slashUp, size, palette[0], palette[1], palette[2], alphaPart);
            }
        }

        /**
         * x runs from -1 to 1 along the ribbon. endTaper is 1 at the centre and is floored at 0.10
         * at the tips. The half-width is therefore 0.78·peak at the centre and about 0.22·peak at
         * the ends, so peakHalfWidth itself is never reached. The wobble is multiplied by endTaper
         * so the tips stay on the axis.
         */
        private static void drawStraightRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double halfLength, double peakHalfWidth, double time, int r, int g, int b, int alpha) {
            if (alpha <= 0) {
                return;
            }

            int segments = 16;
            Vec3 prevFront = null;
            Vec3 prevBack = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double x = -1.0 + 2.0 * t;
                double endTaper = Math.max(0.10, 1.0 - Math.pow(Math.abs(x), 2.7));
                double noise = (Math.sin((t * 5.0 + time * 0.17) * Math.PI * 2.0) + 0.42 * Math.sin((t * 11.0 - time * 0.29) * Math.PI * 2.0)) * peakHalfWidth * 0.18 * endTaper;
                double width = peakHalfWidth * (0.16 + 0.62 * endTaper);

                Vec3 base = center.add(right.scale(x * halfLength)).add(up.scale(noise));
                Vec3 front = base.add(up.scale(width));
                Vec3 back = base.subtract(up.scale(width));
                if (prevFront != null) {
                    quad(buffer, matrix, prevFront, front, back, prevBack, r, g, b, alpha);
                }
                prevFront = front;
                prevBack = back;
            }
        }

        /**
         * Levels 1 and 2 share the 5.5 length. bend takes the same values as w, so the flame's
         * lean grows with its width.
         */
        private void renderVertical(BufferBuilder buffer, Matrix4f matrix, Vec3 right, Vec3 slashUp, double time, float alpha) {
            Vec3 flameUp = slashUp;
            Vec3 flameSide = right;
            double length = switch (level) {
                case 1 -> 5.5;
                case 2 -> 5.5;
                default -> 6.8;
            };
            double w = switch (level) {
                case 1 -> 0.18;
                case 2 -> 0.23;
                default -> 0.28;
            };
            double bend = switch (level) {
                case 1 -> 0.18;
                case 2 -> 0.23;
                default -> 0.28;
            };

            drawVerticalRibbon(buffer, matrix, position.subtract(direction.scale(0.23)), flameUp, flameSide, length, w * 1.75, bend, time, 255, 118, 12, Math.round(40.0f * alpha));
            drawVerticalRibbon(buffer, matrix, position, flameUp, flameSide, length, w * 1.35, bend, time + 0.28, 255, 160, 18, Math.round(90.0f * alpha));
            drawVerticalRibbon(buffer, matrix, position.add(direction.scale(0.014)), flameUp, flameSide, length, w, bend, time + 0.18, 255, 204, 34, Math.round(235.0f * alpha));
            drawVerticalRibbon(buffer, matrix, position.add(direction.scale(0.022)), flameUp, flameSide, length * 0.98, w * 0.23, bend * 0.60, time + 0.70, 255, 255, 220, Math.round(250.0f * alpha));
            float flicker = (float) (0.55 + 0.45 * Math.abs(Math.sin(time * 2.30)));
            drawLightning(buffer, matrix, position, flameUp, flameSide, length, w, bend, time + 1.30, 0.08, 0.90, 1.0, true, 255, 232, 62, Math.round(140.0f * alpha * flicker));
            drawLightning(buffer, matrix, position, flameUp, flameSide, length, w, bend, time + 3.70, 0.23, 0.96, -1.0, true, 255, 248, 145, Math.round(112.0f * alpha * flicker));
            // Five crossbars at 0, ±0.3 and ±0.6 of the half-length; the bars away from the centre
            // are narrower (1.75w at the centre, 1.29w at the outer ends).
            for (int i = -2; i <= 2; i++) {
                double offset = i * length * 0.30;
                double width = w * (1.75 - Math.abs(i) * 0.23);
                Vec3 base = position.add(flameUp.scale(offset));
                beam(buffer, matrix, base.subtract(flameSide.scale(width)), base.add(flameSide.scale(width)), flameUp, w * 0.055, 255, 245, 190, Math.round(130.0f * alpha));
            }
            if (time < 3.0) {
                drawCastFlash(buffer, matrix, position.subtract(direction.scale(0.06)), flameUp, flameSide, length * 0.74, w, time, alpha, 255, 225, 116);
            }
        }

        /**
         * Samples 29 points along diagonalPoint, using diagonalThickness for the width and a
         * wobble that grows toward t = 1, and joins consecutive top/bottom pairs into quads.
         */
        private void drawDiagonalRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 up, double length, double width, double bend, double time, int r, int g, int b, int alpha) {
            if (alpha <= 0) {
                return;
            }

            int segments = 28;
            Vec3 prevTop = null;
            Vec3 prevBottom = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double thickness = width * diagonalThickness(t);
                double noise = (Math.sin((t * 7.0 + time * 0.11) * Math.PI * 2.0) + 0.38 * Math.sin((t * 15.0 - time * 0.18) * Math.PI * 2.0)) * width * 0.055 * (0.25 + 0.75 * t);
                Vec3 base = diagonalPoint(center, side, up, length, bend, t).add(up.scale(noise));
                Vec3 top = base.add(up.scale(thickness));
                Vec3 bottom = base.subtract(up.scale(thickness));

                if (prevTop != null) {
                    quad(buffer, matrix, prevTop, top, bottom, prevBottom, r, g, b, alpha);
                }
                prevTop = top;
                prevBottom = bottom;
            }
        }

        /**
         * flame shifts the spine sideways from -0.62·bend at the bottom to +0.62·bend at the top,
         * so the ribbon leans. The thickness is sin(πt)^0.58, floored at 0.04. The quad vertex
         * order is mirrored relative to the other ribbons, which only works because culling is
         * off.
         */
        private void drawVerticalRibbon(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 up, Vec3 side, double halfLength, double width, double bend, double time, int r, int g, int b, int alpha) {
            if (alpha <= 0) {
                return;
            }

            int segments = 20;
            Vec3 prevLeft = null;
            Vec3 prevRight = null;
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                double y = -halfLength + 2.0 * halfLength * t;
                double thickness = Math.max(0.04, Math.pow(Math.sin(Math.PI * t), 0.58));
                double flame = bend * Math.sin(Math.PI * (t - 0.5)) * 0.62;
                double noise = Math.sin(t * 13.0 + time * 0.55) * width * 0.026;
                Vec3 spine = center.add(up.scale(y)).add(side.scale(flame + noise));
                Vec3 left = spine.subtract(side.scale(width * thickness));
                Vec3 right = spine.add(side.scale(width * thickness));

                if (prevLeft != null) {
                    quad(buffer, matrix, prevRight, right, left, prevLeft, r, g, b, alpha);
                }
                prevLeft = left;
                prevRight = right;
            }
        }

        /**
         * A rhombus whose half-diagonals are size along side and along up, lying in the plane of
         * those two axes.
         */
        private static void drawDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 up, double size, int r, int g, int b, int alpha) {
            if (alpha <= 0) {
                return;
            }
            Vec3 right = center.add(side.scale(size));
            Vec3 front = center.add(up.scale(size));
            Vec3 left = center.subtract(side.scale(size));
            Vec3 back = center.subtract(up.scale(size));
            quad(buffer, matrix, right, front, left, back, r, g, b, alpha);
        }

        /**
         * t falls from 1 at time 0 to 0 at time 3. At time 0 the flash spans 0.62·length by
         * 7.3·width (at least 0.12); at time 1 it is 0.48 by 5.8, with alpha scaled by t as well.
         * Once t reaches 0, the early return emits nothing.
         */
        private static void drawCastFlash(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 up, double length, double width, double time, float alpha, int r, int g, int b) {
            double t = Math.max(0.0, 1.0 - time / 3.0);
            double lengthScale = 0.20 + 0.42 * t;
            double widthScale = 2.8 + 4.5 * t;
            int a = (int) (205.0f * alpha * t);
            if (a <= 0) {
                return;
            }

            double halfLength = length * lengthScale;
            double halfWidth = Math.max(0.12, width * widthScale);

            // Outer colored flash, then a narrower bright core.
            quad(buffer, matrix,
                    center.add(side.scale(halfLength)), center.add(up.scale(halfWidth)),
                    center.subtract(side.scale(halfLength)), center.subtract(up.scale(halfWidth)),
                    r, g, b, a);
            // The core is shorter along side (0.48×) but taller along up (1.65×) than the outer
            // flash, which gives a cross-shaped highlight.
            quad(buffer, matrix,
                    center.add(side.scale(halfLength * 0.48)), center.add(up.scale(halfWidth * 1.65)),
                    center.subtract(side.scale(halfLength * 0.48)), center.subtract(up.scale(halfWidth * 1.65)),
                    255, 252, 236, (int) (a * 0.72));
        }

        /**
         * Ten beams join eleven points, taken between the fractions start and end of the ribbon
         * length. The axis passed as side is the long axis in both branches. The vertical branch
         * follows drawVerticalRibbon's shape with a 0.70 lean; the other branch follows
         * diagonalPoint.
         */
        private void drawLightning(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 up, double halfLength, double width, double bend, double time, double start, double end, double sideSign, boolean vertical, int r, int g, int b, int alpha) {
            if (alpha <= 0) {
                return;
            }

            int segments = 10;
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double t = start + (end - start) * (i / (double) segments);
                double thickness;
                Vec3 spine;
                if (vertical) {
                    double y = -halfLength + 2.0 * halfLength * t;
                    thickness = width * Math.max(0.05, Math.pow(Math.sin(Math.PI * t), 0.58));
                    double flame = bend * Math.sin(Math.PI * (t - 0.5)) * 0.70;
                    spine = center.add(side.scale(y)).add(up.scale(flame));
                } else {
                    thickness = width * diagonalThickness(t);
                    spine = diagonalPoint(center, side, up, halfLength, bend, t);
                }

                // Zig-zag offset of the bolt away from the ribbon spine.
                double jagged = sideSign * (thickness * 1.16 + 0.060 + (Math.sin(i * 5.73 + time * 1.91) + 0.55 * Math.sin(i * 11.37 - time * 2.47)) * 0.085);
                Vec3 p = spine.add(up.scale(jagged)).add(side.scale(Math.sin(i * 7.13 + time * 1.37) * 0.045));
                if (previous != null) {
                    beam(buffer, matrix, previous, p, up, 0.024, r, g, b, alpha);
                }
                previous = p;
            }
        }

        /**
         * y spans -length to length along side, and the sideways offset goes along up.
         * forwardCurve peaks at 0.32 at t = 0.5. After t = 0.58 the tail term grows quadratically
         * to 1.08 at t = 1, so the end bends back by 1.08·bend. At t = 0.79, tail is 0.5, giving
         * 0.196 - 0.27. A bend of 0 gives a straight line.
         */
        private Vec3 diagonalPoint(Vec3 center, Vec3 side, Vec3 up, double length, double bend, double t) {
            double y = -length + 2.0 * length * t;
            // The slash curves gently forward; only the terminal part is bent back.
            double tailStart = 0.58;
            double tail = Math.max(0.0, (t - tailStart) / 0.42);
            double forwardCurve = 0.32 * Math.sin(Math.PI * t);
            double arcReverse = 1.08 * tail * tail;
            double x = bend * (forwardCurve - arcReverse) * slashSign;
            return center.add(side.scale(y)).add(up.scale(x));
        }

        /**
         * Thickness is 0.08 at t = 0 and rises to 1.16·0.4 = 0.464 at t = 1, where the t^7 fade
         * cuts it. The floor is 0.055.
         */
        private double diagonalThickness(double t) {
            // Widens along the slash and fades near the tail end.
            double body = 0.08 + 1.08 * Math.pow(t, 0.72);
            double tailFade = 1.0 - 0.60 * Math.pow(t, 7.0);
            return Math.max(0.055, body * tailFade);
        }

        /**
         * The rectangle's thickness is measured along side, so a side nearly parallel to b - a
         * flattens the quad to a line.
         */
        private static void beam(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side, double width, int r, int g, int blue, int alpha) {
            Vec3 offset = side.scale(width);
            Vec3 v0 = a.add(offset);
            Vec3 v1 = b.add(offset);
            Vec3 v2 = b.subtract(offset);
            Vec3 v3 = a.subtract(offset);
            quad(buffer, matrix, v0, v1, v2, v3, r, g, blue, alpha);
        }

        /**
         * The buffer is in QUADS mode, so each call must add exactly four vertices, in an order
         * that goes round the quad; the vertices are taken in the order given.
         */
        private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, int r, int g, int b, int alpha) {
            vertex(buffer, matrix, v0, r, g, b, alpha);
            vertex(buffer, matrix, v1, r, g, b, alpha);
            vertex(buffer, matrix, v2, r, g, b, alpha);
            vertex(buffer, matrix, v3, r, g, b, alpha);
        }

        private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p, int r, int g, int b, int alpha) {
            // Example: alpha 200 at the closest-camera scale of 0.24 becomes 48. The clamp keeps
            // scaled or out-of-range inputs within 0..255.
            int safeAlpha = Math.max(0, Math.min(255, (int) Math.round(alpha * CURRENT_ALPHA_SCALE)));
            buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, safeAlpha);
        }
    }

    /**
     * Scale is 0.24 at 1.25 blocks or closer and 1.0 at 4 blocks or farther, eased in between. At
     * 2.625 blocks, t = 0.5 stays 0.5 after easing, giving 0.62.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.25) {
            return 0.24;
        }
        if (distance >= 4.0) {
            return 1.0;
        }
        double t = Math.max(0.0, Math.min(1.0, (distance - 1.25) / 2.75));
        // Smooth-step easing between the near and far scale.
        t = t * t * (3.0 - 2.0 * t);
        return 0.24 + 0.76 * t;
    }
}
