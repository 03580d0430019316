/*
 * Carries the server's climate and fog formation tuning to clients and decides there whether a
 * weather descriptor may form under given rainfall, temperature, season and calendar time. The
 * compact constructor validates every field, so both building from the server config snapshot and
 * decoding from a buffer fail with a DecoderException on out-of-range or unordered values. The
 * encode and decode methods use one fixed field order, 73 bytes in all.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.weather.FrontGeometry;
import com.norrirex.tfcweathersystems.weather.ProceduralSchedule;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Network copy of the server's weather formation settings. */
public record NetworkFormationSettings(
        boolean fogEnabled,
        float averageWeight,
        float instantWeight,
        float rainDry,
        float rainWet,
        float droughtDry,
        float droughtWet,
        float fogDry,
        float fogWet,
        float spring,
        float summer,
        float autumn,
        float winter,
        float cold,
        float warm,
        float coldBoundary,
        float warmBoundary,
        float warmEndHour,
        float coldEndHour) {
    /**
     * Each value is range-checked one by one, and then the two weights must sum to 1 within 1e-6.
     * For example, 0.4 and 0.6 pass, but 0.5 and 0.6 are rejected even though each lies in [0, 1].
     */
    public NetworkFormationSettings {
        NetworkProtocol.unit(averageWeight, "formation.averageWeight");
        NetworkProtocol.unit(instantWeight, "formation.instantWeight");
        if (Math.abs(averageWeight + instantWeight - 1.0F) > 0.000001F) {
            throw new DecoderException("Climate weights must sum to one");
        }
        for (float value : new float[] {
                rainDry, rainWet, droughtDry, droughtWet, fogDry, fogWet,
                spring, summer, autumn, winter, cold, warm
        }) {
            NetworkProtocol.range(value, 0.0F, 4.0F, "formation.multiplier");
        }
        NetworkProtocol.range(coldBoundary, -30.0F, 30.0F, "formation.coldBoundary");
        NetworkProtocol.range(warmBoundary, -10.0F, 50.0F, "formation.warmBoundary");
        NetworkProtocol.range(warmEndHour, 0.0F, 24.0F, "formation.warmEndHour");
        NetworkProtocol.range(coldEndHour, 0.0F, 24.0F, "formation.coldEndHour");
        // The cold boundary must be strictly below the warm boundary so that the divisor in
        // accepts stays positive. Equal end hours are allowed.
        if (coldBoundary >= warmBoundary || warmEndHour > coldEndHour) {
            throw new DecoderException("Unordered fog formation thresholds");
        }
    }

    /**
     * Settings outside the constructor's ranges make this throw DecoderException on the server
     * side too, not only when a client decodes them.
     */
    public static NetworkFormationSettings from(ServerConfigSnapshot config) {
        ServerConfigSnapshot.Climate climate = config.climate();
        ServerConfigSnapshot.Fog fog = config.fog();
        return new NetworkFormationSettings(
                fog.enabled(),
                climate.averageRainfallWeight(),
                climate.instantRainfallWeight(),
                climate.rainDryMultiplier(),
                climate.rainWetMultiplier(),
                climate.droughtDryMultiplier(),
                climate.droughtWetMultiplier(),
                fog.dryHumidityMultiplier(),
                fog.wetHumidityMultiplier(),
                fog.springMultiplier(),
                fog.summerMultiplier(),
                fog.autumnMultiplier(),
                fog.winterMultiplier(),
                fog.coldMultiplier(),
                fog.warmMultiplier(),
                fog.coldBoundaryCelsius(),
                fog.warmSuppressionCelsius(),
                (float) fog.warmEndHour(),
                (float) fog.coldEndHour());
    }

    public boolean accepts(
            NetworkWeatherDescriptor descriptor,
            float averageRainfall,
            float instantRainfall,
            float temperature,
            int season,
            long calendarTick) {
        // Flag 8: fog, flag 256: always gated at two thirds, flag 1: drought
        if (descriptor.hasFlag(8) && !fogEnabled) {
            return false;
        }
        // Forced descriptors bypass the random gate, but only after the fog-disabled check, so
        // disabling fog still blocks forced fog.
        if (descriptor.forced()) {
            return true;
        }
        double gate = ProceduralSchedule.formationGate(descriptor.seed());
        if (descriptor.hasFlag(256)) {
            return gate < (1.0 / 3.0) * 2.0;
        }

        // Each rainfall value is scaled by 500 and clamped to [0, 1] before weighting. With
        // averageRainfall 250, instantRainfall 600 and weights 0.5 and 0.5, humidity is 0.5·0.5 +
        // 1.0·0.5 = 0.75.
        double humidity = FrontGeometry.clamp(averageRainfall / 500.0, 0.0, 1.0) * averageWeight
                + FrontGeometry.clamp(instantRainfall / 500.0, 0.0, 1.0) * instantWeight;
        if (!descriptor.hasFlag(8)) {
            double dry = descriptor.hasFlag(1)
                    ? droughtDry
                    : rainDry;
            double wet = descriptor.hasFlag(1)
                    ? droughtWet
                    : rainWet;
            // With dry 0.5, wet 2.0 and humidity 0.75, lerp gives 1.625 and dividing by 1.8 gives
            // about 0.903, so about 90% of seeds pass.
            return gate < FrontGeometry.clamp(lerp(dry, wet, humidity) / 1.8, 0.0, 1.0);
        }

        // Any season value other than 1, 2 or 3 uses the spring multiplier.
        double seasonal = switch (season) {
            case 1 -> summer;
            case 2 -> autumn;
            case 3 -> winter;
            default -> spring;
        };
        double climate = temperature < coldBoundary
                ? cold
                : temperature > warmBoundary ? warm : 1.0;
        if (gate >= FrontGeometry.clamp(lerp(fogDry, fogWet, humidity) * seasonal * climate / 1.8, 0.0, 1.0)) {
            return false;
        }
        // The cold factor is 1 at or below the cold boundary and 0 at or above the warm boundary.
        // The fog cutoff hour slides from warmEndHour toward coldEndHour as the cold factor rises.
        double coldFactor = 1.0 - FrontGeometry.clamp(
                (temperature - coldBoundary) / Math.max(0.001, warmBoundary - coldBoundary),
                0.0,
                1.0);
        // The tick is reduced to the time of day, and hours are scaled by 1000 ticks. With end
        // hours 9 and 11 and a cold factor of 0.5, fog is accepted up to tick 10000.
        long time = Math.floorMod(calendarTick, 24_000L);
        return time <= lerp(warmEndHour, coldEndHour, coldFactor) * 1_000.0;
    }

    /**
     * The write order must match the constructor argument order that decode reads back
     * positionally.
     */
    void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(fogEnabled);
        for (float value : new float[] {
                averageWeight, instantWeight, rainDry, rainWet, droughtDry, droughtWet,
                fogDry, fogWet, spring, summer, autumn, winter, cold, warm,
                coldBoundary, warmBoundary, warmEndHour, coldEndHour
        }) {
            buffer.writeFloat(value);
        }
    }

    static NetworkFormationSettings decode(RegistryFriendlyByteBuf buffer) {
        return new NetworkFormationSettings(
                buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat());
    }

    /**
     * One boolean byte plus 18 four-byte floats gives 73 bytes, independent of the values.
     */
    public int encodedSize() {
        return 1 + 18 * Float.BYTES;
    }

    private static double lerp(double a, double b, double alpha) {
        return a + (b - a) * alpha;
    }
}
