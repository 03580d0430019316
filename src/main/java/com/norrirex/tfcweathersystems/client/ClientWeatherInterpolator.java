/*
 * Blends the client's analytic weather samples toward values from a server correction over a short
 * ramp. correct() records, for each continuous quantity, the payload value minus the sample
 * currently shown. It also stores the payload's discrete state (event, seed, precipitation,
 * blizzard, wind direction) and decides whether thunder stays on. tick() advances the ramp
 * counter, and readView() copies everything into an immutable record whose apply() adds the
 * smoothstep-scaled offsets to each new analytic sample. clear() puts every field back to its idle
 * default, so apply then returns samples unchanged.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.network.NetworkWeatherSettings;
import com.norrirex.tfcweathersystems.network.WeatherCorrectionPayload;
import com.norrirex.tfcweathersystems.network.WeatherWireFlags;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ClientWeatherInterpolator {
    /**
     * Length of the blend ramp in tick() calls; at elapsed 10 the linear fraction is 0.5, and
     * smoothstep(0.5) is also 0.5.
     */
    private static final int CORRECTION_TICKS = 20;

    /**
     * False until the first correct() and again after clear(); while false, tick() does nothing
     * and apply returns its input unchanged.
     */
    private boolean active;
    /**
     * Payload value minus the sample shown when correct() ran; apply adds these scaled by the ramp
     * factor, so the whole difference applies once the ramp ends.
     */
    private float intensityOffset;
    private float temperatureOffset;
    private float windOffset;
    private float fogOffset;
    private float influenceOffset;
    private long correctedEventId;
    private ResourceLocation correctedEventType = WeatherSnapshot.NONE;
    private long correctedSeed;
    private float correctedWindDirectionX;
    private float correctedWindDirectionZ;
    private PrecipitationMode correctedPrecipitation = PrecipitationMode.PASS_THROUGH;
    private boolean correctedThunder;
    private boolean correctedBlizzard;
    private boolean authoritativeDiscreteFallback;
    /**
     * Raw payload intensity and wind, used for the thunder threshold test when the corrected
     * discrete state is rendered.
     */
    private float correctedIntensityTarget;
    private float correctedWindTarget;
    /**
     * Levels below which retained thunder is dropped; clear() resets them to 0.80 and 0.50 until a
     * correction copies the settings' values.
     */
    private float thunderDeactivationPrecipitation;
    private float thunderDeactivationWind;
    /**
     * Event identity under which thunder was last on; hysteresis keeps thunder only when the next
     * payload names the same id, type and seed.
     */
    private long thunderEventId;
    private ResourceLocation thunderEventType = WeatherSnapshot.NONE;
    private long thunderEventSeed;
    /**
     * Ticks since the last correct(), from 0 up to CORRECTION_TICKS.
     */
    private int elapsed;

    public void clear() {
        active = false;
        intensityOffset = 0.0F;
        temperatureOffset = 0.0F;
        windOffset = 0.0F;
        fogOffset = 0.0F;
        influenceOffset = 0.0F;
        correctedEventId = 0L;
        correctedEventType = WeatherSnapshot.NONE;
        correctedSeed = 0L;
        correctedWindDirectionX = 0.0F;
        correctedWindDirectionZ = 0.0F;
        correctedPrecipitation = PrecipitationMode.PASS_THROUGH;
        correctedThunder = false;
        correctedBlizzard = false;
        authoritativeDiscreteFallback = false;
        correctedIntensityTarget = 0.0F;
        correctedWindTarget = 0.0F;
        thunderDeactivationPrecipitation = 0.80F;
        thunderDeactivationWind = 0.50F;
        thunderEventId = 0L;
        thunderEventType = WeatherSnapshot.NONE;
        thunderEventSeed = 0L;
        elapsed = 0;
    }

    public void correct(
            final ClientWeatherSample current,
            final WeatherCorrectionPayload payload,
            final NetworkWeatherSettings settings
    ) {
        final int flags = payload.flags();
        // Bits 128 and 1 both force DRY and are tested before 64 (SNOW) and 32 (RAIN), so a
        // payload with both 64 and 32 set yields SNOW, and none of these bits yields PASS_THROUGH.
        correctedPrecipitation = WeatherWireFlags.has(flags, 128)
                ? PrecipitationMode.DRY
                : WeatherWireFlags.has(flags, 1)
                ? PrecipitationMode.DRY
                : WeatherWireFlags.has(flags, 64)
                ? PrecipitationMode.SNOW
                : WeatherWireFlags.has(flags, 32)
                ? PrecipitationMode.RAIN
                : PrecipitationMode.PASS_THROUGH;
        // Offsets are measured against what the client shows now, so the blend starts with no
        // visible jump: at elapsed 0 nothing is added, and at 20 an unchanged analytic intensity
        // of 0.4 with payload 0.7 renders 0.4 + 0.3 = 0.7.
        intensityOffset = payload.intensity() - current.intensity();
        temperatureOffset = payload.temperatureOffset() - current.temperatureOffset();
        windOffset = payload.windMagnitude() - current.windMagnitude();
        fogOffset = payload.fogVisibility() - current.fogVisibility();
        influenceOffset = payload.influence() - current.influence();
        correctedEventId = payload.eventId();
        correctedEventType = payload.eventType();
        correctedSeed = payload.eventSeed();
        correctedWindDirectionX = payload.windDirectionX();
        correctedWindDirectionZ = payload.windDirectionZ();
        correctedBlizzard = WeatherWireFlags.has(flags, 2);
        correctedIntensityTarget = payload.intensity();
        correctedWindTarget = payload.windMagnitude();
        // Thresholds are copied here so ReadView can test thunder without access to the settings.
        thunderDeactivationPrecipitation = settings.thunderDeactivationPrecipitation();
        thunderDeactivationWind = settings.thunderDeactivationWind();
        // While this flag is true the renderer uses the corrected discrete
        // weather features instead of those of the analytic sample.
        authoritativeDiscreteFallback = current.eventId() != payload.eventId()
                || current.seed() != payload.eventSeed()
                || !current.eventType().equals(payload.eventType())
                || current.precipitation() != correctedPrecipitation
                || current.blizzard() != correctedBlizzard;
        // A new event id, type or seed breaks this match, so thunder from an earlier event cannot
        // carry over unless bit 16 turns it on again.
        final boolean sameThunderEvent = thunderEventId == payload.eventId()
                && thunderEventSeed == payload.eventSeed()
                && thunderEventType.equals(payload.eventType());
        final boolean activation = WeatherWireFlags.has(flags, 16);
        // Hysteresis: correctedThunder is still the previous correction's value here, so thunder
        // that was on stays on for the same event while it is RAIN without blizzard and intensity
        // and wind stay at or above the thresholds. For example, with a threshold of 0.8, an
        // intensity of 0.85 keeps thunder and 0.79 drops it.
        final boolean retainWithinHysteresisBand = sameThunderEvent
                && correctedThunder
                && correctedPrecipitation == PrecipitationMode.RAIN
                && !correctedBlizzard
                && payload.intensity() >= settings.thunderDeactivationPrecipitation()
                && payload.windMagnitude() >= settings.thunderDeactivationWind();
        correctedThunder = activation || retainWithinHysteresisBand;
        // Thunder identity is kept only while thunder is on and is reset otherwise, so a later
        // payload can only retain thunder that the latest correction left active.
        if (correctedThunder) {
            thunderEventId = payload.eventId();
            thunderEventType = payload.eventType();
            thunderEventSeed = payload.eventSeed();
        } else {
            thunderEventId = 0L;
            thunderEventType = WeatherSnapshot.NONE;
            thunderEventSeed = 0L;
        }
        // Each correction restarts the ramp from zero and replaces earlier offsets rather than
        // adding to them.
        active = true;
        elapsed = 0;
    }

    public void tick() {
        // elapsed stops at CORRECTION_TICKS, so the offsets then stay fully applied until the next
        // correct() or clear().
        if (active && elapsed < CORRECTION_TICKS) {
            elapsed++;
        }
    }

    /**
     * Copies the current state into a record, so a caller can blend samples from a fixed view
     * while correct() or tick() keep changing the interpolator.
     */
    public ReadView readView() {
        return new ReadView(
                active,
                intensityOffset,
                temperatureOffset,
                windOffset,
                fogOffset,
                influenceOffset,
                correctedEventId,
                correctedEventType,
                correctedSeed,
                correctedWindDirectionX,
                correctedWindDirectionZ,
                correctedPrecipitation,
                correctedThunder,
                correctedBlizzard,
                authoritativeDiscreteFallback,
                correctedIntensityTarget,
                correctedWindTarget,
                thunderDeactivationPrecipitation,
                thunderDeactivationWind,
                elapsed
        );
    }

    public ClientWeatherSample apply(final ClientWeatherSample analytic) {
        return readView().apply(analytic);
    }

    /**
     * Immutable copy of the interpolator's state; its apply holds all of the blending logic.
     */
    public record ReadView(
            boolean active,
            float intensityOffset,
            float temperatureOffset,
            float windOffset,
            float fogOffset,
            float influenceOffset,
            long correctedEventId,
            ResourceLocation correctedEventType,
            long correctedSeed,
            float correctedWindDirectionX,
            float correctedWindDirectionZ,
            PrecipitationMode correctedPrecipitation,
            boolean correctedThunder,
            boolean correctedBlizzard,
            boolean authoritativeDiscreteFallback,
            float correctedIntensityTarget,
            float correctedWindTarget,
            float thunderDeactivationPrecipitation,
            float thunderDeactivationWind,
            int elapsed
    ) {
        public ClientWeatherSample apply(final ClientWeatherSample analytic) {
            if (!active) return analytic;
            // Without the fallback flag, the correction is used only when the analytic sample
            // already shows the payload's event, seed, precipitation and blizzard. Otherwise the
            // sample is returned untouched, so offsets measured against one event are never added
            // to another.
            final boolean sameCorrectedDiscreteState = analytic.eventId() == correctedEventId
                    && analytic.seed() == correctedSeed
                    && analytic.eventType().equals(correctedEventType)
                    && analytic.precipitation() == correctedPrecipitation
                    && analytic.blizzard() == correctedBlizzard;
            if (!authoritativeDiscreteFallback && !sameCorrectedDiscreteState) return analytic;
            // Ramp factor: elapsed 5 gives a fraction of 0.25, which smoothstep turns into
            // 0.15625; elapsed 20 gives 1.
            final float alpha = smoothstep(elapsed / (float) CORRECTION_TICKS);
            final boolean useCorrectedDiscreteState = authoritativeDiscreteFallback;
            final PrecipitationMode renderedPrecipitation = useCorrectedDiscreteState
                    ? correctedPrecipitation : analytic.precipitation();
            final boolean renderedBlizzard = useCorrectedDiscreteState
                    ? correctedBlizzard : analytic.blizzard();
            // In fallback mode thunder is judged on the raw payload values, otherwise on the
            // analytic values, and never on the blended values returned below.
            final float thunderIntensity = useCorrectedDiscreteState
                    ? correctedIntensityTarget : analytic.intensity();
            final float thunderWind = useCorrectedDiscreteState
                    ? correctedWindTarget : analytic.windMagnitude();
            // A severe analytic thunderstorm always shows thunder; corrected thunder needs the
            // same RAIN, no-blizzard and threshold conditions that correct() used for hysteresis.
            final boolean thunder = analytic.severeThunderstorm()
                    || (correctedThunder
                    && renderedPrecipitation == PrecipitationMode.RAIN
                    && !renderedBlizzard
                    && thunderIntensity >= thunderDeactivationPrecipitation
                    && thunderWind >= thunderDeactivationWind);
            // Intensity, wind and influence are clamped to 0..1 and fog is kept non-negative after
            // the scaled offset is added; temperature is not clamped. Wind direction always comes
            // from the correction, even when the discrete state follows the analytic sample.
            return new ClientWeatherSample(
                    analytic.calendarTick(),
                    useCorrectedDiscreteState ? correctedEventId : analytic.eventId(),
                    useCorrectedDiscreteState ? correctedEventType : analytic.eventType(),
                    useCorrectedDiscreteState ? correctedSeed : analytic.seed(),
                    renderedPrecipitation,
                    Mth.clamp(analytic.intensity() + intensityOffset * alpha, 0.0F, 1.0F),
                    analytic.temperatureOffset() + temperatureOffset * alpha,
                    Mth.clamp(analytic.windMagnitude() + windOffset * alpha, 0.0F, 1.0F),
                    correctedWindDirectionX,
                    correctedWindDirectionZ,
                    Math.max(0.0F, analytic.fogVisibility() + fogOffset * alpha),
                    thunder,
                    renderedBlizzard,
                    Mth.clamp(analytic.influence() + influenceOffset * alpha, 0.0F, 1.0F)
            );
        }
    }

    /**
     * Cubic ease 3x² − 2x³ on the clamped input, so the blend starts and ends with zero slope.
     */
    private static float smoothstep(final float value) {
        final float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
