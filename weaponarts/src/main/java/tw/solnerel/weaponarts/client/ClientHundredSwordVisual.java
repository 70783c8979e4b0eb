/*
 * Client-side visuals for hundred-sword casts. spawn turns each incoming payload into a Cast, or,
 * for finisher packets with life at or below zero, updates an existing finisher Cast found by its
 * exact origin. The client tick ages every Cast and drops it once age passes maxLife. After
 * particles render, every Cast writes translucent position-color quads into one shared QUADS
 * buffer, drawn in a single call under a camera-relative translation. The static partialTick is
 * set at the start of each render pass and read by Cast's interpolation helpers, and each drawing
 * primitive returns the number of vertices it added.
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

import tw.solnerel.weaponarts.network.HundredSwordVisualPayload;

/**
 * The static handlers below are registered for the client distribution only, so this class never
 * runs on a dedicated server.
 */
@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT)
public final class ClientHundredSwordVisual {
    /**
     * One full turn in radians, used to step angles evenly around rings, wheels and orbits.
     */
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * Live casts in arrival order: spawn appends, the tick handler removes expired ones, and the
     * render handler iterates them. It is a plain unsynchronized ArrayList.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    /**
     * Fraction of the current tick, written once per render pass before any Cast draws, so
     * renderAge and finisherCurrentPosition give smooth values only while a frame is being
     * rendered.
     */
    private static float partialTick;

    private ClientHundredSwordVisual() {
    }

