/*
 * User cloud configuration: global toggles, distance and coverage controls, per-family settings
 * and fair-weather modulation. The compact constructor checks every range and stores an
 * unmodifiable EnumMap copy holding an entry for every CloudFamily, so family() and active()
 * always find settings. fairCoverageAt scales the base fair coverage by
 * CloudFairWeather.multiplier for a seed and calendar tick, and active reports whether any family
 * could produce cloud.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public record CloudSettings(
    boolean enabled,
    boolean mountainInteraction,
    boolean interiorFog,
    boolean lightning,
    int horizonBlocks,
    double fairCoverage,
    double droughtMultiplier,
    int frontExtensionBlocks,
    int mountainSpreadBlocks,
    double mountainExpansion,
    double coreVisibilityBlocks,
    Map<CloudFamily, CloudFamilySettings> families,
    CloudFairWeather.Settings fairWeather) {
    /**
     * DEFAULTS is created before ORDER is assigned. This works because the constructor and
     * defaults() read CloudFamily.values() directly, and only active() reads ORDER.
     */
    public static final CloudSettings DEFAULTS = defaults();
    private static final CloudFamily[] ORDER = CloudFamily.values();

    /**
     * Settings built without fair-weather data get CloudFairWeather.Settings.DISABLED.
     */
    public CloudSettings(boolean enabled, boolean mountainInteraction, boolean interiorFog, boolean lightning,
        int horizonBlocks, double fairCoverage, double droughtMultiplier, int frontExtensionBlocks,
        int mountainSpreadBlocks, double mountainExpansion, double coreVisibilityBlocks,
        Map<CloudFamily, CloudFamilySettings> families) {
        this(enabled, mountainInteraction, interiorFog, lightning, horizonBlocks, fairCoverage, droughtMultiplier,
            frontExtensionBlocks, mountainSpreadBlocks, mountainExpansion, coreVisibilityBlocks, families,
            CloudFairWeather.Settings.DISABLED);
    }

    public CloudSettings {
        Objects.requireNonNull(fairWeather, "fairWeather");
        if (horizonBlocks < 128
            || horizonBlocks > 1_024
            || frontExtensionBlocks < 0
            || frontExtensionBlocks > 256
            || mountainSpreadBlocks < 4
            || mountainSpreadBlocks > 128) {
            throw new IllegalArgumentException("Invalid cloud distance controls");
        }
        CloudFamilySettings.range(fairCoverage, 0.0, 1.0, "fairCoverage");
        CloudFamilySettings.range(droughtMultiplier, 0.0, 1.0, "droughtMultiplier");
        CloudFamilySettings.range(mountainExpansion, 1.0, 2.0, "mountainExpansion");
        CloudFamilySettings.range(coreVisibilityBlocks, 1.0, 64.0, "coreVisibilityBlocks");
        // The copy detaches the record from later changes to the caller's map. EnumMap rejects
        // null keys.
        EnumMap<CloudFamily, CloudFamilySettings> copy = new EnumMap<>(CloudFamily.class);
        copy.putAll(Objects.requireNonNull(families, "families"));
        // An EnumMap cannot hold duplicates, so matching the enum's length means every family is
        // present.
        if (copy.size() != CloudFamily.values().length) {
            throw new IllegalArgumentException("All cloud families require settings");
        }
        copy.values().forEach(Objects::requireNonNull);
        families = Collections.unmodifiableMap(copy);
    }

    public CloudFamilySettings family(CloudFamily family) {
        return families.get(Objects.requireNonNull(family));
    }

    /**
     * Capped at 1. With fairCoverage 0.35, a multiplier of 2 gives 0.7, and a multiplier of 4
     * gives 1.0.
     */
    public double fairCoverageAt(long seed, long calendarTick) {
        return Math.min(1.0, fairCoverage * CloudFairWeather.multiplier(fairWeather, seed, calendarTick));
    }

    public boolean active() {
        if (!enabled) {
            return false;
        }
        for (CloudFamily family : ORDER) {
            CloudFamilySettings settings = families.get(family);
            // A family counts if it is enabled with positive coverage and density, and it is
            // either a precipitation family or fairCoverage is above 0. With fairCoverage 0, only
            // precipitation families can make clouds active.
            if (settings.enabled() && settings.coverage() > 0.0 && settings.density() > 0.0
                && (family.precipitation() || fairCoverage > 0.0)) {
                return true;
            }
        }
        return false;
    }

    private static CloudSettings defaults() {
        EnumMap<CloudFamily, CloudFamilySettings> families = new EnumMap<>(CloudFamily.class);
        // Every CloudFamily constant must get an entry here, or construction fails the size check.
        families.put(CloudFamily.CUMULUS, new CloudFamilySettings(true, 0.12, 0.45, 256.0, 0.65, 1.0, 32.0));
        families.put(CloudFamily.ALTOCUMULUS, new CloudFamilySettings(true, 0.35, 0.70, 320.0, 0.35, 0.70, 24.0));
        families.put(CloudFamily.CIRRUS, new CloudFamilySettings(true, 0.75, 0.95, 512.0, 0.20, 0.50, 16.0));
        families.put(CloudFamily.NIMBOSTRATUS, new CloudFamilySettings(true, 0.12, 0.62, 768.0, 0.75, 1.0, 16.0));
        families.put(CloudFamily.CUMULONIMBUS, new CloudFamilySettings(true, 0.12, 0.85, 384.0, 1.0, 1.0, 24.0));
        return new CloudSettings(true, true, true, true, 1_024, 0.35, 0.05, 128, 32, 1.30, 2.0,
            families, CloudFairWeather.Settings.DEFAULTS);
    }
}
