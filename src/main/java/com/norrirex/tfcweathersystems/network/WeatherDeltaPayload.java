/*
 * Sends incremental weather changes for one dimension: descriptors that were added or changed and
 * the ids of removed events, tagged with a sequence number and the server calendar tick. The
 * constructor copies both lists and enforces the wire limits on every path, including decode: at
 * most 32 changed and 64 removed entries, unique ids in each list, no id in both lists, and at
 * most 4096 bytes as measured by encodedSize. encode writes each count before its elements. decode
 * reads each count through WeatherSnapshotPayload.readBoundedCount with the same limits before
 * allocating the list.
 */
package com.norrirex.tfcweathersystems.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WeatherDeltaPayload(
		ResourceLocation dimension, long sequence, long serverCalendarTick,
		List<NetworkWeatherDescriptor> changed, List<Long> removedEventIds)
		implements CustomPacketPayload {
	public static final Type<WeatherDeltaPayload> TYPE = new Type<>(NetworkProtocol.id("weather_delta"));
	public static final StreamCodec<RegistryFriendlyByteBuf, WeatherDeltaPayload> STREAM_CODEC = StreamCodec.ofMember(
			WeatherDeltaPayload::encode, WeatherDeltaPayload::decode);

	public WeatherDeltaPayload {
		NetworkProtocol.resourceLocation(dimension, "delta.dimension");
		// List.copyOf makes immutable copies and throws NullPointerException if either list or any
		// element is null.
		changed = List.copyOf(changed);
		removedEventIds = List.copyOf(removedEventIds);
		var changedIds = new HashSet<Long>();
		// allMatch stops at the first repeated id, so the set may be incomplete, but the flag is
		// already false and the payload is rejected.
		boolean changedUnique = changed.stream().allMatch(d -> changedIds.add(d.id()));
		var removedIds = new HashSet<Long>();
		// Zero is refused as a removed id, so a list such as [0] fails even though it has no
		// duplicates.
		boolean removedUnique = removedEventIds.stream().allMatch(id -> id != 0L && removedIds.add(id));
		if (sequence < 0L
				|| !changedUnique
				|| !removedUnique
				|| !Collections.disjoint(changedIds, removedIds)
				|| changed.size() > 32
				|| removedEventIds.size() > 64) {
			throw new IllegalArgumentException("Weather delta exceeds wire limits");
		}
		// The byte check runs after the count checks, so encodedSize loops over at most 32
		// descriptors and 64 ids.
		if (encodedSize(dimension, sequence, serverCalendarTick, changed, removedEventIds)
				> 4096) {
			throw new IllegalArgumentException("Weather delta exceeds the payload byte limit");
		}
	}

	private void encode(RegistryFriendlyByteBuf buffer) {
		buffer.writeResourceLocation(dimension);
		buffer.writeVarLong(sequence);
		buffer.writeVarLong(serverCalendarTick);
		buffer.writeVarInt(changed.size());
		changed.forEach(value -> NetworkWeatherDescriptor.STREAM_CODEC.encode(buffer, value));
		buffer.writeVarInt(removedEventIds.size());
		removedEventIds.forEach(buffer::writeVarLong);
	}

	private static WeatherDeltaPayload decode(RegistryFriendlyByteBuf buffer) {
		var dimension = buffer.readResourceLocation();
		long sequence = buffer.readVarLong();
		long tick = buffer.readVarLong();
		// Each count is bounded before the list is sized from it, using the same 32 and 64 limits
		// the constructor enforces.
		int changedCount = WeatherSnapshotPayload.readBoundedCount(buffer, 32, "changed descriptor");
		var changed = new ArrayList<NetworkWeatherDescriptor>(changedCount);
		for (int i = 0; i < changedCount; i++) {
			changed.add(NetworkWeatherDescriptor.STREAM_CODEC.decode(buffer));
		}
		int removedCount = WeatherSnapshotPayload.readBoundedCount(buffer, 64, "removed event");
		var removed = new ArrayList<Long>(removedCount);
		for (int i = 0; i < removedCount; i++) {
			removed.add(buffer.readVarLong());
		}
		return new WeatherDeltaPayload(dimension, sequence, tick, changed, removed);
	}

	/**
	 * Adds up the same pieces encode writes, in the same order, so the 4096-byte limit tracks the
	 * real packet size only while this stays in step with encode and with
	 * NetworkWeatherDescriptor.encodedSize.
	 */
	public static int encodedSize(
			ResourceLocation dimension, long sequence, long serverCalendarTick,
			List<NetworkWeatherDescriptor> changed, List<Long> removedEventIds) {
		int size = NetworkProtocol.resourceLocationSize(dimension)
				+ NetworkProtocol.varLongSize(sequence)
				+ NetworkProtocol.varLongSize(serverCalendarTick)
				+ NetworkProtocol.varIntSize(changed.size())
				+ NetworkProtocol.varIntSize(removedEventIds.size());
		for (var value : changed) {
			size += value.encodedSize();
		}
		for (long id : removedEventIds) {
			size += NetworkProtocol.varLongSize(id);
		}
		return size;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
