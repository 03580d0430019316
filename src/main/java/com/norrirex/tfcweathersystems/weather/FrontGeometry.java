/*
 * Gives a weight for a point inside a rotated ellipse: 1 in the core, easing to 0 at the rim
 * across a feather band. The smoothstep and clamp helpers are public, and IntensityCurve calls
 * them too.
 */
package com.norrirex.tfcweathersystems.weather;

public final class FrontGeometry {
    private FrontGeometry() {
    }

    /** Returns a 1-at-centre, smoothly falling value for an elliptical synoptic feature. */
    public static float influence(
            double x,
            double z,
            double centerX,
            double centerZ,
            double majorRadius,
            double minorRadius,
            double rotationRadians,
            double edgeFeather
    ) {
        // A radius of zero or less gives zero influence everywhere, and it also keeps the
        // divisions in the distance formula from hitting zero.
        if (majorRadius <= 0.0 || minorRadius <= 0.0) {
            return 0.0F;
        }

        double dx = x - centerX;
        double dz = z - centerZ;
        double cos = Math.cos(rotationRadians);
        double sin = Math.sin(rotationRadians);
        // Rotate into the ellipse's own axes.
        double localX = cos * dx + sin * dz;
        double localZ = -sin * dx + cos * dz;
        // Elliptical distance is exactly 1.0 on the rim, so a point halfway out along the major
        // axis gives 0.5.
        double normalized = Math.sqrt(square(localX / majorRadius) + square(localZ / minorRadius));
        if (normalized >= 1.0) {
            return 0.0F;
        }

        // The lower bound keeps the divisor below from reaching zero, and a feather of 1 makes the
        // whole ellipse fade from centre to rim.
        double feather = clamp(edgeFeather, 0.0001, 1.0);
        double start = 1.0 - feather;
        if (normalized <= start) {
            return 1.0F;
        }
        // With a feather of 0.2 and normalized 0.9, the input is 0.1 / 0.2 = 0.5, and smoothstep
        // returns 0.5.
        return (float) smoothstep((1.0 - normalized) / feather);
    }

    public static double smoothstep(double value) {
        double t = clamp(value, 0.0, 1.0);
        // The cubic 3t² − 2t³ has zero slope at both ends, so ramps built on it start and finish
        // without a kink.
        return t * t * (3.0 - 2.0 * t);
    }

    public static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double square(double value) {
        return value * value;
    }
}
