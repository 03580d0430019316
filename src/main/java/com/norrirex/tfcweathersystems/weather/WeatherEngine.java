/*
 * Picks, for one position and calendar tick, the weather front that governs local weather and
 * turns it into a WeatherSnapshot. resolve walks the supplied descriptors once. Wind-only fronts
 * compete by wind magnitude, fog fronts fold into a minimum visibility, and other fronts must pass
 * a seeded climate gate and then compete by score. The winning front then sets the precipitation
 * mode, intensity, temperature offset, fog and storm flags. The event registry and transition
 * durations are fixed at construction from the config snapshot.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Deterministic weather prediction from already resolved descriptors and explicit climate input. */
public final class WeatherEngine {
    /**
     * Formation multipliers are divided by this before the gate comparison: a multiplier of 0.9
     * gives a threshold of 0.5, and 1.8 or more clamps to 1.
     */
    private static final double FORMATION_SUPERSET_MULTIPLIER = 1.8D;
    /**
     * Rate passed when converting configured default-cycle seconds into calendar-tick transition
     * durations.
     */
    private static final long DEFAULT_CALENDAR_TICKS_PER_DEFAULT_MINUTE = 1_000L;
    private final ServerConfigSnapshot config;
    private final WeatherEventRegistry registry;
    private final long temperatureTransitionInCalendarTicks;
    private final long temperatureTransitionOutCalendarTicks;