    /**
     * Payloads either create a new Cast or, for finisher flight and impact updates, change one
     * that already exists.
     */
    public static void spawn(HundredSwordVisualPayload payload) {
        // These update packets never create a Cast; if no matching cast is found the packet is
        // ignored.
        if (payload.finisher() && payload.life() <= 0) {
            // 終結技の飛行 (-1) と着弾 (0) パケットは、同じ原点で進行中の Cast に反映する。
            for (int i = CASTS.size() - 1; i >= 0; i--) {
                Cast cast = CASTS.get(i);
                // The origin must match the payload coordinates exactly, as doubles, so an update
                // only reaches the cast created from a packet with the same x, y and z.
                if (!cast.finisher || cast.origin.x != payload.x() || cast.origin.y != payload.y() || cast.origin.z != payload.z()) continue;
                // The old position is kept so finisherCurrentPosition can interpolate between the
                // last two reported positions.
                cast.finisherPrevious = cast.finisherPosition;
                cast.finisherPosition = new Vec3(payload.tx(), payload.ty(), payload.tz());
                // A negative life carries a new velocity. A zero life records the impact tick only
                // the first time, so repeated impact packets do not restart the impact rings.
                if (payload.life() < 0) cast.finisherVelocity = new Vec3(payload.dx(), payload.dy(), payload.dz());
                else if (cast.impactTick < 0) cast.impactTick = cast.age;
                break;
            }
            return;
        }
        Vec3 direction = new Vec3(payload.dx(), payload.dy(), payload.dz());
        // A near-zero direction falls back to +Z, so forward is always a unit vector and the cross
        // products in Cast have a real axis to work from.
        if (direction.lengthSqr() < 1.0e-6) direction = new Vec3(0.0, 0.0, 1.0);
        // The payload life can only lengthen the effect: a finisher with life 40 lasts 58 ticks,
        // and a normal cast with life 200 lasts 200 ticks instead of 156.
        CASTS.add(new Cast(
            new Vec3(payload.x(), payload.y(), payload.z()),
            direction.normalize(),
            new Vec3(payload.tx(), payload.ty(), payload.tz()),
            payload.style(),
            Math.max(payload.finisher() ? 58 : 156, payload.life()),
            payload.finisher()
        ));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no level loaded every cast is discarded, so stale effects do not carry over into
        // the next level.
        if (Minecraft.getInstance().level == null) {
            CASTS.clear();
            return;
        }
        // tickAndExpired both advances age and tests it. A cast with maxLife 156 is still drawn at
        // age 156 and is removed on the tick that brings it to 157.
        CASTS.removeIf(Cast::tickAndExpired);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Work is done once per frame, at the after-particles stage only, and skipped entirely
        // when nothing is live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CASTS.isEmpty()) return;
        partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // The other renderer receives the event and the same live list before this class builds
        // its own quad batch.
        VanillaSwordArrayRenderer.render(event, CASTS);

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        // Shifting by the negative camera position lets every vertex below be given in world
        // coordinates.
        pose.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = pose.last().pose();

        // Blending with depth writes off keeps overlapping translucent layers from hiding each
        // other, and culling is off so the flat quads show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // A single builder collects the quads of every cast, so the whole effect is uploaded in
        // one draw.
        BufferBuilder builder = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_COLOR
        );
        int vertices = 0;
        for (Cast cast : CASTS) vertices += cast.render(builder, matrix, camera);
        // The mesh is drawn only when some primitive added vertices. Otherwise build is still
        // called so the builder begun above is finished without drawing anything.
        if (vertices > 0) {
            MeshData mesh = builder.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } else {
            builder.build();
        }
        // Render state is restored after drawing, and the pose pushed above is popped.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.popPose();
    }

    /**
     * One live effect. Its geometry fields are fixed at creation, while age and the finisher
     * tracking fields change through ticking and through spawn.
     */
    static final class Cast {
        final Vec3 origin;
        final Vec3 forward;
        final Vec3 target;
        final int style;
        final int maxLife;
        final boolean finisher;
        /**
         * Ticks since creation; it is raised before each expiry test, so it starts at 1 on the
         * first tick.
         */
        int age;
        /**
         * Stays -1 until an impact packet arrives, then holds the age at which it arrived.
         */
        int impactTick = -1;
        /**
         * These three finisher fields start at the launch point and are overwritten by flight
         * packets in spawn.
         */
        Vec3 finisherPrevious;
        Vec3 finisherPosition;
        Vec3 finisherVelocity;

        private Cast(Vec3 origin, Vec3 forward, Vec3 target, int style, int maxLife, boolean finisher) {
            this.origin = origin;
            this.forward = forward;
            this.target = target;
            // Style is clamped to 0..3 so every color, speed and layout switch gets a known case;
            // for example 7 becomes 3 and -2 becomes 0.
            this.style = Math.max(0, Math.min(3, style));
            this.maxLife = maxLife;
            this.finisher = finisher;
            // 溜め中の大剣は発射地点 (サーバーの hundredSwordFinisherStart と同じ) で目標を向く。
            Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
            // When forward is nearly vertical, its cross product with world up vanishes, so +X is
            // used as the side axis instead.
            Vec3 right = side.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            // The launch point is 5 blocks ahead and 0.28 along the blade-up axis, the same point
            // renderFinisher calls launch and drawFiveFormations calls lanceCenter.
            this.finisherPosition = origin.add(forward.scale(5.0)).add(right.cross(forward).normalize().scale(0.28));
            this.finisherPrevious = finisherPosition;
            // The initial velocity points at the target, so finisherDirection is meaningful before
            // any flight packet arrives.
            this.finisherVelocity = target.subtract(finisherPosition);
        }

        private boolean tickAndExpired() {
            age++;
            return age > maxLife;
        }

        /**
         * Age in fractional ticks for smooth motion between game ticks.
         */
        double renderAge() {
            return age + partialTick;
        }

        /**
         * Ticks since impact, or -1 before impact; for example, impactTick 50 at age 55 gives 5.
         */
        int finisherImpactAge() {
            return impactTick < 0 ? -1 : age - impactTick;
        }

        double finisherProgress() {
            // サーバー: 12 tick の溜めの後、最大 40 tick 飛行する。
            return clamp((renderAge() - 12.0) / 40.0, 0, 1);
        }

        Vec3 finisherCurrentPosition() {
            // Until a second position is reported, both ends equal the launch point, so the result
            // stays put.
            return finisherPrevious.lerp(finisherPosition, partialTick);
        }

        Vec3 finisherDirection() {
            // A zero velocity falls back to the cast's forward axis, so the result is always
            // usable as a unit direction.
            return finisherVelocity.lengthSqr() < 1.0e-6 ? forward : finisherVelocity.normalize();
        }

        private int render(BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
            if (finisher) return renderFinisher(builder, matrix, camera);
            return renderHundredSwordCast(builder, matrix, camera);
        }

        /**
         * Builds a frame from forward and world up, draws the formations while they are gated in,
         * then draws all 100 swords, each gathering around its slot and then launching at its own
         * tick.
         */
        private int renderHundredSwordCast(BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
            Vec3 upHint = new Vec3(0.0, 1.0, 0.0);
            Vec3 sideInit = forward.cross(upHint);
            Vec3 right = sideInit.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : sideInit.normalize();
            // right is perpendicular to forward and world up, and bladeUp completes an orthogonal
            // frame with them.
            Vec3 bladeUp = right.cross(forward).normalize();
            // The formation center sits 2.35 blocks behind the origin and 0.58 blocks up along
            // bladeUp.
            Vec3 formationCenter = origin.subtract(forward.scale(2.35)).add(bladeUp.scale(0.58));
            // appear rises over ages 0 to 8, and dissolve falls from 1 at age 93 to 0 at age 108.
            // At age 100, (108 - 100) / 15 = 0.533 smooths to about 0.55.
            double appear = smoothstep(clamp(age / 8.0, 0, 1));
            double dissolve = smoothstep(clamp((108.0 - age) / 15.0, 0, 1));
            double gate = appear * dissolve;
            int vertices = 0;

            // Formations fade with gate, but the swords below are drawn regardless of it.
            if (gate > 0.01) {
                vertices += drawFiveFormations(builder, matrix, formationCenter, right, bladeUp, upHint, camera, gate, false);
            }

            for (int i = 0; i < 100; i++) {
                int launchTick = launchDelay(i);
                Vec3 slot = swordSlot(formationCenter, right, bladeUp, i);
                // Each column of ten starts gathering 0.45 ticks later than the previous one, over
                // 18 ticks; index 9 starts at age 14.05 and is fully in place by 32.05.
                double stagger = smoothstep(clamp((age - 10.0 - (i % 10) * 0.45) / 18.0, 0, 1));
                // A sword is hidden before age 8, and also while it has barely started gathering
                // and has not yet launched.
                if (age < 8 || (stagger <= 0.01 && age < launchTick)) continue;
                Vec3 toTarget = target.subtract(slot);
                // Each sword aims from its own slot to the shared target, falling back to forward
                // when the slot sits on the target.
                Vec3 direction = toTarget.lengthSqr() < 1.0e-6 ? forward : toTarget.normalize();
                Vec3 position;
                Vec3 orientation;
                double scale;
                if (age < launchTick) {
                    // 発射前: 陣の中心から定位置へ広がりつつ、徐々に目標へ向きを変える。
                    double slide = Math.sin(age * 0.23 + i * 0.71) * 0.055;
                    // The position slides from the center out to the slot as stagger grows, with a
                    // bob of at most 0.055 blocks along bladeUp.
                    position = formationCenter.add(slot.subtract(formationCenter).scale(stagger))
                        .add(bladeUp.scale(slide));
                    // Aiming ramps from age 37 up to the sword's launch tick, so a sword launching
                    // at 48 turns over 11 ticks. The max keeps the divisor at least 1.
                    double aim = smoothstep(clamp((age - 37.0) / Math.max(1.0, launchTick - 37.0), 0, 1));
                    Vec3 slotDirection = slot.subtract(formationCenter);
                    if (slotDirection.lengthSqr() < 1.0e-5) slotDirection = bladeUp;
                    else slotDirection = slotDirection.normalize().add(bladeUp.scale(0.25)).normalize();
                    // The target direction is weighted 1.55, so it dominates before aim reaches 1;
                    // at aim 1 the sword points straight at the target.
                    orientation = slotDirection.scale(1.0 - aim).add(direction.scale(aim * 1.55)).normalize();
                    // Swords grow from 0.32 to full size as they spread out.
                    scale = 0.32 + 0.68 * stagger;
                } else {
                    double local = age - launchTick;
                    double speed = style == 2 ? 1.75 : style == 1 ? 1.48 : 1.62;
                    // After launch the sword flies in a straight line from its slot. For style 2,
                    // which moves 1.75 blocks per tick, it is 17.5 blocks out ten ticks after
                    // launch.
                    position = slot.add(direction.scale(local * speed));
                    orientation = direction;
                    scale = 1.0;
                }
                double closeScale = closeCameraScale(camera.distanceTo(position));
                // The last 10 ticks fade every sword out; with maxLife 156, age 151 gives 0.5.
                double life = age > maxLife - 10 ? clamp((maxLife - age) / 10.0, 0, 1) : 1.0;
                vertices += drawSword(builder, matrix, position, orientation, upHint, i, scale, closeScale * life);
                // Trails appear only once a sword is in flight.
                if (age >= launchTick) vertices += drawSwordTrail(builder, matrix, position, orientation, upHint, i, closeScale * life);
            }
            // The other two renderers receive this cast and add their own vertex counts to the
            // total.
            vertices += ExpandedFormationRenderer.render(this, builder, matrix, camera);
            vertices += UltimateSpectacleRenderer.renderCast(this, builder, matrix, camera);
            return vertices;
        }

        /**
         * Draws the finisher's formations and one giant sword that charges, rises, turns and dives
         * onto the target, plus an orbit of diamonds and, once impact is reported, expanding
         * rings.
         */
        private int renderFinisher(BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
            Vec3 upHint = new Vec3(0.0, 1.0, 0.0);
            Vec3 sideInit = forward.cross(upHint);
            Vec3 right = sideInit.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : sideInit.normalize();
            Vec3 bladeUp = right.cross(forward).normalize();
            Vec3 formationCenter = origin.subtract(forward.scale(2.35)).add(bladeUp.scale(0.58));

            // The finisher formations fade in over 5 ticks and fade out between ages 40 and 48.
            int vertices = drawFiveFormations(
                builder, matrix, formationCenter, right, bladeUp, upHint, camera,
                smoothstep(clamp(age / 5.0, 0, 1)) * smoothstep(clamp((48.0 - age) / 8.0, 0, 1)),
                true
            );

            Vec3 launch = origin.add(forward.scale(5.0)).add(bladeUp.scale(0.28));
            // The apex is 13.5 blocks above the target.
            Vec3 top = target.add(upHint.scale(13.5));
            Vec3 position;
            Vec3 direction;
            double scale;
            // Phases by age: charge 0–13, rise 14–28, turn 29–39, dive 40–51, then hold and shrink
            // 52–57.
            if (age < 14) {
                double charge = smoothstep(clamp(age / 14.0, 0, 1));
                position = launch;
                direction = bladeUp;
                scale = 0.22 + 0.78 * charge;
            } else if (age < 29) {
                double rise = smoothstep(clamp((age - 14.0) / 15.0, 0, 1));
                position = launch.lerp(top, rise);
                direction = bladeUp;
                scale = 1.0 + 0.18 * rise;
            } else if (age < 40) {
                double turn = smoothstep(clamp((age - 29.0) / 11.0, 0, 1));
                position = top;
                // The direction rotates half a turn from bladeUp toward forward: at turn 0.5 it
                // points along forward, and at 1 it points opposite bladeUp.
                double angle = Math.PI * turn;
                direction = bladeUp.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle))).normalize();
                scale = 1.18 + 0.22 * turn;
            } else if (age < 52) {
                double dive = clamp((age - 40.0) / 12.0, 0, 1);
                // The exponent 2.15 makes the dive accelerate; halfway through the dive the sword
                // has covered only about 22% of the drop.
                double eased = Math.pow(dive, 2.15);
                position = top.lerp(target.add(upHint.scale(1.25)), eased);
                direction = upHint.scale(-1.0);
                scale = 1.40;
            } else {
                position = target.add(upHint.scale(1.05));
                direction = upHint.scale(-1.0);
                // Scale shrinks to zero at age 58, the minimum finisher lifetime, and stays zero
                // after that.
                scale = 1.40 * clamp((58.0 - age) / 6.0, 0, 1);
            }
            double closeScale = closeCameraScale(camera.distanceTo(position));
            // After age 52 the same shrink factor also dims the sword.
            vertices += drawGiantSword(builder, matrix, position, direction, upHint, scale, closeScale * (age > 52 ? clamp((58.0 - age) / 6.0, 0, 1) : 1.0));

            // During ages 18 to 41, twelve diamonds orbit the sword in the right/bladeUp plane at
            // a radius between 2.05 and 2.55 blocks.
            if (age >= 18 && age < 42) {
                int[] inner = innerColor(style);
                for (int i = 0; i < 12; i++) {
                    double a = age * 0.12 + TWO_PI * i / 12.0;
                    double r = 2.3 + 0.25 * Math.sin(age * 0.18 + i);
                    Vec3 p = position.add(right.scale(Math.cos(a) * r)).add(bladeUp.scale(Math.sin(a) * r));
                    vertices += diamond(builder, matrix, p, right, bladeUp, 0.11, inner[0], inner[1], inner[2], alpha(155, closeScale));
                }
            }
            // The rings are centred on the last reported finisher position, not the interpolated
            // one, and the core ring sits 0.01 higher than the outer ring.
            if (finisherImpactAge() >= 0) {
                // Over 15 ticks the radius grows from 1 to 6.8 while the alpha falls to zero; at
                // impact age 6 the radius is 3.32 with 60% alpha.
                double t = clamp(finisherImpactAge() / 15.0, 0, 1);
                double radius = 1.0 + t * 5.8;
                double a = (1.0 - t) * closeCameraScale(camera.distanceTo(finisherPosition));
                int[] outer = outerColor(style);
                int[] core = coreColor(style);
                vertices += ring(builder, matrix, finisherPosition.add(0, 0.06, 0), right, forward, radius, 0.075, age * 0.08, outer[0], outer[1], outer[2], alpha(220, a), 64);
                vertices += ring(builder, matrix, finisherPosition.add(0, 0.07, 0), right, forward, radius * 0.72, 0.035, -age * 0.12, core[0], core[1], core[2], alpha(180, a), 56);
            }
            vertices += ExpandedFormationRenderer.renderFinisher(this, builder, matrix, camera);
            vertices += UltimateSpectacleRenderer.renderFinisher(this, builder, matrix, camera);
            return vertices;
        }

        /**
         * Draws five layers, each with its own center, fade window, spin factor and sign, and
         * returns the total vertex count.
         */
        private int drawFiveFormations(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 bladeUp,
            Vec3 upHint,
            Vec3 camera,
            double gate,
            boolean finisher
        ) {
            if (gate <= 0.01) return 0;
            int[] outer = outerColor(style);
            int[] inner = innerColor(style);
            int[] core = coreColor(style);
            // 各魔法陣は stageFade で時間差に現れ、formationSpin に応じて回転する。
            double formationSpin = age * rotationSpeed(style);
            int vertices = 0;
            Vec3 lanceCenter = origin.add(forward.scale(5.0)).add(bladeUp.scale(0.28));
            // The lance distance fade is shared by the grand array, the satellites and the seal,
            // since all three use lanceCenter.
            double lanceClose = closeCameraScale(camera.distanceTo(lanceCenter));
            double lanceGate = gate * stageFade(0, 11) * lanceClose;
            // The base radius pulses by ±2.5%, and is slightly larger for the finisher.
            double base = (finisher ? 6.65 : 6.25) * (1.0 + 0.025 * Math.sin(age * 0.35));
            vertices += westernGrandArray(builder, matrix, lanceCenter, right, bladeUp, base, formationSpin, outer, inner, core, lanceGate);

            // This array lies in the right/forward plane, 1.52 blocks below the origin and 0.3
            // blocks ahead.
            Vec3 baguaCenter = origin.subtract(upHint.scale(1.52)).add(forward.scale(0.30));
            double baguaGate = gate * stageFade(4, 13)
                * closeCameraScale(camera.distanceTo(baguaCenter));
            vertices += baguaTaijiArray(
                builder, matrix, baguaCenter, right, forward, 4.45,
                -formationSpin * 0.36, outer, inner, core, baguaGate
            );

            Vec3 runeCenter = origin.add(forward.scale(2.45)).add(bladeUp.scale(2.05));
            double runeGate = gate * stageFade(8, 16)
                * closeCameraScale(camera.distanceTo(runeCenter));
            vertices += runeWheelArray(
                builder, matrix, runeCenter, right, bladeUp, 2.25,
                formationSpin * 1.45, outer, inner, core, runeGate
            );

            vertices += satelliteArrays(
                builder, matrix, lanceCenter, right, bladeUp, base,
                -formationSpin * 0.78, outer, inner, core, gate * stageFade(12, 20) * lanceClose
            );
            vertices += centralSwordSeal(
                builder, matrix, lanceCenter, right, bladeUp, 1.58,
                formationSpin * 1.90, outer, inner, core, gate * stageFade(16, 26) * lanceClose,
                finisher
            );
            return vertices;
        }

        /**
         * Returns 0 up to start and reaches 1 at doneAge. For start 4, done 13 and age 8, 4/9
         * smooths to about 0.42. The max guards against equal bounds.
         */
        private double stageFade(int start, int doneAge) {
            if (age <= start) return 0.0;
            return smoothstep(clamp((double) (age - start) / Math.max(1, doneAge - start), 0, 1));
        }

        /**
         * Rows of ten launch 3 ticks apart, and within a row the column mod 3 adds 0 to 2 ticks.
         * Index 47 launches at 48 + 12 + 1 = 61; the range is 48 to 77.
         */
        private int launchDelay(int index) {
            return 48 + (index / 10) * 3 + ((index % 10) % 3);
        }

        /**
         * Style 0 gives five rings of 20 at radii 1.05 to 3.69, each ring turned half a slot.
         * Style 1 gives a 10x10 grid turned 45 degrees with jitter. Style 2 gives a spiral whose
         * radius runs from 0.55 to 4.2. Style 3 gives ten arched rows.
         */
        private Vec3 swordSlot(Vec3 center, Vec3 a, Vec3 b, int index) {
            if (style == 0) {
                int band = index / 20;
                int slot = index % 20;
                double radius = 1.05 + band * 0.66;
                double angle = TWO_PI * slot / 20.0 + band * Math.PI / 20.0;
                return center.add(a.scale(Math.cos(angle) * radius)).add(b.scale(Math.sin(angle) * radius));
            }
            if (style == 1) {
                int layer = index / 10;
                int slot = index % 10;
                double u = (slot - 4.5) * 0.64;
                double v = (layer - 4.5) * 0.64;
                double x = (u - v) * 0.72;
                double y = (u + v) * 0.72;
                double skew = Math.sin(index * 1.73) * 0.16;
                return center.add(a.scale(x + skew)).add(b.scale(y - skew * 0.4));
            }
            if (style == 2) {
                double t = index / 99.0;
                double radius = 0.55 + t * 3.65;
                double angle = index * 0.49;
                return center.add(a.scale(Math.cos(angle) * radius)).add(b.scale(Math.sin(angle) * radius));
            }
            int layer = index / 10;
            int slot = index % 10;
            double u = (slot - 4.5) / 4.5;
            double arch = 1.0 - u * u;
            double width = 1.15 + layer * 0.31;
            double rise = -2.15 + layer * 0.53 + arch * (0.34 + layer * 0.025);
            return center.add(a.scale(u * width)).add(b.scale(rise));
        }

        /**
         * Four concentric rings, three star polygons with 7, 5 and 6 points, and twelve radial
         * ticks, each tipped with a diamond.
         */
        private int westernGrandArray(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double base, double spin, int[] outer, int[] inner, int[] core, double gate
        ) {
            if (gate <= 0.01) return 0;
            int vertices = 0;
            vertices += ring(builder, matrix, center, right, bladeUp, base, 0.078, spin, outer[0], outer[1], outer[2], alpha(225, gate), 80);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.92, 0.035, -spin * 0.75, inner[0], inner[1], inner[2], alpha(205, gate), 72);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.78, 0.052, spin * 1.10, inner[0], inner[1], inner[2], alpha(235, gate), 68);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.56, 0.030, -spin * 1.55, core[0], core[1], core[2], alpha(205, gate), 56);
            vertices += polygonStar(builder, matrix, center, right, bladeUp, base * 0.74, 7, spin * 0.24, inner, alpha(205, gate), 0.032);
            vertices += polygonStar(builder, matrix, center, right, bladeUp, base * 0.63, 5, -spin * 0.33, outer, alpha(180, gate), 0.030);
            vertices += polygonStar(builder, matrix, center, right, bladeUp, base * 0.49, 6, spin * 0.50, core, alpha(165, gate), 0.024);

            for (int i = 0; i < 12; i++) {
                double angle = spin * 0.22 + TWO_PI * i / 12.0;
                Vec3 radial = right.scale(Math.cos(angle)).add(bladeUp.scale(Math.sin(angle))).normalize();
                Vec3 tangent = right.scale(-Math.sin(angle)).add(bladeUp.scale(Math.cos(angle))).normalize();
                Vec3 p0 = center.add(radial.scale(base * 0.79));
                Vec3 tip = center.add(radial.scale(base * 0.90));
                vertices += beam(builder, matrix, p0, tip, tangent, 0.030, core[0], core[1], core[2], alpha(170, gate));
                vertices += diamond(builder, matrix, center.add(radial.scale(base * 0.855)), tangent, radial,
                    base * 0.030, core[0], core[1], core[2], alpha(190, gate));
            }
            return vertices;
        }

        private int baguaTaijiArray(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double base, double spin, int[] outer, int[] inner, int[] core, double gate
        ) {
            if (gate <= 0.01) return 0;
            int vertices = 0;
            vertices += ring(builder, matrix, center, right, bladeUp, base, 0.070, spin, outer[0], outer[1], outer[2], alpha(215, gate), 72);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.84, 0.040, -spin, inner[0], inner[1], inner[2], alpha(205, gate), 64);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.43, 0.035, spin * 1.80, core[0], core[1], core[2], alpha(195, gate), 48);

            // The patterns are the indices 7 down to 0, and each one's three bits choose solid or
            // broken lines.
            int[] trigramOrder = {7, 6, 5, 4, 3, 2, 1, 0};
            for (int i = 0; i < 8; i++) {
                double angle = spin * 0.15 + TWO_PI * i / 8.0;
                Vec3 radial = right.scale(Math.cos(angle)).add(bladeUp.scale(Math.sin(angle))).normalize();
                Vec3 tangent = right.scale(-Math.sin(angle)).add(bladeUp.scale(Math.cos(angle))).normalize();
                Vec3 trigramCenter = center.add(radial.scale(base * 0.68));
                int pattern = trigramOrder[i];
                for (int line = 0; line < 3; line++) {
                    Vec3 p = trigramCenter.add(radial.scale((line - 1) * base * 0.072));
                    // Bit n of the pattern makes line n solid; for example 5 (binary 101) gives
                    // solid outer lines and a broken middle line.
                    boolean solid = ((pattern >> line) & 1) != 0;
                    double half = base * 0.105;
                    if (solid) vertices += beam(builder, matrix, p.subtract(tangent.scale(half)), p.add(tangent.scale(half)), radial, 0.032, core[0], core[1], core[2], alpha(220, gate));
                    else {
                        // A broken line is two beams with a gap of a quarter of the half-width on
                        // each side of the middle.
                        double gap = half * 0.25;
                        vertices += beam(builder, matrix, p.subtract(tangent.scale(half)), p.subtract(tangent.scale(gap)), radial, 0.032, core[0], core[1], core[2], alpha(220, gate));
                        vertices += beam(builder, matrix, p.add(tangent.scale(gap)), p.add(tangent.scale(half)), radial, 0.032, core[0], core[1], core[2], alpha(220, gate));
                    }
                }
            }
            vertices += taijiSymbol(builder, matrix, center, right, bladeUp, base * 0.31, spin * 2.0, inner, core, gate);
            return vertices;
        }

        /**
         * A ring with two opposite half-arcs offset ±0.42r along a spinning axis, each with a
         * diamond dot of the other color.
         */
        private int taijiSymbol(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double radius, double spin, int[] inner, int[] core, double gate
        ) {
            int vertices = ring(builder, matrix, center, right, bladeUp, radius, 0.045, spin, core[0], core[1], core[2], alpha(220, gate), 48);
            Vec3 axis = right.scale(Math.cos(spin)).add(bladeUp.scale(Math.sin(spin))).normalize();
            Vec3 plane = right.scale(-Math.sin(spin)).add(bladeUp.scale(Math.cos(spin))).normalize();
            Vec3 upperCenter = center.add(axis.scale(radius * 0.42));
            Vec3 lowerCenter = center.subtract(axis.scale(radius * 0.42));
            vertices += arcRing(builder, matrix, upperCenter, axis, plane, radius * 0.50, 0.038, Math.PI / 2.0, Math.PI * 1.5, inner[0], inner[1], inner[2], alpha(195, gate), 20);
            vertices += arcRing(builder, matrix, lowerCenter, axis, plane, radius * 0.50, 0.038, -Math.PI / 2.0, Math.PI / 2.0, core[0], core[1], core[2], alpha(205, gate), 20);
            vertices += diamond(builder, matrix, upperCenter, right, bladeUp, radius * 0.105, core[0], core[1], core[2], alpha(235, gate));
            vertices += diamond(builder, matrix, lowerCenter, right, bladeUp, radius * 0.105, inner[0], inner[1], inner[2], alpha(225, gate));
            return vertices;
        }

        private int runeWheelArray(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double base, double spin, int[] outer, int[] inner, int[] core, double gate
        ) {
            if (gate <= 0.01) return 0;
            int vertices = 0;
            vertices += ring(builder, matrix, center, right, bladeUp, base, 0.050, spin, inner[0], inner[1], inner[2], alpha(220, gate), 56);
            vertices += ring(builder, matrix, center, right, bladeUp, base * 0.72, 0.025, -spin * 1.55, outer[0], outer[1], outer[2], alpha(180, gate), 48);
            // There are sixteen diamonds, but only even indices get a spoke, giving eight.
            for (int i = 0; i < 16; i++) {
                double angle = spin * 0.55 + TWO_PI * i / 16.0;
                Vec3 radial = right.scale(Math.cos(angle)).add(bladeUp.scale(Math.sin(angle))).normalize();
                Vec3 tangent = right.scale(-Math.sin(angle)).add(bladeUp.scale(Math.cos(angle))).normalize();
                Vec3 head = center.add(radial.scale(base * 0.86));
                vertices += diamond(builder, matrix, head, tangent, radial, base * 0.07, core[0], core[1], core[2], alpha(220, gate));
                if ((i & 1) == 0) vertices += beam(builder, matrix, center.add(radial.scale(base * 0.34)), center.add(radial.scale(base * 0.62)), tangent, 0.018, inner[0], inner[1], inner[2], alpha(150, gate));
            }
            return vertices;
        }

        /**
         * Four satellites sit at 45° plus quarter turns, 0.48 of base from the center. The inner
         * star alternates between 3 and 4 points, and each satellite's star spins faster than the
         * previous one.
         */
        private int satelliteArrays(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double base, double spin, int[] outer, int[] inner, int[] core, double gate
        ) {
            if (gate <= 0.01) return 0;
            int vertices = 0;
            for (int i = 0; i < 4; i++) {
                double angle = spin + i * Math.PI / 2.0 + Math.PI / 4.0;
                Vec3 satellite = center.add(right.scale(Math.cos(angle) * base * 0.48))
                    .add(bladeUp.scale(Math.sin(angle) * base * 0.48));
                double small = base * 0.18;
                vertices += ring(builder, matrix, satellite, right, bladeUp, small, 0.043, -spin * 1.90, inner[0], inner[1], inner[2], alpha(225, gate), 32);
                vertices += ring(builder, matrix, satellite, right, bladeUp, small * 0.64, 0.022, spin * 2.40, core[0], core[1], core[2], alpha(195, gate), 24);
                vertices += polygonStar(builder, matrix, satellite, right, bladeUp, small * 0.73, i % 2 == 0 ? 3 : 4, spin * (i + 1) * 0.35, core, alpha(190, gate), 0.022);
                vertices += diamond(builder, matrix, satellite, right, bladeUp, small * 0.18, core[0], core[1], core[2], alpha(235, gate));
            }
            return vertices;
        }

        /**
         * The radius pulses more for the finisher (±12%) than for a normal cast (±4%). A sword
         * shape is built from a vertical beam and a crossbar, and styles 1 to 3 add extra marks;
         * style 0 adds none.
         */
        private int centralSwordSeal(
            BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 bladeUp,
            double radius, double spin, int[] outer, int[] inner, int[] core, double gate, boolean finisher
        ) {
            if (gate <= 0.01) return 0;
            int vertices = 0;
            double pulse = finisher ? 1.0 + 0.12 * Math.sin(age * 0.75) : 1.0 + 0.04 * Math.sin(age * 0.5);
            radius *= pulse;
            vertices += ring(builder, matrix, center, right, bladeUp, radius, 0.055, spin, core[0], core[1], core[2], alpha(240, gate), 44);
            vertices += ring(builder, matrix, center, right, bladeUp, radius * 0.68, 0.028, -spin * 1.80, inner[0], inner[1], inner[2], alpha(220, gate), 36);
            vertices += polygonStar(builder, matrix, center, right, bladeUp, radius * 0.74, 4, spin * 0.35, outer, alpha(205, gate), 0.030);
            vertices += beam(builder, matrix, center.add(bladeUp.scale(radius * 0.72)), center.subtract(bladeUp.scale(radius * 0.62)), right, radius * 0.075, core[0], core[1], core[2], alpha(245, gate));
            Vec3 crossbar = center.subtract(bladeUp.scale(radius * 0.31));
            vertices += beam(builder, matrix, crossbar.subtract(right.scale(radius * 0.38)), crossbar.add(right.scale(radius * 0.38)), bladeUp, radius * 0.045, inner[0], inner[1], inner[2], alpha(235, gate));
            vertices += diamond(builder, matrix, center, right, bladeUp, radius * 0.18, core[0], core[1], core[2], alpha(245, gate));
            if (style == 1) {
                for (int i = 0; i < 6; i++) {
                    double angle = spin + TWO_PI * i / 6.0;
                    Vec3 radial = right.scale(Math.cos(angle)).add(bladeUp.scale(Math.sin(angle))).normalize();
                    Vec3 tangent = right.scale(-Math.sin(angle)).add(bladeUp.scale(Math.cos(angle))).normalize();
                    vertices += beam(builder, matrix, center.add(radial.scale(radius * 0.84)), center.add(radial.scale(radius * 1.12)), tangent, 0.022, outer[0], outer[1], outer[2], alpha(210, gate));
                }
            } else if (style == 2) {
                Vec3 previous = center;
                // A spiral of 20 segments winds outward from the center to 0.7 of the radius.
                for (int i = 1; i <= 20; i++) {
                    double t = i / 20.0;
                    double angle = i * 0.72 - spin;
                    Vec3 point = center.add(right.scale(Math.cos(angle) * radius * 0.70 * t))
                        .add(bladeUp.scale(Math.sin(angle) * radius * 0.70 * t));
                    vertices += beam(builder, matrix, previous, point, bladeUp, 0.018, inner[0], inner[1], inner[2], alpha(175, gate));
                    previous = point;
                }
            } else if (style == 3) {
                vertices += squareDiamond(builder, matrix, center, right, bladeUp, radius * 0.92, -spin * 0.25, outer, alpha(215, gate));
            }
            return vertices;
        }

        private int drawSword(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 position,
            Vec3 direction,
            Vec3 upHint,
            int index,
            double scale,
            double closeScale
        ) {
            return 0;
        }

        /**
         * Four diamonds trail behind the sword, shrinking from 0.38 to 0.095 and fading in alpha
         * from 102 to 48, while weaving sideways more the farther back they sit.
         */
        private int drawSwordTrail(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 position,
            Vec3 direction,
            Vec3 upHint,
            int index,
            double closeScale
        ) {
            Vec3 side = direction.cross(upHint);
            // This is the same degenerate-axis fallback used for the cast frame, for swords flying
            // straight up or down.
            if (side.lengthSqr() < 1.0e-5) side = new Vec3(1.0, 0.0, 0.0);
            else side = side.normalize();
            Vec3 up = side.cross(direction).normalize();
            int[] color = innerColor(style);
            int vertices = 0;
            for (int i = 1; i <= 4; i++) {
                double wave = Math.sin((age + index * 0.37 + i) * 0.80) * 0.09 * i;
                Vec3 trailCenter = position.subtract(direction.scale(0.52 + i * 0.42)).add(side.scale(wave));
                vertices += diamond(builder, matrix, trailCenter, side, up, 0.095 * (5 - i), color[0], color[1], color[2], alpha(120 - i * 18, closeScale));
            }
            return vertices;
        }

        private int drawGiantSword(
            BufferBuilder builder,
            Matrix4f matrix,
            Vec3 position,
            Vec3 direction,
            Vec3 upHint,
            double scale,
            double closeScale
        ) {
            return 0;
        }
    }

    /**
     * Draws the star polygon obtained by joining every stride-th vertex. For 7 points the stride
     * is 3, and for 5 points it is 2. For 6 the stride is 2, giving two triangles from two start
     * vertices. For 8 the stride of 4 shares a factor and drops to 3.
     */
    static int polygonStar(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        double radius,
        int points,
        double phase,
        int[] color,
        int alpha,
        double width
    ) {
        if (alpha <= 0 || points < 3) return 0;
        int vertices = 0;
        int stride = points == 6 ? 2 : points == 4 ? 1 : Math.max(2, points / 2);
        if (gcd(points, stride) != 1 && points != 6) stride = Math.max(1, stride - 1);
        // When stride and points share a factor, a single walk misses vertices, so each of the gcd
        // start offsets walks points/gcd steps.
        int starts = gcd(points, stride);
        for (int start = 0; start < starts; start++) {
            int index = start;
            Vec3 previous = pointOnPlane(center, axisA, axisB, radius, phase + TWO_PI * index / points);
            int steps = points / starts;
            for (int i = 1; i <= steps; i++) {
                index = (index + stride) % points;
                Vec3 next = pointOnPlane(center, axisA, axisB, radius, phase + TWO_PI * index / points);
                vertices += beam(builder, matrix, previous, next, axisB, width,
                    color[0], color[1], color[2], alpha);
                previous = next;
            }
        }
        return vertices;
    }

    /**
     * A square whose corners sit 45° off phase, drawn as four beams 0.025 wide.
     */
    static int squareDiamond(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisA,
        Vec3 axisB,
        double radius,
        double phase,
        int[] color,
        int alpha
    ) {
        Vec3[] corners = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = pointOnPlane(center, axisA, axisB, radius, phase + Math.PI / 2.0 * i + Math.PI / 4.0);
        }
        int vertices = 0;
        for (int i = 0; i < 4; i++) {
            vertices += beam(builder, matrix, corners[i], corners[(i + 1) % 4], axisB, 0.025,
                color[0], color[1], color[2], alpha);
        }
        return vertices;
    }

    /**
     * right and forward are treated as the in-plane axes, so this returns center +
     * radius·(cos·axisA + sin·axisB).
     */
    private static Vec3 pointOnPlane(Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double angle) {
        return center.add(axisA.scale(Math.cos(angle) * radius))
            .add(axisB.scale(Math.sin(angle) * radius));
    }

    /**
     * A band between radius - halfWidth and radius + halfWidth, split into segments quads; it
     * returns 4 × segments vertices, or 0 when alpha is 0 or less.
     */
    static int ring(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 right,
        Vec3 forward,
        double radius,
        double halfWidth,
        double phase,
        int r,
        int g,
        int b,
        int alpha,
        int segments
    ) {
        if (alpha <= 0) return 0;
        int vertices = 0;
        for (int i = 0; i < segments; i++) {
            double a0 = phase + TWO_PI * i / segments;
            double a1 = phase + TWO_PI * (i + 1) / segments;
            // Normalizing keeps each point at the full radius even if the two axes are not exactly
            // orthogonal unit vectors.
            Vec3 p0 = right.scale(Math.cos(a0)).add(forward.scale(Math.sin(a0))).normalize();
            Vec3 p1 = right.scale(Math.cos(a1)).add(forward.scale(Math.sin(a1))).normalize();
            quad(
                builder, matrix,
                center.add(p0.scale(radius + halfWidth)),
                center.add(p1.scale(radius + halfWidth)),
                center.add(p1.scale(radius - halfWidth)),
                center.add(p0.scale(radius - halfWidth)),
                r, g, b, alpha
            );
            vertices += 4;
        }
        return vertices;
    }

    /**
     * The same band as ring, but only from angle a0 to angle a1.
     */
    private static int arcRing(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 right,
        Vec3 forward,
        double radius,
        double halfWidth,
        double a0,
        double a1,
        int r,
        int g,
        int b,
        int alpha,
        int segments
    ) {
        if (alpha <= 0) return 0;
        int vertices = 0;
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments;
            double t1 = (i + 1) / (double) segments;
            double angle0 = a0 + (a1 - a0) * t0;
            double angle1 = a0 + (a1 - a0) * t1;
            Vec3 p0 = right.scale(Math.cos(angle0)).add(forward.scale(Math.sin(angle0))).normalize();
            Vec3 p1 = right.scale(Math.cos(angle1)).add(forward.scale(Math.sin(angle1))).normalize();
            quad(
                builder, matrix,
                center.add(p0.scale(radius + halfWidth)),
                center.add(p1.scale(radius + halfWidth)),
                center.add(p1.scale(radius - halfWidth)),
                center.add(p0.scale(radius - halfWidth)),
                r, g, b, alpha
            );
            vertices += 4;
        }
        return vertices;
    }

    /**
     * A kite-shaped quad whose tip lies 56% of the length ahead of center and whose tail lies 44%
     * behind it, with its width along up.
     */
    private static int blade(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 direction,
        Vec3 up,
        double length,
        double width,
        int[] color,
        int shadeAlpha
    ) {
        if (shadeAlpha <= 0) return 0;
        Vec3 tip = center.add(direction.scale(length * 0.56));
        Vec3 tail = center.subtract(direction.scale(length * 0.44));
        Vec3 offset = up.scale(width);
        quad(
            builder, matrix,
            tip,
            center.add(offset),
            tail,
            center.subtract(offset),
            color[0], color[1], color[2], shadeAlpha
        );
        return 4;
    }

    /**
     * A flat strip from start to end, offset by width on both sides along side, so the full width
     * is 2 × width. A zero side falls back to a world-up offset.
     */
    static int beam(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 start,
        Vec3 end,
        Vec3 side,
        double width,
        int r,
        int g,
        int b,
        int alpha
    ) {
        if (alpha <= 0) return 0;
        Vec3 offset = side.lengthSqr() < 1.0e-6 ? new Vec3(0, width, 0) : side.normalize().scale(width);
        quad(
            builder, matrix,
            start.add(offset),
            end.add(offset),
            end.subtract(offset),
            start.subtract(offset),
            r, g, b, alpha
        );
        return 4;
    }

    /**
     * A rhombus whose corners lie size away from center along ±right and ±up.
     */
    private static int diamond(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 center,
        Vec3 right,
        Vec3 up,
        double size,
        int r,
        int g,
        int b,
        int alpha
    ) {
        if (alpha <= 0) return 0;
        quad(
            builder, matrix,
            center.add(right.scale(size)),
            center.add(up.scale(size)),
            center.subtract(right.scale(size)),
            center.subtract(up.scale(size)),
            r, g, b, alpha
        );
        return 4;
    }

    /**
     * The four vertices are written in order to form one QUADS primitive, so callers pass them
     * around the edge, not across it.
     */
    private static void quad(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        int r,
        int g,
        int bl,
        int alpha
    ) {
        vertex(builder, matrix, a, r, g, bl, alpha);
        vertex(builder, matrix, b, r, g, bl, alpha);
        vertex(builder, matrix, c, r, g, bl, alpha);
        vertex(builder, matrix, d, r, g, bl, alpha);
    }

    private static void vertex(
        BufferBuilder builder,
        Matrix4f matrix,
        Vec3 pos,
        int r,
        int g,
        int b,
        int alpha
    ) {
        // The pose matrix is applied while adding the vertex, so the camera offset pushed in
        // onRenderLevel is included.
        builder.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, alpha);
    }

    /**
     * RGB triples per clamped style, with style 0 as the default. Each call returns a fresh array.
     */
    static int[] outerColor(int style) {
        return switch (style) {
            case 1 -> new int[]{55, 8, 92};
            case 2 -> new int[]{18, 105, 245};
            case 3 -> new int[]{205, 32, 8};
            default -> new int[]{255, 135, 8};
        };
    }

    static int[] innerColor(int style) {
        return switch (style) {
            case 1 -> new int[]{185, 42, 255};
            case 2 -> new int[]{68, 218, 255};
            case 3 -> new int[]{255, 150, 28};
            default -> new int[]{255, 218, 48};
        };
    }

    static int[] coreColor(int style) {
        return switch (style) {
            case 1 -> new int[]{245, 218, 255};
            case 2 -> new int[]{225, 252, 255};
            case 3 -> new int[]{255, 242, 196};
            default -> new int[]{255, 255, 220};
        };
    }

    /**
     * Radians of formation spin per tick; style 1 is negative, so its formations turn the other
     * way.
     */
    private static double rotationSpeed(int style) {
        return switch (style) {
            case 1 -> -0.050;
            case 2 -> 0.040;
            case 3 -> 0.028;
            default -> 0.034;
        };
    }

    /**
     * Scales a base alpha and clamps it to 0..255; for example 220 × 0.6 gives 132. A result of 0
     * makes the primitives skip drawing.
     */
    private static int alpha(int alpha, double scale) {
        return Math.max(0, Math.min(255, (int) Math.round(alpha * scale)));
    }

    /**
     * Fades geometry near the camera: full strength from 4 blocks out and 0.24 at 1.35 blocks or
     * closer, smoothstepped between; at 2.675 blocks it gives 0.62.
     */
    private static double closeCameraScale(double distance) {
        if (distance >= 4.00) return 1.0;
        if (distance <= 1.35) return 0.24;
        double t = (distance - 1.35) / 2.65;
        return 0.24 + 0.76 * (t * t * (3.0 - 2.0 * t));
    }

    /**
     * Input is clamped first, so values outside 0..1 give exactly 0 or 1.
     */
    private static double smoothstep(double value) {
        double x = clamp(value, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Euclid's algorithm; polygonStar uses it to decide how many separate walks are needed.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int next = a % b;
            a = b;
            b = next;
        }
        return Math.abs(a);
    }
}
