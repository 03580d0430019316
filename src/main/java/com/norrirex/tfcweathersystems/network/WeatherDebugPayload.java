/*
 * Carries one dimension's weather diagnostics from server to client: region, active event,
 * precipitation, temperatures, wind, fog, snow cap, cache and queue counts, and front geometry.
 * The compact constructor checks every instance, so payloads built on the server and payloads
 * built by decode pass the same checks. STREAM_CODEC sends the record through encode and rebuilds
 * it through decode, and those two methods must handle the same fields in the same order with the
 * same encodings. clear builds a disabled payload with zeroed values.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public record WeatherDebugPayload(
		ResourceLocation dimension, boolean enabled, long serverCalendarTick, int regionX, int regionZ,
		long eventId, ResourceLocation eventType, long eventAge, long eventRemaining,
		PrecipitationMode precipitationMode, boolean tfcPassThrough, float precipitation,
		float baseTemperature, float temperatureOffset, float effectiveTemperature, float windMagnitude,
		float fogVisibility, int snowCap, long seed, int cacheEntries, int queuedSnowWork,
		double frontCenterX, double frontCenterZ, float frontSpeed, float frontHeadingRadians, float coreStrength)
		implements CustomPacketPayload {

	public static final Type<WeatherDebugPayload> TYPE = new Type<>(NetworkProtocol.id("weather_debug"));
	/**
	 * encode writes fields in declaration order and decode reads them back in that order; seed is
	 * the only long written as a fixed eight bytes with writeLong, while the other longs use
	 * VarLong, and changing either side alone shifts every later field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, WeatherDebugPayload> STREAM_CODEC = StreamCodec.ofMember(
			WeatherDebugPayload::encode, WeatherDebugPayload::decode);

	/**
	 * Because decode calls this constructor, a malformed packet fails during decoding with the
	 * exception raised here or by the NetworkProtocol helpers.
	 */
	public WeatherDebugPayload {
		NetworkProtocol.resourceLocation(dimension, "debug.dimension");
		NetworkProtocol.resourceLocation(eventType, "debug.eventType");
		NetworkProtocol.finite(frontCenterX, "debug.frontCenterX");
		NetworkProtocol.finite(frontCenterZ, "debug.frontCenterZ");
		// frontSpeed and frontHeadingRadians are passed to NetworkProtocol.range with the bounds 0
		// to 512.001 and -PI to PI.
		NetworkProtocol.range(frontSpeed, 0.0F, 512.001F, "debug.frontSpeed");
		NetworkProtocol.range(frontHeadingRadians, -Mth.PI, Mth.PI, "debug.frontHeading");
		NetworkProtocol.unit(coreStrength, "debug.coreStrength");
		NetworkProtocol.unit(precipitation, "debug.precipitation");
		NetworkProtocol.finite(baseTemperature, "debug.baseTemperature");
		NetworkProtocol.finite(temperatureOffset, "debug.temperatureOffset");
		NetworkProtocol.finite(effectiveTemperature, "debug.effectiveTemperature");
		NetworkProtocol.unit(windMagnitude, "debug.windMagnitude");
		NetworkProtocol.finite(fogVisibility, "debug.fogVisibility");
		// PASS_THROUGH is refused as a precipitationMode even though it is not null. snowCap may
		// be -1 but nothing lower, and fogVisibility must be at least zero.
		if (dimension == null
				|| eventType == null
				|| precipitationMode == null
				|| precipitationMode == PrecipitationMode.PASS_THROUGH
				|| eventAge < 0L
				|| eventRemaining < 0L
				|| snowCap < -1
				|| fogVisibility < 0F
				|| cacheEntries < 0
				|| queuedSnowWork < 0) {
			throw new IllegalArgumentException("Invalid weather debug payload");
		}
	}

	/**
	 * Returns a payload with enabled set to false, event type id "none", mode DRY, tfcPassThrough
	 * true and every numeric field zero, tagged with the given dimension and tick.
	 */
	public static WeatherDebugPayload clear(ResourceLocation dimension, long tick) {
		return new WeatherDebugPayload(dimension, false, tick, 0, 0, 0L, NetworkProtocol.id("none"), 0L,
				0L, PrecipitationMode.DRY, true, 0F, 0F, 0F, 0F, 0F, 0F, 0, 0L, 0, 0,
				0D, 0D, 0F, 0F, 0F);
	}

	private void encode(RegistryFriendlyByteBuf buffer) {
		buffer.writeResourceLocation(dimension);
		buffer.writeBoolean(enabled);
		buffer.writeVarLong(serverCalendarTick);
		buffer.writeVarInt(regionX);
		buffer.writeVarInt(regionZ);
		buffer.writeVarLong(eventId);
		buffer.writeResourceLocation(eventType);
		buffer.writeVarLong(eventAge);
		buffer.writeVarLong(eventRemaining);
		// writeEnum sends the constant's ordinal, so reordering PrecipitationMode changes what
		// existing ordinals decode to.
		buffer.writeEnum(precipitationMode);
		buffer.writeBoolean(tfcPassThrough);
		buffer.writeFloat(precipitation);
		buffer.writeFloat(baseTemperature);
		buffer.writeFloat(temperatureOffset);
		buffer.writeFloat(effectiveTemperature);
		buffer.writeFloat(windMagnitude);
		buffer.writeFloat(fogVisibility);
		buffer.writeVarInt(snowCap);
		buffer.writeLong(seed);
		buffer.writeVarInt(cacheEntries);
		buffer.writeVarInt(queuedSnowWork);
		buffer.writeDouble(frontCenterX);
		buffer.writeDouble(frontCenterZ);
		buffer.writeFloat(frontSpeed);
		buffer.writeFloat(frontHeadingRadians);
		buffer.writeFloat(coreStrength);
	}

	/**
	 * Java evaluates the constructor arguments left to right, and that order is what lines each
	 * read up with the matching write in encode.
	 */
	private static WeatherDebugPayload decode(RegistryFriendlyByteBuf buffer) {
		return new WeatherDebugPayload(buffer.readResourceLocation(), buffer.readBoolean(), buffer.readVarLong(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readVarLong(), buffer.readResourceLocation(),
				buffer.readVarLong(), buffer.readVarLong(), buffer.readEnum(PrecipitationMode.class),
				buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(),
				buffer.readLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(),
				buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
