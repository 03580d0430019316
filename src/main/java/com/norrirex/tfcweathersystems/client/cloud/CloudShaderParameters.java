/*
 * Computes per-frame values on the CPU for the cloud shader. It finds the camera-relative vertical
 * extent of the visible families, derives a cloud-free radius from it, and gives each family a
 * noise offset and drift from the seed and game time. clearRadius builds on altitudeBounds, and
 * phase relies on CloudFieldEvaluator.mix and fraction.
 */
package com.norrirex.tfcweathersystems.client.cloud;

/** Cloud shader parameters computed on the CPU. */
public final class CloudShaderParameters {
    private CloudShaderParameters() {
    }

    /** Cloud-free distance in blocks around the camera, capped by the given bound. */
    public static float clearRadius(CloudSettings settings, CloudHeightDomain domain, double cameraY, double defaultFarPlane) {
        if (!Double.isFinite(defaultFarPlane) || defaultFarPlane <= 0.0) {
            throw new IllegalArgumentException("Invalid cloud clear-distance bound");
        }
        float[] altitude = altitudeBounds(settings, domain, cameraY);
        // altitude[0] is positive when the camera is below every cloud bottom, and -altitude[1] is
        // positive when it is above every top. Inside the cloud range both are non-positive, which
        // gives 0.
        double nearestCloud = Math.max(0.0, Math.max(altitude[0], -altitude[1]));
        // The result keeps a one-block margin and is floored at 0. Example: camera at 100 with
        // clouds from 180 to 260 gives min(far, 80) - 1 = 79.
        return (float) Math.max(0.0, Math.min(defaultFarPlane, nearestCloud) - 1.0);
    }

    /** Camera-relative altitude bounds in blocks of all visible cloud families. */
    public static float[] altitudeBounds(CloudSettings settings, CloudHeightDomain domain, double cameraY) {
        if (!Double.isFinite(cameraY)) {
            throw new IllegalArgumentException("Cloud camera height must be finite");
        }
        // The infinities mark that no family has been seen yet.
        float descent = Float.POSITIVE_INFINITY;
        float ceiling = Float.NEGATIVE_INFINITY;
        for (CloudFamilySettings family : settings.families().values()) {
            if (!family.enabled() || family.density() == 0.0 || family.coverage() == 0.0) {
                continue;
            }
            descent = Math.min(descent, (float) (family.bottom(domain) - cameraY));
            ceiling = Math.max(ceiling, (float) (family.top(domain) - cameraY));
        }
        // With no visible family the bounds are {0, 0}, which makes clearRadius 0.
        if (descent == Float.POSITIVE_INFINITY) {
            return new float[] {0.0F, 0.0F};
        }
        // Catches heights that overflow float after the narrowing cast.
        if (!Float.isFinite(descent) || !Float.isFinite(ceiling)) {
            throw new IllegalArgumentException("Cloud height exceeds the render domain");
        }
        return new float[] {descent, ceiling};
    }

    /** Seed-scrambled field offset and drift for one family. */
    public static double[] phase(CloudFamily family, CloudFamilySettings settings, long seed, long gameTime) {
        long coordinate = CloudFieldEvaluator.mix(seed ^ family.salt());
        double rotation = CloudFieldEvaluator.fraction(CloudFieldEvaluator.mix(coordinate ^ 0x2c1b_3c6d_1a2f_59e7L))
            * Math.PI * 2.0;
        // Elapsed days (24,000 ticks each) times the family's blocks per day. For example, 48,000
        // ticks at 10 blocks per day gives 20. The drift components are therefore accumulated
        // displacement, not a per-tick rate.
        double speed = (gameTime / 24_000.0) * settings.internalMotionBlocksPerDay();
        double velocityX = speed == 0.0 ? 0.0 : Math.cos(rotation) * speed;
        double velocityZ = speed == 0.0 ? 0.0 : Math.sin(rotation) * speed;
        // Returns the x offset, z offset, x drift and z drift. Each offset is a seed-derived
        // fraction scaled by 1024 / 8.
        return new double[] {
            CloudFieldEvaluator.fraction(coordinate) * 1_024.0 / 8.0,
            CloudFieldEvaluator.fraction(CloudFieldEvaluator.mix(coordinate)) * 1_024.0 / 8.0,
            velocityX,
            velocityZ
        };
    }
}
