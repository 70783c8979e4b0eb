/*
 * Draws short-lived crack bursts at hit points on the client, as coloured branches radiating in
 * the plane perpendicular to the hit direction, around a central diamond. `spawn` appends one
 * `Crack` per payload with no de-duplication. `onClientTick` ages the cracks and removes expired
 * ones. At the AFTER_PARTICLES stage, `onRender` draws all cracks into one POSITION_COLOR quad
 * buffer. `style` selects the colour, branch count, radius and lifetime.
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

import tw.solnerel.weaponarts.network.SlashImpactVisualPayload;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientSlashImpactVisual {
    private static final List<Crack> CRACKS = new ArrayList<>();

    private ClientSlashImpactVisual() {
    }

    public static void spawn(SlashImpactVisualPayload payload) {
        // The direction is normalised and the level is clamped to 1..3, so level 0 becomes 1.
        CRACKS.add(new Crack(
                new Vec3(payload.x(), payload.y(), payload.z()),
                new Vec3(payload.dx(), payload.dy(), payload.dz()).normalize(),
                payload.style(),
                Math.max(1, Math.min(3, payload.level()))
        ));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no world loaded, every pending crack is discarded.
        if (Minecraft.getInstance().level == null) {
            CRACKS.clear();
            return;
        }
        CRACKS.removeIf(Crack::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CRACKS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = pose.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // The buffer is built even when every crack returns early, and a null mesh is simply not
        // drawn.
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Crack crack : CRACKS) {
            crack.render(builder, matrix, camera);
        }
        MeshData mesh = builder.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.popPose();
    }

    private static final class Crack {
        private final Vec3 position;
        private final Vec3 direction;
        private final int style;
        private final int level;
        private final int life;
        private int age;

        private Crack(Vec3 position, Vec3 direction, int style, int level) {
            this.position = position;
            this.direction = direction;
            this.style = style;
            this.level = level;
            // Lifetime is 22 ticks for style 5 and 16 + 2 * level otherwise, so 18 at level 1 and
            // 22 at level 3.
            this.life = style == 5 ? 22 : 16 + level * 2;
        }

        private boolean tickAndExpired() {
            age++;
            return age > life;
        }

        private void render(BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
            // The alpha fades in over 2 ticks and out over the last 6. With life 18 at age 15 it
            // is 1 * 0.5, which is then scaled by the camera distance to the hit point.
            double alpha = Math.min(1.0D, age / 2.0D) * Math.max(0.0D, (life - age) / 6.0D);
            alpha = Math.min(1.0D, alpha) * closeCameraScale(camera.distanceTo(position));
            if (alpha <= 0.01D) {
                return;
            }

            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            // `side` is perpendicular to both the direction and world up. A vertical direction
            // makes the cross product vanish, so the x axis is used instead. `normal` then
            // completes an axis pair that spans the plane facing the direction.
            Vec3 side = direction.cross(up);
            if (side.lengthSqr() < 0.00001D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                side = side.normalize();
            }
            Vec3 normal = side.cross(direction).normalize();

            int[] color = color(style);
            double radius;
            if (style == 5) {
                radius = 3.0D;
            } else {
                radius = 1.65D + level * 0.38D;
            }
            // Style 2 has 16 branches, style 5 has 20, and every other style has 14.
            int branches = style == 2 ? 16 : (style == 5 ? 20 : 14);
            for (int i = 0; i < branches; i++) {
                // Each branch angle is jittered by up to ±0.26 rad, but the jitter is fixed per
                // index, so the pattern is the same on every frame.
                double angle = (Math.PI * 2.0D) * i / branches + Math.sin(i * 2.43D) * 0.26D;
                // Inner segment lengths oscillate with age, while the tip lengths depend only on
                // the index.
                double branchLength = radius * (0.72D + 0.26D * Math.sin(i * 1.71D + age * 0.11D));
                double tipLength = radius * (1.18D + 0.34D * Math.sin(i * 2.17D));

                Vec3 mid = position
                        .add(side.scale(Math.cos(angle) * branchLength))
                        .add(normal.scale(Math.sin(angle) * branchLength));
                Vec3 tip = position
                        .add(side.scale(Math.cos(angle + 0.14D * Math.sin(i)) * tipLength))
                        .add(normal.scale(Math.sin(angle + 0.14D * Math.sin(i)) * tipLength));
                // `across` is the unit tangent in the plane, so each branch strip's width runs
                // perpendicular to the branch itself.
                Vec3 across = side.scale(-Math.sin(angle)).add(normal.scale(Math.cos(angle)));

                // Each branch has two segments, centre to mid and mid to tip, and the inner one is
                // drawn more opaque (175 versus 125).
                beam(builder, matrix, position, mid, across, 0.012D + level * 0.0032D, color[0], color[1], color[2], alpha(175, alpha));
                beam(builder, matrix, mid, tip, across, 0.012D + level * 0.0032D, color[0], color[1], color[2], alpha(125, alpha));
            }
            diamond(builder, matrix, position, side, normal, 0.095D + level * 0.035D, 255, 245, 225, alpha(140, alpha));
        }
    }

    /**
     * Maps a style to RGB, and any unlisted style, including 0, uses the default orange.
     */
    private static int[] color(int style) {
        return switch (style) {
            case 1 -> new int[]{255, 180, 110};
            case 2 -> new int[]{200, 85, 255};
            case 3 -> new int[]{80, 225, 255};
            case 4 -> new int[]{255, 190, 55};
            case 5 -> new int[]{155, 45, 255};
            default -> new int[]{255, 96, 42};
        };
    }

    private static void beam(BufferBuilder builder, Matrix4f matrix, Vec3 from, Vec3 to, Vec3 normal, double width,
                             int r, int g, int b, int a) {
        // The normal is renormalised here, so `width` is the half-width of the strip.
        Vec3 offset = normal.normalize().scale(width);
        quad(builder, matrix, from.add(offset), to.add(offset), to.subtract(offset), from.subtract(offset), r, g, b, a);
    }

    private static void diamond(BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double size,
                                int r, int g, int b, int a) {
        quad(builder, matrix,
                center.add(right.scale(size)),
                center.add(up.scale(size)),
                center.subtract(right.scale(size)),
                center.subtract(up.scale(size)),
                r, g, b, a);
    }

    private static void quad(BufferBuilder builder, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bb, int alpha) {
        vertex(builder, matrix, a, r, g, bb, alpha);
        vertex(builder, matrix, b, r, g, bb, alpha);
        vertex(builder, matrix, c, r, g, bb, alpha);
        vertex(builder, matrix, d, r, g, bb, alpha);
    }

    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 pos, int r, int g, int b, int a) {
        builder.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a);
    }

    /**
     * Scales a maximum alpha by a 0..1 factor, then rounds and clamps it to 0..255.
     */
    private static int alpha(int max, double alpha) {
        return Math.max(0, Math.min(255, (int) Math.round(max * alpha)));
    }

    /**
     * Smoothstep from 0.22 at 1.25 blocks to 1.0 at 3.80. At 2.525, t = 0.5, which gives 0.61.
     */
    private static double closeCameraScale(double distance) {
        if (distance <= 1.25D) return 0.22D;
        if (distance >= 3.80D) return 1.0D;
        double t = (distance - 1.25D) / (3.80D - 1.25D);
        t = Math.max(0.0D, Math.min(1.0D, t));
        t = t * t * (3.0D - 2.0D * t);
        return 0.22D + 0.78D * t;
    }
}
