/*
 * Carries the weather tuning values a client needs. The server builds it from a
 * ServerConfigSnapshot through the from overloads, and the client rebuilds it through
 * STREAM_CODEC. Every instance, whether built from config or decoded from a buffer, passes through
 * the compact constructor, which rejects out-of-range or inconsistent values with
 * DecoderException. encode and decode walk the fields in one fixed order, with the nested
 * formation settings last, and encodedSize predicts the byte count of that layout.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record NetworkWeatherSettings(
        int regionSizeBlocks,
        boolean weatherMechanicsEnabled,
        float mechanicalThreshold,
        float warmTemperatureThreshold,
        float coldTemperatureThreshold,
        float warmPrecipitationOffset,
        float coldPrecipitationOffset,
        float blizzardAdditionalOffset,
        float snowTypeThreshold,
        long temperatureTransitionInCalendarTicks,
        long temperatureTransitionOutCalendarTicks,
        float blizzardEligibilityTemperature,
        float blizzardMinimumWindMagnitude,
        float blizzardVisibility,
        float weakFogVisibility,
        float strongFogVisibility,
        int fogPrecipitationDissolveCalendarTicks,
        float thunderActivationPrecipitation,
        float thunderDeactivationPrecipitation,
        float thunderActivationWind,
        float thunderDeactivationWind,
        int fogDenseHeightBlocks,
        int fogUpperFeatherBlocks,
        NetworkFormationSettings formation
) {
    /**
     * Wires the private encode and decode pair into a codec. Any change to the field list must be
     * made in encode, decode and encodedSize together, or the client reads misaligned values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkWeatherSettings> STREAM_CODEC =
            StreamCodec.ofMember(NetworkWeatherSettings::encode, NetworkWeatherSettings::decode);

    /**
     * Built at class initialisation from default config, using 1,000 calendar ticks per default
     * minute and the mechanics flag from the defaults. The defaults must therefore pass the
     * constructor checks, or the class fails to initialise.
     */
    public static final NetworkWeatherSettings DEFAULT = from(ServerConfigSnapshot.defaults());

    /**
     * Runs for decoded packets and for config-built instances alike, so a server config outside
     * these bounds throws here while the settings are being assembled, not only on the receiving
     * side.
     */
    public NetworkWeatherSettings {
        Objects.requireNonNull(formation, "formation");
        // Dense fog height must be 2 to 64 blocks and the upper feather 1 to 64. For example, 16
        // and 16, the values the shorter constructor supplies, pass.
        if (fogDenseHeightBlocks < 2 || fogDenseHeightBlocks > 64
                || fogUpperFeatherBlocks < 1 || fogUpperFeatherBlocks > 64) {
            throw new DecoderException("Invalid morning fog height profile");
        }
        NetworkProtocol.range(mechanicalThreshold, 0.0F, 0.25F, "settings.mechanicalThreshold");
        NetworkProtocol.range(warmTemperatureThreshold, -50.0F, 50.0F, "settings.warmTemperatureThreshold");
        NetworkProtocol.range(coldTemperatureThreshold, -50.0F, 50.0F, "settings.coldTemperatureThreshold");
        NetworkProtocol.range(warmPrecipitationOffset, -20.0F, 20.0F, "settings.warmPrecipitationOffset");
        NetworkProtocol.range(coldPrecipitationOffset, -20.0F, 20.0F, "settings.coldPrecipitationOffset");
        NetworkProtocol.range(blizzardAdditionalOffset, -30.0F, 0.0F, "settings.blizzardAdditionalOffset");
        NetworkProtocol.range(snowTypeThreshold, -20.0F, 20.0F, "settings.snowTypeThreshold");
        // Both transition durations must lie between 0 and 720,000 calendar ticks inclusive. A
        // negative value produced by readVarLong is rejected here.
        if (temperatureTransitionInCalendarTicks < 0L
                || temperatureTransitionOutCalendarTicks < 0L
                || temperatureTransitionInCalendarTicks > 720_000L
                || temperatureTransitionOutCalendarTicks > 720_000L) {
            throw new DecoderException("Invalid client temperature transition duration");
        }
        NetworkProtocol.range(blizzardEligibilityTemperature, -50.0F, 20.0F, "settings.blizzardEligibilityTemperature");
        NetworkProtocol.unit(blizzardMinimumWindMagnitude, "settings.blizzardMinimumWindMagnitude");
        NetworkProtocol.range(blizzardVisibility, 1.0F, 32.0F, "settings.blizzardVisibility");
        NetworkProtocol.range(weakFogVisibility, 3.0F, 512.0F, "settings.weakFogVisibility");
        NetworkProtocol.range(strongFogVisibility, 1.0F, 75.0F, "settings.strongFogVisibility");
        NetworkProtocol.unit(thunderActivationPrecipitation, "settings.thunderActivationPrecipitation");
        NetworkProtocol.unit(thunderDeactivationPrecipitation, "settings.thunderDeactivationPrecipitation");
        NetworkProtocol.unit(thunderActivationWind, "settings.thunderActivationWind");
        NetworkProtocol.unit(thunderDeactivationWind, "settings.thunderDeactivationWind");
        // Region size stays within 512 to 8192 blocks and the fog dissolve time within 20 to
        // 12,000 ticks. The cold threshold must be strictly below the warm one, so equal values
        // fail, and strong fog visibility may not exceed weak fog visibility. Thunder deactivation
        // must be at or below activation for both precipitation and wind, so activation 0.6 with
        // deactivation 0.4 passes, while 0.4 with 0.6 fails.
        if (regionSizeBlocks < 512 || regionSizeBlocks > 8192
                || coldTemperatureThreshold >= warmTemperatureThreshold
                || strongFogVisibility > weakFogVisibility
                || fogPrecipitationDissolveCalendarTicks < 20
                || fogPrecipitationDissolveCalendarTicks > 12_000
                || thunderDeactivationPrecipitation > thunderActivationPrecipitation
                || thunderDeactivationWind > thunderActivationWind) {
            throw new DecoderException("Invalid client weather settings");
        }
    }

    /**
     * Shorter form for callers without fog height or formation data. It fills in a 16-block dense
     * height, a 16-block feather and formation settings from default config, then passes
     * everything through the canonical constructor's validation.
     */
    public NetworkWeatherSettings(int regionSizeBlocks, boolean weatherMechanicsEnabled,
                                  float mechanicalThreshold, float warmTemperatureThreshold,
                                  float coldTemperatureThreshold,
                                  float warmPrecipitationOffset, float coldPrecipitationOffset,
                                  float blizzardAdditionalOffset, float snowTypeThreshold,
                                  long temperatureTransitionInCalendarTicks,
                                  long temperatureTransitionOutCalendarTicks,
                                  float blizzardEligibilityTemperature,
                                  float blizzardMinimumWindMagnitude, float blizzardVisibility,
                                  float weakFogVisibility, float strongFogVisibility,
                                  int fogPrecipitationDissolveCalendarTicks,
                                  float thunderActivationPrecipitation,
                                  float thunderDeactivationPrecipitation,
                                  float thunderActivationWind, float thunderDeactivationWind) {
        this(regionSizeBlocks, weatherMechanicsEnabled, mechanicalThreshold, warmTemperatureThreshold,
                coldTemperatureThreshold,
                warmPrecipitationOffset, coldPrecipitationOffset, blizzardAdditionalOffset,
                snowTypeThreshold, temperatureTransitionInCalendarTicks,
                temperatureTransitionOutCalendarTicks, blizzardEligibilityTemperature,
                blizzardMinimumWindMagnitude, blizzardVisibility, weakFogVisibility,
                strongFogVisibility, fogPrecipitationDissolveCalendarTicks,
                thunderActivationPrecipitation, thunderDeactivationPrecipitation,
                thunderActivationWind, thunderDeactivationWind, 16, 16,
                NetworkFormationSettings.from(ServerConfigSnapshot.defaults()));
    }

    /**
     * Uses 1,000 calendar ticks per default minute for the transition conversion and takes the
     * mechanics flag from config.general().enabled().
     */
    public static NetworkWeatherSettings from(ServerConfigSnapshot config) {
        return from(config, 1_000L, config.general().enabled());
    }

    public static NetworkWeatherSettings from(ServerConfigSnapshot config,
                                              long calendarTicksPerDefaultMinute) {
        return from(config, calendarTicksPerDefaultMinute, config.general().enabled());
    }

    /**
     * Main factory. The mechanics flag is a parameter instead of being read from config, so the
     * sent flag can differ from config.general().enabled().
     */
    public static NetworkWeatherSettings from(ServerConfigSnapshot config,
                                              long calendarTicksPerDefaultMinute,
                                              boolean weatherMechanicsEnabled) {
        // Both transition durations are converted from default seconds to calendar ticks at the
        // given rate. The fog dissolve time is narrowed with Math.toIntExact, which throws
        // ArithmeticException if the configured long does not fit in an int.
        return new NetworkWeatherSettings(
                config.simulation().regionSizeBlocks(),
                weatherMechanicsEnabled,
                config.intensity().mechanicalThreshold(),
                config.temperature().warmThresholdCelsius(),
                config.temperature().coldThresholdCelsius(),
                config.temperature().warmPrecipitationOffsetCelsius(),
                config.temperature().coldPrecipitationOffsetCelsius(),
                config.temperature().blizzardAdditionalOffsetCelsius(),
                config.temperature().snowTypeThresholdCelsius(),
                WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
                        config.temperature().transitionInDefaultSeconds(),
                        calendarTicksPerDefaultMinute
                ),
                WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
                        config.temperature().transitionOutDefaultSeconds(),
                        calendarTicksPerDefaultMinute
                ),
                config.blizzard().eligibilityBaseTemperatureCelsius(),
                config.blizzard().minimumWindMagnitude(),
                config.blizzard().visibilityBlocks(),
                config.fog().weakVisibilityBlocks(),
                config.fog().strongVisibilityBlocks(),
                Math.toIntExact(config.fog().precipitationDissolveCalendarTicks()),
                config.thunderstorm().activationPrecipitation(),
                config.thunderstorm().deactivationPrecipitation(),
                config.thunderstorm().activationWind(),
                config.thunderstorm().deactivationWind(),
                config.fog().denseHeightBlocks(),
                config.fog().upperFeatherBlocks(),
                NetworkFormationSettings.from(config)
        );
    }

    /**
     * The integer counts and the two tick durations use variable-length encodings, the boolean
     * takes one byte, and every other field is a fixed four-byte float.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(regionSizeBlocks);
        buffer.writeBoolean(weatherMechanicsEnabled);
        buffer.writeFloat(mechanicalThreshold);
        buffer.writeFloat(warmTemperatureThreshold);
        buffer.writeFloat(coldTemperatureThreshold);
        buffer.writeFloat(warmPrecipitationOffset);
        buffer.writeFloat(coldPrecipitationOffset);
        buffer.writeFloat(blizzardAdditionalOffset);
        buffer.writeFloat(snowTypeThreshold);
        buffer.writeVarLong(temperatureTransitionInCalendarTicks);
        buffer.writeVarLong(temperatureTransitionOutCalendarTicks);
        buffer.writeFloat(blizzardEligibilityTemperature);
        buffer.writeFloat(blizzardMinimumWindMagnitude);
        buffer.writeFloat(blizzardVisibility);
        buffer.writeFloat(weakFogVisibility);
        buffer.writeFloat(strongFogVisibility);
        buffer.writeVarInt(fogPrecipitationDissolveCalendarTicks);
        buffer.writeFloat(thunderActivationPrecipitation);
        buffer.writeFloat(thunderDeactivationPrecipitation);
        buffer.writeFloat(thunderActivationWind);
        buffer.writeFloat(thunderDeactivationWind);
        buffer.writeVarInt(fogDenseHeightBlocks);
        buffer.writeVarInt(fogUpperFeatherBlocks);
        // Formation settings are written last, so decode must read them last.
        formation.encode(buffer);
    }

    /**
     * Reads the arguments in the exact order encode writes them. Java evaluates constructor
     * arguments left to right, which keeps the buffer reads in sequence.
     */
    private static NetworkWeatherSettings decode(RegistryFriendlyByteBuf buffer) {
        return new NetworkWeatherSettings(
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarLong(),
                buffer.readVarLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                NetworkFormationSettings.decode(buffer)
        );
    }

    /**
     * Mirrors encode: variable sizes for the five varint/varlong fields, 1 byte for the boolean
     * and 4 bytes for each of the 16 floats. With writeVarInt's seven bits per byte, region 1024
     * (2 bytes), dissolve 200 (2 bytes), both transitions 0 (1 byte each) and fog heights 16 and
     * 16 (1 byte each) total 2+1+2+1+1+64+1+1 = 73 bytes before formation.
     */
    public int encodedSize() {
        return NetworkProtocol.varIntSize(regionSizeBlocks) + 1
                + NetworkProtocol.varIntSize(fogPrecipitationDissolveCalendarTicks)
                + NetworkProtocol.varLongSize(temperatureTransitionInCalendarTicks)
                + NetworkProtocol.varLongSize(temperatureTransitionOutCalendarTicks)
                + Float.BYTES * 16
                + NetworkProtocol.varIntSize(fogDenseHeightBlocks)
                + NetworkProtocol.varIntSize(fogUpperFeatherBlocks)
                + formation.encodedSize();
    }
}