    /** Builds an engine with default-cycle transition durations. */
    public WeatherEngine(ServerConfigSnapshot config) {
        // Delegates to the explicit constructor with both durations converted at the default rate.
        this(
            config,
            WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
                config.temperature().transitionInDefaultSeconds(),
                DEFAULT_CALENDAR_TICKS_PER_DEFAULT_MINUTE
            ),
            WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
                config.temperature().transitionOutDefaultSeconds(),
                DEFAULT_CALENDAR_TICKS_PER_DEFAULT_MINUTE
            )
        );
    }

    /** Builds an engine with explicit world-calendar temperature transition durations. */
    public WeatherEngine(ServerConfigSnapshot config, long temperatureTransitionInCalendarTicks,
        long temperatureTransitionOutCalendarTicks) {
        this.config = config;
        // Building the registry throws IllegalArgumentException when the config repeats an event
        // ID, so a bad config fails here.
        this.registry = new WeatherEventRegistry(config.primaryEvents(), config.windEvents());
        // Negative durations are clamped to zero.
        this.temperatureTransitionInCalendarTicks = Math.max(0L, temperatureTransitionInCalendarTicks);
        this.temperatureTransitionOutCalendarTicks = Math.max(0L, temperatureTransitionOutCalendarTicks);
    }

    /** Resolves the weather snapshot at a position from the given descriptors and climate sample. */
    public WeatherSnapshot resolve(BlockPos position, long calendarTick, WeatherClimateSample climate,
        Collection<WeatherFrontDescriptor> descriptors) {
        // Region of the query position, stored in every snapshot this method returns.
        RegionKey queryRegion = RegionKey.containing(position, config.simulation().regionSizeBlocks());
        WeatherFrontDescriptor primary = null;
        // Starts below any non-negative score, so the first accepted front with such a score takes
        // the slot.
        double primaryScore = -1.0D;
        WeatherFrontDescriptor strongestWind = null;
        float customWindMagnitude = 0.0F;
        // Infinity means no fog; every fog source is folded in with Math.min.
        float fogVisibility = Float.POSITIVE_INFINITY;
        for (WeatherFrontDescriptor descriptor : descriptors) {
            float influence = descriptor.influenceAt(position, calendarTick);
            // Fronts with no influence here are skipped entirely, so they add no wind or fog
            // either.
            if (influence <= 0.0F) {
                continue;
            }
            if (descriptor.isWindOnly()) {
                // A non-forced wind-only front is kept only when its gate draw is below
                // clamp(terrainMultiplier / 1.5); for example, a multiplier of 0.75 gives a
                // threshold of 0.5.
                if (!descriptor.forced() && gate(descriptor)
                    >= FrontGeometry.clamp(climate.terrainWindProbabilityMultiplier() / 1.5D, 0.0D, 1.0D)) {
                    continue;
                }
                float wind = descriptor.windMagnitudeAt(position, calendarTick);
                // The comparison is strict, so on equal magnitudes the earlier descriptor in
                // iteration order keeps the slot.
                if (wind > customWindMagnitude) {
                    customWindMagnitude = wind;
                    strongestWind = descriptor;
                }
                continue;
            }
            if (descriptor.isFog()) {
                // Fog fronts never become primary; a rejected fog returns infinity, which leaves
                // the minimum unchanged.
                float visibility = resolveFogVisibility(descriptor, position, calendarTick, climate);
                fogVisibility = Math.min(fogVisibility, visibility);
                continue;
            }
            if (!formationAccepted(descriptor, climate)) {
                continue;
            }
            // Droughts score with a factor of 1; other fronts use their intensity floored at the
            // mechanical threshold.
            float normalized = descriptor.isDrought() ? 1.0F
                : Math.max(descriptor.intensityAt(position, calendarTick), config.intensity().mechanicalThreshold());
            double severity = 1.0D + descriptor.intensityMax();
            // Example: influence 0.5, intensity 0.4 and intensityMax 0.6 give 0.5 × 0.4 × 1.6 =
            // 0.32, assuming the threshold is at most 0.4.
            double score = influence * normalized * severity;
            // Equal scores go to the smaller ID compared as unsigned, so the winner does not
            // depend on collection order.
            if (score > primaryScore || (score == primaryScore && primary != null
                && Long.compareUnsigned(descriptor.id(), primary.id()) < 0)) {
                primary = descriptor;
                primaryScore = score;
            }
        }
        boolean blizzardEligible = primary != null && primary.isBlizzard()
            && climate.baseTemperature() <= config.blizzard().eligibilityBaseTemperatureCelsius();
        // The primary front's own wind competes with wind-only fronts; blizzards use a wind floor
        // taken from the config.
        if (primary != null && (primary.isBlizzard() || primary.windMax() > 0.0F)) {
            float primaryWind = primary.isBlizzard()
                ? primary.blizzardWindMagnitudeAt(position, calendarTick, config.blizzard().minimumWindMagnitude())
                : primary.windMagnitudeAt(position, calendarTick);
            if (primaryWind > customWindMagnitude) {
                customWindMagnitude = primaryWind;
                strongestWind = primary;
            }
        }
        WindResult wind = resolveWind(climate, customWindMagnitude, strongestWind);
        // With no primary front, the snapshot names the strongest wind front, if any, with
        // pass-through precipitation, zero intensity and offset, and no storm flags.
        if (primary == null) {
            return new WeatherSnapshot(
                calendarTick,
                strongestWind == null ? 0L : strongestWind.id(),
                strongestWind == null ? WeatherSnapshot.NONE : strongestWind.type(),
                PrecipitationMode.PASS_THROUGH,
                0.0F,
                0.0F,
                wind.magnitude(),
                wind.directionX(),
                wind.directionZ(),
                fogVisibility,
                false,
                false,
                strongestWind == null ? 0L : strongestWind.seed(),
                strongestWind == null ? 0.0F : strongestWind.influenceAt(position, calendarTick),
                queryRegion
            );
        }
        float influence = primary.influenceAt(position, calendarTick);
        float strength = primary.strengthAt(position, calendarTick);
        // Blends influence with how far the tick is from the front's start and end, using the in
        // and out durations.
        float temperatureTransitionStrength = WeatherTemperatureResolver.transitionStrength(
            influence,
            calendarTick,
            primary.startCalendarTick(),
            primary.endCalendarTick(),
            this.temperatureTransitionInCalendarTicks,
            this.temperatureTransitionOutCalendarTicks
        );
        // Non-intermittent fronts count as always bursting; intermittent ones precipitate only
        // while their schedule is active.
        boolean inIntermittentBurst = !primary.isIntermittent()
            || primary.intermittent().isActive(primary.startCalendarTick(), calendarTick);
        float intensity;
        PrecipitationMode precipitation;
        float temperatureOffset;
        if (primary.isDrought() || !inIntermittentBurst) {
            intensity = 0.0F;
            precipitation = PrecipitationMode.DRY;
            temperatureOffset = 0.0F;
        } else {
            float resolvedIntensity = primary.intensityAt(position, calendarTick);
            // A blizzard front that is too warm for blizzard eligibility uses its warm-rain
            // intensity instead.
            if (primary.isBlizzard() && !blizzardEligible) {
                resolvedIntensity = primary.warmBlizzardRainIntensityAt(position, calendarTick);
            }
            intensity = Math.min(1.0F, resolvedIntensity);
            // Intensity below the mechanical threshold is treated as dry, with no temperature
            // offset.
            if (intensity < config.intensity().mechanicalThreshold()) {
                precipitation = PrecipitationMode.DRY;
                temperatureOffset = 0.0F;
            } else {
                temperatureOffset = WeatherTemperatureResolver.offset(
                    climate.baseTemperature(), temperatureTransitionStrength, blizzardEligible, config.temperature());
                float effectiveTemperature = climate.baseTemperature() + temperatureOffset;
                // Example: a base of 2 °C with an offset of -3 gives -1 °C, which is snow when the
                // snow threshold is 0.
                precipitation = blizzardEligible || effectiveTemperature <= config.temperature().snowTypeThresholdCelsius()
                    ? PrecipitationMode.SNOW : PrecipitationMode.RAIN;
            }
        }
        // Eligibility alone is not enough: a burst gap or sub-threshold intensity leaves
        // precipitation DRY and the flag false.
        boolean blizzard = blizzardEligible && precipitation == PrecipitationMode.SNOW;
        if (blizzard) {
            fogVisibility = Math.min(fogVisibility,
                FogVisibilityCurve.visibility(strength, config.fog().weakVisibilityBlocks(), config.blizzard().visibilityBlocks()));
        } else if (precipitation.isPrecipitating()) {
            // Only existing fog dissolves; the fraction grows from the current burst's start over
            // at least one tick. For example, 250 ticks into a 1,000-tick dissolve gives 0.25.
            if (Float.isFinite(fogVisibility)) {
                long burstOffset = primary.intermittent().activeBurstStartOffset(primary.startCalendarTick(), calendarTick);
                long precipitationStart = primary.startCalendarTick() + Math.max(0L, burstOffset);
                long dissolveTicks = Math.max(1L, config.fog().precipitationDissolveCalendarTicks());
                float dissolve = (float) FrontGeometry.clamp((double) (calendarTick - precipitationStart) / dissolveTicks, 0.0D, 1.0D);
                fogVisibility = FogVisibilityCurve.dissolve(fogVisibility, dissolve);
            }
            if (precipitation == PrecipitationMode.SNOW) {
                // Snowfall adds its own visibility cap, which depends on intensity.
                fogVisibility = Math.min(fogVisibility, FogVisibilityCurve.snowfallVisibility(intensity));
            }
        }
        // A severe thunderstorm needs rain with both intensity and the resolved wind at or above
        // their activation values.
        boolean severeThunderstorm = !blizzard && precipitation == PrecipitationMode.RAIN
            && intensity >= config.thunderstorm().activationPrecipitation()
            && wind.magnitude() >= config.thunderstorm().activationWind();
        return new WeatherSnapshot(
            calendarTick,
            primary.id(),
            primary.type(),
            precipitation,
            intensity,
            temperatureOffset,
            wind.magnitude(),
            wind.directionX(),
            wind.directionZ(),
            fogVisibility,
            severeThunderstorm,
            blizzard,
            primary.seed(),
            influence,
            queryRegion
        );
    }

    /** Returns currently affecting descriptors in deterministic descriptor-ID order. */
    public List<WeatherFrontDescriptor> relevantDescriptors(BlockPos position, long calendarTick,
        Collection<WeatherFrontDescriptor> descriptors) {
        // Keeps descriptors with positive influence at this position and tick, sorted by ID.
        return descriptors.stream()
            .filter(descriptor -> descriptor.influenceAt(position, calendarTick) > 0.0F)
            .sorted(Comparator.comparingLong(WeatherFrontDescriptor::id))
            .toList();
    }

    /** Evaluates one descriptor against climate weights without applying local influence. */
    public boolean isFormationAccepted(WeatherFrontDescriptor descriptor, WeatherClimateSample climate,
        BlockPos position, long calendarTick) {
        // Forced fronts are accepted before any check; influence is never consulted here, unlike
        // in resolve.
        if (descriptor.forced()) {
            return true;
        }
        if (descriptor.isWindOnly()) {
            return gate(descriptor) < FrontGeometry.clamp(climate.terrainWindProbabilityMultiplier() / 1.5D, 0.0D, 1.0D);
        }
        if (descriptor.isFog()) {
            // Fog acceptance also includes the time-of-day cutoff, so the result depends on
            // calendarTick.
            return Float.isFinite(resolveFogVisibility(descriptor, position, calendarTick, climate));
        }
        return formationAccepted(descriptor, climate);
    }

    /**
     * Accepts a non-forced front only if its type has a registered primary definition and its gate
     * draw is below clamp(multiplier / 1.8).
     */
    private boolean formationAccepted(WeatherFrontDescriptor descriptor, WeatherClimateSample climate) {
        if (descriptor.forced()) {
            return true;
        }
        WeatherEventDefinition definition = registry.primary(descriptor.type()).orElse(null);
        if (definition == null) {
            return false;
        }
        double multiplier = ClimateFormationWeights.primaryMultiplier(definition, climate, config);
        return gate(descriptor) < FrontGeometry.clamp(multiplier / FORMATION_SUPERSET_MULTIPLIER, 0.0D, 1.0D);
    }

    private float resolveFogVisibility(WeatherFrontDescriptor descriptor, BlockPos position, long calendarTick,
        WeatherClimateSample climate) {
        // Forced fog skips both the climate gate and the time-of-day cutoff.
        if (descriptor.forced()) {
            return FogVisibilityCurve.visibility(
                descriptor.strengthAt(position, calendarTick),
                config.fog().weakVisibilityBlocks(),
                config.fog().strongVisibilityBlocks()
            );
        }
        double multiplier = ClimateFormationWeights.fogMultiplier(climate, config);
        if (gate(descriptor) >= FrontGeometry.clamp(multiplier / FORMATION_SUPERSET_MULTIPLIER, 0.0D, 1.0D)) {
            return Float.POSITIVE_INFINITY;
        }
        // floorMod keeps the tick of day in [0, 24000) even for negative calendar ticks.
        long dayTick = Math.floorMod(calendarTick, 24_000L);
        // The factor is 1 at or below the cold boundary and 0 at or above warm suppression; with
        // bounds of 0 and 10 °C, a base of 5 gives 0.5. The divisor never drops below 0.001.
        double coldFactor = 1.0D - FrontGeometry.clamp(
            (climate.baseTemperature() - config.fog().coldBoundaryCelsius())
                / Math.max(0.001D, config.fog().warmSuppressionCelsius() - config.fog().coldBoundaryCelsius()), 0.0D, 1.0D);
        // Example: a warm end hour of 8, a cold end hour of 10 and a factor of 0.5 give hour 9, so
        // fog clears after tick 9000.
        double endHour = config.fog().warmEndHour() + (config.fog().coldEndHour() - config.fog().warmEndHour()) * coldFactor;
        if (dayTick > endHour * 1_000.0D) {
            return Float.POSITIVE_INFINITY;
        }
        return FogVisibilityCurve.visibility(
            descriptor.strengthAt(position, calendarTick),
            config.fog().weakVisibilityBlocks(),
            config.fog().strongVisibilityBlocks()
        );
    }

    /**
     * The magnitude is the larger of the base and custom winds, capped at 1. Direction comes from
     * the base wind when it is non-zero, otherwise from the source front's trajectory, otherwise
     * zero.
     */
    private static WindResult resolveWind(WeatherClimateSample climate, float customMagnitude,
        WeatherFrontDescriptor source) {
        float baseMagnitude = climate.baseWindMagnitude();
        float magnitude = Math.max(baseMagnitude, customMagnitude);
        // A near-zero magnitude returns a zero vector, so the divisions below never run on zero.
        if (magnitude <= 0.000001F) {
            return new WindResult(0.0F, 0.0F, 0.0F);
        }
        if (baseMagnitude > 0.000001F) {
            return new WindResult(
                Math.min(1.0F, magnitude),
                climate.baseWindX() / baseMagnitude,
                climate.baseWindZ() / baseMagnitude
            );
        }
        return new WindResult(
            Math.min(1.0F, magnitude),
            source == null ? 0.0F : source.trajectoryDirectionX(),
            source == null ? 0.0F : source.trajectoryDirectionZ()
        );
    }

    /**
     * One draw per seed, shared by the wind, primary and fog gates, so a descriptor gets the same
     * draw in every check.
     */
    private static double gate(WeatherFrontDescriptor descriptor) {
        return ProceduralSchedule.random(descriptor.seed(), 31);
    }

    private record WindResult(float magnitude, float directionX, float directionZ) {
    }
}
