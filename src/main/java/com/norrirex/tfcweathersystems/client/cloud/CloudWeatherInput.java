/*
 * Carries the per-sample weather that drives cloud evaluation: precipitation, drought, severe
 * development, drift, the solid ground top, windward banking and exposure. The compact constructor
 * requires the five fractions to lie in 0..1 and the drift and height values to be finite.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public record CloudWeatherInput(double precipitationCover, double droughtInfluence, double severeDevelopment,
                                double driftXBlocks, double driftZBlocks, double solidTopHeight,
                                double windwardBanking, double exposure) {
    public CloudWeatherInput {
        CloudFamilySettings.range(precipitationCover, 0.0D, 1.0D, "precipitationCover");
        CloudFamilySettings.range(droughtInfluence, 0.0D, 1.0D, "droughtInfluence");
        CloudFamilySettings.range(severeDevelopment, 0.0D, 1.0D, "severeDevelopment");
        CloudFamilySettings.range(windwardBanking, 0.0D, 1.0D, "windwardBanking");
        CloudFamilySettings.range(exposure, 0.0D, 1.0D, "exposure");
        if (!Double.isFinite(driftXBlocks) || !Double.isFinite(driftZBlocks) || !Double.isFinite(solidTopHeight)) {
            throw new IllegalArgumentException("Cloud drift and solid height must be finite");
        }
    }

    /**
     * Describes clear weather: no precipitation, drought, severe development, drift or banking,
     * with full exposure. Only the height of the solid top varies.
     */
    public static CloudWeatherInput fair(double solidTopHeight) {
        return new CloudWeatherInput(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, solidTopHeight, 0.0D, 1.0D);
    }
}
