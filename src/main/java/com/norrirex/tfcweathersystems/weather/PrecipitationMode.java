/*
 * Lists precipitation states; only RAIN and SNOW count as precipitating.
 */
package com.norrirex.tfcweathersystems.weather;

public enum PrecipitationMode {
    PASS_THROUGH,
    DRY,
    RAIN,
    SNOW;

    public boolean isPrecipitating() {
        return this == RAIN || this == SNOW;
    }
}
