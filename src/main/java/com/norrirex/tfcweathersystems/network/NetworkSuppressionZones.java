/*
 * Serializes lists of suppression zones and checks that there are at most 32 zones and that their
 * IDs are unique. It also computes the exact encoded byte size of a list. After decode reads a
 * bounded count and the fixed per-zone field sequence, it runs the same validate check that
 * senders can call, and it returns an unmodifiable list.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.persistence.SuppressionZone;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Shared wire format and strict validation for suppression zones. */
public final class NetworkSuppressionZones {
    public static final int MAX_ZONES = 32;
    public static final int INTEREST_BYTE_BUDGET = 1_024;

    private NetworkSuppressionZones() {
    }

    /**
     * The size check runs first. HashSet.add returns false for a repeated ID, and anyMatch stops
     * at the first duplicate. An empty list passes.
     */
    public static void validate(List<SuppressionZone> zones) {
        HashSet<Long> ids = new HashSet<>();
        if (zones.size() > MAX_ZONES || zones.stream().anyMatch(zone -> !ids.add(zone.id()))) {
            throw new DecoderException("Invalid suppression zone count or duplicate ID");
        }
    }

    public static void encode(RegistryFriendlyByteBuf buffer, List<SuppressionZone> zones) {
        buffer.writeVarInt(zones.size());
        for (SuppressionZone zone : zones) {
            buffer.writeVarLong(zone.id());
            buffer.writeDouble(zone.centerX());
            buffer.writeDouble(zone.centerZ());
            buffer.writeFloat(zone.radius());
            buffer.writeVarLong(zone.startCalendarTick());
            buffer.writeVarLong(zone.endCalendarTick());
        }
    }

    /**
     * An IllegalArgumentException thrown while constructing any zone is rethrown as a
     * DecoderException. Validation runs only after every record has been read.
     */
    public static List<SuppressionZone> decode(RegistryFriendlyByteBuf buffer) {
        int count = WeatherSnapshotPayload.readBoundedCount(buffer, MAX_ZONES, "suppression zone");
        List<SuppressionZone> zones = new ArrayList<>(count);
        try {
            for (int i = 0; i < count; i++) {
                zones.add(new SuppressionZone(
                        buffer.readVarLong(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readFloat(),
                        buffer.readVarLong(),
                        buffer.readVarLong()));
            }
        } catch (IllegalArgumentException exception) {
            throw new DecoderException(
                    "Invalid weather suppression zone", exception);
        }
        validate(zones);
        return List.copyOf(zones);
    }

    /**
     * Each zone has 20 fixed bytes (two doubles and a float) plus variable-length encodings of the
     * ID and the two ticks. This must stay in step with the field order in encode.
     */
    public static int recordSize(SuppressionZone zone) {
        return NetworkProtocol.varLongSize(zone.id())
                + Double.BYTES * 2
                + Float.BYTES
                + NetworkProtocol.varLongSize(zone.startCalendarTick())
                + NetworkProtocol.varLongSize(zone.endCalendarTick());
    }

    public static int encodedSize(List<SuppressionZone> zones) {
        return NetworkProtocol.varIntSize(zones.size())
                + zones.stream().mapToInt(NetworkSuppressionZones::recordSize).sum();
    }
}
