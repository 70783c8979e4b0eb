/*
 * Draws a layered magic-circle formation for a cast by pushing ring, star, diamond and beam
 * geometry into the supplied BufferBuilder through ClientHundredSwordVisual helpers, and returns
 * the sum of the counts those helpers report. The cast's age and duration set a fade-in and
 * fade-out alpha. The theme sets the colours, the star point count and the spin speed. A frame
 * built from the cast's forward vector places a backdrop array with two side arrays behind the
 * origin. A second frame along the origin-to-target line places rings along that path and a crown
 * above the target, and a flat array sits on the ground at the target.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ExpandedFormationRenderer {
    private static final double TAU = (Math.PI * 2.0);
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 WORLD_X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 WORLD_Z = new Vec3(0.0, 0.0, 1.0);

    private ExpandedFormationRenderer() {
    }

    /**
     * Returns 0 without drawing for a null cast, or while age is below 2. Example with duration 40
     * and age 4: appear is smooth(0.5) = 0.5 and fade is smooth(36/13, clamped to 1) = 1, so alpha
     * is 0.5 and outerA becomes (int)(178 × 0.5) = 89.
     */
    static int render(ClientHundredSwordVisual.Cast cast, BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
        if (cast == null || cast.age < 2) {
            return 0;
        }
        double appear = smooth(clamp(cast.age / 8.0));
        double fade = smooth(clamp((cast.duration - cast.age) / 13.0));
        double alpha = appear * fade;
        // Skips all drawing once the product of both ramps is near zero, at the very start or end
        // of the cast.
        if (alpha <= 0.01) {
            return 0;
        }

        Vec3 forward = safeNormalize(cast.forward, WORLD_Z);
        Vec3 side = forward.cross(WORLD_UP);
        // When forward is nearly vertical its cross product with world up collapses toward zero,
        // so WORLD_X is used as the side axis to keep the frame defined.
        side = side.lengthSqr() < 0.00001 ? WORLD_X : side.normalize();
        Vec3 up = side.cross(forward).normalize();
        Vec3 toTarget = cast.target.subtract(cast.origin);
        // If target and origin coincide, the rail falls back to the caster's forward direction.
        Vec3 rail = toTarget.lengthSqr() < 0.00001 ? forward : toTarget.normalize();
        Vec3 railSide = rail.cross(WORLD_UP);
        railSide = railSide.lengthSqr() < 0.00001 ? WORLD_X : railSide.normalize();
        Vec3 railUp = railSide.cross(rail).normalize();

        int[] outer = ClientHundredSwordVisual.outerColor(cast.theme);
        int[] inner = ClientHundredSwordVisual.innerColor(cast.theme);
        int[] core = ClientHundredSwordVisual.coreColor(cast.theme);
        int outerA = (int) (178.0 * alpha);
        int innerA = (int) (162.0 * alpha);
        int coreA = (int) (206.0 * alpha);
        // Spin grows linearly with age and faster for higher themes. For example, theme 2 at age
        // 10 gives 10 × 0.028 = 0.28 radians.
        double spin = cast.age * (0.020 + cast.theme * 0.004);
        // Theme 0 and any unlisted theme get 12 star points.
        int points = switch (cast.theme) {
            case 1 -> 9;
            case 2 -> 8;
            case 3 -> 6;
            default -> 12;
        };
        int emitted = 0;

        // The backdrop sits 3.5 behind the origin and 0.58 up, and the secondary array another 2.8
        // back and 0.75 higher, so the layers stack away from the target.
        Vec3 center = cast.origin.subtract(forward.scale(3.5)).add(up.scale(0.58));
        Vec3 secondary = center.subtract(forward.scale(2.8)).add(up.scale(0.75));
        emitted += ClientHundredSwordVisual.ring(builder, matrix, secondary, side, up, 8.6, 0.055, spin * 0.55, outer[0], outer[1], outer[2], outerA, 72);
        emitted += ClientHundredSwordVisual.ring(builder, matrix, secondary, side, up, 7.25, 0.036, -spin * 0.82, inner[0], inner[1], inner[2], innerA, 64);
        emitted += ClientHundredSwordVisual.ring(builder, matrix, secondary, side, up, 5.65, 0.040, spin * 1.15, core[0], core[1], core[2], coreA, 56);
        emitted += ClientHundredSwordVisual.polygonStar(builder, matrix, secondary, side, up, 6.8, points, spin * 0.75, outer, outerA, 0.045);
        emitted += ClientHundredSwordVisual.squareDiamond(builder, matrix, secondary, side, up, 4.65, -spin * 1.30, inner, innerA);

        // The side arrays spin in opposite directions and are joined to the centre by
        // core-coloured beams.
        Vec3 left = center.add(side.scale(-4.65)).add(up.scale(0.30));
        Vec3 right = center.add(side.scale(4.65)).add(up.scale(0.30));
        emitted += miniArray(builder, matrix, left, side, up, 2.85, spin * 1.50, outer, inner, outerA, innerA, points);
        emitted += miniArray(builder, matrix, right, side, up, 2.85, -spin * 1.50, outer, inner, outerA, innerA, points);
        emitted += ClientHundredSwordVisual.beam(builder, matrix, left, center, up, 0.032, core[0], core[1], core[2], (int) (110.0 * alpha));
        emitted += ClientHundredSwordVisual.beam(builder, matrix, right, center, up, 0.032, core[0], core[1], core[2], (int) (110.0 * alpha));

        double[] path = {0.24, 0.42, 0.60, 0.78};
        for (int i = 0; i < path.length; i++) {
            // Rings sit at fixed fractions of the origin-to-target line and lift slightly more
            // each step. For i = 0 the radius is 4.4, the lift 0.35 and the alpha 88 × alpha; for
            // i = 3 they are 3.56, 0.59 and 67 × alpha.
            Vec3 ringCenter = cast.origin.lerp(cast.target, path[i]).add(railUp.scale(0.35 + i * 0.08));
            double radius = 4.4 - i * 0.28;
            double ringSpin = spin * (1.35 + i * 0.17) + i * 0.43;
            int ringA = (int) ((88 - i * 7) * alpha);
            emitted += ClientHundredSwordVisual.ring(builder, matrix, ringCenter, railSide, railUp, radius, 0.033, ringSpin, outer[0], outer[1], outer[2], ringA, 48);
            emitted += ClientHundredSwordVisual.ring(builder, matrix, ringCenter, railSide, railUp, radius * 0.72, 0.032, -ringSpin * 1.20, inner[0], inner[1], inner[2], ringA, 40);
            emitted += ClientHundredSwordVisual.polygonStar(builder, matrix, ringCenter, railSide, railUp, radius * 0.80, points, ringSpin * 0.65, core, ringA, 0.024);
        }

        // Using the world X and Z axes as the plane lays these shapes flat, 0.08 above the target
        // point.
        Vec3 impact = cast.target.add(0.0, 0.08, 0.0);
        emitted += ClientHundredSwordVisual.ring(builder, matrix, impact, WORLD_X, WORLD_Z, 6.2, 0.065, spin * 0.75, outer[0], outer[1], outer[2], (int) (195.0 * alpha), 64);
        emitted += ClientHundredSwordVisual.ring(builder, matrix, impact, WORLD_X, WORLD_Z, 4.4, 0.040, -spin * 1.10, inner[0], inner[1], inner[2], (int) (176.0 * alpha), 56);
        emitted += ClientHundredSwordVisual.polygonStar(builder, matrix, impact, WORLD_X, WORLD_Z, 4.65, points, -spin * 0.85, core, (int) (188.0 * alpha), 0.040);
        emitted += ClientHundredSwordVisual.squareDiamond(builder, matrix, impact, WORLD_X, WORLD_Z, 3.5, spin * 1.40, inner, (int) (164.0 * alpha));

        // The crown floats 2.2 along the rail's up axis above the target and faces along the rail.
        Vec3 crown = cast.target.add(railUp.scale(2.2));
        emitted += ClientHundredSwordVisual.ring(builder, matrix, crown, railSide, railUp, 3.95, 0.055, -spin * 1.35, core[0], core[1], core[2], (int) (178.0 * alpha), 52);
        emitted += ClientHundredSwordVisual.polygonStar(builder, matrix, crown, railSide, railUp, 3.15, points, spin * 2.20, outer, (int) (164.0 * alpha), 0.038);
        return emitted;
    }

    /**
     * Draws exactly the same formation as render.
     */
    static int renderFinisher(ClientHundredSwordVisual.Cast cast, BufferBuilder builder, Matrix4f matrix, Vec3 camera) {
        return render(cast, builder, matrix, camera);
    }

    /**
     * Outer ring, inner counter-rotating ring at 0.68 of the radius, and a star at 0.80, all in
     * the side/up plane given.
     */
    private static int miniArray(BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 side, Vec3 up, double radius, double spin, int[] outer, int[] inner, int outerA, int innerA, int points) {
        int emitted = 0;
        emitted += ClientHundredSwordVisual.ring(builder, matrix, center, side, up, radius, 0.034, spin, outer[0], outer[1], outer[2], outerA, 44);
        emitted += ClientHundredSwordVisual.ring(builder, matrix, center, side, up, radius * 0.68, 0.022, -spin * 1.35, inner[0], inner[1], inner[2], innerA, 36);
        emitted += ClientHundredSwordVisual.polygonStar(builder, matrix, center, side, up, radius * 0.80, points, spin * 0.80, outer, outerA, 0.022);
        return emitted;
    }

    /**
     * Null or near-zero vectors, with squared length below 1e-6, return the fallback instead of
     * normalising.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        return value == null || value.lengthSqr() < 0.000001 ? fallback : value.normalize();
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    // Smoothstep easing of the clamped value.
    private static double smooth(double value) {
        double x = clamp(value);
        return x * x * (3.0 - 2.0 * x);
    }
}
