/*
 * Moves the displayed snow fog toward its target exponentially, so the result depends only on
 * total elapsed time, not on how that time is split across frames.
 */
package com.norrirex.tfcweathersystems.client.fog;

/** Frame-rate independent exponential approach of snow fog toward its target. */
public record SnowFogTransition(double seconds) {
    public static final SnowFogTransition DEFAULT = new SnowFogTransition(3.5);
    public static final float CLEAR_EPSILON = 0.000_001F;

    public SnowFogTransition {
        if (!Double.isFinite(seconds)
                || seconds < 0.25
                || seconds > 15.0) {
            throw new IllegalArgumentException("Snow fog response must be0.25..15seconds");
        }
    }

    public float advance(float displayed, float target, double elapsedSeconds) {
        if (!Float.isFinite(displayed)
                || !Float.isFinite(target)
                || displayed < 0.0F
                || target < 0.0F
                || !Double.isFinite(elapsedSeconds)
                || elapsedSeconds < 0.0) {
            throw new IllegalArgumentException("Invalid snow fog transition input");
        }
        if (elapsedSeconds == 0.0) {
            return displayed;
        }

        // After `seconds`, 5% of the remaining difference is left.
        float next = (float) (
                target
                        + ((double) displayed - target)
                        * Math.exp(-Math.log(20.0) * elapsedSeconds / seconds)
        );
        // An exponential approach never reaches zero, so a fading value snaps to exactly 0 once it
        // is below the epsilon.
        return target == 0.0F && next < CLEAR_EPSILON ? 0.0F : next;
    }
}
