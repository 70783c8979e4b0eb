/*
 * Builds the vertex geometry for two large magic-circle effects from a cast's age, lifetime, style
 * colours, origin, forward and target, and returns the sum of the helper counts. Both methods use
 * a smoothstep to turn age into a fade-in and fade-out envelope. Every alpha is scaled by that
 * envelope, and a method returns zero without drawing once the envelope falls below one percent.
 * The shapes come from ClientHundredSwordVisual's ring, polygonStar, squareDiamond and beam
 * helpers. Each helper takes a centre, two basis vectors that span the shape's plane, a size, a
 * rotation, a colour and an alpha.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class UltimateSpectacleRenderer {
	/**
	 * The fixed world axes serve as fallbacks when a derived direction collapses, and as basis
	 * pairs: X with Z for horizontal shapes, X or Z with Y for vertical ones.
	 */
	private static final double TAU = Math.PI * 2.0;
	private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
	private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
	private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

	private UltimateSpectacleRenderer() {
	}

	/**
	 * Draws a tilted circle behind the origin with twelve satellite seals, six rings stepping
	 * along the origin-to-target path, and a flat circle at the target.
	 */
	static int renderCast(ClientHundredSwordVisual.Cast cast, BufferBuilder buffer,
			Matrix4f pose, Vec3 camera) {
		if (cast == null) return 0;
		// Fades in over the first 9 ticks; at age 3 the input is 0.333, and smooth gives about
		// 0.259.
		double attack = smooth(Math.min(1.0D, cast.age / 9.0D));
		// Fades out over the last 12 ticks; with maxLife 40 and age 34 the input is 6/12 = 0.5,
		// giving 0.5. The max clamps ages past maxLife to zero.
		double fade = smooth(Math.min(1.0D, Math.max(0.0D, (cast.maxLife - cast.age) / 12.0D)));
		double presence = attack * fade;
		if (presence < 0.01D) return 0;

		int[] outer = ClientHundredSwordVisual.outerColor(cast.style);
		int[] inner = ClientHundredSwordVisual.innerColor(cast.style);
		int[] core = ClientHundredSwordVisual.coreColor(cast.style);
		int outerA = (int) (205.0D * presence);
		int innerA = (int) (175.0D * presence);
		int coreA = (int) (225.0D * presence);
		int seals = 12;
		// The base rotation phase grows linearly with age. Each shape applies its own factor and
		// sign, so neighbouring layers spin at different speeds and in opposite directions.
		double slow = cast.age * 0.018D;
		int vertices = 0;

		Vec3 forward = safe(cast.forward, Z);
		// forward × Y vanishes when forward is vertical, so X is used instead to keep a valid
		// plane.
		Vec3 side = forward.cross(Y);
		if (side.lengthSqr() < 0.00001D) side = X; else side = side.normalize();
		Vec3 up = side.cross(forward).normalize();
		// The circle's centre sits 3 blocks behind the origin, against forward, and 0.8 above it.
		Vec3 focus = cast.origin.subtract(forward.scale(3.0D)).add(up.scale(0.8D));

		vertices += ClientHundredSwordVisual.ring(buffer, pose, focus, side, up,
				10.8D, 0.072D, slow, outer[0], outer[1], outer[2], outerA, 96);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, focus, side, up,
				9.25D, 0.045D, -slow * 1.23D, inner[0], inner[1], inner[2], innerA, 88);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, focus, side, up,
				7.7D, 0.032D, slow * 1.55D, core[0], core[1], core[2], coreA, 80);
		vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, focus, side, up,
				8.9D, seals, -slow * 0.8D, outer, outerA, 0.042D);
		vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, focus, side, up,
				6.45D, seals + 2, slow * 1.35D, core, coreA, 0.032D);
		vertices += ClientHundredSwordVisual.squareDiamond(buffer, pose, focus, side, up,
				5.25D, -slow * 1.6D, inner, innerA);

		// Places the seals on an ellipse 12.4 wide and 7.3 tall in the side/up plane. For i = 3
		// the base angle is a quarter turn, plus drift. Each seal gets a small ring, a five-point
		// star and a faint beam back to the focus.
		for (int i = 0; i < seals; i++) {
			double angle = TAU * i / seals + slow * 0.7D;
			Vec3 p = focus.add(side.scale(Math.cos(angle) * 12.4D))
					.add(up.scale(Math.sin(angle) * 7.3D));
			vertices += ClientHundredSwordVisual.ring(buffer, pose, p, side, up,
					1.15D, 0.025D, -slow * 1.8D + angle, core[0], core[1], core[2],
					(int) (155.0D * presence), 28);
			vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, p, side, up,
					0.85D, 5, slow + angle, inner, (int) (145.0D * presence), 0.018D);
			vertices += ClientHundredSwordVisual.beam(buffer, pose, p, focus, up, 0.014D,
					core[0], core[1], core[2], (int) (70.0D * presence));
		}

		// Each value is the fraction of the way from origin to target where a ring is placed.
		double[] tRing = {0.12D, 0.27D, 0.42D, 0.57D, 0.72D, 0.87D};
		// Falls back to forward when the target coincides with the origin.
		Vec3 axis = safe(cast.target.subtract(cast.origin), forward);
		Vec3 axisSide = axis.cross(Y);
		if (axisSide.lengthSqr() < 0.00001D) axisSide = X; else axisSide = axisSide.normalize();
		Vec3 axisUp = axisSide.cross(axis).normalize();
		for (int i = 0; i < tRing.length; i++) {
			// Later rings sit higher and smaller: i = 5 lifts by 0.25 + 0.35 = 0.6 and has size
			// 4.25 - 1.0 = 3.25.
			Vec3 center = cast.origin.lerp(cast.target, tRing[i])
					.add(axisUp.scale(0.25D + i * 0.07D));
			double size = 4.25D - i * 0.2D;
			double spin = slow * (1.2D + i * 0.12D) + i * 0.55D;
			vertices += ClientHundredSwordVisual.ring(buffer, pose, center, axisSide, axisUp,
					size, 0.038D, spin, outer[0], outer[1], outer[2],
					(int) (175.0D * presence), 56);
			vertices += ClientHundredSwordVisual.ring(buffer, pose, center, axisSide, axisUp,
					size * 0.72D, 0.024D, -spin * 1.25D, inner[0], inner[1], inner[2],
					(int) (145.0D * presence), 44);
			vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, center, axisSide, axisUp,
					size * 0.80D, seals, spin * 0.7D, core, (int) (155.0D * presence), 0.026D);
		}

		// The ground circle lies in the horizontal X/Z plane, 0.1 above the target.
		Vec3 ground = cast.target.add(0.0D, 0.1D, 0.0D);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, ground, X, Z,
				7.6D, 0.07D, slow, outer[0], outer[1], outer[2], (int) (210.0D * presence), 96);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, ground, X, Z,
				5.85D, 0.04D, -slow * 1.4D, inner[0], inner[1], inner[2],
				(int) (185.0D * presence), 80);
		vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, ground, X, Z,
				6.5D, seals, -slow, core, (int) (205.0D * presence), 0.04D);
		vertices += ClientHundredSwordVisual.squareDiamond(buffer, pose, ground, X, Z,
				4.45D, slow * 1.5D, outer, (int) (175.0D * presence));
		return vertices;
	}

	/**
	 * Draws at the target: an expanding ground circle, 16 radial beams, a vertical sky column,
	 * stacked rings that shrink over time, and two crossed upright rings.
	 */
	static int renderFinisher(ClientHundredSwordVisual.Cast cast, BufferBuilder buffer,
			Matrix4f pose, Vec3 camera) {
		if (cast == null) return 0;
		// Fades in over 8 ticks and out over the final 10.
		double attack = smooth(Math.min(1.0D, cast.age / 8.0D));
		double remainder = Math.max(0.0D, cast.maxLife - cast.age);
		double fade = smooth(Math.min(1.0D, remainder / 10.0D));
		double presence = attack * fade;
		if (presence < 0.01D) return 0;

		int[] outer = ClientHundredSwordVisual.outerColor(cast.style);
		int[] inner = ClientHundredSwordVisual.innerColor(cast.style);
		int[] core = ClientHundredSwordVisual.coreColor(cast.style);
		int seals = 12;
		double slow = cast.age * 0.055D;
		int vertices = 0;
		Vec3 c = cast.target.add(0.0D, 0.08D, 0.0D);
		// Holds at 4 until age 12, then grows 0.55 per tick up to 18. Age 20 gives 4 + 8 * 0.55 =
		// 8.4.
		double expansion = Math.min(18.0D, 4.0D + Math.max(0, cast.age - 12) * 0.55D);

		vertices += ClientHundredSwordVisual.ring(buffer, pose, c, X, Z,
				expansion, 0.115D, slow, outer[0], outer[1], outer[2],
				(int) (205.0D * presence), 112);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, c, X, Z,
				expansion * 0.72D, 0.070D, -slow * 1.25D, inner[0], inner[1], inner[2],
				(int) (180.0D * presence), 96);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, c, X, Z,
				8.8D, 0.085D, -slow, core[0], core[1], core[2],
				(int) (230.0D * presence), 96);
		vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, c, X, Z,
				7.8D, seals, slow * 0.7D, outer, (int) (220.0D * presence), 0.052D);
		vertices += ClientHundredSwordVisual.squareDiamond(buffer, pose, c, X, Z,
				6.1D, -slow * 1.4D, inner, (int) (190.0D * presence));

		int pillars = 16;
		for (int i = 0; i < pillars; i++) {
			// Offsets the angle by (i % 3) * 0.09 and sets the length to 5.5 + (i % 5) * 1.65,
			// from 5.5 to 12.1. Each beam's width vector is the horizontal tangent at its angle.
			double angle = TAU * i / pillars + (i % 3) * 0.09D;
			double r = 5.5D + (i % 5) * 1.65D;
			Vec3 end = c.add(Math.cos(angle) * r, 0.025D, Math.sin(angle) * r);
			vertices += ClientHundredSwordVisual.beam(buffer, pose, c, end,
					new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle)),
					0.032D + (i % 2) * 0.009D, core[0], core[1], core[2],
					(int) (195.0D * presence));
		}
		// The column is two wide beams crossed on X and Z, plus two thinner beams shifted 0.28
		// off-axis.
		Vec3 sky = c.add(0.0D, 30.0D, 0.0D);
		vertices += ClientHundredSwordVisual.beam(buffer, pose, c, sky, X, 0.18D,
				core[0], core[1], core[2], (int) (190.0D * presence));
		vertices += ClientHundredSwordVisual.beam(buffer, pose, c, sky, Z, 0.18D,
				outer[0], outer[1], outer[2], (int) (145.0D * presence));
		vertices += ClientHundredSwordVisual.beam(buffer, pose,
				c.add(0.0D, 0.0D, 0.28D), sky.add(0.0D, 0.0D, 0.28D), X, 0.07D,
				inner[0], inner[1], inner[2], (int) (170.0D * presence));
		vertices += ClientHundredSwordVisual.beam(buffer, pose,
				c.add(0.28D, 0.0D, 0.0D), sky.add(0.28D, 0.0D, 0.0D), Z, 0.07D,
				inner[0], inner[1], inner[2], (int) (170.0D * presence));

		// The scale starts at 1, shrinks by 1/80 per tick after age 10, and stops at 0.45 (age
		// 54). Age 50 gives 1 - 0.5 = 0.5.
		double radiusScale = 1.0D - Math.min(0.55D, Math.max(0, cast.age - 10) / 80.0D);
		// heights and radii are read by the same index, so both arrays must keep the same length.
		double[] heights = {7.0D, 12.0D, 18.0D, 25.0D, 31.0D};
		double[] radii = {8.6D, 7.4D, 6.2D, 5.0D, 4.2D};
		for (int i = 0; i < heights.length; i++) {
			Vec3 ringCenter = c.add(0.0D, heights[i], 0.0D);
			double rr = radii[i] * radiusScale;
			double spin = slow * (1.0D + i * 0.18D) + i * 0.42D;
			vertices += ClientHundredSwordVisual.ring(buffer, pose, ringCenter, X, Z,
					rr, 0.060D, spin, outer[0], outer[1], outer[2],
					(int) (190.0D * presence), 72);
			vertices += ClientHundredSwordVisual.ring(buffer, pose, ringCenter, X, Z,
					rr * 0.72D, 0.036D, -spin * 1.3D, inner[0], inner[1], inner[2],
					(int) (165.0D * presence), 60);
			vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, ringCenter, X, Z,
					rr * 0.82D, seals, spin * 0.8D, core, (int) (185.0D * presence), 0.034D);
		}

		// Sets up two vertical rings 16 above the circle, in the X/Y and Z/Y planes, crossing each
		// other.
		Vec3 aperture = c.add(0.0D, 16.0D, 0.0D);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, aperture, X, Y,
				9.0D, 0.055D, slow, core[0], core[1], core[2], (int) (165.0D * presence), 80);
		vertices += ClientHundredSwordVisual.ring(buffer, pose, aperture, Z, Y,
				9.0D, 0.055D, -slow, outer[0], outer[1], outer[2], (int) (145.0D * presence), 80);
		vertices += ClientHundredSwordVisual.polygonStar(buffer, pose, aperture, X, Y,
				7.4D, seals, -slow * 0.8D, inner, (int) (155.0D * presence), 0.032D);
		return vertices;
	}

	/**
	 * Returns the fallback unchanged for null or near-zero vectors; otherwise returns a
	 * unit-length copy.
	 */
	private static Vec3 safe(Vec3 value, Vec3 fallback) {
		if (value == null || value.lengthSqr() < 0.000001D) return fallback;
		return value.normalize();
	}

	/**
	 * Cubic smoothstep after clamping to [0, 1]: 0.25 maps to 0.0625 * 2.5 = 0.15625, and 0.5
	 * stays 0.5.
	 */
	private static double smooth(double t) {
		t = Math.max(0.0D, Math.min(1.0D, t));
		return t * t * (3.0D - 2.0D * t);
	}
}
