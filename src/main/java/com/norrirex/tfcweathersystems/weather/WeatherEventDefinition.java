/*
 * Holds one configured primary weather event as an immutable record whose compact constructor
 * rejects out-of-range or non-finite values. Bit flags mark drought and blizzard kinds. A nested
 * record carries the burst and gap schedule, whose ranges are checked only when the schedule is
 * enabled.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Immutable primary-weather event definition. */
public record WeatherEventDefinition(
    ResourceLocation id,
    double chancePerRegionDay,
    double durationMinDays,
    double durationMaxDays,
    float precipitationMin,
    float precipitationMax,
    int cooldownDays,
    float radiusScale,
    int flags,
    IntermittentSettings intermittent
) {
    /**
     * Accepted ranges: chance in [0, 1], duration from 0.05 to 30 days, precipitation within [0,
     * 1], cooldown from 0 to 120 days, and radius scale from 0.25 to 2. Each maximum must be at
     * least its minimum.
     */
    public WeatherEventDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(intermittent, "intermittent");
        // The isFinite checks are needed because NaN fails every comparison and would otherwise
        // pass.
        if (!Double.isFinite(chancePerRegionDay) || chancePerRegionDay < 0.0D || chancePerRegionDay > 1.0D) {
            throw new IllegalArgumentException("Event chance must be in [0, 1]");
        }
        if (!Double.isFinite(durationMinDays) || !Double.isFinite(durationMaxDays)
            || durationMinDays < 0.05D || durationMaxDays > 30.0D || durationMaxDays < durationMinDays) {
            throw new IllegalArgumentException("Event duration range is invalid");
        }
        if (!Float.isFinite(precipitationMin) || !Float.isFinite(precipitationMax)
            || precipitationMin < 0.0F || precipitationMax > 1.0F || precipitationMax < precipitationMin) {
            throw new IllegalArgumentException("Precipitation range is invalid");
        }
        if (cooldownDays < 0 || cooldownDays > 120 || !Float.isFinite(radiusScale)
            || radiusScale < 0.25F || radiusScale > 2.0F) {
            throw new IllegalArgumentException("Cooldown and radius scale are invalid");
        }
    }

    /** Bit 0 of the flags marks a drought. */
    public boolean isDrought() {
        return (flags & 1) != 0;
    }

    /** Bit 1 of the flags marks a blizzard. */
    public boolean isBlizzard() {
        return (flags & 2) != 0;
    }

    /**
     * Intermittent only when the nested schedule is enabled.
     */
    public boolean isIntermittent() {
        return intermittent.enabled();
    }

    /** Burst and gap schedule parameters for one primary event definition. */
    public record IntermittentSettings(
        boolean enabled,
        double burstMinMinutes,
        double burstMaxMinutes,
        double gapMinMinutes,
        double gapMaxMinutes,
        int burstCountMin,
        int burstCountMax
    ) {
        /**
         * Disabled, so its all-zero ranges pass validation.
         */
        public static final IntermittentSettings NONE = new IntermittentSettings(false, 0.0D, 0.0D, 0.0D, 0.0D, 0, 0);

        public IntermittentSettings {
            // When enabled, bursts must last 0.25 to 30 minutes, gaps 0 to 30 minutes, and counts
            // 1 to 64, each with its maximum at least its minimum.
            if (enabled && (!Double.isFinite(burstMinMinutes) || !Double.isFinite(burstMaxMinutes)
                || !Double.isFinite(gapMinMinutes) || !Double.isFinite(gapMaxMinutes)
                || burstMinMinutes < 0.25D || burstMaxMinutes > 30.0D || burstMaxMinutes < burstMinMinutes
                || gapMinMinutes < 0.0D || gapMaxMinutes > 30.0D || gapMaxMinutes < gapMinMinutes
                || burstCountMin <= 0 || burstCountMax > 64 || burstCountMax < burstCountMin)) {
                throw new IllegalArgumentException("Intermittent schedule range is invalid");
            }
        }
    }
}
