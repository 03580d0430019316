/*
 * Produces a smooth 0-to-1 value-noise field for valley fog pools, plus a height factor that fades
 * fog above the pool floor.
 */
package com.norrirex.tfcweathersystems.client.fog;

/** Smooth value-noise support field for valley fog pools. */
public final class FogPoolProfile {
    private FogPoolProfile() {
    }

    public static float support(long seed, double x, double z, double scale) {
        double px = x / scale;
        double pz = z / scale;
        long ix = (long) Math.floor(px);
        long iz = (long) Math.floor(pz);
        // floor keeps negative coordinates in the right cell: px -0.25 uses cell -1 with fraction
        // 0.75.
        double u = smooth(px - ix);
        double v = smooth(pz - iz);
        double a = value(seed, ix, iz);
        double b = value(seed, ix + 1L, iz);
        double c = value(seed, ix, iz + 1L);
        double d = value(seed, ix + 1L, iz + 1L);
        double noise = (a + (b - a) * u) * (1.0 - v) + (c + (d - c) * u) * v;
        // Noise at or below 0.12 gives 0, noise at or above 0.82 gives 1, and 0.47 maps to 0.5.
        return (float) smooth(Math.clamp((noise - 0.12) / 0.70, 0.0, 1.0));
    }

    public static float peakAttenuation(float actualGround, float poolGround, float denseHeight, float feather) {
        // The factor is 1 at or below poolGround and 0 once the ground sits denseHeight+feather
        // above it (at least 1); 10 blocks into a span of 20 gives 0.5.
        return (float) (1.0 - smooth(Math.clamp(
            (actualGround - poolGround) / Math.max(1.0F, denseHeight + feather), 0.0F, 1.0F
        )));
    }

    private static double value(long seed, long x, long z) {
        long n = seed ^ x * -7046029254386353131L ^ z * -3335678366873096957L;
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        n ^= n >>> 31;
        return (n >>> 11) * 1.1102230246251565e-16;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }
}
