/*
 * Decides whether a front matters visually at a point. Inactive fronts never count, and an active
 * front's position must lie within its major radius, plus the requested radius, plus 256 blocks.
 */
package com.norrirex.tfcweathersystems.weather;

public final class FrontVisualInterest {
    private FrontVisualInterest() {
    }

    public static boolean intersects(WeatherFrontDescriptor front, double x, double z, long tick, int radius) {
        if (radius < 0 || radius > 1024 || !Double.isFinite(x) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Invalid visual interest area");
        }
        if (!front.isActiveAt(tick)) {
            return false;
        }
        FrontMotion.State state = front.motionAt(tick);
        double range = front.majorRadius() + radius + 256.0D;
        return Math.hypot(x - state.x(), z - state.z()) <= range;
    }
}
