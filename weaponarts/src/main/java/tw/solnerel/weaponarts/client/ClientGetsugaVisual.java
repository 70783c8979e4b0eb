/*
 * Keeps client-side slashing-wave and impact-burst effects alive from network payloads and draws
 * them as translucent world geometry each frame. update adds, replaces or converts effects keyed
 * by cast id; the client tick advances or expires them; and the render handler turns each one into
 * vertex quads through shared shape helpers. Waves first charge in place behind a ground seal,
 * then travel and leave a short afterimage trail. Bursts are stationary expanding seals with rays.
 * A static alpha multiplier is set by each effect before it emits untextured vertices, so those
 * vertices fade when the camera is close.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import tw.solnerel.weaponarts.network.GetsugaVisualPayload;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientGetsugaVisual {
    /**
     * Active travelling waves, ticked and drawn in insertion order; an entry is removed when its
     * life runs out or when a newer payload for the same cast id arrives.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Active impact bursts, each dropped after its fixed 16-tick lifetime.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * One sprite per power level, indexed by level minus one, so index 0 to 2 matches the clamped
     * levels 1 to 3.
     */
    private static final ResourceLocation[] CRESCENT_TEXTURES = {
        ResourceLocation.fromNamespaceAndPath("weaponarts", "textures/effect/getsuga_gold.png"),
        ResourceLocation.fromNamespaceAndPath("weaponarts", "textures/effect/getsuga_crimson.png"),
        ResourceLocation.fromNamespaceAndPath("weaponarts", "textures/effect/getsuga_white.png")};

    /**
     * Shared multiplier read by vertex() for every untextured vertex; each render method sets it
     * for its own effect and restores 1 afterwards so later geometry is not dimmed by accident.
     */
    private static double alphaScale = 1D;

    private ClientGetsugaVisual() {}

    /**
     * Both branches first drop any wave with the same cast id, so a cast never has two waves. An
     * impact payload turns the wave into a burst at the impact point, while any other payload
     * replaces the wave with fresh state, restarting its charge phase and trail.
     */
    public static void update(GetsugaVisualPayload payload) {
        Vec3 position = new Vec3(payload.x(), payload.y(), payload.z());
        Vec3 velocity = new Vec3(payload.dx(), payload.dy(), payload.dz());
        if (payload.impact()) {
            WAVES.removeIf(wave -> wave.castId == payload.castId());
            BURSTS.add(new Burst(
                position,
                velocity.normalize(),
                Math.max(1, Math.min(3, payload.level()))));
            return;
        }
        WAVES.removeIf(wave -> wave.castId == payload.castId());
        WAVES.add(new Wave(
            payload.castId(),
            position,
            velocity,
            payload.life(),
            Math.max(1, Math.min(3, payload.level()))));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no world loaded, every effect is discarded so nothing survives into the next world.
        if (minecraft.level == null) {
            WAVES.clear();
            BURSTS.clear();
            return;
        }
        // Each effect advances one tick and is removed in the same pass when it reports expiry.
        WAVES.removeIf(Wave::tickAndExpired);
        BURSTS.removeIf(Burst::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Effects are drawn once per frame at the after-particles stage, and the whole setup is
        // skipped when there is nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || WAVES.isEmpty() && BURSTS.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Shifting by the negative camera position lets every helper pass absolute world
        // coordinates through this one matrix.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because the blades and seals are flat strips seen from both sides, and
        // depth writes are off so overlapping translucent layers do not hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // All untextured geometry from every wave and burst goes into this single batch, so it is
        // drawn with one upload.
        BufferBuilder builder = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR);

        // The partial tick is clamped so interpolation never overshoots past the next tick
        // position.
        double partial = Math.max(0D, Math.min(1D,
            event.getPartialTick().getGameTimeDeltaPartialTick(false)));
        for (Wave wave : WAVES) {
            wave.render(builder, matrix, camera, partial);
        }
        for (Burst burst : BURSTS) {
            burst.render(builder, matrix, camera, partial);
        }
        MeshData mesh = builder.build();
        // A batch with no vertices yields no mesh, so the draw is skipped.
        if (mesh != null) BufferUploader.drawWithShader(mesh);

        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Sprites need a different texture per level, so one textured batch is built and drawn per
        // level after binding that level's texture.
        for (int level = 1; level <= 3; level++) {
            RenderSystem.setShaderTexture(0, CRESCENT_TEXTURES[level - 1]);
            BufferBuilder textured = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            for (Wave wave : WAVES) {
                if (wave.level == level) wave.renderSprite(textured, matrix, camera, partial);
            }
            MeshData spriteMesh = textured.build();
            if (spriteMesh != null) BufferUploader.drawWithShader(spriteMesh);
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
        // The alpha multiplier is reset here as well as inside each effect.
        alphaScale = 1D;
    }

    /**
     * A wave has two phases: CHARGE_TICKS ticks standing still, then movement by velocity every
     * tick until life is used up. With life 20, it expires on its 28th tick.
     */
    private static final class Wave {
        private static final int CHARGE_TICKS = 8;

        private final int castId;
        private Vec3 position;
        private final Vec3 velocity;
        /**
         * Unit heading with a +Z fallback for near-zero velocity; only the constructor reads it.
         */
        private final Vec3 direction;
        /**
         * Horizontal unit heading that orients every shape, so a wave moving straight up or down
         * still has a defined forward of +Z.
         */
        private final Vec3 facing;
        private int life;
        private final int maxLife;
        private int chargeTicks = CHARGE_TICKS;
        private final int level;
        private int age;
        /**
         * Up to five earlier positions, oldest first, used for afterimages.
         */
        private final List<Vec3> trail = new ArrayList<>();

        private Wave(int castId, Vec3 position, Vec3 velocity, int life, int level) {
            this.castId = castId;
            this.position = position;
            this.velocity = velocity;
            direction = velocity.lengthSqr() < 1.0E-5D
                ? new Vec3(0D, 0D, 1D)
                : velocity.normalize();
            Vec3 horizontal = new Vec3(direction.x, 0D, direction.z);
            facing = horizontal.lengthSqr() < 1.0E-5D
                ? new Vec3(0D, 0D, 1D)
                : horizontal.normalize();
            // Life is at least 1, so a zero or negative value still gives one moving tick.
            this.life = Math.max(1, life);
            maxLife = Math.max(1, life);
            this.level = level;
        }

        /**
         * Age counts every tick, including charging, and drives animation. Life only counts down
         * once charging has ended.
         */
        private boolean tickAndExpired() {
            age++;
            if (chargeTicks > 0) {
                chargeTicks--;
                return false;
            }
            // The position is stored before moving, and the oldest entry is dropped beyond five.
            trail.add(position);
            if (trail.size() > 5) trail.remove(0);
            position = position.add(velocity);
            return --life <= 0;
        }

        private void render(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 camera,
            double partial
        ) {
            // Positions are interpolated with the partial tick only while moving; a charging wave
            // is stationary.
            Vec3 position = chargeTicks > 0
                ? this.position
                : this.position.add(velocity.scale(partial));
            double animationAge = age + partial;
            // Sets the shared alpha multiplier for every untextured vertex this wave emits below.
            alphaScale = closeCameraScale(camera.distanceTo(position));

            Vec3 right = facing.cross(new Vec3(0D, 1D, 0D));
            right = right.lengthSqr() < 1.0E-5D
                ? new Vec3(1D, 0D, 0D)
                : right.normalize();
            Vec3 up = new Vec3(0D, 1D, 0D);

            // Goes from 0 when eight charge ticks remain at partial 0 to 1 when one remains at
            // partial 1, e.g. 4 left at partial 0.5 gives 1 - 3.5/8 = 0.5625.
            double chargeProgress = 1D - (chargeTicks - partial) / CHARGE_TICKS;
            double emergence = chargeTicks > 0 ? smooth(chargeProgress) : 1D;
            // Only the final four ticks of life fade out, e.g. life 2 at partial 0.5 gives (2 -
            // 0.5)/4 = 0.375, while life 10 gives 1.
            double fade = Math.max(0D, Math.min(1D, (life - partial) / 4D));
            int[][] colors = palette(level);
            double width = switch (level) {
                case 1 -> 8D;
                case 2 -> 10D;
                default -> 12D;
            };
            double height = switch (level) {
                case 1 -> 14D;
                case 2 -> 18D;
                default -> 22D;
            };

            // Faint afterimages at recent positions, older ones dimmer.
            for (int i = 0; i < trail.size(); i++) {
                // Index 0 is the oldest entry. With five entries, the oldest gets t = 1/6 and
                // about alpha 8, and the newest gets 5/6 and about alpha 43 at full fade.
                double t = (i + 1D) / (trail.size() + 1D);
                int trailAlpha = (int) (52D * t * fade);
                drawForwardSurface(builder, matrix, trail.get(i), facing, right, up,
                    width, height, 0.6D, -0.4D, colors[2],
                    trailAlpha, animationAge - i * 0.6D);
            }

            int alpha = (int) (245D * emergence * fade);
            // The main blade grows with emergence, e.g. a level 1 wave halfway through charging is
            // drawn at half of 8 by 14.
            drawCrescent(builder, matrix, position, facing, right, up,
                width * emergence, height * emergence,
                colors[0], colors[1], colors[3], alpha, animationAge);

            if (chargeTicks > 0) {
                // The seal sits half a width ahead along facing, and its right axis is shrunk to
                // 0.26 against 0.5 forward, giving a flattened ellipse.
                Vec3 sealCenter = position.add(facing.scale(width * 0.5D));
                drawGroundSeal(builder, matrix, sealCenter, right.scale(0.26D),
                    facing.scale(0.5D), width * (0.45D + 0.4D * emergence), colors,
                    (int) (210D * emergence * fade), animationAge * 0.08D);
            }

            // Charging rays rise from the seal before launch.
            if (chargeTicks > 0) {
                for (int i = 0; i < 8; i++) {
                    // Eight rays are spaced evenly around the seal and rotate with animation age.
                    // Their bases trace an ellipse of 0.16 by 0.30 width.
                    double angle = i * Math.PI * 2D / 8D + animationAge * 0.12D;
                    Vec3 start = position.add(facing.scale(width * 0.5D))
                        .add(right.scale(Math.cos(angle) * width * 0.16D))
                        .add(facing.scale(Math.sin(angle) * width * 0.30D));
                    Vec3 end = position.add(facing.scale(width * 0.5D))
                        .add(0D, height * emergence * (0.48D + 0.04D * (i % 3)), 0D);
                    beam(builder, matrix, start, end, right,
                        0.025D + 0.008D * (i % 2), colors[2][0], colors[2][1],
                        colors[2][2], (int) (120D * emergence));
                }
            }

            // Restored so burst or later geometry is not scaled by this wave's camera distance.
            alphaScale = 1D;
        }

        /**
         * Draws the textured crescent sprites into a per-level batch. Textured vertices ignore the
         * shared multiplier, so the close-camera scale is folded into alpha directly.
         */
        private void renderSprite(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 camera,
            double partial
        ) {
            Vec3 position = chargeTicks > 0
                ? this.position
                : this.position.add(velocity.scale(partial));
            double emergence = chargeTicks > 0
                ? smooth(1D - (chargeTicks - partial) / CHARGE_TICKS)
                : 1D;
            double fade = Math.max(0D, Math.min(1D, (life - partial) / 4D));
            int alpha = (int) (250D * emergence * fade
                * closeCameraScale(camera.distanceTo(position)));
            // A fully faded wave adds no sprite quads.
            if (alpha <= 0) return;
            // Facing is always a horizontal unit vector, so this cross product is never zero.
            Vec3 right = facing.cross(new Vec3(0D, 1D, 0D)).normalize();
            double width = switch (level) {
                case 1 -> 8D;
                case 2 -> 10D;
                default -> 12D;
            };
            double height = switch (level) {
                case 1 -> 14D;
                case 2 -> 18D;
                default -> 22D;
            };
            // Two upright sprites straddle the blade at plus and minus 0.18 width to the sides.
            // Each spans 1.5 widths along facing, centred 0.3 width ahead, and is as tall as the
            // grown height.
            Vec3 center = position.add(facing.scale(width * 0.30D * emergence));
            Vec3 along = facing.scale(width * 0.75D * emergence);
            Vec3 up = new Vec3(0D, height * emergence, 0D);
            for (double side : new double[] {-1D, 1D}) {
                Vec3 offset = right.scale(side * width * 0.18D * emergence);
                Vec3 bottomLeft = center.subtract(along).add(offset);
                Vec3 bottomRight = center.add(along).add(offset);
                texturedQuad(builder, matrix, bottomLeft, bottomRight,
                    bottomRight.add(up), bottomLeft.add(up), alpha);
            }
        }
    }

    /**
     * A stationary impact effect whose expanding seal, rays and flash all follow one 16-tick
     * progress curve.
     */
    private static final class Burst {
        private final Vec3 position;
        private final Vec3 direction;
        private final Vec3 facing;
        private final int level;
        private int age;

        private Burst(Vec3 position, Vec3 direction, int level) {
            this.position = position;
            this.direction = direction.lengthSqr() < 1.0E-5D
                ? new Vec3(0D, 0D, 1D)
                : direction;
            Vec3 horizontal = new Vec3(this.direction.x, 0D, this.direction.z);
            facing = horizontal.lengthSqr() < 1.0E-5D
                ? new Vec3(0D, 0D, 1D)
                : horizontal.normalize();
            this.level = level;
        }

        private boolean tickAndExpired() {
            // Age increments before the test, so render sees ages 0 to 16 and the burst is removed
            // on the tick age becomes 17.
            return ++age > 16;
        }

        private void render(BufferBuilder builder, Matrix4f matrix, Vec3 camera, double partial) {
            alphaScale = closeCameraScale(camera.distanceTo(position));
            int[][] colors = palette(level);
            Vec3 right = facing.cross(new Vec3(0D, 1D, 0D));
            right = right.lengthSqr() < 1.0E-5D
                ? new Vec3(1D, 0D, 0D)
                : right.normalize();
            Vec3 up = new Vec3(0D, 1D, 0D);
            double animationAge = age + partial;
            double progress = Math.min(1D, animationAge / 16D);
            // The fade reaches 0 exactly when progress reaches 1, so the last frames are invisible
            // before removal.
            double fade = 1D - smooth(progress);
            // The radius eases from 3 to 20, scaled by level: level 1 multiplies by 0.95 (2.85 to
            // 19) and level 3 by 1.25 (3.75 to 25).
            double radius = (3D + 17D * smooth(progress)) * (0.8D + 0.15D * level);
            // The seal spins opposite in sign to a charging wave's seal.
            drawGroundSeal(builder, matrix, position, right, facing, radius, colors,
                (int) (230D * fade), -animationAge * 0.13D);
            for (int i = 0; i < 12; i++) {
                // Odd rays are nudged 0.12 rad off the even spacing. Each later index reaches a
                // little farther out, and the rise cycles through four heights.
                double angle = Math.PI * 2D * i / 12D + (i % 2) * 0.12D;
                Vec3 horizontal = right.scale(Math.cos(angle))
                    .add(facing.scale(Math.sin(angle)));
                Vec3 end = position.add(horizontal.scale(radius * (0.65D + 0.035D * i)))
                    .add(up.scale(radius * (0.18D + 0.04D * (i % 4))));
                // Rays start just above the ground, and the up axis makes them thin in height.
                beam(builder, matrix, position.add(0D, 0.08D, 0D), end,
                    up, 0.035D + 0.01D * (i % 3), colors[2][0], colors[2][1],
                    colors[2][2], (int) (205D * fade));
            }
            // The central flash is a diamond lifted to 0.24 of the radius, and it shrinks as the
            // burst fades.
            double flash = radius * 0.24D * fade;
            diamond(builder, matrix, position.add(0D, radius * 0.24D, 0D), right, up,
                flash, colors[3][0], colors[3][1], colors[3][2], (int) (255D * fade));
            alphaScale = 1D;
        }
    }

    /**
     * Draws the blade as nine overlapping translucent passes using four strengths. Each colour
     * gets two side profiles plus filling surfaces with narrower lateral scales, so the bright
     * core sits inside wider, dimmer outer layers.
     */
    private static void drawCrescent(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 origin,
        Vec3 depth,
        Vec3 right,
        Vec3 up,
        double width,
        double height,
        int[] outer,
        int[] inner,
        int[] core,
        int alpha,
        double age
    ) {
        // Layered outer, inner and core passes build up the blade.
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            -1D, 1D, outer, (int) (alpha * 0.94D), age);
        // lateralScale 1, 0.94 and 0.88 also select the blade depth inside drawForwardProfile, so
        // these exact values matter.
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            1D, 1D, outer, (int) (alpha * 0.94D), age);
        drawForwardSurface(builder, matrix, origin, depth, right, up, width, height,
            1D, -0.32D, outer, (int) (alpha * 0.16D), age);
        drawForwardSurface(builder, matrix, origin, depth, right, up, width, height,
            0.73D, 0.12D, inner, (int) (alpha * 0.28D), age);
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            -1D, 0.94D, inner, (int) (alpha * 0.78D), age);
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            1D, 0.94D, inner, (int) (alpha * 0.78D), age);
        drawForwardSurface(builder, matrix, origin, depth, right, up, width, height,
            0.42D, 0.42D, core, (int) (alpha * 0.72D), age);
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            -1D, 0.88D, core, alpha, age);
        drawForwardProfile(builder, matrix, origin, depth, right, up, width, height,
            1D, 0.88D, core, alpha, age);
    }

    /**
     * Builds a ribbon stacked bottom to top in 40 rows. Each row spans halfSpan either side of a
     * centre pushed forward along depth by the bend, and each pair of adjacent rows becomes one
     * quad.
     */
    private static void drawForwardSurface(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 origin,
        Vec3 depth,
        Vec3 right,
        Vec3 up,
        double width,
        double height,
        double lateralScale,
        double forwardInset,
        int[] color,
        int alpha,
        double age
    ) {
        int segments = 40;
        Vec3 previousLeft = null;
        Vec3 previousRight = null;
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double envelope = crescentEnvelope(t);
            // The half span is 0.12 width at the tips and 0.20 width at mid-height before
            // lateralScale; for width 8 that is 0.96 and 1.6.
            double halfSpan = width * 0.20D * (0.6D + 0.4D * envelope) * lateralScale;
            // forwardInset moves the whole surface forward or back along depth, e.g. -0.4 for
            // trail ghosts.
            double bend = forwardBend(width, t, age) + forwardInset;
            Vec3 centre = origin.add(depth.scale(bend)).add(up.scale(height * t));
            Vec3 left = centre.subtract(right.scale(halfSpan));
            Vec3 rightPoint = centre.add(right.scale(halfSpan));
            // The first row has no predecessor, so 41 rows yield 40 quads.
            if (previousLeft != null) {
                quad(builder, matrix, previousLeft, previousRight, rightPoint, left,
                    color[0], color[1], color[2], alpha);
            }
            previousLeft = left;
            previousRight = rightPoint;
        }
    }

    /**
     * Builds a vertical ribbon on one side of the blade (side -1 or 1) that extends along depth.
     * Its front edge sits 0.52 ahead of the bend and its back edge trails behind it, so the
     * stacked rows outline the curved profile.
     */
    private static void drawForwardProfile(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 origin,
        Vec3 depth,
        Vec3 right,
        Vec3 up,
        double width,
        double height,
        double side,
        double lateralScale,
        int[] color,
        int alpha,
        double age
    ) {
        int segments = 40;
        Vec3 previousFront = null;
        Vec3 previousBack = null;
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double envelope = crescentEnvelope(t);
            double halfSpan = width * 0.20D * (0.6D + 0.4D * envelope) * lateralScale;
            double bend = forwardBend(width, t, age);
            // Blade thickness follows the lateral scale: at least 0.99 uses 0.15 height, at least
            // 0.93 uses 0.09, and anything less uses 0.025. For a 14-high level 1 blade at
            // mid-height this gives 2.1, 1.26 or 0.35, and each shrinks to zero at the tips.
            double bladeDepth = height * (
                lateralScale >= 0.99D ? 0.15D
                    : lateralScale >= 0.93D ? 0.09D : 0.025D) * envelope;
            Vec3 centre = origin.add(right.scale(side * halfSpan)).add(up.scale(height * t));
            Vec3 front = centre.add(depth.scale(bend + 0.52D));
            Vec3 back = centre.add(depth.scale(bend - bladeDepth - 0.25D));
            if (previousFront != null) {
                quad(builder, matrix, previousFront, front, back, previousBack,
                    color[0], color[1], color[2], alpha);
            }
            previousFront = front;
            previousBack = back;
        }
    }

    /**
     * The value is 0 at both tips and 1 at t = 0.5, and the 0.68 power fattens the shape, e.g. t =
     * 0.25 gives about 0.79 instead of 0.71. The max guards against tiny negative sines at t = 1.
     */
    private static double crescentEnvelope(double t) {
        return Math.pow(Math.max(0D, Math.sin(Math.PI * t)), 0.68D);
    }

    /**
     * Gives the crescent its forward curve. For width 8, the tips sit 2.4 ahead and the middle
     * sits 7.6 ahead, plus a small ripple of at most 0.6 percent of width that shifts over time.
     */
    private static double forwardBend(double width, double t, double age) {
        double envelope = crescentEnvelope(t);
        return width * (0.30D + 0.65D * envelope)
            + Math.sin(t * 13D + age * 0.12D) * width * 0.006D * envelope;
    }

    /**
     * The seal is an outer ring, an inner ring counter-rotating 1.45 times faster, and six spokes.
     * The small differing height lifts keep these layers from lying in exactly the same plane.
     */
    private static void drawGroundSeal(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        double radius,
        int[][] colors,
        int alpha,
        double rotation
    ) {
        ring(builder, matrix, center.add(0D, 0.025D, 0D), axisA, axisB,
            radius, 0.070D, rotation, colors[1][0], colors[1][1], colors[1][2], alpha, 48);
        ring(builder, matrix, center.add(0D, 0.035D, 0D), axisA, axisB,
            radius * 0.72D, 0.035D, -rotation * 1.45D, colors[3][0], colors[3][1],
            colors[3][2], (int) (alpha * 0.82D), 40);
        for (int i = 0; i < 6; i++) {
            double angle = rotation + Math.PI * 2D * i / 6D;
            Vec3 end = center
                .add(axisA.scale(Math.cos(angle) * radius * 0.82D))
                .add(axisB.scale(Math.sin(angle) * radius * 0.82D));
            beam(builder, matrix, center.add(0D, 0.04D, 0D),
                end.add(0D, 0.04D, 0D), axisA, 0.018D,
                colors[2][0], colors[2][1], colors[2][2], (int) (alpha * 0.62D));
        }
    }

    /**
     * Approximates an annulus of the given half-thickness with one quad per segment. The ring lies
     * in the plane of axisA and axisB, so unequal axis lengths stretch it into an ellipse.
     */
    private static void ring(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        double radius,
        double thickness,
        double rotation,
        int red,
        int green,
        int blue,
        int alpha,
        int segments
    ) {
        for (int i = 0; i < segments; i++) {
            double a0 = rotation + Math.PI * 2D * i / segments;
            double a1 = rotation + Math.PI * 2D * (i + 1) / segments;
            Vec3 outer0 = center.add(axisA.scale(Math.cos(a0) * (radius + thickness)))
                .add(axisB.scale(Math.sin(a0) * (radius + thickness)));
            Vec3 outer1 = center.add(axisA.scale(Math.cos(a1) * (radius + thickness)))
                .add(axisB.scale(Math.sin(a1) * (radius + thickness)));
            // Corners run outer0, outer1, inner1, inner0 so each quad's vertices go around its
            // edge instead of crossing it.
            Vec3 inner1 = center.add(axisA.scale(Math.cos(a1) * (radius - thickness)))
                .add(axisB.scale(Math.sin(a1) * (radius - thickness)));
            Vec3 inner0 = center.add(axisA.scale(Math.cos(a0) * (radius - thickness)))
                .add(axisB.scale(Math.sin(a0) * (radius - thickness)));
            quad(builder, matrix, outer0, outer1, inner1, inner0, red, green, blue, alpha);
        }
    }

    /**
     * A rhombus whose corners lie at plus and minus size along each axis, in edge order.
     */
    private static void diamond(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        double size,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        quad(builder, matrix, center.add(axisA.scale(size)), center.add(axisB.scale(size)),
            center.subtract(axisA.scale(size)), center.subtract(axisB.scale(size)),
            red, green, blue, alpha);
    }

    /**
     * A flat strip from start to end whose thickness is twice width along side; side is
     * normalized, so only its direction counts.
     */
    private static void beam(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 start,
        Vec3 end,
        Vec3 side,
        double width,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        Vec3 offset = side.normalize().scale(width);
        quad(builder, matrix, start.add(offset), end.add(offset),
            end.subtract(offset), start.subtract(offset), red, green, blue, alpha);
    }

    /**
     * Emits four vertices in the given order; QUADS mode needs them to run around the edge.
     */
    private static void quad(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        vertex(builder, matrix, a, red, green, blue, alpha);
        vertex(builder, matrix, b, red, green, blue, alpha);
        vertex(builder, matrix, c, red, green, blue, alpha);
        vertex(builder, matrix, d, red, green, blue, alpha);
    }

    /**
     * The v coordinate is 1 at the first two (bottom) points and 0 at the top ones, so the texture
     * is drawn upright.
     */
    private static void texturedQuad(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        int alpha
    ) {
        texturedVertex(builder, matrix, a, 0F, 1F, alpha);
        texturedVertex(builder, matrix, b, 1F, 1F, alpha);
        texturedVertex(builder, matrix, c, 1F, 0F, alpha);
        texturedVertex(builder, matrix, d, 0F, 0F, alpha);
    }

    /**
     * A white vertex colour leaves the texture's own colours, with alpha as the only tint.
     */
    private static void texturedVertex(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 point,
        float u,
        float v,
        int alpha
    ) {
        builder.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setUv(u, v)
            .setColor(255, 255, 255, alpha);
    }

    private static void vertex(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 point,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Applies the shared close-camera multiplier and clamps to 0..255, e.g. alpha 245 at scale
        // 0.22 rounds to 54.
        int scaledAlpha = Math.max(0, Math.min(255,
            (int) Math.round(alpha * alphaScale)));
        builder.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(red, green, blue, scaledAlpha);
    }

    /**
     * Entries run darkest to brightest: index 0 outer blade, 1 inner blade and outer seal ring, 2
     * trail, rays and spokes, 3 core, inner ring and flash. Any level other than 2 or 3 uses the
     * first palette, and each call builds fresh arrays.
     */
    private static int[][] palette(int level) {
        return switch (level) {
            case 2 -> new int[][] {
                {5, 0, 2}, {165, 0, 18}, {255, 62, 48}, {255, 210, 190}};
            case 3 -> new int[][] {
                {2, 2, 5}, {42, 42, 54}, {210, 218, 235}, {255, 255, 255}};
            default -> new int[][] {
                {72, 35, 0}, {230, 142, 8}, {255, 218, 64}, {255, 255, 220}};
        };
    }

    /**
     * Dims effects the camera is inside or near: 0.22 within 1.4 blocks, full from 8 blocks, eased
     * in between, e.g. 4.7 blocks gives t 0.5 and 0.22 + 0.39 = 0.61.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.4D) return 0.22D;
        if (distance >= 8D) return 1D;
        double t = (distance - 1.4D) / 6.6D;
        t = t * t * (3D - 2D * t);
        return 0.22D + 0.78D * t;
    }

    /**
     * A clamped smoothstep with a value of 0 at 0, 0.5 at 0.5 and 1 at 1, and a flat slope at both
     * ends.
     */
    private static double smooth(double value) {
        value = Math.max(0D, Math.min(1D, value));
        return value * value * (3D - 2D * value);
    }
}
