/*
 * Computes how strongly a point falls inside a rotated elliptical front. sample rotates the
 * point's offset into the ellipse's frame, and the resulting normalized radius (1 on the edge)
 * gives a feathered rain weight that is zero at or beyond the edge. A second ellipse, enlarged by
 * extension blocks on both axes, gives a cloud weight that reaches past the rain. rain repeats
 * only the rain part, without the extension check.
 */
package com.norrirex.tfcweathersystems.weather;

public record FrontTransition(double normalizedRadius, float rainInfluence, float cloudInfluence) {
    public static FrontTransition sample(double x, double z, double centerX, double centerZ, double major,
                                         double minor, double rotation, double feather, double extension) {
        // The negated comparisons also catch NaN axes, and returning an infinite radius avoids
        // dividing by zero.
        if (!(major > 0.0D) || !(minor > 0.0D)) {
            return new FrontTransition(Double.POSITIVE_INFINITY, 0.0F, 0.0F);
        }
        if (!Double.isFinite(extension) || extension < 0.0D || extension > 256.0D) {
            throw new IllegalArgumentException("Cloud extension must be finite in0..256blocks");
        }
        double dx = x - centerX;
        double dz = z - centerZ;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Rotating by rotation radians puts along on the major axis and across on the minor axis.
        double along = cos * dx + sin * dz;
        double across = -sin * dx + cos * dz;
        // For example, major 100, minor 50, rotation 0 and offset (50, 0) give a radius of 0.5.
        double radius = Math.sqrt(square(along / major) + square(across / minor));
        double scaledFeather = FrontGeometry.clamp(feather, 0.0001D, 1.0D);
        // With feather 0.5, that radius-0.5 example passes (1 - 0.5) / 0.5 = 1 to smoothstep.
        float rain = radius >= 1.0D
                ? 0.0F
                : (float) FrontGeometry.smoothstep((1.0D - radius) / scaledFeather);
        double cloudRadius = Math.hypot(along / (major + extension), across / (minor + extension));
        // Near the centre the ratio cloudRadius / radius is undefined, so a fixed value is used.
        // With extension 20, cloudRadius is 50/120 ≈ 0.417 and denseRadius is 0.5 × 0.417 / 0.5 ≈
        // 0.417.
        double denseRadius = !(radius > 1.0e-12D) ? 1.0D - scaledFeather
                : (1.0D - scaledFeather) * cloudRadius / radius;
        float cloud = (float) FrontGeometry.smoothstep(
                (1.0D - cloudRadius) / Math.max(0.0001D, 1.0D - denseRadius));
        return new FrontTransition(radius, rain, cloud);
    }

    public static float rain(double x, double z, double centerX, double centerZ, double major, double minor,
                             double rotation, double feather) {
        if (!(major > 0.0D) || !(minor > 0.0D)) {
            return 0.0F;
        }

        double dx = x - centerX;
        double dz = z - centerZ;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double along = cos * dx + sin * dz;
        double across = -sin * dx + cos * dz;
        double radius = Math.sqrt(square(along / major) + square(across / minor));
        if (radius >= 1.0D) {
            return 0.0F;
        }

        return (float) FrontGeometry.smoothstep((1.0D - radius) / FrontGeometry.clamp(feather, 0.0001D, 1.0D));
    }

    private static double square(double value) {
        return value * value;
    }
}
