/*
 * Resolves the weather a client sees at one block from a snapshot of synchronized weather fronts,
 * suppression zones, settings and a tile-limited temperature correction. The snapshot lists are
 * copied when the record is built. Exchange holds the snapshot currently in use, and a replacement
 * must carry a higher revision. resolve first asks primaryAt for the strongest
 * temperature-affecting front. It then scans the fog and directional-wind descriptors separately
 * and combines everything into wind, visibility, thunder and blizzard results. The
 * requiresTemperature* methods answer more cheaply whether a block needs a per-position
 * temperature pass at all.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.network.NetworkCloudSettings;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.network.NetworkWeatherSettings;
import com.norrirex.tfcweathersystems.network.WeatherDebugPayload;
import com.norrirex.tfcweathersystems.persistence.SuppressionZone;
import com.norrirex.tfcweathersystems.weather.FogVisibilityCurve;
import com.norrirex.tfcweathersystems.weather.IntensityCurve;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// Descriptor flag bits: 1 drought, 2 blizzard candidate, 4 intermittent bursts, 8 fog, 256 directional wind.
public record ClientWeatherReadView(
    long revision,
    long climateEpoch,
    ClientLevel level,
    ResourceLocation dimension,
    long sequence,
    long profileId,
    long profileHash,
    List<NetworkWeatherDescriptor> descriptors,
    List<SuppressionZone> suppressionZones,
    NetworkWeatherSettings settings,
    NetworkCloudSettings clouds,
    ClientCalendarAnchor.ReadView calendar,
    long calendarTick,
    int daysInMonth,
    ClientWeatherInterpolator.ReadView correction,
    int correctionTileX,
    int correctionTileZ,
    int correctionTileSize,
    boolean descriptorDesynchronized,
    long visualRevision,
    WeatherDebugPayload debug
) {
    /**
     * List.copyOf rejects a null list or null elements, so both lists are non-null after
     * construction. The tile size must be at least 1 because it is the divisor in Math.floorDiv;
     * zero would throw ArithmeticException during correction checks.
     */
    public ClientWeatherReadView {
        descriptors = List.copyOf(descriptors);
        suppressionZones = List.copyOf(suppressionZones);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(clouds);
        Objects.requireNonNull(calendar);
        Objects.requireNonNull(correction);
        if (descriptors.size() > 32
            || daysInMonth < 1
            || correctionTileSize < 1) {
            throw new IllegalArgumentException("Invalid bounded client read view");
        }
    }

    /**
     * The null dimension makes resolve return pass-through and primaryAt return NONE, so this view
     * never produces weather. The Integer.MIN_VALUE tile coordinates leave the correction tile
     * effectively unreachable for ordinary block coordinates.
     */
    public static ClientWeatherReadView empty(long revision) {
        return new ClientWeatherReadView(
            revision, revision, null, null, -1L, 0L, 0L, List.of(), List.of(),
            NetworkWeatherSettings.DEFAULT, NetworkCloudSettings.DISABLED,
            new ClientCalendarAnchor.ReadView(0L, false), 0L, 8,
            new ClientWeatherInterpolator().readView(),
            Integer.MIN_VALUE, Integer.MIN_VALUE, 64, false, 0L, null);
    }

    /**
     * A volatile single slot, so a thread calling read sees the most recently published view
     * reference. It starts at revision 0, so the first publish needs revision 1 or higher.
     */
    public static final class Exchange {
        private volatile ClientWeatherReadView current = empty(0L);

        public ClientWeatherReadView read() {
            return current;
        }

        public void publish(ClientWeatherReadView next) {
            Objects.requireNonNull(next);
            // Example: with revision 5 current, publishing 5 or 4 throws, while 6 is accepted.
            if (next.revision <= current.revision) {
                throw new IllegalArgumentException("Client revision must advance");
            }
            current = next;
        }
    }

    /**
     * Without geometry, each descriptor's influence is computed directly from the descriptor.
     */
    public boolean requiresTemperatureResolution(BlockPos position, long localCalendarTick) {
        return requiresTemperatureResolution(position, localCalendarTick, null);
    }

    /**
     * Suppression zones and formation acceptance are not checked here. This can therefore return
     * true for a block where primaryAt later yields NONE.
     */
    public boolean requiresTemperatureResolution(
        BlockPos position,
        long localCalendarTick,
        TemperatureFrontGeometry geometry) {
        // The local tick is mapped through the calendar anchor before it is compared against
        // descriptor start and end ticks.
        long calendarTick = calendar.serverTick(localCalendarTick);
        // The correction tile is checked before the dimension, sync and enable checks, so a
        // matching tile returns true even when mechanics are off.
        if (requiresTemperatureCorrection(position)) {
            return true;
        }
        if (dimension == null || descriptorDesynchronized || !settings.weatherMechanicsEnabled()) {
            return false;
        }
        // prepare must run before the indexed influence lookups, since geometry.influence is
        // addressed by the descriptor's position in this list.
        if (geometry != null) {
            geometry.prepare(descriptors, calendarTick);
        }
        for (int index = 0; index < descriptors.size(); index++) {
            NetworkWeatherDescriptor descriptor = descriptors.get(index);
            // Fog and directional wind descriptors do not affect temperature.
            if (descriptor.hasFlag(8)
                || descriptor.hasFlag(256)) {
                continue;
            }
            // Influence is sampled at the block centre, hence the +0.5 on X and Z.
            float influence = geometry == null
                ? descriptor.influenceAt(position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick)
                : geometry.influence(index, position.getX() + 0.5D, position.getZ() + 0.5D);
            if (influence > 0.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tick is handed to descriptors unchanged here, unlike requiresTemperatureResolution,
     * which converts it through the calendar anchor.
     */
    public ClientWeatherSample resolve(BlockPos position, long calendarTick, BaseClimate baseClimate) {
        if (dimension == null || descriptorDesynchronized || !settings.weatherMechanicsEnabled()) {
            return ClientWeatherSample.passThrough(calendarTick);
        }
        // Suppression is computed once and shared. It makes primaryAt return NONE, and the loop
        // condition below skips every fog and wind descriptor.
        boolean suppressed = suppressedAt(position, calendarTick);
        PrimaryWeather primary = primaryAt(
            position, calendarTick, baseClimate, suppressed);
        NetworkWeatherDescriptor winner = primary.front();
        float winnerInfluence = primary.influence();
        float winnerIntensity = primary.intensity();
        float temperatureOffset = primary.temperatureOffset();
        float strength = primary.strength();
        PrecipitationMode precipitation = primary.precipitation();
        boolean blizzard = primary.blizzard();
        boolean blizzardCandidate = winner != null
            && winner.hasFlag(2);
        NetworkWeatherDescriptor windWinner = null;
        NetworkWeatherDescriptor fogWinner = null;
        float windMagnitude = 0.0F;
        float fogStrength = 0.0F;
        // Fog and wind winners are tracked independently. Strict > comparisons mean the earlier
        // descriptor in the list keeps a tie.
        for (int index = 0; !suppressed && index < descriptors.size(); index++) {
            NetworkWeatherDescriptor descriptor = descriptors.get(index);
            // Only fog and directional wind descriptors are considered here.
            if (!descriptor.hasFlag(8)
                && !descriptor.hasFlag(256)) {
                continue;
            }
            float influence = descriptor.influenceAt(
                position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
            if (influence <= 0.0F || !settings.formation().accepts(
                descriptor, baseClimate.averageRainfall(), baseClimate.instantRainfall(),
                baseClimate.temperature(), baseClimate.season(), calendarTick)) {
                continue;
            }
            if (descriptor.hasFlag(8)) {
                float fog = descriptor.strengthAt(
                    position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
                if (fog > fogStrength) {
                    fogStrength = fog;
                    fogWinner = descriptor;
                }
            } else {
                float magnitude = descriptor.windMagnitudeAt(
                    position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
                if (magnitude > windMagnitude) {
                    windMagnitude = magnitude;
                    windWinner = descriptor;
                }
            }
        }
        // The primary front can also supply wind. A blizzard candidate uses the blizzard
        // magnitude, which takes the configured minimum blizzard wind, and it replaces the wind
        // winner only if it is stronger.
        if (winner != null && (blizzardCandidate || winner.windMax() > 0.0F)) {
            float primaryWind = blizzardCandidate
                ? winner.blizzardWindMagnitudeAt(
                position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick,
                settings.blizzardMinimumWindMagnitude())
                : winner.windMagnitudeAt(
                position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
            if (primaryWind > windMagnitude) {
                windMagnitude = primaryWind;
                windWinner = winner;
            }
        }
        // Base climate wind acts as a floor and 1 as a cap. Example: base 0.3 and front 0.7 give
        // 0.7, while base 1.4 gives 1.0.
        windMagnitude = Math.min(1.0F, Math.max(baseClimate.windMagnitude(), windMagnitude));
        // Thunder needs non-blizzard rain meeting both the precipitation and wind activation
        // thresholds.
        boolean severe = !blizzard
            && precipitation == PrecipitationMode.RAIN
            && winnerIntensity >= settings.thunderActivationPrecipitation()
            && windMagnitude >= settings.thunderActivationWind();
        // A visibility of 0 means no fog limit; later steps combine limits with min only when a
        // limit already exists.
        float fogVisibility = fogWinner == null
            ? 0.0F
            : FogVisibilityCurve.visibility(
            fogStrength, settings.weakFogVisibility(), settings.strongFogVisibility());
        // Blizzard visibility is derived from the front's strength and tightens any fog limit.
        if (blizzard) {
            float blizzardVisibility = FogVisibilityCurve.visibility(
                strength, settings.weakFogVisibility(), settings.blizzardVisibility());
            fogVisibility = fogVisibility > 0.0F
                ? Math.min(fogVisibility, blizzardVisibility) : blizzardVisibility;
        } else if (precipitation.isPrecipitating() && winner != null) {
            // Fog dissolves as precipitation starts. Example: front start 1000 and burst offset
            // 200 give a precipitation start of 1200; with 400 dissolve ticks, tick 1400 gives
            // 0.5. A negative burst offset is treated as 0.
            if (fogVisibility > 0.0F) {
                long burstStart = winner.activeBurstStartOffset(calendarTick);
                long precipitationStart = winner.startCalendarTick()
                    + Math.max(0L, burstStart);
                float dissolve = Mth.clamp(
                    (float) (((double) calendarTick - precipitationStart)
                        / settings.fogPrecipitationDissolveCalendarTicks()),
                    0.0F, 1.0F);
                fogVisibility = FogVisibilityCurve.dissolve(
                    fogVisibility, dissolve);
                if (!Float.isFinite(fogVisibility)) {
                    fogVisibility = 0.0F;
                }
            }
            // Snowfall limits visibility by the winner's raw intensity; a non-finite result is
            // ignored rather than applied.
            if (precipitation == PrecipitationMode.SNOW) {
                float snowfallVisibility = FogVisibilityCurve.snowfallVisibility(
                    winnerIntensity);
                if (Float.isFinite(snowfallVisibility)) {
                    fogVisibility = fogVisibility > 0.0F
                        ? Math.min(fogVisibility, snowfallVisibility)
                        : snowfallVisibility;
                }
            }
        }
        // This final guard keeps any non-finite visibility from reaching the sample.
        if (!Float.isFinite(fogVisibility)) {
            fogVisibility = 0.0F;
        }
        // Fog winners never give the sample its identity, so a fog-only sample reports id 0 and
        // WeatherSnapshot.NONE.
        NetworkWeatherDescriptor identity = winner != null ? winner : windWinner;
        float windDirectionX;
        float windDirectionZ;
        // Base climate wind direction is normalised to unit length. When it is near zero, the
        // direction falls back to the wind winner's trajectory, then the identity front's
        // trajectory, then zero.
        if (baseClimate.windMagnitude() > 0.000001F) {
            windDirectionX = baseClimate.windX() / baseClimate.windMagnitude();
            windDirectionZ = baseClimate.windZ() / baseClimate.windMagnitude();
        } else {
            NetworkWeatherDescriptor direction = windWinner != null ? windWinner : identity;
            windDirectionX = direction == null ? 0.0F : direction.trajectoryDirectionX();
            windDirectionZ = direction == null ? 0.0F : direction.trajectoryDirectionZ();
        }
        // With no front, no wind and no fog, the sample is pass-through even though the mechanics
        // are enabled.
        if (identity == null && windMagnitude <= 0.000001F && fogWinner == null) {
            return ClientWeatherSample.passThrough(calendarTick);
        }
        // The reported influence is the primary winner's. For a wind-only identity it is computed
        // freshly at the block centre.
        return new ClientWeatherSample(
            calendarTick,
            identity == null ? 0L : identity.id(),
            identity == null ? WeatherSnapshot.NONE : identity.type(),
            identity == null ? 0L : identity.seed(),
            precipitation,
            winnerIntensity,
            temperatureOffset,
            windMagnitude,
            windDirectionX,
            windDirectionZ,
            fogVisibility,
            severe,
            blizzard,
            winner != null ? winnerInfluence
                : identity == null ? 0.0F
                : identity.influenceAt(position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick));
    }

    /**
     * Uses the same local-to-server mapping as requiresTemperatureResolution.
     */
    public long serverCalendarTick(long localTick) {
        return calendar.serverTick(localTick);
    }

    /**
     * Since && binds tighter than ||, the correction must be active and either carry a nonzero
     * offset or be an authoritative fallback with non-pass-through precipitation or a blizzard.
     * The block must also lie in the correction tile. floorDiv keeps negative coordinates correct:
     * X -1 with size 64 is tile -1, not 0.
     */
    public boolean requiresTemperatureCorrection(BlockPos position) {
        return correction.active()
            && (correction.temperatureOffset() != 0.0F
            || correction.authoritativeDiscreteFallback()
            && (correction.correctedPrecipitation() != PrecipitationMode.PASS_THROUGH
            || correction.correctedBlizzard()))
            && Math.floorDiv(position.getX(), correctionTileSize) == correctionTileX
            && Math.floorDiv(position.getZ(), correctionTileSize) == correctionTileZ;
    }

    /**
     * This adds one case: an authoritative fallback also applies in the tile whenever the caller's
     * analytic result precipitates.
     */
    public boolean requiresTemperatureCorrection(
        BlockPos position, PrecipitationMode analyticPrecipitation) {
        return requiresTemperatureCorrection(position)
            || correction.active()
            && correction.authoritativeDiscreteFallback()
            && analyticPrecipitation != PrecipitationMode.PASS_THROUGH
            && Math.floorDiv(position.getX(), correctionTileSize) == correctionTileX
            && Math.floorDiv(position.getZ(), correctionTileSize) == correctionTileZ;
    }

    /**
     * A linear scan that returns true if any zone contains the block at this tick; an empty list
     * means not suppressed.
     */
    private boolean suppressedAt(BlockPos position, long tick) {
        for (int index = 0; index < suppressionZones.size(); index++) {
            if (suppressionZones.get(index).contains(position, tick)) {
                return true;
            }
        }
        return false;
    }

    public PrimaryWeather primaryAt(
        BlockPos position, long calendarTick, BaseClimate baseClimate) {
        return primaryAt(
            position, calendarTick, baseClimate, suppressedAt(position, calendarTick));
    }

    /**
     * A geometry whose matches check fails for the current descriptors and tick is dropped, so
     * influences are then computed per descriptor.
     */
    public PrimaryWeather primaryAt(
        BlockPos position,
        long calendarTick,
        BaseClimate baseClimate,
        TemperatureFrontGeometry geometry) {
        return primaryAt(
            position, calendarTick, baseClimate, suppressedAt(position, calendarTick),
            geometry != null && geometry.matches(descriptors, calendarTick)
                ? geometry : null);
    }

    private PrimaryWeather primaryAt(
        BlockPos position,
        long calendarTick,
        BaseClimate baseClimate,
        boolean suppressed) {
        return primaryAt(position, calendarTick, baseClimate, suppressed, null);
    }

    /**
     * The score is influence × normalised intensity × (1 + intensityMax). Example: influence 0.5,
     * intensity 0.2 with threshold 0.3 (so 0.3) and intensityMax 1 give 0.5 × 0.3 × 2 = 0.3. A
     * drought front's normalised intensity is 1. Equal scores go to the lower unsigned id, so the
     * result does not depend on list order.
     */
    private PrimaryWeather primaryAt(
        BlockPos position,
        long calendarTick,
        BaseClimate baseClimate,
        boolean suppressed,
        TemperatureFrontGeometry geometry) {
        if (dimension == null || descriptorDesynchronized
            || !settings.weatherMechanicsEnabled() || suppressed) {
            return PrimaryWeather.NONE;
        }
        NetworkWeatherDescriptor winner = null;
        float winnerInfluence = 0.0F;
        float winnerIntensity = 0.0F;
        float winnerScore = 0.0F;
        for (int index = 0; index < descriptors.size(); index++) {
            NetworkWeatherDescriptor descriptor = descriptors.get(index);
            // Fog and directional wind descriptors never become the primary front.
            if (descriptor.hasFlag(8)
                || descriptor.hasFlag(256)) {
                continue;
            }
            float influence = geometry == null
                ? descriptor.influenceAt(position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick)
                : geometry.influence(index, position.getX() + 0.5D, position.getZ() + 0.5D);
            if (influence <= 0.0F || !settings.formation().accepts(
                descriptor, baseClimate.averageRainfall(), baseClimate.instantRainfall(),
                baseClimate.temperature(), baseClimate.season(), calendarTick)) {
                continue;
            }
            float intensity = descriptor.intensityAt(
                position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
            float normalizedIntensity = descriptor.hasFlag(1)
                ? 1.0F : Math.max(intensity, settings.mechanicalThreshold());
            float severity = 1.0F + descriptor.intensityMax();
            float score = influence * normalizedIntensity * severity;
            if (winner == null
                || score > winnerScore
                || score == winnerScore
                && Long.compareUnsigned(descriptor.id(), winner.id()) < 0) {
                winner = descriptor;
                winnerInfluence = influence;
                // The raw intensity is stored, not the normalised value used for scoring, so it
                // can fall below the mechanical threshold.
                winnerIntensity = intensity;
                winnerScore = score;
            }
        }
        if (winner == null) {
            return PrimaryWeather.NONE;
        }
        boolean drought = winner != null
            && winner.hasFlag(1);
        boolean blizzardCandidate = winner != null
            && winner.hasFlag(2);
        // An intermittent-burst front between bursts counts as a dry gap.
        boolean dryGap = winner != null
            && winner.hasFlag(4)
            && !winner.isBurstActive(calendarTick);
        float baseTemperature = baseClimate.temperature();
        boolean blizzardEligible = blizzardCandidate
            && baseTemperature <= settings.blizzardEligibilityTemperature();
        float strength = winner == null ? 0.0F : winner.strengthAt(
            position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
        // The temperature offset ramps in and out via the envelope over the front's lifetime,
        // scaled by influence at this block.
        float temperatureTransitionStrength = winner == null
            ? 0.0F
            : winnerInfluence * IntensityCurve.envelope(
            calendarTick, winner.startCalendarTick(), winner.endCalendarTick(),
            settings.temperatureTransitionInCalendarTicks(),
            settings.temperatureTransitionOutCalendarTicks());
        // A blizzard candidate too warm to be a blizzard falls back to its warm-rain intensity,
        // which then decides mechanical activity.
        if (blizzardCandidate && !blizzardEligible) {
            winnerIntensity = winner.warmBlizzardRainIntensityAt(
                position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick);
        }
        // Drought fronts, dry gaps and intensities below the threshold all yield DRY rather than
        // pass-through.
        boolean mechanicallyActive = winner != null && !drought && !dryGap
            && winnerIntensity >= settings.mechanicalThreshold();
        boolean blizzard = blizzardEligible && mechanicallyActive;
        float temperatureOffset = 0.0F;
        PrecipitationMode precipitation;
        if (winner == null) {
            precipitation = PrecipitationMode.PASS_THROUGH;
        } else if (!mechanicallyActive) {
            precipitation = PrecipitationMode.DRY;
        } else {
            // Example: cold offset -2, blizzard extra -3 and transition strength 0.5 give (-2 - 3)
            // × 0.5 = -2.5. Between the two thresholds, only a blizzard contributes an offset.
            float regimeOffset = baseTemperature > settings.warmTemperatureThreshold()
                ? settings.warmPrecipitationOffset()
                : baseTemperature < settings.coldTemperatureThreshold()
                ? settings.coldPrecipitationOffset() : 0.0F;
            temperatureOffset = (regimeOffset
                + (blizzard ? settings.blizzardAdditionalOffset() : 0.0F))
                * temperatureTransitionStrength;
            // A blizzard always snows; otherwise the offset-adjusted temperature decides against
            // the snow threshold.
            precipitation = blizzard
                || baseTemperature + temperatureOffset <= settings.snowTypeThreshold()
                ? PrecipitationMode.SNOW : PrecipitationMode.RAIN;
        }
        return new PrimaryWeather(winner, winnerInfluence, winnerIntensity,
            temperatureOffset, precipitation, blizzard, strength);
    }

    /**
     * The chosen front and its derived values; NONE stands for no front, pass-through and all
     * zeros.
     */
    public record PrimaryWeather(
        NetworkWeatherDescriptor front, float influence, float intensity,
        float temperatureOffset, PrecipitationMode precipitation,
        boolean blizzard, float strength) {
        public static final PrimaryWeather NONE = new PrimaryWeather(
            null, 0.0F, 0.0F, 0.0F, PrecipitationMode.PASS_THROUGH, false, 0.0F);
    }

    /**
     * The local climate inputs at a block; the compact constructor replaces non-finite values with
     * the FALLBACK numbers, while season is left unchecked.
     */
    public record BaseClimate(
        float temperature, float windX, float windZ,
        float averageRainfall, float instantRainfall, int season) {
        public static final BaseClimate FALLBACK =
            new BaseClimate(10.0F, 0.0F, 0.0F, 250.0F, 250.0F, 0);

        public BaseClimate {
            temperature = Float.isFinite(temperature) ? temperature : 10.0F;
            windX = Float.isFinite(windX) ? windX : 0.0F;
            windZ = Float.isFinite(windZ) ? windZ : 0.0F;
            averageRainfall = Float.isFinite(averageRainfall) ? averageRainfall : 250.0F;
            instantRainfall = Float.isFinite(instantRainfall) ? instantRainfall : 250.0F;
        }

        public float windMagnitude() {
            // Math.hypot avoids overflow in the intermediate squares; wind (3, 4) gives 5.
            return (float) Math.hypot(windX, windZ);
        }
    }
}
