/*
 * Draws short-lived star-shaped bursts of coloured rays at points sent by payloads on the client.
 * spawn appends a crack with a normalized direction, a style and a level clamped to 1..3. The
 * client tick ages every crack, removes it once its age passes its life, and clears all of them
 * when no level is loaded. In the after-particles render stage, all cracks write position-color
 * quads into one shared buffer drawn once. Each burst lies in the plane perpendicular to its
 * direction, and its alpha fades with age and with nearness to the camera.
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

@EventBusSubscriber(
        modid = "weaponarts",
        value = Dist.CLIENT
)
public final class ClientSlashImpactVisual { private static final List<Crack> CRACKS = new ArrayList<>();private ClientSlashImpactVisual() {}

    /**
     * The level is clamped to 1..3; the style is kept as sent and resolved later by color and by
     * the life, length and ray count rules.
     */
    public static void spawn(final SlashImpactVisualPayload payload) {
        CRACKS.add(new Crack(
                new Vec3(payload.x(), payload.y(), payload.z()),
                new Vec3(payload.dx(), payload.dy(), payload.dz()).normalize(),
                payload.style(),
                Math.max(1, Math.min(3, payload.level()))
        ));
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // No level loaded means every crack is dropped.
        if (Minecraft.getInstance().level == null) {
            CRACKS.clear();
            return;
        }
        // Each tick adds one to every crack's age and removes those past their life.
        CRACKS.removeIf(Crack::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent event) {
        // Only this stage draws. An empty list skips all state changes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CRACKS.isEmpty()) {
            return;
        }

        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Camera-relative origin so crack positions can stay in world coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        final Matrix4f matrix = poseStack.last().pose();

        // Blending on, culling off so both faces of each strip show, and depth writes off so
        // overlapping translucent rays do not hide each other.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        for (final Crack crack : CRACKS) {
            crack.render(buffer, matrix, camera);
        }

        // Built every frame after drawing begins. Only a non-null mesh is uploaded.
        final MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    private static final class Crack {
        private final Vec3 position;
        private final Vec3 direction;
        private final int style;
        private final int level;
        private final int life;
        private int age;

        private Crack(final Vec3 position, final Vec3 direction, final int style, final int level) {
            this.position = position;
            this.direction = direction;
            this.style = style;
            this.level = level;
            // Style 5 lives a fixed 22 ticks; other styles live 16 + 2 × level, so 18 to 22 ticks.
            this.life = style == 5 ? 22 : 16 + level * 2;
        }

        private boolean tickAndExpired() {
            age++;
            return age > life;
        }

        private void render(final BufferBuilder buffer, final Matrix4f matrix, final Vec3 camera) {
            // Fades in over 2 ticks and out over the last 6, then scales by camera nearness. With
            // life 20, age 17 and the camera 5 blocks away: min(1, 1 × 3/6) × 1 = 0.5.
            final double fade = Math.min(1.0D, Math.min(1.0D, age / 2.0D) * Math.max(0.0D, (life - age) / 6.0D))
                    * closeCameraScale(camera.distanceTo(position));
            if (fade <= 0.01D) {
                return;
            }

            final Vec3 verticalPlaneHint = new Vec3(0.0D, 1.0D, 0.0D);
            // u and v span the plane across the direction. When the direction is vertical, the
            // cross product vanishes and u falls back to the x axis. For direction (0,1,0) that
            // gives u = (1,0,0) and v = (0,0,1).
            final Vec3 side = direction.cross(verticalPlaneHint);
            final Vec3 u = side.lengthSqr() < 1.0e-5D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
            final Vec3 v = u.cross(direction).normalize();
            final int[] color = color(style);
            // Style 5 reaches 3.0 blocks. Other styles use 1.65 + 0.38 × level, e.g. 2.03 at level
            // 1 and 2.79 at level 3. Style 2 has 16 rays, style 5 has 20, and the rest have 14.
            final double length = style == 5
                    ? 3.0D
                    : 1.65D + level * 0.38D;
            final int rays = style == 2 ? 16 : style == 5 ? 20 : 14;

            for (int i = 0; i < rays; i++) {
                // Each ray's angle is shifted by up to ±0.26 rad, depending only on its index, so
                // the uneven spacing stays fixed across frames. The mid point swings between 0.46
                // and 0.98 of length with age. The tip sits at a fixed 0.84 to 1.52 of length,
                // turned by up to 0.14 rad.
                final double angle = Math.PI * 2.0D * i / rays + Math.sin(i * 2.43D) * 0.26D;
                final double near = length * (0.72D + 0.26D * Math.sin(i * 1.71D + age * 0.11D));
                final double far = length * (1.18D + 0.34D * Math.sin(i * 2.17D));
                final Vec3 mid = position.add(u.scale(Math.cos(angle) * near)).add(v.scale(Math.sin(angle) * near));
                final Vec3 tip = position.add(u.scale(Math.cos(angle + 0.14D * Math.sin(i)) * far))
                        .add(v.scale(Math.sin(angle + 0.14D * Math.sin(i)) * far));
                // Each ray is two strips, centre to mid and mid to tip, with the outer one fainter
                // (base alpha 125 against 175). Half-width is 0.0152 blocks at level 1.
                beam(buffer, matrix, position, mid, v, 0.012D + level * 0.0032D, color[0], color[1], color[2], alpha(175, fade));
                beam(buffer, matrix, mid, tip, v, 0.012D + level * 0.0032D, color[0], color[1], color[2], alpha(125, fade));
            }

            // Bright centre diamond with corner distance 0.13 at level 1, up to 0.2 at level 3.
            diamond(buffer, matrix, position, u, v, 0.095D + level * 0.035D, 255, 245, 225, alpha(140, fade));
        }
    }

    /**
     * Maps style to RGB. Any style outside 1..5 uses the default orange-red, and each call returns
     * a new array.
     */
    private static int[] color(final int style) {
        return switch (style) {
            case 1 -> new int[]{255, 180, 110};
            case 2 -> new int[]{200, 85, 255};
            case 3 -> new int[]{80, 225, 255};
            case 4 -> new int[]{255, 190, 55};
            case 5 -> new int[]{155, 45, 255};
            default -> new int[]{255, 96, 42};
        };
    }

    private static void beam(final BufferBuilder buffer,
                             final Matrix4f matrix,
                             final Vec3 from,
                             final Vec3 to,
                             final Vec3 side,
                             final double width,
                             final int r,
                             final int g,
                             final int b,
                             final int alpha) {
        // Offsets both ends by width along the normalized side vector, so the strip is 2 × width
        // across.
        final Vec3 offset = side.normalize().scale(width);
        quad(buffer, matrix, from.add(offset), to.add(offset), to.subtract(offset), from.subtract(offset), r, g, b, alpha);
    }

    private static void diamond(final BufferBuilder buffer,
                                final Matrix4f matrix,
                                final Vec3 center,
                                final Vec3 u,
                                final Vec3 v,
                                final double size,
                                final int r,
                                final int g,
                                final int b,
                                final int alpha) {
        quad(buffer, matrix,
                center.add(u.scale(size)),
                center.add(v.scale(size)),
                center.subtract(u.scale(size)),
                center.subtract(v.scale(size)),
                r, g, b, alpha);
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
        // Alpha is written as given; callers clamp it through alpha().
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, alpha);
    }

    private static int alpha(final int base, final double factor) {
        // Scales a base alpha by the fade and clamps to 0..255. For example, alpha(175, 0.5)
        // rounds 87.5 up to 88.
        return Math.max(0, Math.min(255, (int) Math.round(base * factor)));
    }

    /** Smoothstep from 0.22 at 1.25 blocks to 1.0 at 3.8 blocks. */
    private static double closeCameraScale(final double distanceFromCamera) {
        if (distanceFromCamera <= 1.25D) return 0.22D;
        if (distanceFromCamera >= 3.80D) return 1.0D;
        // At 2.525 blocks, t = 0.5, giving 0.22 + 0.78 × 0.5 = 0.61.
        final double t = Math.max(0.0D, Math.min(1.0D, (distanceFromCamera - 1.25D) / 2.55D));
        return 0.22D + 0.78D * (t * t * (3.0D - 2.0D * t));
    }
}
