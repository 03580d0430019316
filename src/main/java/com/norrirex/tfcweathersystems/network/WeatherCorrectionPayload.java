/*
 * Describes one server correction of a client's weather for a single tile of a dimension, tagged
 * with a sequence number, the server calendar tick and a state hash. The compact constructor
 * checks every payload, decoded or built locally, including the event identity, the combination of
 * state flags and the wind vector, and caps the encoded size at 4,096 bytes. Intensity, wind
 * magnitude and influence travel as single bytes in steps of 1/255, so after a round trip they may
 * differ slightly from the sent values. safePassThrough builds the event-free form that meets all
 * of these checks.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WeatherCorrectionPayload(
        ResourceLocation dimension,
        long sequence,
        long serverCalendarTick,
        int tileX,
        int tileZ,
        int tileSize,
        long stateHash,
        long eventId,
        ResourceLocation eventType,
        long eventSeed,
        float intensity,
        float windMagnitude,
        float windDirectionX,
        float windDirectionZ,
        float temperatureOffset,
        float fogVisibility,
        float influence,
        int flags
) implements CustomPacketPayload {
    public static final Type<WeatherCorrectionPayload> TYPE = new Type<>(NetworkProtocol.id("weather_correction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeatherCorrectionPayload> STREAM_CODEC =
            StreamCodec.ofMember(WeatherCorrectionPayload::encode, WeatherCorrectionPayload::decode);

    /**
     * Runs for both decode and safePassThrough, so an invalid combination raises DecoderException
     * on either the sending or the receiving side.
     */
    public WeatherCorrectionPayload {
        NetworkProtocol.resourceLocation(dimension, "correction.dimension");
        NetworkProtocol.resourceLocation(eventType, "correction.eventType");
        NetworkProtocol.unit(intensity, "correction.intensity");
        NetworkProtocol.unit(windMagnitude, "correction.windMagnitude");
        NetworkProtocol.range(windDirectionX, -1.0F, 1.0F, "correction.windDirectionX");
        NetworkProtocol.range(windDirectionZ, -1.0F, 1.0F, "correction.windDirectionZ");
        NetworkProtocol.range(temperatureOffset, -64.0F, 64.0F, "correction.temperatureOffset");
        NetworkProtocol.range(fogVisibility, 0.0F, 512.0F, "correction.fogVisibility");
        NetworkProtocol.unit(influence, "correction.influence");
        WeatherWireFlags.validate(flags, "correction.flags");
        if (sequence < 0L) {
            throw new DecoderException("Invalid weather correction sequence");
        }
        if (tileSize < 16 || tileSize > 256) {
            throw new DecoderException("Invalid weather correction tile size");
        }
        if (!isKnownEventIdentity(eventId, eventType, eventSeed)) {
            throw new DecoderException("Invalid weather correction event identity");
        }
        if (!validPrecipitationFlags(flags)) {
            throw new DecoderException("Contradictory weather correction state flags");
        }
        if (!validWindDirection(windMagnitude, windDirectionX, windDirectionZ)) {
            throw new DecoderException("Invalid weather correction wind direction");
        }
        // Calls the static size helper with the parameters because record fields are only assigned
        // after the compact constructor body finishes. At this point the instance encodedSize()
        // would still see zeros and nulls.
        if (encodedSize(dimension, sequence, serverCalendarTick, tileX, tileZ, tileSize,
                eventId, eventType, flags) > 4096) {
            throw new DecoderException("Weather correction exceeds the hard payload limit");
        }
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeVarLong(sequence);
        buffer.writeVarLong(serverCalendarTick);
        buffer.writeVarInt(tileX);
        buffer.writeVarInt(tileZ);
        buffer.writeVarInt(tileSize);
        // stateHash here and eventSeed below are written as fixed eight-byte longs, while the
        // other longs use variable length.
        buffer.writeLong(stateHash);
        buffer.writeVarLong(eventId);
        buffer.writeResourceLocation(eventType);
        buffer.writeLong(eventSeed);
        // Quantises the value to one byte. For example, 0.5 becomes round(127.5) = 128 and decodes
        // as 128/255 ≈ 0.502, so these fields are accurate to about 0.002 after a round trip.
        buffer.writeByte(Math.round(intensity * 255.0F));
        buffer.writeByte(Math.round(windMagnitude * 255.0F));
        buffer.writeFloat(windDirectionX);
        buffer.writeFloat(windDirectionZ);
        buffer.writeFloat(temperatureOffset);
        buffer.writeFloat(fogVisibility);
        buffer.writeByte(Math.round(influence * 255.0F));
        buffer.writeVarInt(flags);
    }

    /**
     * Dividing each unsigned byte by 255 yields values from 0 to 1 for the three quantised fields.
     */
    private static WeatherCorrectionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new WeatherCorrectionPayload(
                buffer.readResourceLocation(),
                buffer.readVarLong(),
                buffer.readVarLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readLong(),
                buffer.readVarLong(),
                buffer.readResourceLocation(),
                buffer.readLong(),
                buffer.readUnsignedByte() / 255.0F,
                buffer.readUnsignedByte() / 255.0F,
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readUnsignedByte() / 255.0F,
                buffer.readVarInt()
        );
    }

    public int encodedSize() {
        return encodedSize(dimension, sequence, serverCalendarTick, tileX, tileZ, tileSize,
                eventId, eventType, flags);
    }

    /**
     * Builds a payload with no event: the NONE type with zero id and seed, zero flags and zero
     * wind. This satisfies the NONE branch of isKnownEventIdentity, the flag rules and the
     * zero-magnitude branch of validWindDirection.
     */
    public static WeatherCorrectionPayload safePassThrough(
            ResourceLocation dimension,
            long sequence,
            long serverCalendarTick,
            int tileX,
            int tileZ,
            int tileSize,
            long stateHash
    ) {
        return new WeatherCorrectionPayload(
                dimension,
                sequence,
                serverCalendarTick,
                tileX,
                tileZ,
                tileSize,
                stateHash,
                0L,
                WeatherSnapshot.NONE,
                0L,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0
        );
    }

    /**
     * Follows the encode layout: two eight-byte longs, two single bytes for intensity and wind,
     * four floats, then one byte for influence.
     */
    private static int encodedSize(
            ResourceLocation dimension,
            long sequence,
            long serverCalendarTick,
            int tileX,
            int tileZ,
            int tileSize,
            long eventId,
            ResourceLocation eventType,
            int flags
    ) {
        return NetworkProtocol.resourceLocationSize(dimension)
                + NetworkProtocol.varLongSize(sequence)
                + NetworkProtocol.varLongSize(serverCalendarTick)
                + NetworkProtocol.varIntSize(tileX)
                + NetworkProtocol.varIntSize(tileZ)
                + NetworkProtocol.varIntSize(tileSize)
                + Long.BYTES
                + NetworkProtocol.varLongSize(eventId)
                + NetworkProtocol.resourceLocationSize(eventType)
                + Long.BYTES
                + Byte.BYTES * 2
                + Float.BYTES * 4
                + Byte.BYTES
                + NetworkProtocol.varIntSize(flags);
    }

    /**
     * NONE is valid only when eventId and eventSeed are both zero. Any other type needs a nonzero
     * eventId and a type that BuiltinWeatherEvents recognises, and its seed is unconstrained.
     */
    private static boolean isKnownEventIdentity(long eventId, ResourceLocation eventType, long eventSeed) {
        if (WeatherSnapshot.NONE.equals(eventType)) {
            return eventId == 0L && eventSeed == 0L;
        }
        return eventId != 0L && BuiltinWeatherEvents.isKnown(eventType);
    }

    private static boolean validPrecipitationFlags(int flags) {
        // At most one of the precipitation state groups (1/128, 32, 64) may be set
        int precipitationStates = (WeatherWireFlags.has(flags, 128) || WeatherWireFlags.has(flags, 1)
                ? 1 : 0)
                + (WeatherWireFlags.has(flags, 32) ? 1 : 0)
                + (WeatherWireFlags.has(flags, 64) ? 1 : 0);
        // Beyond the one-group limit, flag 2 requires flag 64, and flag 16 requires flag 32
        // without flag 2. For example, 66 (2+64) and 48 (16+32) pass, 2 alone fails, and 33 (1+32)
        // fails because it sets two groups.
        return precipitationStates <= 1
                && (!WeatherWireFlags.has(flags, 2)
                || WeatherWireFlags.has(flags, 64))
                && (!WeatherWireFlags.has(flags, 16)
                || (WeatherWireFlags.has(flags, 32)
                && !WeatherWireFlags.has(flags, 2)));
    }

    /**
     * A near-zero magnitude accepts any direction up to length 1.0001, including (0, 0). Otherwise
     * the direction must be roughly unit length, so (0.6, 0.8) with length 1.0 passes and (0.5,
     * 0.5) with length about 0.707 fails.
     */
    private static boolean validWindDirection(float magnitude, float directionX, float directionZ) {
        float directionLength = (float) Math.hypot(directionX, directionZ);
        return magnitude <= 0.000001F
                ? directionLength <= 1.0001F
                : directionLength >= 0.9F && directionLength <= 1.1F;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
