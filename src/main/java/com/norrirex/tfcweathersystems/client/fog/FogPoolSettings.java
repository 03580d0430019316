/*
 * Valley fog pool options; the constructor throws IllegalArgumentException unless the horizontal
 * scale is 32 to 256 and the upper feather is 1 to 64.
 */
package com.norrirex.tfcweathersystems.client.fog;

public record FogPoolSettings(boolean enabled, int horizontalScale, int upperFeather) {
    public static final FogPoolSettings DEFAULT = new FogPoolSettings(true, 96, 16);

    public FogPoolSettings {
        if (horizontalScale < 32 || horizontalScale > 256 || upperFeather < 1 || upperFeather > 64) {
            throw new IllegalArgumentException("Invalid valley fog pool settings");
        }
    }
}
