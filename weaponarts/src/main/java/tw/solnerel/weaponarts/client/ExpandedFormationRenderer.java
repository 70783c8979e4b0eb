/*
 * Builds the vertex geometry for an expanded sword-formation effect. It writes rings, stars and
 * diamonds into a caller-supplied buffer through ClientHundredSwordVisual helpers and returns how
 * many vertices were added. render derives a fade from the cast's age and lifetime, then builds
 * two perpendicular frames: one from the cast's forward direction and one from the
 * origin-to-target line. It places a shoulder array with two side lobes behind the origin, four
 * markers along the path, a flat circle at the target and a raised core above it. Every shape
 * shares one spin value and one style-chosen side count. renderFinisher delegates to render
 * unchanged.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ExpandedFormationRenderer {
    private static final double TAU = Math.PI * 2.0D;
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);
    private static final Vec3 WORLD_X = new Vec3(1.0D, 0.0D, 0.0D);
    private static final Vec3 WORLD_Z = new Vec3(0.0D, 0.0D, 1.0D);

    private ExpandedFormationRenderer() {
    }

    /**
     * Draws nothing and returns 0 when the cast is null or its age is below 2.
     */
    static int render(ClientHundredSwordVisual.Cast cast, BufferBuilder buffer, Matrix4f pose, Vec3 camera) {
        if (cast == null || cast.age < 2) {
            return 0;
        }
        // fadeIn ramps over the first 8 steps of age and fadeOut over the last 13 before maxLife.
        // For example, age 4 gives smooth(0.5) = 0.5, and 3 steps before maxLife fadeOut is
        // smooth(0.231), about 0.135.
        double fadeIn = smooth(clamp(cast.age / 8.0D));
        double fadeOut = smooth(clamp((cast.maxLife - cast.age) / 13.0D));
        double fade = fadeIn * fadeOut;
        // Below this product the whole effect would be nearly invisible, so no geometry is
        // emitted.
        if (fade <= 0.01D) {
            return 0;
        }

        Vec3 forward = safeNormalize(cast.forward, WORLD_Z);
        // The side vector is the horizontal perpendicular of forward. When forward is vertical,
        // the cross product vanishes and WORLD_X is used instead. up is then recomputed so that
        // all three axes are mutually perpendicular.
        Vec3 side = forward.cross(WORLD_UP);
        side = side.lengthSqr() < 0.00001D ? WORLD_X : side.normalize();
        Vec3 up = side.cross(forward).normalize();

        // This is the same frame construction for the origin-to-target line. If the target
        // coincides with the origin, the cast's forward direction is reused.
        Vec3 targetForward = cast.target.subtract(cast.origin);
        targetForward = targetForward.lengthSqr() < 0.00001D ? forward : targetForward.normalize();
        Vec3 targetSide = targetForward.cross(WORLD_UP);
        targetSide = targetSide.lengthSqr() < 0.00001D ? WORLD_X : targetSide.normalize();
        Vec3 targetUp = targetSide.cross(targetForward).normalize();

        int style = cast.style;
        int[] outer = ClientHundredSwordVisual.outerColor(style);
        int[] inner = ClientHundredSwordVisual.innerColor(style);
        int[] core = ClientHundredSwordVisual.coreColor(style);
        // Each alpha scales with fade; for example, fade 0.5 gives an outer alpha of 89.
        int outerAlpha = (int) (178.0D * fade);
        int innerAlpha = (int) (162.0D * fade);
        int coreAlpha = (int) (206.0D * fade);

        double spin = cast.age * 0.020D;
        // The style selects the star's side count, and any unlisted style gets 12.
        int sides = switch (style) {
            case 1 -> 9;
            case 2 -> 8;
            case 3 -> 6;
            default -> 12;
        };
        int vertices = 0;

        // mainCenter sits 3.5 behind the origin and 0.58 up. It only anchors the lobes and beams.
        // The shoulder array sits another 2.8 back and 0.75 higher.
        Vec3 mainCenter = cast.origin.subtract(forward.scale(3.5D)).add(up.scale(0.58D));
        Vec3 shoulderCenter = mainCenter.subtract(forward.scale(2.8D)).add(up.scale(0.75D));
        // These three concentric rings use different spin rates and alternate direction so that
        // their patterns drift against each other.
        vertices += ClientHundredSwordVisual.ring(buffer, pose, shoulderCenter, side, up, 8.6D, 0.055D, spin * 0.55D, outer[0], outer[1], outer[2], outerAlpha, 72);
        vertices += ClientHundredSwordVisual.ring(buffer, pose, shoulderCenter, side, up, 7.25D, 0.036D, -spin * 0.82D, inner[0], inner[1], inner[2], innerAlpha, 64);
        vertices += ClientHundredSwordVisual.ring(buffer, pose, shoulderCenter, side, up, 5.65D, 0.040D, spin * 1.15D, core[0], core[1], core[2], coreAlpha, 56);
        vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, shoulderCenter, side, up, 6.8D, sides, spin * 0.75D, outer, outerAlpha, 0.045D);
        vertices += ClientHundredSwordVisual.squareDiamond(buffer, pose, shoulderCenter, side, up, 4.65D, -spin * 1.30D, inner, innerAlpha);

        // The lobes sit 4.65 to either side, spin in opposite directions, and are each joined to
        // mainCenter by a beam.
        Vec3 leftLobe = mainCenter.add(side.scale(-4.65D)).add(up.scale(0.30D));
        Vec3 rightLobe = mainCenter.add(side.scale(4.65D)).add(up.scale(0.30D));
        vertices += miniArray(buffer, pose, leftLobe, side, up, 2.85D, spin * 1.50D, outer, inner, outerAlpha, innerAlpha, sides);
        vertices += miniArray(buffer, pose, rightLobe, side, up, 2.85D, -spin * 1.50D, outer, inner, outerAlpha, innerAlpha, sides);
        vertices += ClientHundredSwordVisual.beam(buffer, pose, leftLobe, mainCenter, up, 0.032D, core[0], core[1], core[2], (int) (110.0D * fade));
        vertices += ClientHundredSwordVisual.beam(buffer, pose, rightLobe, mainCenter, up, 0.032D, core[0], core[1], core[2], (int) (110.0D * fade));

        // Markers sit at these fractions of the origin-to-target line. Each later marker is lifted
        // 0.08 higher, shrinks its radius by 0.28, loses 7 alpha and gains a 0.43 phase offset.
        // For example, i = 3 gives radius 3.56, lift 0.59 and alpha 67 times fade.
        double[] fractions = new double[] {0.24D, 0.42D, 0.60D, 0.78D};
        for (int i = 0; i < fractions.length; i++) {
            Vec3 marker = cast.origin.lerp(cast.target, fractions[i]).add(targetUp.scale(0.35D + i * 0.08D));
            double markerRadius = 4.40D - i * 0.28D;
            double markerSpin = spin * (1.35D + i * 0.17D) + i * 0.43D;
            int markerAlpha = (int) ((88 - i * 7) * fade);
            vertices += ClientHundredSwordVisual.ring(buffer, pose, marker, targetSide, targetUp, markerRadius, 0.033D, markerSpin, outer[0], outer[1], outer[2], markerAlpha, 48);
            vertices += ClientHundredSwordVisual.ring(buffer, pose, marker, targetSide, targetUp, markerRadius * 0.72D, 0.032D, -markerSpin * 1.20D, inner[0], inner[1], inner[2], markerAlpha, 40);
            vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, marker, targetSide, targetUp, markerRadius * 0.80D, sides, markerSpin * 0.65D, core, markerAlpha, 0.024D);
        }

        // The final array lies flat in the world XZ plane 0.08 above the target, whatever the
        // cast's direction.
        Vec3 finalCenter = cast.target.add(0.0D, 0.08D, 0.0D);
        vertices += ClientHundredSwordVisual.ring(buffer, pose, finalCenter, WORLD_X, WORLD_Z, 6.2D, 0.065D, spin * 0.75D, outer[0], outer[1], outer[2], (int) (195.0D * fade), 64);
        vertices += ClientHundredSwordVisual.ring(buffer, pose, finalCenter, WORLD_X, WORLD_Z, 4.4D, 0.040D, -spin * 1.10D, inner[0], inner[1], inner[2], (int) (176.0D * fade), 56);
        vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, finalCenter, WORLD_X, WORLD_Z, 4.65D, sides, -spin * 0.85D, core, (int) (188.0D * fade), 0.040D);
        vertices += ClientHundredSwordVisual.squareDiamond(buffer, pose, finalCenter, WORLD_X, WORLD_Z, 3.5D, spin * 1.40D, inner, (int) (164.0D * fade));

        // The climax core floats 2.2 along targetUp above the target and faces the
        // origin-to-target line.
        Vec3 climaxCore = cast.target.add(targetUp.scale(2.2D));
        vertices += ClientHundredSwordVisual.ring(buffer, pose, climaxCore, targetSide, targetUp, 3.95D, 0.055D, -spin * 1.35D, core[0], core[1], core[2], (int) (178.0D * fade), 52);
        vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, climaxCore, targetSide, targetUp, 3.15D, sides, spin * 2.20D, outer, (int) (164.0D * fade), 0.038D);
        return vertices;
    }

    static int renderFinisher(ClientHundredSwordVisual.Cast cast, BufferBuilder buffer, Matrix4f pose, Vec3 camera) {
        return render(cast, buffer, pose, camera);
    }

    /**
     * Draws an outer ring, a counter-spinning inner ring at 68% of the radius and a star at 80% of
     * the radius, then returns the summed vertex count.
     */
    private static int miniArray(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 side, Vec3 up, double radius, double spin, int[] outer, int[] inner, int outerAlpha, int innerAlpha, int sides) {
        int vertices = 0;
        vertices += ClientHundredSwordVisual.ring(buffer, pose, center, side, up, radius, 0.034D, spin, outer[0], outer[1], outer[2], outerAlpha, 44);
        vertices += ClientHundredSwordVisual.ring(buffer, pose, center, side, up, radius * 0.68D, 0.022D, -spin * 1.35D, inner[0], inner[1], inner[2], innerAlpha, 36);
        vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, center, side, up, radius * 0.80D, sides, spin * 0.80D, outer, outerAlpha, 0.022D);
        return vertices;
    }

    /**
     * Returns the fallback for null or near-zero vectors, where normalizing would divide by almost
     * nothing.
     */
    private static Vec3 safeNormalize(Vec3 vector, Vec3 fallback) {
        if (vector == null || vector.lengthSqr() < 0.000001D) {
            return fallback;
        }
        return vector.normalize();
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Smoothstep 3v² − 2v³ maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends so
     * fades start and stop gently.
     */
    private static double smooth(double value) {
        value = clamp(value);
        return value * value * (3.0D - 2.0D * value);
    }
}
