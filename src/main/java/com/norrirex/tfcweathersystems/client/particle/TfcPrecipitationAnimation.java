/*
 * Routes the snow scroll phase through one shared clock while continuous snow animation is on, and
 * otherwise hands back the original phase. Results are cached per (tick, partial), so repeated
 * calls within one frame sample the clock only once. Toggling the setting resets the clock, so it
 * seeds itself again from the original phase.
 */
package com.norrirex.tfcweathersystems.client.particle;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.debug.PrecipitationMotionProof;

import net.minecraft.client.Minecraft;

public final class TfcPrecipitationAnimation {
  private static final PrecipitationPhaseClock CLOCK = new PrecipitationPhaseClock();
  private static boolean wasEnabled;
  /**
   * These starting values make the first call miss the cache for ordinary tick and partial values.
   */
  private static int observedTick = Integer.MIN_VALUE;
  private static float observedPartial = -1.0F;
  private static float cachedPhase;

  private TfcPrecipitationAnimation() {}

  public static float snowPhase(float original, int tick, float partial, float speed) {
    boolean enabled = ClientVisualSettings.continuousSnowAnimation;
    // The cache is hit only when both the setting and the time are unchanged. While disabled, the
    // current original is returned rather than a cached value.
    if (enabled == wasEnabled && tick == observedTick && partial == observedPartial) {
      return enabled ? cachedPhase : original;
    }
    if (enabled != wasEnabled) {
      CLOCK.reset();
      wasEnabled = enabled;
    }

    // While the game is paused, the clock keeps the phase still but advances its time base, so
    // unpausing does not produce a catch-up jump.
    float result = enabled
        ? CLOCK.sample(tick, partial, speed, original, Minecraft.getInstance().isPaused())
        : original;
    observedTick = tick;
    observedPartial = partial;
    cachedPhase = result;
    if (PrecipitationMotionProof.enabled()) {
      PrecipitationMotionProof.observe(tick, partial, speed, original, result);
    }
    return result;
  }

  public static void reset() {
    CLOCK.reset();
    // Clearing wasEnabled makes an enabled setting look like a fresh toggle on the next call,
    // which resets the clock once more.
    wasEnabled = false;
    observedTick = Integer.MIN_VALUE;
    observedPartial = -1.0F;
    cachedPhase = 0.0F;
  }

  public static boolean initialized() {
    return CLOCK.initialized();
  }
}
