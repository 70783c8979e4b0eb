/*
 * Keeps a client-side list of short-lived flying sword effects, adds one for each received
 * FlyingSwordVisualPayload, advances them every client tick and draws them as translucent colored
 * quads after particles. Each effect first waits out a summon delay, posed by its formation number
 * and index, then travels in a straight line once per tick until its life runs out. Drawing puts
 * every effect into one position-color quad buffer in camera-relative world space, calls
 * VanillaFlyingSwordRenderer.render for each effect and calls its flush once per frame. A static
 * alpha scale is set for each effect before its quads are emitted and reset afterwards, so one
 * effect must finish rendering before the next begins.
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

import tw.solnerel.weaponarts.network.FlyingSwordVisualPayload;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientFlyingSwordVisual {
    /**
     * Live effects, filled by spawn, ticked and pruned by onClientTick and read each frame by
     * onRenderLevel.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();
    /**
     * Multiplier that vertex applies to every alpha; Visual.render sets it from camera distance
     * for the effect being drawn and sets it back to 1.0 when done.
     */
    private static double CURRENT_ALPHA_SCALE = 1.0D;

    private ClientFlyingSwordVisual() {}

    /**
     * Builds one effect from the payload; the direction is normalized so the per-tick advance is
     * measured in blocks, and the level is clamped to 1..3 because the later switches only handle
     * those tiers.
     */
    public static void spawn(FlyingSwordVisualPayload payload) {
        VISUALS.add(new Visual(
                new Vec3(payload.x(), payload.y(), payload.z()),
                new Vec3(payload.dx(), payload.dy(), payload.dz()).normalize(),
                payload.life(),
                payload.delay(),
                Math.max(1, Math.min(3, payload.level())),
                payload.color(),
                payload.index(),
                payload.formation()
        ));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no world loaded, all effects are dropped so none carry over to the next world.
        if (Minecraft.getInstance().level == null) {
            VISUALS.clear();
            return;
        }
        // Each effect advances one tick and is removed in the same pass once it reports expiry.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs at a single stage per frame so effects are drawn exactly once, and skips all GL
        // state changes when there is nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Shifting by the negative camera position lets every vertex below be given in plain world
        // coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent layers do not hide each other, and
        // culling is off so quad winding order does not matter.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One shared QUADS buffer in POSITION_COLOR format takes the quads of all effects, so each
        // frame costs a single upload.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Visual visual : VISUALS) {
            visual.render(buffer, matrix, camera);
        }
        MeshData mesh = buffer.build();
        // build returns null when no vertex was added, so the draw is skipped in that case.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Restores the depth, cull and blend state changed above before other rendering continues.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Runs before popPose, while the camera translation is still on the stack.
        VanillaFlyingSwordRenderer.flush();
        poseStack.popPose();
    }

    /**
     * One sword effect: a summon phase while delay is above zero, then a launch phase lasting life
     * ticks.
     */
    private static final class Visual {
        private Vec3 position;
        /**
         * Starting point of the effect, kept fixed; the wing layout and the replacement sword are
         * placed relative to it after position has moved on.
         */
        private final Vec3 summonPosition;
        private final Vec3 direction;
        private int life;
        private int delay;
        private final int level;
        private final int color;
        private final int index;
        private final int formation;
        /**
         * Delay at creation, kept so render can turn the remaining delay into a 0..1 summon
         * progress.
         */
        private final int initialDelay;
        /**
         * Ticks since creation, across both phases; drives fade-in and every oscillation.
         */
        private int age;
        /**
         * Ticks since launch, counted only after the delay reached zero.
         */
        private int launchAge;

        private Visual(Vec3 position, Vec3 direction, int life, int delay, int level, int color, int index, int formation) {
            this.position = position;
            this.summonPosition = position;
            this.direction = direction;
            // Life is at least 1 and delay at least 0, so an effect always launches and lasts at
            // least one launch tick.
            this.life = Math.max(1, life);
            this.delay = Math.max(0, delay);
            this.initialDelay = Math.max(0, delay);
            this.level = level;
            this.color = color;
            this.index = index;
            this.formation = formation;
        }

        /**
         * Returns true when the effect should be removed; the delay ticks never use up life.
         */
        private boolean tickAndExpired() {
            age++;
            if (delay > 0) {
                delay--;
                // On the tick the delay ends, a formation 1 effect jumps to its wing slot at full
                // progress; there presence is 1 and settle is 1, so eased is 0.86 and it launches
                // from 86% of the way between the slot and the summon point.
                if (delay == 0 && formation == 1) {
                    position = wingAnimatedPosition(1.0D);
                }
                return false;
            }
            launchAge++;
            // Blocks moved per launch tick by level; for example level 2 with life 20 travels 20 ×
            // 1.30 = 26 blocks.
            double advance = switch (level) {
                case 1 -> 1.18D;
                case 2 -> 1.30D;
                default -> 1.42D;
            };
            position = position.add(direction.scale(advance));
            life--;
            return life <= 0;
        }

        private void render(BufferBuilder buffer, Matrix4f matrix, Vec3 camera) {
            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            // Horizontal axis at right angles to the flight direction, used to spread formations
            // sideways; when direction is almost straight up or down the cross product is near
            // zero, so the x axis is used instead.
            Vec3 sideForFormation = direction.cross(up);
            if (sideForFormation.lengthSqr() < 0.00001D) {
                sideForFormation = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                sideForFormation = sideForFormation.normalize();
            }
            // Rises from 0 to 1 as the delay counts down; for example initialDelay 10 and delay 4
            // give 0.6, and an effect spawned with no delay starts at 1.
            double summonProgress = initialDelay <= 0 ? 1.0D : 1.0D - (double) delay / (double) initialDelay;
            // Fade-in over the first 9 ticks of age; for example age 3 gives about 0.33.
            double visibleProgress = Math.max(0.0D, Math.min(1.0D, age / 9.0D));
            Vec3 renderDirection = direction;
            if (delay > 0) {
                if (formation == 1) {
                    renderDirection = wingDisplayForward(summonProgress, sideForFormation, up);
                } else if (formation == 2) {
                    // The first term places index % 12 on a circle, each further group of 12 is
                    // turned by π/12, and age adds a slow spin; the tilt toward direction then
                    // grows with summonProgress.
                    double angle = Math.PI * 2.0D * (index % 12) / 12.0D + (index / 12) * Math.PI / 12.0D + age * 0.018D;
                    Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
                    if (horizontal.lengthSqr() < 0.00001D) {
                        horizontal = new Vec3(0.0D, 0.0D, 1.0D);
                    } else {
                        horizontal = horizontal.normalize();
                    }
                    renderDirection = sideForFormation.scale(-Math.sin(angle)).add(horizontal.scale(Math.cos(angle))).normalize()
                            .scale(0.78D * (1.0D - summonProgress))
                            .add(up.scale(0.54D * (1.0D - summonProgress)))
                            .add(direction.scale(0.22D + summonProgress * 1.20D))
                            .normalize();
                } else if (formation == 3) {
                    // Even indices lean to one side and odd indices to the other, and the lean
                    // shrinks to zero as summoning completes.
                    double helixSide = (index & 1) == 0 ? 1.0D : -1.0D;
                    renderDirection = up.scale(0.88D * (1.0D - summonProgress))
                            .add(direction.scale(0.20D + summonProgress * 1.45D))
                            .add(sideForFormation.scale(helixSide * 0.11D * (1.0D - summonProgress)))
                            .normalize();
                } else {
                    // Default formation: blades point upward and fan out sideways while summoning.
                    double lateralSpread = ((index % 12) - 5.5D) / 5.5D;
                    // index % 12 maps onto -1..1 (0 gives -1, 11 gives +1) to fan the blades
                    // sideways, and the upward pull weakens as the forward term grows.
                    renderDirection = up.scale(0.91D * (1.0D - summonProgress * 0.38D))
                            .add(sideForFormation.scale(lateralSpread * 0.26D * (1.0D - summonProgress)))
                            .add(direction.scale(0.18D + summonProgress * 1.05D))
                            .normalize();
                }
            }
            // side and wing, built next, form a frame at right angles to renderDirection for the
            // crossed blade planes; a vertical renderDirection falls back to the formation axis.
            Vec3 side = renderDirection.cross(up);
            if (side.lengthSqr() < 0.00001D) {
                side = sideForFormation;
            } else {
                side = side.normalize();
            }
            Vec3 wing = side.cross(renderDirection).normalize();
            double floating = delay > 0 ? Math.sin((age + index * 2.3D) * 0.30D) * 0.12D : 0.0D;
            // Starts the blade up to 0.84 blocks low and raises it to its place by age 9; index %
            // 3 staggers the depth.
            double sinkDown = delay > 0 ? -(1.0D - visibleProgress) * (0.72D + (index % 3) * 0.06D) : 0.0D;
            double submergeLift = delay > 0 ? Math.sin(summonProgress * Math.PI) * 0.12D : 0.0D;
            Vec3 basePosition = position;
            if (delay > 0 && formation == 1) {
                basePosition = wingAnimatedPosition(summonProgress);
            }
            basePosition = basePosition.add(up.scale(floating + sinkDown + submergeLift));
            // Alpha scale uses camera distance before the formation wobbles below are added, so
            // the wobble does not make the effect flicker.
            CURRENT_ALPHA_SCALE = closeCameraScale(camera.distanceTo(basePosition));
            if (delay > 0 && formation == 1) {
                basePosition = basePosition.add(sideForFormation.scale(Math.sin(age * 0.12D + index) * 0.06D));
            } else if (delay > 0 && formation == 2) {
                basePosition = basePosition.add(up.scale(Math.sin(age * 0.18D + index * 0.4D) * 0.045D));
            } else if (delay > 0 && formation == 3) {
                basePosition = basePosition.add(direction.scale(Math.sin(summonProgress * Math.PI) * 0.18D));
            }
            VanillaFlyingSwordRenderer.render(camera, basePosition, renderDirection, color, index, formation, level, delay, age);
            double swordLength = switch (level) {
                case 1 -> 1.92D;
                case 2 -> 2.20D;
                default -> 2.48D;
            };
            // During summoning the blade grows from 38% to full length as visibleProgress goes
            // from 0 to 1; width scales from 55% in the same way.
            double visibleSwordLength = swordLength * (delay > 0 ? 0.38D + visibleProgress * 0.62D : 1.0D);
            double width = (0.128D + level * 0.024D) * (delay > 0 ? 0.55D + visibleProgress * 0.45D : 1.0D);
            int[] accent = outerColor(color);
            int[] bright = innerColor(color);
            int[] core = coreColor(color);

            // After launch, three faint glow planes sit a little behind the blade along the flight
            // direction; during summoning two wider planes pulse with morph around the blade
            // instead.
            if (delay <= 0) {
                drawBladePlane(buffer, matrix, basePosition.subtract(direction.scale(0.52D)), renderDirection, side, visibleSwordLength * 0.94D, width * 4.0D, accent[0], accent[1], accent[2], 36);
                drawBladePlane(buffer, matrix, basePosition.subtract(direction.scale(0.32D)), renderDirection, side, visibleSwordLength * 0.98D, width * 3.30D, accent[0], accent[1], accent[2], 62);
                drawBladePlane(buffer, matrix, basePosition.subtract(direction.scale(0.22D)), renderDirection, wing, visibleSwordLength * 0.98D, width * 3.10D, accent[0], accent[1], accent[2], 50);
            } else {
                double morph = 1.0D + (1.0D - visibleProgress) * 0.75D + 0.12D * Math.sin(age * 0.55D + index);
                drawBladePlane(buffer, matrix, basePosition, renderDirection, side, visibleSwordLength * 1.06D, width * 4.40D * morph, accent[0], accent[1], accent[2], (int) (58 + 45 * summonProgress));
                drawBladePlane(buffer, matrix, basePosition, renderDirection, wing, visibleSwordLength * 1.06D, width * 4.00D * morph, accent[0], accent[1], accent[2], (int) (48 + 38 * summonProgress));
            }

            // Body layers drawn back to front in size: broad accent halo, narrower bright blade
            // and thin core, each nudged slightly forward along renderDirection.
            drawBladePlane(buffer, matrix, basePosition, renderDirection, side, visibleSwordLength, width * 2.20D, accent[0], accent[1], accent[2], 125);
            drawBladePlane(buffer, matrix, basePosition, renderDirection, wing, visibleSwordLength, width * 2.20D, accent[0], accent[1], accent[2], 110);
            drawBladePlane(buffer, matrix, basePosition.add(renderDirection.scale(0.012D)), renderDirection, side, visibleSwordLength, width, bright[0], bright[1], bright[2], 240);
            drawBladePlane(buffer, matrix, basePosition.add(renderDirection.scale(0.018D)), renderDirection, wing, visibleSwordLength, width, bright[0], bright[1], bright[2], 228);
            drawBladePlane(buffer, matrix, basePosition.add(renderDirection.scale(0.028D)), renderDirection, side, visibleSwordLength * 0.97D, width * 0.30D, core[0], core[1], core[2], 252);

            drawCrossbar(buffer, matrix, basePosition.subtract(renderDirection.scale(visibleSwordLength * 0.37D)), side, renderDirection, width * 4.8D, width * 0.55D, bright[0], bright[1], bright[2], 240);
            drawCrossbar(buffer, matrix, basePosition.subtract(renderDirection.scale(visibleSwordLength * 0.55D)), side, renderDirection, width * 1.8D, width * 0.65D, accent[0], accent[1], accent[2], 215);

            renderSwordIdentity(buffer, matrix, basePosition, renderDirection, side, wing, visibleSwordLength, width, accent, bright, core);
            if (formation == 1) {
                renderWingLayerFlow(buffer, matrix, basePosition, renderDirection, side, wing, width, bright, core);
            }

            // Diamonds are placed along the flight direction, not the displayed blade direction,
            // and face the plane of sideForFormation and front.
            Vec3 front = sideForFormation.cross(direction).normalize();
            double diamondSize = width * (delay > 0 ? 4.20D : 3.00D);
            drawFacingDiamond(buffer, matrix, basePosition.add(direction.scale(visibleSwordLength * 0.26D)), sideForFormation, front, diamondSize, bright[0], bright[1], bright[2], delay > 0 ? 150 : 105);
            drawFacingDiamond(buffer, matrix, basePosition.add(direction.scale(visibleSwordLength * 0.27D)), sideForFormation, front, diamondSize * 0.45D, core[0], core[1], core[2], delay > 0 ? 220 : 185);

            if (delay > 0) {
                // Two markers orbit the blade half a turn apart during summoning; the phase
                // depends on both age and index so neighbouring blades are out of step.
                double ringOffset = age * 0.22D + index * 0.81D;
                double ringRadius = width * (3.4D + level * 0.4D);
                Vec3 ringA = basePosition.add(side.scale(Math.cos(ringOffset) * ringRadius)).add(wing.scale(Math.sin(ringOffset) * ringRadius));
                Vec3 ringB = basePosition.add(side.scale(Math.cos(ringOffset + Math.PI) * ringRadius)).add(wing.scale(Math.sin(ringOffset + Math.PI) * ringRadius));
                drawFacingDiamond(buffer, matrix, ringA, side, wing, width * 0.55D, core[0], core[1], core[2], 190);
                drawFacingDiamond(buffer, matrix, ringB, side, wing, width * 0.42D, bright[0], bright[1], bright[2], 155);
            }

            // The replacement sword in the wing layout appears only for formation 1, from the
            // third launch tick on.
            if (formation == 1 && delay <= 0 && launchAge >= 3) {
                renderWingReplacement(buffer, matrix, sideForFormation, up, accent, bright, core);
            }

            double shimmer = 0.5D + 0.5D * Math.abs(Math.sin(age * 0.73D + index));
            // Color 2 gets a dimmer base for the shimmering side streak; shimmer keeps it between
            // half and full strength.
            int beamBase = color == 2 ? 125 : 185;
            beam(buffer, matrix, basePosition.add(side.scale(width * 2.1D)).subtract(renderDirection.scale(visibleSwordLength * 0.08D)), basePosition.add(side.scale(width * (2.8D + Math.sin(age * 1.7D) * 0.8D))).add(renderDirection.scale(visibleSwordLength * 0.22D)), wing, 0.020D, bright[0], bright[1], bright[2], (int) (beamBase * shimmer));
            // Reset so quads drawn after this effect are not scaled by its distance.
            CURRENT_ALPHA_SCALE = 1.0D;
        }

        /**
         * Draws three shrinking, fading diamonds trailing behind the blade, with a sway that
         * depends on which wing column the index falls in.
         */
        private void renderWingLayerFlow(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 direction, Vec3 side, Vec3 wing, double width, int[] bright, int[] core) {
            int panelSize = (12 * level) / 2;
            // The Math.max guards keep the modulo and the division away from zero; for example
            // level 2 gives panelSize 12 and 4 slots per column, so index 13 lands in localIndex 1
            // and column 0.
            int localIndex = index % Math.max(1, panelSize);
            int slotsPerColumn = 2 * level;
            int column = Math.min(2, localIndex / Math.max(1, slotsPerColumn));

            for (int ghost = 1; ghost <= 3; ghost++) {
                double delayWave = Math.sin(age * (column == 0 ? 0.34D : column == 1 ? 0.46D : 0.29D) + index * 0.61D + ghost);
                double backDistance = 0.35D + ghost * 0.32D;
                Vec3 ghostCenter = center.subtract(direction.scale(backDistance));
                if (column == 0) {
                    ghostCenter = ghostCenter.add(wing.scale(0.10D * ghost + delayWave * 0.055D));
                } else if (column == 1) {
                    ghostCenter = ghostCenter.add(side.scale(delayWave * 0.13D * ghost));
                } else {
                    ghostCenter = ghostCenter.add(wing.scale(-0.09D * ghost + delayWave * 0.045D)).add(side.scale(delayWave * 0.06D));
                }
                double ghostSize = width * (column == 0 ? 0.72D : column == 1 ? 0.58D : 0.48D) * (1.0D - ghost * 0.12D);
                // Alpha drops with each ghost; for example column 0 gives 131, 107 and 83.
                int alpha = column == 0 ? 155 - ghost * 24 : column == 1 ? 130 - ghost * 20 : 112 - ghost * 18;
                int[] color = column == 1 ? core : bright;
                drawFacingDiamond(buffer, matrix, ghostCenter, side, wing, Math.max(width * 0.18D, ghostSize), color[0], color[1], color[2], alpha);
            }
        }

        /**
         * Adds decoration that depends on color: color 0 gets two angled guard prongs with a
         * diamond, color 1 gets a pair of diamonds ahead of the guard plus one at the guard, and
         * any other value gets side wakes and orbiting marks.
         */
        private void renderSwordIdentity(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 direction, Vec3 side, Vec3 wing, double length, double width, int[] accent, int[] bright, int[] core) {
            // Guard point a little over a third of the blade length behind the center.
            Vec3 guard = center.subtract(direction.scale(length * 0.36D));
            if (color == 0) {
                Vec3 leftTip = guard.add(side.scale(width * 3.30D)).add(wing.scale(width * 1.40D));
                Vec3 rightTip = guard.subtract(side.scale(width * 3.30D)).add(wing.scale(width * 1.40D));
                beam(buffer, matrix, guard, leftTip, wing, width * 0.38D, bright[0], bright[1], bright[2], 225);
                beam(buffer, matrix, guard, rightTip, wing, width * 0.38D, bright[0], bright[1], bright[2], 225);
                drawFacingDiamond(buffer, matrix, guard.add(wing.scale(width * 1.7D)), side, wing, width * 1.15D, core[0], core[1], core[2], 215);
                return;
            }
            if (color == 1) {
                Vec3 frontGuard = center.add(direction.scale(length * 0.05D));
                drawFacingDiamond(buffer, matrix, frontGuard.add(side.scale(width * 1.15D)), side, wing, width * 0.90D, bright[0], bright[1], bright[2], 165);
                drawFacingDiamond(buffer, matrix, frontGuard.subtract(side.scale(width * 1.15D)), side, wing, width * 0.90D, bright[0], bright[1], bright[2], 165);
                drawFacingDiamond(buffer, matrix, guard, side, wing, width * 1.55D, core[0], core[1], core[2], 220);
                return;
            }
            // Other colors: two side wakes and four marks rotating around the guard.
            drawBladePlane(buffer, matrix, center.add(side.scale(width * 0.75D)).subtract(direction.scale(length * 0.03D)), direction, side, length * 0.92D, width * 0.30D, accent[0], accent[1], accent[2], 82);
            drawBladePlane(buffer, matrix, center.subtract(side.scale(width * 0.75D)).subtract(direction.scale(length * 0.03D)), direction, side, length * 0.92D, width * 0.30D, accent[0], accent[1], accent[2], 82);
            // Four marks spaced a quarter turn apart circle the guard as age grows.
            for (int i = 0; i < 4; i++) {
                double angle = age * 0.08D + i * Math.PI * 0.5D;
                Vec3 pos = guard.add(side.scale(Math.cos(angle) * width * 2.30D)).add(wing.scale(Math.sin(angle) * width * 2.30D));
                drawFacingDiamond(buffer, matrix, pos, side, wing, width * 0.42D, bright[0], bright[1], bright[2], 150);
            }
        }

        /**
         * Direction a formation 1 blade points while summoning: it opens up and outward from its
         * wing slot, then turns toward the flight direction as progress nears 1.
         */
        private Vec3 wingDisplayForward(double progress, Vec3 sideForFormation, Vec3 up) {
            // Indices below panelSize (6 × level) form one wing and the rest the other; within a
            // wing, slots fill columns of 2 × level rows, and the column is capped at 2.
            int panelSize = (12 * level) / 2;
            int wingSide = index < panelSize ? -1 : 1;
            int slotsPerColumn = 2 * level;
            int localIndex = index % panelSize;
            int column = Math.min(2, localIndex / slotsPerColumn);
            int row = localIndex % slotsPerColumn;

            // Row position inside the column, kept below 1; for example level 1, index 4 gives
            // column 2, row 0 and columnT = 1 / 2.28 ≈ 0.44.
            double columnT = (row + 1.0D) / (slotsPerColumn + 0.28D);
            double spread = 0.30D + columnT * (0.30D + column * 0.035D);
            double lift = switch (column) {
                case 0 -> 0.92D;
                case 1 -> 0.76D;
                default -> 0.54D;
            };
            if (column == 2) {
                lift -= columnT * 0.25D;
            }

            // rise eases in over progress 0..0.54 and settle over 0.74..1, so at progress 1
            // expansion is 1 × (1 − 0.72) = 0.28 and the forward weight is 1.63.
            double rise = smoothstep(clamp(progress / 0.54D, 0.0D, 1.0D));
            double settle = smoothstep(clamp((progress - 0.74D) / 0.26D, 0.0D, 1.0D));
            double expansion = Math.max(0.0D, rise * (1.0D - settle * 0.72D));
            return up.scale(lift * expansion)
                    .add(sideForFormation.scale(wingSide * spread * expansion))
                    .add(direction.scale(0.18D + rise * 0.30D + settle * 1.15D))
                    .normalize();
        }

        /**
         * World position of a formation 1 blade at the given summon progress, moved from its wing
         * slot toward summonPosition.
         */
        private Vec3 wingAnimatedPosition(double progress) {
            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 sideForFormation = direction.cross(up);
            if (sideForFormation.lengthSqr() < 0.00001D) {
                sideForFormation = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                sideForFormation = sideForFormation.normalize();
            }
            int panelSize = (12 * level) / 2;
            int wingSide = index < panelSize ? -1 : 1;
            int slotsPerColumn = 2 * level;
            int localIndex = index % panelSize;
            int column = Math.min(2, localIndex / slotsPerColumn);
            int row = localIndex % slotsPerColumn;
            double columnT = (row + 1.0D) / (slotsPerColumn + 0.28D);
            // Slot position in the wing layout, eased toward the summon point as progress grows.
            double outward = 0.76D + columnT * (1.55D + column * 0.24D + level * 0.16D);
            double height = switch (column) {
                case 0 -> 0.90D + columnT * 0.82D;
                case 1 -> 0.38D + columnT * 0.50D;
                default -> -0.10D - columnT * 0.52D;
            };
            // Subtracting up times height puts columns 0 and 1 below the summon point and column
            // 2, where height is negative, above it.
            Vec3 layoutPosition = summonPosition.subtract(sideForFormation.scale(wingSide * outward))
                    .subtract(up.scale(height))
                    .add(direction.scale(0.36D + columnT * 0.22D));
            double presence = smoothstep(clamp(progress / 0.54D, 0.0D, 1.0D));
            double settle = smoothstep(clamp((progress - 0.74D) / 0.26D, 0.0D, 1.0D));
            // At progress 0 the result is the slot itself; from 0.54 to 0.74 it sits at the summon
            // point; at progress 1 it backs off to 86% of the way.
            double eased = presence * (1.0D - settle * 0.14D);
            return layoutPosition.add(summonPosition.subtract(layoutPosition).scale(eased));
        }

        private void renderWingReplacement(BufferBuilder buffer, Matrix4f matrix, Vec3 side, Vec3 up, int[] accent, int[] bright, int[] core) {
            // Fades in over launch ticks 3 to 11; for example launchAge 7 gives t = 0.5 and appear
            // = 0.5, and launchAge 3 returns without drawing.
            double appear = smoothstep(clamp((launchAge - 3.0D) / 8.0D, 0.0D, 1.0D));
            if (appear <= 0.0D) {
                return;
            }
            double pulse = appear * (0.88D + 0.12D * Math.sin((launchAge + index) * 0.55D));
            // Uses the fixed pose at progress 0.56, just after the rise is complete and before
            // settling starts, so the replacement keeps the opened-wing angle.
            Vec3 wingDirection = wingDisplayForward(0.56D, side, up);
            Vec3 wing = wingDirection.cross(up);
            if (wing.lengthSqr() < 0.00001D) {
                wing = side;
            } else {
                wing = wing.normalize();
            }
            Vec3 front = wing.cross(wingDirection).normalize();
            Vec3 replacement = summonPosition.add(up.scale(Math.sin((launchAge + index * 1.7D) * 0.22D) * 0.055D));
            double swordLength = switch (level) {
                case 1 -> 1.92D;
                case 2 -> 2.20D;
                default -> 2.48D;
            };
            double width = 0.128D + level * 0.024D;
            // The halo diamond shrinks from 5.2 to 3.2 widths while its alpha rises with appear.
            drawFacingDiamond(buffer, matrix, replacement, wing, front, width * (5.20D - 2.0D * appear), bright[0], bright[1], bright[2], (int) (125.0D * appear));
            drawBladePlane(buffer, matrix, replacement, wingDirection, wing, swordLength * pulse, width * 3.60D * pulse, accent[0], accent[1], accent[2], (int) (82.0D * appear));
            drawBladePlane(buffer, matrix, replacement, wingDirection, front, swordLength * pulse, width * 2.80D * pulse, accent[0], accent[1], accent[2], (int) (64.0D * appear));
            drawBladePlane(buffer, matrix, replacement, wingDirection, wing, swordLength * pulse, width * 1.05D * pulse, bright[0], bright[1], bright[2], (int) (220.0D * appear));
            drawBladePlane(buffer, matrix, replacement.add(wingDirection.scale(0.02D)), wingDirection, wing, swordLength * 0.96D * pulse, width * 0.30D * pulse, core[0], core[1], core[2], (int) (245.0D * appear));
        }

        /**
         * Hermite ease with zero slope at both ends; for example 0.25 gives 0.15625 and 0.5 gives
         * 0.5.
         */
        private static double smoothstep(double value) {
            double clamped = clamp(value, 0.0D, 1.0D);
            return clamped * clamped * (3.0D - 2.0D * clamped);
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Flat diamond whose four points lie size away from center along both axes, so it is seen
         * face-on only when the axes face the camera.
         */
        private static void drawFacingDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 wing, double size, int r, int g, int b, int a) {
            Vec3 nearTip = center.add(wing.scale(size));
            Vec3 farTip = center.subtract(wing.scale(size));
            Vec3 left = center.add(side.scale(size));
            Vec3 right = center.subtract(side.scale(size));
            quad(buffer, matrix, nearTip, left, farTip, right, r, g, b, a);
        }

        /**
         * Tapered blade shape spanning from 0.48 length behind center to 0.56 ahead, a rectangle
         * up to the shoulder then a taper to 8% width at the tip; the alpha drawn is only 14% of
         * a, so 240 comes out as 33.
         */
        private static void drawBladePlane(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 forward, Vec3 wing, double length, double width, int r, int g, int b, int a) {
            int fog = (int) (a * 0.14D);
            Vec3 rear = center.subtract(forward.scale(length * 0.48D));
            Vec3 shoulder = center.add(forward.scale(length * 0.34D));
            Vec3 tip = center.add(forward.scale(length * 0.56D));
            Vec3 side = wing.scale(width);
            Vec3 tipSide = wing.scale(width * 0.08D);
            quad(buffer, matrix, rear.add(side), shoulder.add(side), shoulder.subtract(side), rear.subtract(side), r, g, b, fog);
            quad(buffer, matrix, shoulder.add(side), tip.add(tipSide), tip.subtract(tipSide), shoulder.subtract(side), r, g, b, fog);
        }

        /**
         * Rectangle across the blade, sideWidth to each side and depth along forward, drawn at 12%
         * of the given alpha.
         */
        private static void drawCrossbar(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 forward, double sideWidth, double depth, int r, int g, int b, int a) {
            int fog = (int) (a * 0.12D);
            Vec3 bar = side.scale(sideWidth);
            Vec3 d = forward.scale(depth);
            quad(buffer, matrix, center.add(bar).add(d), center.subtract(bar).add(d), center.subtract(bar).subtract(d), center.add(bar).subtract(d), r, g, b, fog);
        }

        /**
         * RGB triples from 0 to 255 for the outer layer; colors 1 and 2 have their own entries and
         * any other value uses the default.
         */
        private static int[] outerColor(int color) {
            return switch (color) {
                case 1 -> new int[]{18, 120, 255};
                case 2 -> new int[]{82, 18, 138};
                default -> new int[]{255, 139, 8};
            };
        }

        private static int[] innerColor(int color) {
            return switch (color) {
                case 1 -> new int[]{70, 211, 255};
                case 2 -> new int[]{192, 61, 255};
                default -> new int[]{255, 222, 52};
            };
        }

        private static int[] coreColor(int color) {
            return switch (color) {
                case 1 -> new int[]{225, 252, 255};
                case 2 -> new int[]{246, 218, 255};
                default -> new int[]{255, 255, 226};
            };
        }

        /**
         * Straight strip of constant half-width along wing between two points.
         */
        private static void beam(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 wing, double width, int r, int g, int b, int a) {
            Vec3 side = wing.scale(width);
            quad(buffer, matrix, start.add(side), end.add(side), end.subtract(side), start.subtract(side), r, g, b, a);
        }

        /**
         * Emits four vertices in order; QUADS mode groups each four into one quad, so every shape
         * must come through here.
         */
        private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, int al) {
            vertex(buffer, matrix, a, r, g, bl, al);
            vertex(buffer, matrix, b, r, g, bl, al);
            vertex(buffer, matrix, c, r, g, bl, al);
            vertex(buffer, matrix, d, r, g, bl, al);
        }

        private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int r, int g, int b, int a) {
            // Scales by the current effect's distance factor, rounds and clamps to 0..255; for
            // example 240 at scale 0.28 gives 67.
            int finalAlpha = Math.max(0, Math.min(255, (int) Math.round(a * CURRENT_ALPHA_SCALE)));
            buffer.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, finalAlpha);
        }
    }

    /**
     * Fades effects that are close to the camera: 0.28 within 1.35 blocks, full from 3.8 blocks,
     * and a smoothstep between; for example 2.575 blocks gives t = 0.5 and a scale of 0.64.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.35D) {
            return 0.28D;
        }
        if (distance >= 3.80D) {
            return 1.0D;
        }
        double t = Math.max(0.0D, Math.min(1.0D, (distance - 1.35D) / 2.45D));
        return 0.28D + 0.72D * (t * t * (3.0D - 2.0D * t));
    }
}
