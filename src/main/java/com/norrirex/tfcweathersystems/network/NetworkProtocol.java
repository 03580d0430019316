/*
 * Collects the version, count limits and decode-time checks that the weather payloads share. The
 * checking helpers throw DecoderException on a bad value and otherwise return it unchanged, so
 * they can wrap a field inline. The size helpers compute how many bytes a VarInt, a VarLong or a
 * length-prefixed resource location takes, which lets a payload total its encoded size before
 * writing anything.
 */
package com.norrirex.tfcweathersystems.network;

import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/** Shared wire constants and validation helpers for all weather payloads. */
public final class NetworkProtocol {
    /**
     * VERSION is the string handed to the payload registrar. PROTOCOL_VERSION is the number a
     * snapshot carries, and it must match exactly.
     */
    public static final String VERSION = "7";
    public static final int PROTOCOL_VERSION = 7;
    /**
     * Largest encoded size accepted for one snapshot payload. Snapshot
     * constructors, and therefore the stream decoder, reject anything larger.
     */
    public static final int MAX_PAYLOAD_BYTES = 4_096;
    public static final int MAX_DESCRIPTORS = 32;
    public static final int MAX_REMOVED_IDS = 64;
    public static final int MAX_BURST_BOUNDARIES = 128;
    public static final int MAX_PENDING_TRANSITIONS = 128;
    public static final int MAX_RESOURCE_LOCATION_BYTES = 256;

    private NetworkProtocol() {}

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tfcweathersystems", path);
    }

    public static float finite(float value, String field) {
        if (!Float.isFinite(value)) {
            throw new DecoderException("Non-finite weather field: " + field);
        }
        return value;
    }

    public static double finite(double value, String field) {
        if (!Double.isFinite(value)) {
            throw new DecoderException("Non-finite weather field: " + field);
        }
        return value;
    }

    public static float unit(float value, String field) {
        // finite runs first because NaN compares false against both bounds and would otherwise
        // pass the range test.
        finite(value, field);
        if (value < 0.0f || value > 1.0f) {
            throw new DecoderException("Weather field outside [0, 1]: " + field);
        }
        return value;
    }

    public static float range(float value, float minimum, float maximum, String field) {
        finite(value, field);
        if (value < minimum || value > maximum) {
            throw new DecoderException("Weather field outside [" + minimum + ", "
                    + maximum + "]: " + field);
        }
        return value;
    }

    public static double range(
            double value, double minimum, double maximum, String field) {
        finite(value, field);
        if (value < minimum || value > maximum) {
            throw new DecoderException("Weather field outside [" + minimum + ", "
                    + maximum + "]: " + field);
        }
        return value;
    }

    public static ResourceLocation resourceLocation(ResourceLocation id, String field) {
        // The limit counts UTF-8 bytes of the full namespace:path string, not characters. A null
        // id is rejected by the same check.
        if (id == null || id.toString().getBytes(StandardCharsets.UTF_8).length
                > MAX_RESOURCE_LOCATION_BYTES) {
            throw new DecoderException("Invalid or oversized weather resource location: " + field);
        }
        return id;
    }

    public static int varIntSize(int value) {
        // Counts 7-bit groups: each pass drops the seven low bits while any higher bit remains.
        // For 300, the first pass leaves 2 and size 2, and 2 fits in seven bits, so the result is
        // 2 bytes. Because the shift is unsigned, every negative int takes 5 bytes.
        int size = 1;
        while ((value & 0xFFFFFF80) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int varLongSize(long value) {
        // Uses the same 7-bit counting over 64 bits, so any negative long takes 10 bytes.
        int size = 1;
        while ((value & 0xFFFFFFFFFFFFFF80L) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int resourceLocationSize(ResourceLocation id) {
        // Matches a resource location written as a string, which is a VarInt length prefix
        // followed by the UTF-8 bytes. A 19-byte id therefore costs 20 bytes.
        int bytes = id.toString().getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(bytes) + bytes;
    }
}
