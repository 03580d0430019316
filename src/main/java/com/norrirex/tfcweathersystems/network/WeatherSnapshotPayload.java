/*
 * Sends a full weather snapshot for one dimension from server to client: protocol version,
 * dimension id, sequence, server calendar tick, profile id and hash, weather and cloud settings, a
 * clear flag, weather descriptors and suppression zones. The compact constructor validates every
 * instance, whether built for sending or produced by decode. It computes the size with
 * encodedSize, so any snapshot over MAX_PAYLOAD_BYTES is rejected before it is written. encode,
 * decode and encodedSize must list the fields in the same order and widths. The two shorter
 * constructors fill in disabled clouds, and one of them also supplies an empty zone list.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.persistence.SuppressionZone;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WeatherSnapshotPayload(
        int protocolVersion,
        ResourceLocation dimension,
        long sequence,
        long serverCalendarTick,
        long profileId,
        long profileHash,
        NetworkWeatherSettings settings,
        NetworkCloudSettings clouds,
        boolean clearExisting,
        List<NetworkWeatherDescriptor> descriptors,
        List<SuppressionZone> suppressionZones) implements CustomPacketPayload {
    public static final Type<WeatherSnapshotPayload> TYPE = new Type<>(
            NetworkProtocol.id("weather_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeatherSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(WeatherSnapshotPayload::encode, WeatherSnapshotPayload::decode);

    public WeatherSnapshotPayload {
        // Both lists are copied into unmodifiable lists, so later changes to the caller's lists do
        // not reach the record. List.copyOf throws on a null list or a null element.
        descriptors = List.copyOf(descriptors);
        suppressionZones = List.copyOf(suppressionZones);
        NetworkSuppressionZones.validate(suppressionZones);
        NetworkProtocol.resourceLocation(dimension, "snapshot.dimension");
        // HashSet.add returns false for an id already seen, so allMatch stops at the first
        // duplicate descriptor id and the snapshot is rejected.
        Set<Long> descriptorIds = new HashSet<>();
        boolean uniqueDescriptors = descriptors.stream()
                .allMatch(descriptor -> descriptorIds.add(descriptor.id()));
        // sequence must be zero or more and profileId at least 1. The descriptor count and the
        // computed size both use the copied lists.
        if (protocolVersion != NetworkProtocol.PROTOCOL_VERSION || sequence < 0
                || profileId <= 0 || settings == null || clouds == null || !uniqueDescriptors
                || descriptors.size() > NetworkProtocol.MAX_DESCRIPTORS
                || encodedSize(protocolVersion, dimension, sequence, serverCalendarTick,
                profileId, settings, descriptors, suppressionZones)
                > NetworkProtocol.MAX_PAYLOAD_BYTES) {
            throw new DecoderException("Invalid weather snapshot");
        }
    }

    /**
     * Convenience form for snapshots without clouds or suppression zones.
     */
    public WeatherSnapshotPayload(int protocolVersion, ResourceLocation dimension,
            long sequence, long serverCalendarTick, long profileId, long profileHash,
            NetworkWeatherSettings settings, boolean clearExisting,
            List<NetworkWeatherDescriptor> descriptors) {
        this(protocolVersion, dimension, sequence, serverCalendarTick, profileId,
                profileHash, settings, NetworkCloudSettings.DISABLED,
                clearExisting, descriptors, List.of());
    }

    /**
     * Convenience form with suppression zones but disabled clouds.
     */
    public WeatherSnapshotPayload(int protocolVersion, ResourceLocation dimension,
            long sequence, long serverCalendarTick, long profileId, long profileHash,
            NetworkWeatherSettings settings, boolean clearExisting,
            List<NetworkWeatherDescriptor> descriptors, List<SuppressionZone> suppressionZones) {
        this(protocolVersion, dimension, sequence, serverCalendarTick, profileId,
                profileHash, settings, NetworkCloudSettings.DISABLED,
                clearExisting, descriptors, suppressionZones);
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(protocolVersion);
        buffer.writeResourceLocation(dimension);
        buffer.writeVarLong(sequence);
        buffer.writeVarLong(serverCalendarTick);
        buffer.writeVarLong(profileId);
        // profileHash is written as a fixed 8-byte long, while the other longs use VarLong.
        buffer.writeLong(profileHash);
        NetworkWeatherSettings.STREAM_CODEC.encode(buffer, settings);
        clouds.encode(buffer);
        buffer.writeBoolean(clearExisting);
        buffer.writeVarInt(descriptors.size());
        descriptors.forEach(descriptor ->
                NetworkWeatherDescriptor.STREAM_CODEC.encode(buffer, descriptor));
        NetworkSuppressionZones.encode(buffer, suppressionZones);
    }

    private static WeatherSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
        // Fields are read in exactly the order encode writes them; reading one out of order would
        // shift every later field.
        int protocolVersion = buffer.readVarInt();
        ResourceLocation dimension = buffer.readResourceLocation();
        long sequence = buffer.readVarLong();
        long serverTick = buffer.readVarLong();
        long profileId = buffer.readVarLong();
        long profileHash = buffer.readLong();
        NetworkWeatherSettings settings = NetworkWeatherSettings.STREAM_CODEC.decode(buffer);
        NetworkCloudSettings clouds = NetworkCloudSettings.decode(buffer);
        boolean clearExisting = buffer.readBoolean();
        // The count is checked before the list is allocated, so a large count in the stream cannot
        // make decode reserve room for more than 32 descriptors.
        int count = readBoundedCount(buffer, NetworkProtocol.MAX_DESCRIPTORS, "descriptor");
        List<NetworkWeatherDescriptor> descriptors = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            descriptors.add(NetworkWeatherDescriptor.STREAM_CODEC.decode(buffer));
        }
        // Suppression zones are decoded last, after the descriptor loop, which matches where
        // encode writes them.
        return new WeatherSnapshotPayload(protocolVersion, dimension, sequence, serverTick,
                profileId, profileHash, settings, clouds, clearExisting, descriptors,
                NetworkSuppressionZones.decode(buffer));
    }

    static int readBoundedCount(
            RegistryFriendlyByteBuf buffer, int maximum, String name) {
        // A VarInt can decode to a negative number, so both ends of the range are checked. A count
        // of 0 is allowed and gives an empty list.
        int count = buffer.readVarInt();
        if (count < 0 || count > maximum) {
            throw new DecoderException("Invalid " + name + " count: " + count);
        }
        return count;
    }

    public static int encodedSize(int protocolVersion, ResourceLocation dimension,
            long sequence, long serverCalendarTick, long profileId,
            NetworkWeatherSettings settings, List<NetworkWeatherDescriptor> descriptors) {
        return encodedSize(protocolVersion, dimension, sequence, serverCalendarTick,
                profileId, settings, descriptors, List.of());
    }

    public static int encodedSize(int protocolVersion, ResourceLocation dimension,
            long sequence, long serverCalendarTick, long profileId,
            NetworkWeatherSettings settings, List<NetworkWeatherDescriptor> descriptors,
            List<SuppressionZone> suppressionZones) {
        // The trailing + 1 is the clearExisting boolean, while profileHash and the clouds add
        // their fixed Long.BYTES and 15 bytes. For protocol version 7, sequence 0 and an empty
        // descriptor list, the version, the sequence and the count each add 1 byte.
        int size = NetworkProtocol.varIntSize(protocolVersion)
                + NetworkProtocol.resourceLocationSize(dimension)
                + NetworkProtocol.varLongSize(sequence)
                + NetworkProtocol.varLongSize(serverCalendarTick)
                + NetworkProtocol.varLongSize(profileId)
                + Long.BYTES + settings.encodedSize() + NetworkCloudSettings.ENCODED_SIZE + 1
                + NetworkProtocol.varIntSize(descriptors.size());
        for (NetworkWeatherDescriptor descriptor : descriptors) {
            size += descriptor.encodedSize();
        }
        // Suppression zone bytes are added last, after all descriptors, matching the write order
        // in encode.
        return size + NetworkSuppressionZones.encodedSize(suppressionZones);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
