/*
 * Keeps a scroll phase in the range 0 to 1 that moves by integrating the falling speed over render
 * time, so a change of speed bends the motion instead of making the phase jump. The first valid
 * sample adopts the caller's native phase. Later samples subtract the area under the speed curve,
 * scaled by 1/512, and wrap the result. Invalid input resets the clock and passes the native phase
 * through.
 */
package com.norrirex.tfcweathersystems.client.particle;

/** Converts the falling speed into a continuous, wrapped scroll phase. */
public final class PrecipitationPhaseClock {
  private boolean initialized;
  private int tick;
  private float partial;
  private double phase;
  private double previousSpeed;

  /**
   * Any non-finite input or a negative speed resets the clock and returns nativePhase, so the next
   * valid call seeds it again. A repeated (now, fraction) pair returns the stored phase without
   * updating previousSpeed. Example: with a previous speed of 1, a speed of 3 and 1.5 elapsed
   * ticks, the step is 1.5 × 2 / 512 ≈ 0.00586, subtracted from the phase.
   */
  public float sample(int now, float fraction, float speed, float nativePhase, boolean paused) {
    if (!Float.isFinite(fraction) || !Float.isFinite(speed) || speed < 0.0F ||
        !Float.isFinite(nativePhase)) {
      reset();
      return nativePhase;
    }

    if (!initialized) {
      initialized = true;
      phase = wrap(nativePhase);
      previousSpeed = speed;
      tick = now;
      partial = fraction;
      return (float) phase;
    }

    if (now == tick && fraction == partial) {
      return (float) phase;
    }

    // Elapsed ticks include fractional progress. When time stood still or ran backwards the phase
    // is kept, but the time base below still moves to now.
    double elapsed = (double) (now - tick) + fraction - partial;
    if (!paused && elapsed > 0.0D) {
      // Trapezoidal integration of the speed over the elapsed time.
      phase = wrap(phase - elapsed * (previousSpeed + speed) * 0.5D / 512.0D);
    }
    tick = now;
    partial = fraction;
    previousSpeed = speed;
    return (float) phase;
  }

  /**
   * Keeps only the fractional part. Because floor rounds toward negative infinity, -0.25 becomes
   * 0.75.
   */
  private static double wrap(double value) {
    return value - Math.floor(value);
  }

  public void reset() {
    initialized = false;
    phase = 0.0D;
    tick = 0;
    partial = 0.0F;
    previousSpeed = 0.0D;
  }

  public boolean initialized() {
    return initialized;
  }
}
