/*
 * Keeps a client-side list of short-lived slash visuals created from network payloads, moves them
 * once per client tick, and draws them each frame as translucent colored quads. spawn decodes a
 * payload into a Visual; the tick handler moves each visual one step, removes it when its life
 * runs out, and clears the list when no level is loaded. The render handler, at the
 * after-particles stage, sets blend and depth state, writes every visual into one QUADS buffer in
 * camera-relative space, then restores that state. While a visual renders, a shared static
 * multiplier is set from its camera distance and applied by every vertex it emits, then reset to
 * 1.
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

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientSwordWaveVisual {
    /**
     * Maps camera-to-visual distance to an alpha multiplier: 0.24 at 1.25 blocks or closer, 1.0 at
     * 4 blocks or farther, smoothstepped in between. Example: distance 2.625 gives a = 0.5,
     * smoothstep keeps 0.5, result 0.24 + 0.38 = 0.62.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.25D) return 0.24D;
        if (distance >= 4.0D) return 1.0D;

        double a = (distance - 1.25D) / 2.75D;
        a = Math.max(0.0D, Math.min(1.0D, a));

        // Smoothstep: makes the fade-in gradual instead of a sudden strong pop.
        a = a * a * (3.0D - 2.0D * a);

        // At a = 0 this gives 0.24 and at a = 1 it gives 1.0, matching the two early returns, so
        // the fade has no jump at either threshold.
        return 0.24D + 0.76D * a;
    }

    /**
     * Live visuals, changed by spawn and the tick handler and read by the render handler; nothing
     * here locks, so all three must run on the same thread.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();
    /**
     * Multiplier that vertex applies to every alpha it writes. render sets it per visual and
     * resets it to 1.0 in a finally block, so a render that throws cannot leave later geometry
     * dimmed.
     */
    private static double CURRENT_ALPHA_SCALE = 1.0D;

    /**
     * Only static members are used; the class is not instantiated.
     */
    private ClientSwordWaveVisual() {
    }

    /**
     * Turns one payload into a visual. The payload velocity is per tick; speed is floored at 0.01
     * so it is never zero, while direction keeps only the heading.
     */
    public static void spawn(SwordWaveVisualPayload payload) {
        Vec3 velocity = new Vec3(payload.dx(), payload.dy(), payload.dz());
        double speed = Math.max(0.01D, velocity.length());
        // One signed value carries two things: its sign picks the slash side and its magnitude
        // minus one is the combo stage, clamped to 0..2. Example: -3 gives side -1 and stage 2; 0
        // gives side +1 and stage 0 because |0| - 1 = -1 clamps up; 7 gives stage 2.
        int encodedStage = payload.slashSign();
        int slashSign = encodedStage >= 0 ? 1 : -1;
        int comboStage = Math.max(0, Math.min(2, Math.abs(encodedStage) - 1));

        // Level is clamped to 1..3 here, life is floored to 1 in the constructor, and style is
        // passed through unchecked; an unlisted style falls to the default branch of each switch.
        VISUALS.add(new Visual(
                new Vec3(payload.x(), payload.y(), payload.z()),
                velocity.normalize(),
                speed,
                payload.life(),
                Math.max(1, Math.min(3, payload.level())),
                slashSign,
                comboStage,
                payload.style()
        ));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            VISUALS.clear();
            return;
        }

        // tickAndExpired both moves the visual and reports expiry, so each visual advances exactly
        // once per tick and is removed in the same pass once its life reaches zero.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // The push here is matched by the pop at the end so the shared pose stack is left as it
        // was.
        poseStack.pushPose();
        // Visuals store world positions; translating by the negative camera position turns them
        // into camera-relative coordinates for the pose matrix.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        // Captured once after the translate and shared by every visual in this frame.
        Matrix4f pose = poseStack.last().pose();
        // Blending makes the quads translucent, culling is off because quad winding depends on the
        // per-visual vectors and flips with slash side, and depth writes are off so overlapping
        // translucent layers do not hide one another while still being depth-tested against the
        // world.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        // The position-color shader matches the POSITION_COLOR format the buffer is opened with.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer collects the quads of every visual, so all of them go out in a single draw.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Fraction of the way to the next tick, clamped to 0..1; visuals use it to interpolate
        // position and fades between ticks.
        double partialTick = Math.max(0.0D, Math.min(1.0D, event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        for (Visual visual : VISUALS) {
            visual.render(buffer, pose, camera, partialTick);
        }

        // build returns null when no vertex was added, which happens when every layer skipped
        // itself for zero alpha; drawing is skipped in that case.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Undoes the state changes above so later stages get depth writes, culling on and blending
        // off again.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * One slash: a world position moving along a unit direction by speed each tick, with life
     * counting down from maxLife. render builds a frame perpendicular to the direction and draws
     * the style's base shape plus shared overlay layers.
     */
    private static final class Visual {
        /**
         * Advanced each tick and shifted forward temporarily while rendering.
         */
        private Vec3 position;
        private final Vec3 direction;
        private final double speed;
        /**
         * Together with life this gives the age that drives spawn-in, fade-out and all wobble
         * phases.
         */
        private final int maxLife;
        private int life;
        private final int level;
        private final int slashSign;
        private final int comboStage;
        /**
         * Derived from comboStage; scales the right/up frame, so every offset built from that
         * frame grows with it.
         */
        private final double sizeScale;
        /**
         * Picks the base renderer and the palettes; 0 and any unlisted value use the default
         * branches.
         */
        private final int style;

        private Visual(Vec3 position, Vec3 direction, double speed, int life, int level, int slashSign, int comboStage, int style) {
            this.position = position;
            this.direction = direction;
            this.speed = speed;
            // Both are floored to 1, so a zero or negative life still shows for one tick.
            this.maxLife = Math.max(1, life);
            this.life = Math.max(1, life);
            this.level = level;
            this.slashSign = slashSign;
            this.comboStage = comboStage;
            // Stage 0 gives 1.0, stage 1 gives 1.35, stage 2 gives 1.75.
            this.sizeScale = comboStage == 2 ? 1.75D : comboStage == 1 ? 1.35D : 1.0D;
            this.style = style;
        }

        /**
         * Moves one full step, then decrements. A visual spawned with life N therefore survives N
         * ticks; with life 1 the first tick drops life to 0 and it is removed.
         */
        private boolean tickAndExpired() {
            this.position = this.position.add(this.direction.scale(this.speed));
            this.life--;
            return this.life <= 0;
        }

        /**
         * Every helper reads this.position, so it is shifted forward by partialTick of a step for
         * this frame only; the finally block puts the tick position back so the next tick advances
         * from the true position.
         */
        private void render(BufferBuilder buffer, Matrix4f pose, Vec3 camera, double partialTick) {
            Vec3 savedPosition = this.position;
            this.position = savedPosition.add(this.direction.scale(this.speed * partialTick));
            try {
                CURRENT_ALPHA_SCALE = closeCameraScale(camera.distanceTo(this.position));
                // Ticks since spawn including the fraction. Example: maxLife 20, life 17,
                // partialTick 0.5 gives age 3.5.
                double age = (this.maxLife - this.life) + partialTick;
                // Reaches full strength at age 1; at age 0 it is already 0.5, so the first frame
                // is half visible.
                double spawnIn = Math.min(1.0D, (age + 1.0D) / 2.0D);
                // Ramps to zero over the last three ticks. Example: life 2, partialTick 0.5 gives
                // 1.5 / 3 = 0.5.
                double fadeOut = Math.max(0.0D, Math.min(1.0D, (this.life - partialTick) / 3.0D));
                // The weaker of the two fades wins; every layer multiplies its base opacity by
                // this value.
                float alpha = (float) Math.max(0.0D, Math.min(spawnIn, fadeOut));

                Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
                // right is perpendicular to both the travel direction and world up. When the
                // direction is nearly vertical the cross product nearly vanishes, so a fixed x
                // axis is used instead to keep the frame defined.
                Vec3 right = this.direction.cross(worldUp);
                if (right.lengthSqr() < 0.00001D) {
                    right = new Vec3(1.0D, 0.0D, 0.0D);
                } else {
                    right = right.normalize();
                }
                // up is perpendicular to both right and direction, so right, up and direction are
                // mutually perpendicular and the shapes lie in the plane facing the travel
                // direction.
                Vec3 up = right.cross(this.direction).normalize();
                // After this scaling every right/up offset, including widths derived from these
                // vectors, grows with the combo stage.
                right = right.scale(this.sizeScale);
                up = up.scale(this.sizeScale);

                // 1 vertical, 2 cross, 3 twin, 4 moon, 5 rift; the default branch draws the
                // diagonal. The overlay layers below are drawn for every style, after the base
                // shape, so they come later in the buffer.
                switch (this.style) {
                    case 1 -> this.renderVertical(buffer, pose, right, up, age, alpha);
                    case 2 -> this.renderCross(buffer, pose, right, up, age, alpha);
                    case 3 -> this.renderTwin(buffer, pose, right, up, age, alpha);
                    case 4 -> this.renderMoon(buffer, pose, right, up, age, alpha);
                    case 5 -> this.renderRift(buffer, pose, right, up, age, alpha);
                    default -> this.renderDiagonal(buffer, pose, right, up, age, alpha);
                }
                this.renderTechniqueOrnaments(buffer, pose, right, up, age, alpha);
                this.renderComboAccent(buffer, pose, right, up, age, alpha);
                this.renderSpiritFragments(buffer, pose, right, up, age, alpha);
                this.renderMotionWake(buffer, pose, right, up, alpha);
                // The finally block also resets this multiplier, covering the case where a helper
                // throws.
                CURRENT_ALPHA_SCALE = 1.0D;
            } finally {
                this.position = savedPosition;
                CURRENT_ALPHA_SCALE = 1.0D;
            }
        }

        /**
         * Draws two parallel streaks on either side of the path, running from 1.8 steps behind the
         * visual to 0.18 behind, each as a wide faint beam with a narrow brighter core. right and
         * up are already scaled by sizeScale and gap and widths scale again, so stage 2 offsets
         * grow by 1.75 squared: core width 0.019 × 3.0625 ≈ 0.058.
         */
        private void renderMotionWake(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, float alpha) {
            int[] color = switch (this.style) {
                case 1 -> new int[]{255, 205, 70};
                case 2 -> new int[]{220, 115, 255};
                case 3 -> new int[]{95, 225, 255};
                case 4 -> new int[]{155, 150, 255};
                case 5 -> new int[]{145, 85, 240};
                default -> new int[]{255, 95, 95};
            };
            double gap = 0.24D * this.sizeScale;
            // The streak length is proportional to speed, so faster visuals leave longer wakes.
            Vec3 tail = this.position.subtract(this.direction.scale(this.speed * 1.8D));
            for (int side : new int[]{-1, 1}) {
                Vec3 offset = right.scale(gap * side);
                Vec3 head = this.position.subtract(this.direction.scale(this.speed * 0.18D)).add(offset);
                beam(buffer, pose, tail.add(offset), head, up, 0.057D * this.sizeScale,
                        color[0], color[1], color[2], Math.round(32.0F * alpha));
                beam(buffer, pose, tail.add(offset), head, up, 0.019D * this.sizeScale,
                        color[0], color[1], color[2], Math.round(92.0F * alpha));
            }
        }

        /**
         * The blade axis is tilted 11 degrees from right toward up for slash side +1 and toward
         * down for -1, with side perpendicular to it in the same plane. Four straight ribbons are
         * stacked slightly apart along the direction: a dark backing, the red body and two thin
         * bright cores, then two flickering lightning edges and an early cast flash.
         */
        private void renderDiagonal(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            double angle = Math.toRadians(11.0D * this.slashSign);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 axis = right.scale(cos).add(up.scale(sin));
            Vec3 side = right.scale(-sin).add(up.scale(cos));
            // Higher levels give a longer but thinner blade: level 3 is 6.2 long and 0.19 thick.
            double length = switch (this.level) {
                case 1 -> 4.2D;
                case 2 -> 5.2D;
                default -> 6.2D;
            };
            double thickness = switch (this.level) {
                case 1 -> 0.28D;
                case 2 -> 0.24D;
                default -> 0.19D;
            };
            // Each layer gets a different age offset, which shifts the phase of its wobble so the
            // layers do not move in step.
            drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.28D)), axis, side,
                    length * 1.0D, thickness * 1.0D, age + 0.9D, 52, 10, 10, Math.round(115.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position, axis, side, length, thickness, age,
                    215, 24, 24, Math.round(195.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position.add(this.direction.scale(0.016D)), axis, side,
                    length * 1.01D, thickness * 0.15D, age + 0.25D, 255, 255, 245, Math.round(235.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position.add(this.direction.scale(0.030D)), axis, side,
                    length * 0.96D, thickness * 0.16D, age + 0.50D, 230, 245, 255, Math.round(220.0F * alpha));
            // Flicker swings between 0.55 and 1.0 and scales only the two lightning layers.
            float flicker = (float) (0.55D + 0.45D * Math.abs(Math.sin(age * 2.45D)));
            // bend 0 makes diagonalPoint a straight line; the two calls use opposite sideSign
            // values, so the arcs sit on opposite edges of the blade.
            drawLightning(buffer, pose, this.position, axis, side, length, thickness,
                    0.0D, age + 1.2D, 0.024D, 0.94D, 1.0D, false,
                    255, 255, 245, Math.round(210.0F * alpha * flicker));
            drawLightning(buffer, pose, this.position, axis, side, length, thickness,
                    0.0D, age + 5.6D, 0.070D, 0.86D, -1.0D, false,
                    255, 32, 32, Math.round(125.0F * alpha * flicker));
            // The flash length grows with level: 0.84 + 0.24 × level gives 1.08, 1.32 or 1.56
            // times the blade length.
            if (age < 3.7D) {
                drawCastFlash(buffer, pose, this.position.subtract(this.direction.scale(0.03D)),
                        axis, side, length * (0.84D + 0.24D * this.level), thickness, age, alpha, 255, 48, 48);
            }
        }

        /**
         * Tilts the blade 38 degrees by slash side, with 45 more degrees at combo stage 1.
         * Example: side -1 at stage 1 gives -38 + 45 = 7 degrees. A diamond sits at the center and
         * a short thin beam spans the middle 60 percent of the axis.
         */
        private void renderCross(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            double spinDegrees = this.comboStage == 1 ? 45.0D : 0.0D;
            double angle = Math.toRadians(38.0D * this.slashSign + spinDegrees);
            Vec3 axis = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 side = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            double length = switch (this.level) {
                case 1 -> 3.5D;
                case 2 -> 4.3D;
                default -> 5.2D;
            };
            // Gives thickness 0.15, 0.18 or 0.21 for levels 1 to 3.
            double thickness = 0.12D + 0.03D * this.level;
            drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.18D)), axis, side,
                    length, thickness * 1.8D, age, 180, 80, 255, Math.round(75.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position, axis, side, length, thickness,
                    age + 0.4D, 220, 120, 255, Math.round(190.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position.add(this.direction.scale(0.022D)), axis, side,
                    length * 0.97D, thickness * 0.18D, age + 0.45D, 255, 245, 255, Math.round(230.0F * alpha));
            drawLightning(buffer, pose, this.position, axis, side, length, thickness,
                    0.0D, age + 3.5D, 0.050D, 0.92D, this.slashSign, false,
                    200, 120, 255, Math.round(150.0F * alpha));
            drawDiamond(buffer, pose, this.position.add(this.direction.scale(0.05D)), axis, side,
                    thickness * (1.25D + 0.11D * this.level), 255, 225, 255, Math.round(125.0F * alpha));
            beam(buffer, pose, this.position.subtract(axis.scale(length * 0.30D)), this.position.add(axis.scale(length * 0.30D)),
                    side, thickness * 0.06D, 150, 55, 255, Math.round(150.0F * alpha));
            if (age < 3.0D) {
                drawCastFlash(buffer, pose, this.position, axis, side, length * 0.56D, thickness,
                        age, alpha, 220, 160, 255);
            }
        }

        /**
         * Draws a flatter 18 degree blade. Level 1 is 3.1 long and levels 2 and 3 share 4.8. Two
         * thin guide ribbons sit at ±(0.24 + guide) along side and at different depths; guide
         * oscillates with age, so the pair drifts apart and together.
         */
        private void renderTwin(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            double angle = Math.toRadians(18.0D * this.slashSign);
            Vec3 axis = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 side = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            double length = switch (this.level) {
                case 1 -> 3.1D;
                default -> 4.8D;
            };
            double thickness = 0.06D + 0.018D * this.level;
            drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.08D)), axis, side,
                    length * 1.02D, thickness * 1.6D, age, 35, 170, 255, Math.round(72.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position, axis, side, length, thickness,
                    age + 0.20D, 70, 220, 255, Math.round(225.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position.add(this.direction.scale(0.018D)), axis, side,
                    length * 0.96D, thickness * 0.08D, age + 0.50D, 238, 255, 255, Math.round(225.0F * alpha));
            drawLightning(buffer, pose, this.position, axis, side, length, thickness,
                    0.0D, age + 1.6D, 0.080D, 0.88D, 1.0D, false,
                    130, 245, 255, Math.round(110.0F * alpha));
            double guide = Math.sin(age * 0.85D) * (0.08D + this.level * 0.025D);
            drawStraightRibbon(buffer, pose, this.position.add(side.scale(0.24D + guide)).subtract(this.direction.scale(0.08D)), axis, side,
                    length * 0.84D, thickness * 0.07D, age + 2.0D, 130, 250, 255, Math.round(118.0F * alpha));
            drawStraightRibbon(buffer, pose, this.position.add(side.scale(-0.24D - guide)).subtract(this.direction.scale(0.24D)), axis, side,
                    length * 0.76D, thickness * 0.06D, age + 4.8D, 80, 190, 255, Math.round(95.0F * alpha));
        }

        /**
         * Draws a crescent along right that bows toward up times slashSign, so side -1 flips it
         * downward. Three arc layers of shrinking thickness are topped by five diamonds, plus a
         * cast flash during the first ticks.
         */
        private void renderMoon(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            Vec3 bend = up.scale(this.slashSign);
            double span = switch (this.level) {
                case 1 -> 3.8D;
                default -> 5.8D;
            };
            double thickness = 0.14D + 0.028D * this.level;
            drawMoonArc(buffer, pose, this.position.subtract(this.direction.scale(0.14D)), right, bend, span,
                    thickness * 2.0D, age, 22, 22, 44, Math.round(85.0F * alpha));
            drawMoonArc(buffer, pose, this.position, right, bend, span, thickness,
                    age + 0.30D, 64, 105, 235, Math.round(190.0F * alpha));
            drawMoonArc(buffer, pose, this.position.add(this.direction.scale(0.016D)), right, bend, span * 0.98D, thickness * 0.10D,
                    age + 0.70D, 255, 225, 255, Math.round(205.0F * alpha));
            // i runs 1..5, skipping both ends where the rise is zero; t steps by 1/6. Example: t =
            // 0.5 with span 3.8 gives rise 0.24 × 3.8 = 0.912, plus thickness × 1.9 to lift the
            // diamond above the arc.
            for (int i = 1; i <= 5; i++) {
                double t = i / 6.0D;
                double x = -span + 2.0D * span * t;
                double rise = 0.24D * span * (1.0D - Math.pow(2.0D * t - 1.0D, 2.0D));
                Vec3 point = this.position.add(right.scale(x)).add(bend.scale(rise + thickness * 1.9D));
                double size = thickness * (0.42D + 0.10D * Math.sin(age * 0.75D + i));
                drawDiamond(buffer, pose, point, right, bend, size, 255, 200, 120, Math.round(90.0F * alpha));
            }
            if (age < 3.8D) {
                drawCastFlash(buffer, pose, this.position, right, bend, span * 0.72D, thickness,
                        age, alpha, 255, 170, 135);
            }
        }

        /**
         * A negative slash side lays the rift along right and a positive one along up, with cross
         * perpendicular. Four jagged ribbons run from a wide near-black halo (4.8 × thickness) to
         * a thin pale core, with lightning and five alternating spikes.
         */
        private void renderRift(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            Vec3 axis = this.slashSign < 0 ? right : up;
            Vec3 cross = this.slashSign < 0 ? up : right;
            double length = switch (this.level) {
                case 1 -> 3.6D;
                case 2 -> 4.8D;
                default -> 6.0D;
            };
            double thickness = 0.16D + 0.03D * this.level;
            drawRiftRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.06D)), axis, cross, length,
                    thickness * 4.8D, age, 8, 0, 18, Math.round(120.0F * alpha));
            drawRiftRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.10D)), axis, cross, length,
                    thickness * 1.05D, age + 0.16D, 35, 0, 130, Math.round(210.0F * alpha));
            drawRiftRibbon(buffer, pose, this.position, axis, cross, length, thickness * 0.72D,
                    age + 0.30D, 55, 18, 255, Math.round(180.0F * alpha));
            drawRiftRibbon(buffer, pose, this.position.add(this.direction.scale(0.020D)), axis, cross, length,
                    thickness * 0.06D, age + 0.80D, 220, 235, 255, Math.round(210.0F * alpha));
            drawLightning(buffer, pose, this.position, axis, cross, length, thickness,
                    0.0D, age + 2.4D, 0.030D, 0.92D, 1.0D, true,
                    95, 145, 255, Math.round(78.0F * alpha));
            drawLightning(buffer, pose, this.position, axis, cross, length, thickness,
                    0.0D, age + 5.1D, 0.060D, 0.88D, -1.0D, true,
                    72, 95, 230, Math.round(60.0F * alpha));
            // Parity of i picks the spike side; the bitwise test also works for negative i, since
            // -1 & 1 is 1 and -2 & 1 is 0, so spikes alternate across all five slots.
            for (int i = -2; i <= 2; i++) {
                double x = i * length * 0.16D + Math.sin(age * 0.50D + i) * 0.10D;
                Vec3 start = this.position.add(axis.scale(x));
                Vec3 tip = start.add(cross.scale(((i & 1) == 0 ? 1.0D : -1.0D) * thickness * (2.3D + 0.16D * Math.abs(i))))
                        .add(axis.scale(0.16D * ((i & 1) == 0 ? 1.0D : -1.0D)));
                beam(buffer, pose, start, tip, axis, 0.055D, 135, 180, 255, Math.round(150.0F * alpha));
            }
        }

        /**
         * Adds nothing at combo stage 0. Stage 1 draws one cyan ribbon that turns with age; stage
         * 2 draws two gold ribbons fixed at 45 degrees with axis and side swapped, forming an X,
         * plus two long cross beams. Both stages add a pulsing center diamond.
         */
        private void renderComboAccent(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            if (this.comboStage == 0) {
                return;
            }

            // Pulse stays between 0.82 and 1.0.
            double pulse = 0.82D + 0.18D * Math.abs(Math.sin(age * 2.2D));
            double size = (this.comboStage == 2 ? 1.08D : 0.62D) * pulse;
            int opacity = Math.round((this.comboStage == 2 ? 245.0F : 210.0F) * alpha);
            // Stage 2 holds a fixed quarter turn; stage 1 turns by 0.32 radians per tick of age.
            double rotate = this.comboStage == 2 ? Math.PI * 0.25D : age * 0.32D;
            Vec3 accentRight = right.scale(Math.cos(rotate)).add(up.scale(Math.sin(rotate)));
            Vec3 accentUp = right.scale(-Math.sin(rotate)).add(up.scale(Math.cos(rotate)));

            if (this.comboStage == 1) {
                drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.04D)), accentRight, accentUp,
                        2.35D, 0.075D, age + 0.40D, 70, 235, 255, opacity);
            } else {
                drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.06D)), accentRight, accentUp,
                        3.45D, 0.115D, age + 0.40D, 255, 205, 55, opacity);
                drawStraightRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.05D)), accentUp, accentRight,
                        3.45D, 0.115D, age + 1.20D, 255, 245, 175, opacity);
            }

            drawDiamond(buffer, pose, this.position.add(this.direction.scale(0.045D)), right, up, size,
                    this.comboStage == 2 ? 255 : 110,
                    this.comboStage == 2 ? 225 : 245,
                    255, opacity);

            if (this.comboStage == 2) {
                beam(buffer, pose, this.position.subtract(right.scale(size * 2.8D)), this.position.add(right.scale(size * 2.8D)),
                        up, 0.038D, 255, 235, 150, opacity);
                beam(buffer, pose, this.position.subtract(up.scale(size * 2.8D)), this.position.add(up.scale(size * 2.8D)),
                        right, 0.038D, 255, 235, 150, opacity);
            }
        }

        /**
         * Lays a chain of 5 + 2 × level diamonds (7, 9 or 11) in a style-specific path through the
         * visual's center, linked by thin beams; rune colors fill the diamonds and glow colors the
         * links.
         */
        private void renderTechniqueOrnaments(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            int[] rune = switch (this.style) {
                case 1 -> new int[]{255, 250, 190};
                case 2 -> new int[]{255, 220, 255};
                case 3 -> new int[]{205, 255, 255};
                case 4 -> new int[]{255, 244, 188};
                case 5 -> new int[]{225, 220, 255};
                default -> new int[]{255, 238, 205};
            };
            int[] glow = switch (this.style) {
                case 1 -> new int[]{255, 142, 18};
                case 2 -> new int[]{158, 48, 255};
                case 3 -> new int[]{25, 178, 255};
                case 4 -> new int[]{255, 184, 38};
                case 5 -> new int[]{92, 35, 220};
                default -> new int[]{238, 28, 22};
            };
            int count = 5 + this.level * 2;
            Vec3 previous = null;
            for (int i = 0; i < count; i++) {
                // u spreads the points evenly over 0..1 and signed maps that to -1..1; with 7
                // points u steps by 1/6.
                double u = count <= 1 ? 0.5D : i / (double) (count - 1);
                double signed = u * 2.0D - 1.0D;
                Vec3 point;
                // Style 1 is a vertical line with a sideways sine sway, style 2 a ring, style 3 a
                // horizontal zigzag, style 4 an arch, style 5 a vertical zigzag, and the default a
                // line on the diagonal blade's 11 degree axis with a small ripple.
                if (this.style == 1) {
                    point = this.position.add(up.scale(signed * (3.5D + 0.45D * this.level)))
                            .add(right.scale(Math.sin(u * Math.PI + age * 0.24D) * (0.32D + 0.04D * this.level) * this.slashSign));
                } else if (this.style == 2) {
                    // Phase covers a full turn, so the first and last points land on the same spot
                    // and the linked chain closes the ring.
                    double phase = u * Math.PI * 2.0D + age * 0.18D;
                    point = this.position.add(right.scale(Math.cos(phase) * (1.15D + 0.22D * this.level)))
                            .add(up.scale(Math.sin(phase) * (1.15D + 0.22D * this.level)));
                } else if (this.style == 3) {
                    double sign = (i & 1) == 0 ? 1.0D : -1.0D;
                    point = this.position.add(right.scale(signed * (2.8D + 0.38D * this.level)))
                            .add(up.scale(sign * (0.32D + 0.09D * Math.sin(age * 0.60D + i))));
                } else if (this.style == 4) {
                    // 1 - signed² is 1 in the middle and 0 at both ends, giving a parabolic arch
                    // that flips with slash side.
                    double rise = (1.0D - signed * signed) * (1.15D + 0.15D * this.level) * this.slashSign;
                    point = this.position.add(right.scale(signed * (3.1D + 0.45D * this.level))).add(up.scale(rise));
                } else if (this.style == 5) {
                    double sign = (i & 1) == 0 ? 1.0D : -1.0D;
                    point = this.position.add(up.scale(signed * (3.2D + 0.48D * this.level)))
                            .add(right.scale(sign * (0.24D + 0.08D * Math.sin(age + i * 1.7D))));
                } else {
                    double angle = Math.toRadians(11.0D * this.slashSign);
                    Vec3 diagonal = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                    Vec3 normal = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
                    point = this.position.add(diagonal.scale(signed * (3.4D + 0.48D * this.level)))
                            .add(normal.scale(Math.sin(u * Math.PI * 3.0D + age * 0.22D) * 0.20D));
                }

                double size = (0.055D + 0.014D * this.level) * (0.75D + 0.25D * Math.sin(age * 0.80D + i));
                drawDiamond(buffer, pose, point, right, up, size, rune[0], rune[1], rune[2],
                        Math.round((145.0F + 55.0F * (float) Math.sin(u * Math.PI)) * alpha));
                // No link before the first point, so n points give n - 1 links.
                if (previous != null) {
                    beam(buffer, pose, previous, point, up, 0.012D + 0.004D * this.level,
                            glow[0], glow[1], glow[2], Math.round(82.0F * alpha));
                }
                previous = point;
            }
        }

        /**
         * Samples 41 cross-sections across -span..span and joins each neighbouring pair with a
         * quad. The rise is a parabola that is zero at both ends and peaks mid-arc at about 0.20 ×
         * span, breathing with age; the profile exponent 0.5 keeps the middle full while the floor
         * of 0.06 leaves small tips.
         */
        private static void drawMoonArc(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 right, Vec3 up,
                double span, double thickness, double age, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 40;
            Vec3 topPrev = null;
            Vec3 bottomPrev = null;
            for (int i = 0; i <= seg; i++) {
                double u = i / (double) seg;
                double side = -span + 2.0D * span * u;
                double rise = (0.20D + 0.036D * Math.sin(age * 0.30D)) * span * (1.0D - Math.pow(2.0D * u - 1.0D, 2.0D));
                double profile = Math.max(0.06D, Math.pow(Math.sin(Math.PI * u), 0.5D));
                double shake = Math.sin(u * 9.0D + age * 0.8D) * thickness * 0.036D;
                Vec3 center = start.add(right.scale(side)).add(up.scale(rise + shake));
                Vec3 top = center.add(up.scale(thickness * profile));
                Vec3 bottom = center.subtract(up.scale(thickness * profile));
                if (topPrev != null) {
                    quad(buffer, pose, topPrev, top, bottom, bottomPrev, red, green, blue, alpha);
                }
                topPrev = top;
                bottomPrev = bottom;
            }
        }

        /**
         * Like the straight ribbon but along right with a jagged sideways shake; the shake uses
         * the segment index rather than u, so its pattern depends on the 28-segment count. The
         * profile exponent 0.45 makes a blunter body.
         */
        private static void drawRiftRibbon(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 right, Vec3 up,
                double length, double thickness, double age, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 28;
            Vec3 topPrev = null;
            Vec3 bottomPrev = null;
            for (int i = 0; i <= seg; i++) {
                double u = i / (double) seg;
                double side = -length + 2.0D * length * u;
                double profile = Math.max(0.06D, Math.pow(Math.sin(Math.PI * u), 0.45D));
                double shake = (Math.sin(i * 2.63D + age * 0.90D) + 0.22D * Math.sin(i * 5.11D - age * 0.60D)) * thickness * 0.22D;
                Vec3 center = start.add(right.scale(side)).add(up.scale(shake));
                Vec3 top = center.add(up.scale(thickness * profile));
                Vec3 bottom = center.subtract(up.scale(thickness * profile));
                if (topPrev != null) {
                    quad(buffer, pose, topPrev, top, bottom, bottomPrev, red, green, blue, alpha);
                }
                topPrev = top;
                bottomPrev = bottom;
            }
        }

        /**
         * Scatters 1 + 2 × level diamonds (3, 5 or 7) behind the visual; each later one trails
         * farther, wanders more, and is smaller and fainter. Example: i = 6 trails 0.42 + 1.80 =
         * 2.22 back, size hits the 0.024 floor and base opacity is 96 - 54 = 42.
         */
        private void renderSpiritFragments(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            int[] fragment = switch (this.style) {
                case 1 -> new int[]{255, 226, 118};
                case 2 -> new int[]{205, 88, 255};
                case 3 -> new int[]{86, 225, 255};
                case 4 -> new int[]{255, 190, 58};
                case 5 -> new int[]{160, 45, 255};
                default -> new int[]{255, 92, 42};
            };
            int count = 1 + this.level * 2;
            for (int i = 0; i < count; i++) {
                double trail = 0.42D + i * 0.30D + (i % 2) * 0.08D;
                double drift = Math.sin(age * 0.82D + i * 1.73D) * (0.07D + i * 0.016D);
                double chase = Math.cos(age * 0.67D + i * 2.11D) * (0.05D + i * 0.013D);
                Vec3 point = this.position.subtract(this.direction.scale(trail))
                        .add(right.scale(drift))
                        .add(up.scale(chase));
                double size = Math.max(0.024D, 0.082D - i * 0.013D) * (0.88D + 0.12D * Math.sin(age + i));
                int opacity = Math.round((96 - i * 9) * alpha);
                drawDiamond(buffer, pose, point, right, up, size, fragment[0], fragment[1], fragment[2], opacity);
            }
        }

        /**
         * Samples 25 cross-sections along axis from -span to +span. body = 1 - |l|^2.7, floored at
         * 0.10, tapers the ends and also damps the sideways lightning wobble there. Example: at l
         * = 0 width is 0.82 × thickness; at l = ±1 body is 0.10 and width 0.118 × thickness.
         */
        private static void drawStraightRibbon(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 axis, Vec3 side,
                double span, double thickness, double age, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 24;
            Vec3 topPrev = null;
            Vec3 bottomPrev = null;
            for (int i = 0; i <= seg; i++) {
                double u = i / (double) seg;
                double l = -1.0D + 2.0D * u;
                double body = Math.max(0.10D, 1.0D - Math.pow(Math.abs(l), 2.7D));
                double lightning = (Math.sin((u * 5.0D + age * 0.17D) * Math.PI * 2.0D)
                        + 0.42D * Math.sin((u * 11.0D - age * 0.29D) * Math.PI * 2.0D)) * thickness * 0.18D * body;
                double width = thickness * (0.04D + 0.78D * body);
                Vec3 center = start.add(axis.scale(l * span)).add(side.scale(lightning));
                Vec3 top = center.add(side.scale(width));
                Vec3 bottom = center.subtract(side.scale(width));
                if (topPrev != null) {
                    quad(buffer, pose, topPrev, top, bottom, bottomPrev, red, green, blue, alpha);
                }
                topPrev = top;
                bottomPrev = bottom;
            }
        }

        /**
         * Runs the blade along up, with side set to right times slash side so the lean flips with
         * the slash. Levels 1 and 2 share span 5.5; thickness and bend use the same table. Five
         * short crossbars sit at 0, ±0.30 and ±0.60 of span, narrowing toward the ends.
         */
        private void renderVertical(BufferBuilder buffer, Matrix4f pose, Vec3 right, Vec3 up, double age, float alpha) {
            Vec3 axis = up;
            Vec3 side = right.scale(this.slashSign);
            double span = switch (this.level) {
                case 1 -> 5.5D;
                case 2 -> 5.5D;
                default -> 6.8D;
            };
            double thickness = switch (this.level) {
                case 1 -> 0.18D;
                case 2 -> 0.23D;
                default -> 0.28D;
            };
            double bend = switch (this.level) {
                case 1 -> 0.18D;
                case 2 -> 0.23D;
                default -> 0.28D;
            };
            drawVerticalRibbon(buffer, pose, this.position.subtract(this.direction.scale(0.23D)), axis, side, span,
                    thickness * 1.75D, bend, age, 255, 118, 12, Math.round(40.0F * alpha));
            drawVerticalRibbon(buffer, pose, this.position, axis, side, span, thickness * 1.35D, bend,
                    age + 0.28D, 255, 160, 18, Math.round(90.0F * alpha));
            drawVerticalRibbon(buffer, pose, this.position.add(this.direction.scale(0.014D)), axis, side, span,
                    thickness, bend, age + 0.18D, 255, 204, 34, Math.round(235.0F * alpha));
            drawVerticalRibbon(buffer, pose, this.position.add(this.direction.scale(0.022D)), axis, side,
                    span * 0.98D, thickness * 0.23D, bend * 0.6D, age + 0.70D, 255, 255, 220, Math.round(250.0F * alpha));

            float rootFlicker = (float) (0.55D + 0.45D * Math.abs(Math.sin(age * 2.3D)));
            drawLightning(buffer, pose, this.position, axis, side, span, thickness, bend,
                    age + 1.3D, 0.080D, 0.90D, 1.0D, true,
                    255, 232, 62, Math.round(140.0F * alpha * rootFlicker));
            drawLightning(buffer, pose, this.position, axis, side, span, thickness, bend,
                    age + 3.7D, 0.230D, 0.96D, -1.0D, true,
                    255, 248, 145, Math.round(112.0F * alpha * rootFlicker));

            for (int i = -2; i <= 2; i++) {
                double slot = i * span * 0.30D;
                double halfWidth = thickness * (1.75D - Math.abs(i) * 0.23D);
                Vec3 from = this.position.add(axis.scale(slot));
                beam(buffer, pose, from.subtract(side.scale(halfWidth)), from.add(side.scale(halfWidth)),
                        axis, thickness * 0.055D, 255, 245, 190, Math.round(130.0F * alpha));
            }
            // The flash shows only for the first 3 ticks, which is also where drawCastFlash's own
            // fade reaches zero.
            if (age < 3.0D) {
                drawCastFlash(buffer, pose, this.position.subtract(this.direction.scale(0.06D)), axis, side, span * 0.74D,
                        thickness, age, alpha, 255, 225, 116);
            }
        }

        /**
         * Samples 37 cross-sections along the curve from diagonalPoint with widths from
         * diagonalThickness. The wave amplitude grows from 0.25 to 1.0 of its scale toward u = 1,
         * so the thick end ripples most.
         */
        private void drawDiagonalRibbon(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 axis, Vec3 side,
                double span, double thickness, double bend, double age, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 36;
            Vec3 topPrev = null;
            Vec3 bottomPrev = null;
            for (int i = 0; i <= seg; i++) {
                double u = i / (double) seg;
                double width = thickness * diagonalThickness(u);
                double wave = (Math.sin((u * 7.0D + age * 0.11D) * Math.PI * 2.0D)
                        + 0.38D * Math.sin((u * 15.0D - age * 0.18D) * Math.PI * 2.0D))
                        * thickness * 0.055D * (0.25D + 0.75D * u);
                Vec3 center = diagonalPoint(start, axis, side, span, bend, u).add(side.scale(wave));
                Vec3 top = center.add(side.scale(width));
                Vec3 bottom = center.subtract(side.scale(width));
                if (topPrev != null) {
                    quad(buffer, pose, topPrev, top, bottom, bottomPrev, red, green, blue, alpha);
                }
                topPrev = top;
                bottomPrev = bottom;
            }
        }

        /**
         * Samples 29 cross-sections across -span..span along axis. The curve term goes from -0.62
         * × bend at the start to +0.62 × bend at the end, a smooth lean rather than an S, and
         * width follows sin(πu)^0.58, floored at 0.04 so the tips keep a sliver.
         */
        private void drawVerticalRibbon(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 axis, Vec3 side,
                double span, double thickness, double bend, double age, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 28;
            Vec3 topPrev = null;
            Vec3 bottomPrev = null;
            for (int i = 0; i <= seg; i++) {
                double u = i / (double) seg;
                double slot = -span + 2.0D * span * u;
                double width = thickness * Math.max(0.04D, Math.pow(Math.sin(Math.PI * u), 0.58D));
                double curve = bend * Math.sin(Math.PI * (u - 0.5D)) * 0.62D;
                double shake = Math.sin(u * 13.0D + age * 0.55D) * thickness * 0.026D;
                Vec3 center = start.add(axis.scale(slot)).add(side.scale(curve + shake));
                Vec3 top = center.add(side.scale(width));
                Vec3 bottom = center.subtract(side.scale(width));
                if (topPrev != null) {
                    quad(buffer, pose, topPrev, top, bottom, bottomPrev, red, green, blue, alpha);
                }
                topPrev = top;
                bottomPrev = bottom;
            }
        }

        /**
         * Corners sit at ±size along right and up, so size is the half-diagonal; with right and up
         * perpendicular this is a rhombus facing the travel direction.
         */
        private static void drawDiamond(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
                double size, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            quad(buffer, pose,
                    center.add(right.scale(size)),
                    center.add(up.scale(size)),
                    center.subtract(right.scale(size)),
                    center.subtract(up.scale(size)),
                    red, green, blue, alpha);
        }

        /**
         * fade falls linearly from 1 at age 0 to 0 at age 3, so the flash shrinks from 0.62 to
         * 0.20 of span and from 7.3 to 2.8 times thickness, never below 0.12. Example: age 1.5
         * gives fade 0.5, span × 0.41, thickness × 5.05 and opacity 102 × alpha. Callers that
         * allow ages past 3 still draw nothing there.
         */
        private static void drawCastFlash(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 axis, Vec3 side,
                double span, double thickness, double age, float alpha, int red, int green, int blue) {
            double fade = Math.max(0.0D, 1.0D - age / 3.0D);
            double currentSpan = span * (0.20D + 0.42D * fade);
            double currentThickness = Math.max(0.12D, thickness * (2.8D + 4.5D * fade));
            // alpha here is the 0..1 fade factor, not a 0..255 value; the cast truncates, so tiny
            // results become 0 and skip the flash.
            int opacity = (int) (205.0F * alpha * fade);
            if (opacity <= 0) {
                return;
            }

            quad(buffer, pose,
                    center.add(axis.scale(currentSpan)),
                    center.add(side.scale(currentThickness)),
                    center.subtract(axis.scale(currentSpan)),
                    center.subtract(side.scale(currentThickness)),
                    red, green, blue, opacity);
            // A shorter, wider, near-white inner quad at 72 percent of the outer opacity.
            quad(buffer, pose,
                    center.add(axis.scale(currentSpan * 0.48D)),
                    center.add(side.scale(currentThickness * 1.65D)),
                    center.subtract(axis.scale(currentSpan * 0.48D)),
                    center.subtract(side.scale(currentThickness * 1.65D)),
                    255, 252, 236, (int) (opacity * 0.72D));
        }

        /**
         * Samples 11 points between fromU and toU of a ribbon's length, using the vertical ribbon
         * shape when vertical is true (with 0.70 in place of 0.62) and the diagonal shape
         * otherwise. Each point is pushed past the ribbon edge on the sideSign side by width ×
         * 1.16 + 0.06 plus jitter, nudged along the axis, and linked to the previous one by a
         * 0.024-wide beam.
         */
        private void drawLightning(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 axis, Vec3 side,
                double span, double thickness, double bend, double age, double fromU, double toU,
                double sideSign, boolean vertical, int red, int green, int blue, int alpha) {
            if (alpha <= 0) {
                return;
            }
            int seg = 10;
            Vec3 prev = null;
            for (int i = 0; i <= seg; i++) {
                double localU = i / (double) seg;
                double u = fromU + (toU - fromU) * localU;
                double width;
                Vec3 center;
                if (vertical) {
                    double slot = -span + 2.0D * span * u;
                    width = thickness * Math.max(0.05D, Math.pow(Math.sin(Math.PI * u), 0.58D));
                    center = start.add(axis.scale(slot)).add(side.scale(bend * Math.sin(Math.PI * (u - 0.5D)) * 0.70D));
                } else {
                    width = thickness * diagonalThickness(u);
                    center = diagonalPoint(start, axis, side, span, bend, u);
                }
                // Two sines give jitter within ±0.132; both depend on i and age, so the bolt shape
                // changes from frame to frame.
                double jitter = (Math.sin(i * 5.73D + age * 1.91D)
                        + 0.55D * Math.sin(i * 11.37D - age * 2.47D)) * 0.085D;
                Vec3 point = center.add(side.scale(sideSign * (width * 1.16D + 0.06D + jitter)))
                        .add(axis.scale(Math.sin(i * 7.13D + age * 1.37D) * 0.045D));
                if (prev != null) {
                    beam(buffer, pose, prev, point, side, 0.024D, red, green, blue, alpha);
                }
                prev = point;
            }
        }

        /**
         * along runs from -span to +span. drive stays 0 until u = 0.58, then rises to 1 at u = 1,
         * so the curve hooks the far end away by -1.08 × bend × slashSign; the sine term adds a
         * slight mid bulge. With bend 0, as renderDiagonal passes, the line is straight.
         */
        private Vec3 diagonalPoint(Vec3 start, Vec3 axis, Vec3 side, double span, double bend, double u) {
            double along = -span + 2.0D * span * u;
            double drive = Math.max(0.0D, (u - 0.58D) / 0.42D);
            double curve = bend * (0.32D * Math.sin(Math.PI * u) - 1.08D * drive * drive) * this.slashSign;
            return start.add(axis.scale(along)).add(side.scale(curve));
        }

        /**
         * blade grows from 0.08 at u = 0 to 1.16 at u = 1, and tail trims the last stretch to 0.40
         * of that, so u = 1 gives 0.464; the result never drops below 0.055.
         */
        private double diagonalThickness(double u) {
            double blade = 0.08D + 1.08D * Math.pow(u, 0.72D);
            double tail = 1.0D - 0.60D * Math.pow(u, 7.0D);
            return Math.max(0.055D, blade * tail);
        }

        /**
         * Makes a quad from start to end, offset ±width along side; side should not be parallel to
         * start-to-end, or the quad has no width.
         */
        private static void beam(BufferBuilder buffer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 side, double width,
                int red, int green, int blue, int alpha) {
            Vec3 offset = side.scale(width);
            quad(buffer, pose, start.add(offset), end.add(offset), end.subtract(offset), start.subtract(offset),
                    red, green, blue, alpha);
        }

        /**
         * QUADS mode takes four vertices per quad in perimeter order; the ribbon helpers pass
         * topPrev, top, bottom, bottomPrev to keep that order.
         */
        private static void quad(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                int red, int green, int blue, int alpha) {
            vertex(buffer, pose, a, red, green, blue, alpha);
            vertex(buffer, pose, b, red, green, blue, alpha);
            vertex(buffer, pose, c, red, green, blue, alpha);
            vertex(buffer, pose, d, red, green, blue, alpha);
        }

        /**
         * Alpha is multiplied by CURRENT_ALPHA_SCALE, rounded and clamped to 0..255. Coordinates
         * are camera-relative doubles cast to float and transformed by the pose matrix.
         */
        private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, int red, int green, int blue, int alpha) {
            int renderAlpha = Math.max(0, Math.min(255, (int) Math.round(alpha * CURRENT_ALPHA_SCALE)));
            buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(red, green, blue, renderAlpha);
        }
    }
}
