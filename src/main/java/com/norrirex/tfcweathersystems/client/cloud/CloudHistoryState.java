/*
 * Tracks the last committed history frame and how many consecutive compatible frames have built
 * up, capped at the caller's maximum. compatible() compares a new frame with the stored one, and
 * commit() advances both the count and the reference frame, so it has to run for each frame.
 * clear() resets both. accept() is a stateless per-pixel test that keeps history only when depth,
 * opacity and family agree within the temporal tolerances.
 */
package com.norrirex.tfcweathersystems.client.cloud;

/** Bounded reprojection history with depth, opacity and family rejection. */
public final class CloudHistoryState {
    public record Frame(
        int worldIdentity, long seed, int settingsHash, int width, int height,
        double x, double y, double z, long calendarTick
    ) {
        public Frame {
            if (width < 1 || height < 1 || !Double.isFinite(x)
                    || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Invalid cloud history frame");
            }
        }
    }

    private Frame previous;
    private int frames;

    public boolean compatible(Frame current) {
        // With no stored frame this is false. Otherwise the world, seed, settings hash and size
        // must match, time must advance by 0 to 2400 ticks, and the camera must move no more than
        // 64 blocks, since 4096 is 64 squared.
        return previous != null
            && previous.worldIdentity() == current.worldIdentity()
            && previous.seed() == current.seed()
            && previous.settingsHash() == current.settingsHash()
            && previous.width() == current.width()
            && previous.height() == current.height()
            && Math.abs((double)current.calendarTick() - previous.calendarTick()) <= 2400.0D
            && current.calendarTick() >= previous.calendarTick()
            && square(current.x() - previous.x())
                + square(current.y() - previous.y())
                + square(current.z() - previous.z()) <= 4096.0D;
    }

    public void commit(Frame current, int maximumFrames) {
        if (maximumFrames < 1 || maximumFrames > 8) {
            throw new IllegalArgumentException("History is limited to1..8frames");
        }
        // An incompatible frame restarts the count at 1; with maximum 4, compatible frames count
        // 1, 2, 3, 4, 4.
        frames = compatible(current) ? Math.min(maximumFrames, frames + 1) : 1;
        previous = current;
    }

    public int frames() { return frames; }
    public Frame previous() { return previous; }
    public void clear() { previous = null; frames = 0; }

    public static boolean accept(
        double current, double previous, double currentOpacity, double previousOpacity,
        int family, int previousFamily,
        CloudTemporalSettings settings
    ) {
        // Depths must be positive and family non-negative and equal. The depth tolerance is
        // relative but never below 2: at depth 100 with tolerance 0.05 the allowed gap is 5, and
        // at depth 10 it is 2.
        return Double.isFinite(current) && Double.isFinite(previous)
            && current > 0.0D && previous > 0.0D
            && Double.isFinite(currentOpacity) && Double.isFinite(previousOpacity)
            && currentOpacity >= 0.0D && currentOpacity <= 1.0D
            && previousOpacity >= 0.0D && previousOpacity <= 1.0D
            && family >= 0 && family == previousFamily
            && Math.abs(current - previous)
                <= Math.max(2.0D, current * settings.depthTolerance())
            && Math.abs(currentOpacity - previousOpacity)
                <= settings.opacityTolerance();
    }

    private static double square(double value) { return value * value; }
}
