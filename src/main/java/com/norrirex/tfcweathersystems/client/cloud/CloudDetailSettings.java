/*
 * Holds cloud detail settings whose strength must be finite and within 0–1 and scale finite and
 * within 32–512 blocks; otherwise construction throws.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public record CloudDetailSettings(boolean enabled, float strength, float scaleBlocks) {

    public static final CloudDetailSettings DEFAULTS = new CloudDetailSettings(true, 0.75F, 128F);

    public CloudDetailSettings {
        if (!Float.isFinite(strength) || strength < 0F || strength > 1F
                || !Float.isFinite(scaleBlocks) || scaleBlocks < 32F || scaleBlocks > 512F) {
            throw new IllegalArgumentException(
                    "Cloud detail strength must be 0–1 and scale must be 32–512 blocks");
        }
    }

    /**
     * A zero strength counts as inactive even when enabled.
     */
    public boolean active() {
        return enabled && strength > 0F;
    }

    /**
     * Checks the doubles before narrowing to float, so bad config values fail with this message.
     */
    public static CloudDetailSettings fromConfig(boolean enabled, double strength, double scale) {
        if (!Double.isFinite(strength) || strength < 0D || strength > 1D
                || !Double.isFinite(scale) || scale < 32D || scale > 512D) {
            throw new IllegalArgumentException("Invalid cloud detail configuration");
        }
        return new CloudDetailSettings(enabled, (float) strength, (float) scale);
    }
}
