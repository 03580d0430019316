/*
 * Holds the bounded settings for temporal cloud ray marching: step counts for each sampling
 * profile, a frame limit, depth and opacity tolerances, light spacing, feature flags and a
 * resolution factor. The shorter constructors each chain down to the thirteen-argument canonical
 * constructor and fill in defaults, so every instance, DEFAULTS included, passes the same range
 * check. steps and skyScale pick profile-specific values by comparing against
 * CloudRaySampling.Profile.BALANCED.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public record CloudTemporalSettings(boolean enabled, int balancedSteps, int qualitySteps, int maximumFrames,
                                    boolean conservativeSupport, boolean occludedLighting, double depthTolerance,
                                    double opacityTolerance, double lightSpacingBlocks, boolean macroCache,
                                    boolean spatialReconstruction, boolean refineRejected,
                                    double balancedResolutionFactor) {
    /**
     * Built through the ten-argument constructor, so spatialReconstruction and refineRejected come
     * out true and balancedResolutionFactor comes out 0.6.
     */
    public static final CloudTemporalSettings DEFAULTS = new CloudTemporalSettings(
            true, 64, 128, 8, true, true, 0.05D, 0.15D, 64.0D,
            true
    );

    /**
     * Fills balancedResolutionFactor with 0.6.
     */
    public CloudTemporalSettings(boolean enabled, int balancedSteps, int qualitySteps, int maximumFrames,
                                 boolean conservativeSupport,
                                 boolean occludedLighting, double depthTolerance, double opacityTolerance,
                                 double lightSpacingBlocks, boolean macroCache, boolean spatialReconstruction,
                                 boolean refineRejected) {
        this(enabled, balancedSteps, qualitySteps, maximumFrames, conservativeSupport,
                occludedLighting, depthTolerance, opacityTolerance, lightSpacingBlocks, macroCache,
                spatialReconstruction, refineRejected, 0.6D);
    }

    /**
     * Turns both spatialReconstruction and refineRejected on.
     */
    public CloudTemporalSettings(boolean enabled, int balancedSteps, int qualitySteps, int maximumFrames,
                                 boolean conservativeSupport,
                                 boolean occludedLighting, double depthTolerance, double opacityTolerance,
                                 double lightSpacingBlocks, boolean macroCache) {
        this(enabled, balancedSteps, qualitySteps, maximumFrames, conservativeSupport,
                occludedLighting, depthTolerance, opacityTolerance, lightSpacingBlocks, macroCache, true, true);
    }

    /**
     * Supplies a light spacing of 64 blocks and turns the macro cache on, then continues down the
     * chain of constructors.
     */
    public CloudTemporalSettings(boolean enabled, int balancedSteps, int qualitySteps, int maximumFrames,
                                 boolean conservativeSupport,
                                 boolean occludedLighting, double depthTolerance, double opacityTolerance) {
        this(enabled, balancedSteps, qualitySteps, maximumFrames, conservativeSupport,
                occludedLighting, depthTolerance, opacityTolerance, 64.0D, true);
    }

    /**
     * Canonical constructor and the only place values are validated. balancedSteps must be
     * 16..160, qualitySteps must be at least balancedSteps and at most 512, and maximumFrames must
     * be 1..8. The doubles must be finite, with depth tolerance 0.005..0.2, opacity tolerance
     * 0.01..0.3, light spacing 0..64 and the resolution factor 0.5..1. Any breach throws before a
     * field is set.
     */
    public CloudTemporalSettings(boolean enabled, int balancedSteps, int qualitySteps,
                                 int maximumFrames, boolean conservativeSupport, boolean occludedLighting,
                                 double depthTolerance, double opacityTolerance, double lightSpacingBlocks,
                                 boolean macroCache, boolean spatialReconstruction, boolean refineRejected,
                                 double balancedResolutionFactor) {
        if (balancedSteps < 16 || balancedSteps > 160
                || qualitySteps < balancedSteps || qualitySteps > 512
                || maximumFrames < 1 || maximumFrames > 8
                || !Double.isFinite(depthTolerance) || depthTolerance < 0.005D || depthTolerance > 0.2D
                || !Double.isFinite(opacityTolerance) || opacityTolerance < 0.01D || opacityTolerance > 0.3D
                || !Double.isFinite(lightSpacingBlocks) || lightSpacingBlocks < 0.0D
                || lightSpacingBlocks > 64.0D
                || !Double.isFinite(balancedResolutionFactor) || balancedResolutionFactor < 0.5D
                || balancedResolutionFactor > 1.0D) {
            throw new IllegalArgumentException("Invalid bounded cloud temporal settings");
        }
        this.enabled = enabled;
        this.balancedSteps = balancedSteps;
        this.qualitySteps = qualitySteps;
        this.maximumFrames = maximumFrames;
        this.conservativeSupport = conservativeSupport;
        this.occludedLighting = occludedLighting;
        this.depthTolerance = depthTolerance;
        this.opacityTolerance = opacityTolerance;
        this.lightSpacingBlocks = lightSpacingBlocks;
        this.macroCache = macroCache;
        this.spatialReconstruction = spatialReconstruction;
        this.refineRejected = refineRejected;
        this.balancedResolutionFactor = balancedResolutionFactor;
    }

    public int steps(CloudRaySampling.Profile profile) {
        // Only BALANCED selects balancedSteps. Every other value, including null, gets
        // qualitySteps.
        return profile == CloudRaySampling.Profile.BALANCED ? balancedSteps : qualitySteps;
    }

    public double skyScale(CloudRaySampling.Profile profile, double configured) {
        // The configured scale is checked on every call, whatever the profile.
        if (!Double.isFinite(configured) || configured < 0.25D || configured > 1.0D) {
            throw new IllegalArgumentException("Sky scale must be0.25..1");
        }
        // Shrinks only for BALANCED with spatial reconstruction on, floored at 0.25. With factor
        // 0.6, a configured 0.8 gives 0.48, while 0.3 gives 0.18 and is raised to 0.25.
        return profile == CloudRaySampling.Profile.BALANCED && spatialReconstruction
                ? Math.max(0.25D, configured * balancedResolutionFactor) : configured;
    }
}
