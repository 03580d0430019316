/*
 * Immutable result of sampling clouds at one point: a density and three colour channels, each
 * checked to lie in 0..1, plus the family that dominates there.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public record CloudSample(float density, float red, float green, float blue, CloudFamily dominantFamily) {
    public static final CloudSample EMPTY = new CloudSample(0.0F, 0.0F, 0.0F, 0.0F, null);

    public CloudSample {
        CloudFamilySettings.range(density, 0.0, 1.0, "cloud density");
        CloudFamilySettings.range(red, 0.0, 1.0, "cloud red");
        CloudFamilySettings.range(green, 0.0, 1.0, "cloud green");
        CloudFamilySettings.range(blue, 0.0, 1.0, "cloud blue");
        // Only a zero-density sample, such as EMPTY, may leave the family null.
        if (density > 0.0F && dominantFamily == null) {
            throw new IllegalArgumentException("A visible cloud requires a family");
        }
    }
}
