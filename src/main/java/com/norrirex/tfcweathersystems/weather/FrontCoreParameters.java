/*
 * Holds validated front core settings. The constructor rejects counts outside 1..8, a background
 * outside 0..1 and speeds outside 0..128, including non-finite values.
 */
package com.norrirex.tfcweathersystems.weather;

public record FrontCoreParameters(boolean enabled, int count, float background,
                                  float relativeSpeedPerDay) {
    /**
     * Disabled, so FrontCoreField.density returns 1 whatever the other values are.
     */
    public static final FrontCoreParameters UNIFORM =
            new FrontCoreParameters(false, 1, 1.0F, 0.0F);

    public FrontCoreParameters {
        if (count < 1 || count > 8 || !Float.isFinite(background) || background < 0.0F
                || background > 1.0F || !Float.isFinite(relativeSpeedPerDay)
                || relativeSpeedPerDay < 0.0F || relativeSpeedPerDay > 128.0F) {
            throw new IllegalArgumentException("Invalid front core parameters");
        }
    }
}
