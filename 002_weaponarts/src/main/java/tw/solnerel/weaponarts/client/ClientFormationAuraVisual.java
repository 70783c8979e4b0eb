/*
 * Keeps a client-side list of timed aura effects and draws them as glowing translucent geometry.
 * spawn turns each FormationAuraPayload into a Visual, the tick handler ages every Visual and
 * drops expired ones, and the render handler batches all visible ones into a single quad mesh
 * after particles are drawn. Each Visual builds its shapes from rings, beams and diamonds, all
 * funneled through quad and vertex. The static CURRENT_ALPHA_SCALE is shared state: Visual.render
 * sets it before emitting a visual's vertices and resets it afterwards, and vertex reads it for
 * every vertex.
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

@EventBusSubscriber(modid = WeaponArts.MOD_ID, value = Dist.CLIENT)
public final class ClientFormationAuraVisual {
    /**
     * Active effects in spawn order; only the tick handler removes entries, and it clears all of
     * them whenever no level is loaded.
     */
    private static final List<Visual> VISUALS = new ArrayList<>();
    /**
     * Alpha multiplier read by vertex; it holds a camera-distance factor only while one Visual is
     * rendering, otherwise 1.0.
     */
    private static double CURRENT_ALPHA_SCALE = 1.0;

    private ClientFormationAuraVisual() {
    }

    /**
     * A zero or tiny direction normalizes to a zero vector in Vec3, which render replaces with +Z.
     * Duration is raised to at least 12 ticks and level is clamped to 1..3, so 5 becomes 3 and 0
     * becomes 1.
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
        // Leaving a world discards every pending effect instead of ageing it.
        if (Minecraft.getInstance().level == null) {
            VISUALS.clear();
            return;
        }

        // Each visual ages by one tick here; one with duration 12 is removed on the tick its age
        // reaches 13.
        VISUALS.removeIf(Visual::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This handler fires for several stages per frame; drawing happens only at the
        // after-particles one.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISUALS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = event.getCamera().getPosition();

        // This pushPose is balanced by popPose on both exit paths below.
        poseStack.pushPose();
        // Shifting by the negated camera position lets vertices be given in world coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        Matrix4f matrix = poseStack.last().pose();

        // Blended, drawn from both sides, and not writing depth, so overlapping layers of one aura
        // mix instead of hiding each other.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // When every visual is at zero fade, such as one just spawned at age 0 or one at the end
        // of its life, state is restored and no buffer is begun.
        boolean any = false;
        for (Visual visual : VISUALS) {
            if (visual.isRenderable()) {
                any = true;
                break;
            }
        }

        if (!any) {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            poseStack.popPose();
            return;
        }

        // All visible visuals share one QUADS buffer, so every four vertices emitted below form
        // one quad and the whole set is drawn in one call.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        for (Visual visual : VISUALS) {
            if (visual.isRenderable()) {
                visual.render(builder, matrix, cameraPos);
            }
        }

        MeshData meshData = builder.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        // Restores the state changed above, matching the early-exit path.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        poseStack.popPose();
    }

    /**
     * One effect: fixed placement, style and lifetime from the payload plus a tick counter that
     * drives fade, spin and pulsing.
     */
    private static final class Visual {
        private final Vec3 origin;
        private final Vec3 direction;
        private final int duration;
        private final int level;
        private final int color;
        private final int formation;
        private int age;

        private Visual(Vec3 origin, Vec3 direction, int duration, int level, int color, int formation) {
            this.origin = origin;
            this.direction = direction;
            this.duration = duration;
            this.level = level;
            this.color = color;
            this.formation = formation;
        }

        /**
         * Called once per client tick; returning true removes the visual from VISUALS.
         */
        private boolean tickAndExpired() {
            age++;
            return age > duration;
        }

        /**
         * Fade rises over the first 7 ticks and falls over the last 8; with duration 20, age 3
         * gives 3/7 × 1 ≈ 0.43, age 16 gives 1 × 4/8 = 0.5, and age 0 or 20 gives 0, which is
         * hidden.
         */
        private boolean isRenderable() {
            double fadeIn = clamp(age / 7.0, 0.0, 1.0);
            double fadeOut = clamp((duration - age) / 8.0, 0.0, 1.0);
            return fadeIn * fadeOut > 0.01;
        }

        private void render(BufferBuilder b, Matrix4f m, Vec3 cameraPos) {
            double progress = age / (double) Math.max(1, duration);
            // Same fade as isRenderable, recomputed because it also scales every alpha below.
            double fade = clamp(age / 7.0, 0.0, 1.0) * clamp((duration - age) / 8.0, 0.0, 1.0);
            if (fade <= 0.01) {
                return;
            }

            Vec3 up = new Vec3(0.0, 1.0, 0.0);
            // The basis ignores the vertical part of the direction: forward is its horizontal unit
            // vector, or +Z when it points straight up or down or is zero, and side is forward
            // crossed with world up.
            Vec3 flatDir = new Vec3(direction.x, 0.0, direction.z);
            Vec3 forward = flatDir.lengthSqr() < 0.00001 ? new Vec3(0.0, 0.0, 1.0) : flatDir.normalize();
            Vec3 sideBase = forward.cross(up);
            Vec3 side = sideBase.lengthSqr() < 0.00001 ? new Vec3(1.0, 0.0, 0.0) : sideBase.normalize();

            final Vec3 axisU;
            final Vec3 axisV;
            final Vec3 center;

            // Formation 2 lies flat above the origin, level 2 putting its center 3.11 blocks up;
            // the others stand upright facing along forward, 1.48 up and set back 0.95 (formation
            // 1) or 0.7 behind the origin.
            if (formation == 2) {
                axisU = side;
                axisV = forward;
                center = origin.add(up.scale(2.75 + level * 0.18));
            } else {
                axisU = side;
                axisV = up;
                double forwardOffset = formation == 1 ? -0.95 : -0.7;
                center = origin.add(forward.scale(forwardOffset)).add(up.scale(1.48));
            }

            // Set before any vertex of this visual is emitted, so vertex dims the whole visual
            // when the camera is close to its center.
            CURRENT_ALPHA_SCALE = closeCameraScale(cameraPos.distanceTo(center));

            // color selects a palette: 1, 2, or any other value for the default.
            int[] outer = outerColor(color);
            int[] inner = innerColor(color);
            int[] core = coreColor(color);

            // Radius breathes by ±5.5%: level 1 gives about 1.64 and level 3 about 2.08 at rest.
            // Rotation is in radians, advancing 0.075 per tick for formation 2 and 0.045
            // otherwise.
            double pulse = 1.0 + 0.055 * Math.sin(age * 0.52);
            double radius = (1.42 + level * 0.22) * pulse;
            double rotation = age * (formation == 2 ? 0.075 : 0.045);

            int aOuter = (int) (95.0 * fade);
            int aInner = (int) (175.0 * fade);
            int aCore = (int) (225.0 * fade);

            // Three concentric rings: outer, counter-rotating inner, and core.
            drawRing(b, m, center, axisU, axisV, radius, 0.040 + level * 0.009, rotation, outer[0], outer[1], outer[2], aOuter, 48);
            drawRing(b, m, center, axisU, axisV, radius * 0.73, 0.027, -rotation * 1.35, inner[0], inner[1], inner[2], aInner, 40);
            drawRing(b, m, center, axisU, axisV, radius * 0.43, 0.018, rotation * 1.8, core[0], core[1], core[2], aCore, 32);

            // Spokes, 6 + 2 × level (12 at level 3), run from 0.48 to about 0.88 of the radius;
            // even and odd ones turn their outer end by +0.10 or −0.10 rad, and each is widened
            // along the in-plane tangent at its angle.
            int beams = 6 + level * 2;
            for (int i = 0; i < beams; i++) {
                double angle = rotation * 0.55 + (Math.PI * 2.0) * i / beams;
                double r1 = radius * 0.48;
                double r2 = radius * (0.88 + 0.045 * Math.sin(age * 0.22 + i));
                Vec3 a = circlePoint(center, axisU, axisV, angle, r1);
                Vec3 bPos = circlePoint(center, axisU, axisV, angle + 0.10 * ((i & 1) == 0 ? 1 : -1), r2);
                Vec3 beamAxis = axisU.scale(Math.cos(angle + Math.PI / 2.0)).add(axisV.scale(Math.sin(angle + Math.PI / 2.0))).normalize();
                drawBeam(b, m, a, bPos, beamAxis, 0.012 + level * 0.003, inner[0], inner[1], inner[2], (int) (110.0 * fade));
            }

            // Formation 1 adds three curved polylines on each side, five segments each (30 beams),
            // starting near the center; strand 0 rises, strand 1 rises less and strand 2 dips
            // below the center.
            if (formation == 1) {
                for (int side2 : new int[]{-1, 1}) {
                    for (int s = 0; s < 3; s++) {
                        Vec3 prev = center.add(axisU.scale(side2 * radius * 0.18)).add(axisV.scale((0.18 - s * 0.14) * radius));
                        for (int i = 1; i <= 5; i++) {
                            double t = i / 5.0;
                            double sideOffset = side2 * radius * (0.18 + t * (0.90 + 0.12 * s));
                            double height = switch (s) {
                                case 0 -> radius * (0.18 + 0.62 * Math.sin(t * Math.PI * 0.60));
                                case 1 -> radius * (0.03 + 0.34 * Math.sin(t * Math.PI * 0.55));
                                default -> radius * (-0.10 - 0.30 * Math.sin(t * Math.PI * 0.52));
                            };
                            Vec3 next = center.add(axisU.scale(sideOffset)).add(axisV.scale(height));
                            drawBeam(b, m, prev, next, axisV, 0.018 + level * 0.003, inner[0], inner[1], inner[2], (int) (145.0 * fade));
                            prev = next;
                        }
                    }
                }
            } else if (formation == 0) {
                // Nine rays fan out from just below the center, their angles stepping 0.2625 rad
                // from −1.05 to +1.05 measured from axisV, so the fan opens upward.
                int fans = 9;
                for (int i = 0; i < fans; i++) {
                    double a = -1.05 + (i / 8.0) * 2.10;
                    Vec3 tip = center.add(axisU.scale(Math.sin(a) * radius * 0.92)).add(axisV.scale(Math.cos(a) * radius * 0.92));
                    drawBeam(b, m, center.add(axisV.scale(-radius * 0.10)), tip, axisU, 0.012 + level * 0.002, outer[0], outer[1], outer[2], (int) (118.0 * fade));
                }
            } else if (formation == 2) {
                // Formation 2 gets a fourth, outermost ring at 1.18 of the radius spinning against
                // the main one.
                drawRing(b, m, center, axisU, axisV, radius * 1.18, 0.020, -rotation * 1.85, inner[0], inner[1], inner[2], (int) (125.0 * fade), 48);
            } else if (formation == 3) {
                // Four short bars a quarter turn apart circle at 0.54 to 0.78 of the radius, each
                // lying along its tangent and 0.32 × radius long.
                double orbit = radius * (0.66 - 0.12 * Math.sin(age * 0.30));
                for (int i = 0; i < 4; i++) {
                    double a = rotation * 0.35 + (Math.PI / 2.0) * i;
                    Vec3 dir = axisU.scale(Math.cos(a)).add(axisV.scale(Math.sin(a))).normalize();
                    Vec3 tangent = axisU.scale(-Math.sin(a)).add(axisV.scale(Math.cos(a))).normalize();
                    Vec3 p = center.add(dir.scale(orbit));
                    drawBeam(b, m, p.subtract(tangent.scale(radius * 0.16)), p.add(tangent.scale(radius * 0.16)), dir, 0.020, core[0], core[1], core[2], (int) (185.0 * fade));
                }
            }

            // A ring of 6 + 3 × level diamonds sits just outside the outer ring and turns against
            // it; their size swings between 0.045 and 0.063 because the sine is squared.
            int stars = 6 + level * 3;
            for (int i = 0; i < stars; i++) {
                double a = -rotation * 1.65 + (Math.PI * 2.0) * i / stars;
                double rr = radius * (1.05 + 0.05 * Math.sin(age * 0.31 + i));
                Vec3 p = circlePoint(center, axisU, axisV, a, rr);
                double size = 0.045 + 0.018 * Math.sin(age * 0.42 + i) * Math.sin(age * 0.42 + i);
                drawDiamond(b, m, p, axisU, axisV, size, core[0], core[1], core[2], (int) (210.0 * fade));
            }

            // Past 35% of its lifetime formation 3 adds a small ring nudged 0.10 forward, its
            // radius pulsing between half and all of 0.31 × radius.
            if (formation == 3 && progress > 0.35) {
                double thrust = 0.75 + 0.25 * Math.sin(age * 0.75);
                drawRing(b, m, center.add(forward.scale(0.10)), axisU, axisV, radius * 0.31 * thrust, 0.026, -rotation * 2.0, core[0], core[1], core[2], (int) (235.0 * fade), 24);
            }

            // Restored so vertices emitted outside a visual's render are not dimmed.
            CURRENT_ALPHA_SCALE = 1.0;
        }
    }

    /**
     * Point on the circle spanned by unit axes u and v; angle 0 lies along u and π/2 along v.
     */
    private static Vec3 circlePoint(Vec3 center, Vec3 u, Vec3 v, double angle, double radius) {
        return center.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
    }

    /**
     * Approximates an annulus with segments quads between radius − width and radius + width, so
     * width is half the band thickness; 48 segments span 7.5° each.
     */
    private static void drawRing(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 u, Vec3 v,
                                 double radius, double width, double rotation,
                                 int r, int g, int bCol, int a, int segments) {
        for (int i = 0; i < segments; i++) {
            double a0 = rotation + (Math.PI * 2.0) * i / segments;
            double a1 = rotation + (Math.PI * 2.0) * (i + 1) / segments;

            Vec3 p0 = circlePoint(center, u, v, a0, radius + width);
            Vec3 p1 = circlePoint(center, u, v, a1, radius + width);
            Vec3 p2 = circlePoint(center, u, v, a1, radius - width);
            Vec3 p3 = circlePoint(center, u, v, a0, radius - width);

            quad(b, m, p0, p1, p2, p3, r, g, bCol, a);
        }
    }

    /**
     * Flat strip from start to end, offset by width on each side along side, so total thickness is
     * 2 × width; if side is parallel to the beam the quad collapses to a line.
     */
    private static void drawBeam(BufferBuilder b, Matrix4f m, Vec3 start, Vec3 end, Vec3 side, double width,
                                 int r, int g, int bCol, int a) {
        Vec3 off = side.scale(width);
        quad(b, m, start.add(off), end.add(off), end.subtract(off), start.subtract(off), r, g, bCol, a);
    }

    /**
     * Square with corners at distance radius along ±u and ±v, rotated 45° to the axes.
     */
    private static void drawDiamond(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 u, Vec3 v, double radius,
                                    int r, int g, int bCol, int a) {
        Vec3 p0 = center.add(u.scale(radius));
        Vec3 p1 = center.add(v.scale(radius));
        Vec3 p2 = center.subtract(u.scale(radius));
        Vec3 p3 = center.subtract(v.scale(radius));
        quad(b, m, p0, p1, p2, p3, r, g, bCol, a);
    }

    /**
     * Emits four vertices in the given order, which must walk the outline for the QUADS buffer to
     * form the intended quad.
     */
    private static void quad(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, Vec3 d, Vec3 e,
                             int r, int g, int bCol, int alpha) {
        vertex(b, m, a, r, g, bCol, alpha);
        vertex(b, m, c, r, g, bCol, alpha);
        vertex(b, m, d, r, g, bCol, alpha);
        vertex(b, m, e, r, g, bCol, alpha);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 pos, int r, int g, int bCol, int a) {
        // Scales by CURRENT_ALPHA_SCALE and clamps to 0..255; alpha 225 at scale 0.34 becomes 77.
        int adjustedAlpha = Math.max(0, Math.min(255, (int) Math.round(a * CURRENT_ALPHA_SCALE)));
        b.addVertex(m, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, bCol, adjustedAlpha);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int[] outerColor(int type) {
        return switch (type) {
            case 1 -> new int[]{20, 105, 255};
            case 2 -> new int[]{80, 16, 145};
            default -> new int[]{255, 130, 5};
        };
    }

    private static int[] innerColor(int type) {
        return switch (type) {
            case 1 -> new int[]{70, 220, 255};
            case 2 -> new int[]{205, 65, 255};
            default -> new int[]{255, 220, 35};
        };
    }

    private static int[] coreColor(int type) {
        return switch (type) {
            case 1 -> new int[]{225, 252, 255};
            case 2 -> new int[]{250, 220, 255};
            default -> new int[]{255, 255, 225};
        };
    }

    /**
     * Alpha factor by camera distance: 0.34 within 1.65 blocks, 1.0 from 4.2, and a smoothstep
     * between; 2.925 gives t = 0.5, unchanged by smoothstep, so 0.67.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.65) {
            return 0.34;
        }
        if (distance >= 4.2) {
            return 1.0;
        }
        double t = Math.max(0.0, Math.min(1.0, (distance - 1.65) / 2.55));
        t = t * t * (3.0 - 2.0 * t);
        return 0.34 + 0.66 * t;
    }
}
