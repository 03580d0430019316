/*
 * Carries a client's cloud on/off choice and requested horizon to the server as three bytes: a
 * boolean followed by a two-byte horizon. The compact constructor enforces the 128 to 1024 block
 * range on every instance, so a decoded packet and a locally built one fail the same way.
 */
package com.norrirex.tfcweathersystems.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serverbound cloud preference request. */
public record CloudPreferencesPayload(boolean enabled, int horizonBlocks) implements CustomPacketPayload {
    public static final Type<CloudPreferencesPayload> TYPE = new Type<>(
            NetworkProtocol.id("cloud_preferences"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloudPreferencesPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloudPreferencesPayload::encode, CloudPreferencesPayload::decode);

    public CloudPreferencesPayload {
        // Both bounds are inclusive: 128 and 1024 pass, while 127 or 1025 throw.
        if (horizonBlocks < 128 || horizonBlocks > 1024) {
            throw new DecoderException("Invalid cloud preference horizon");
        }
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
        buffer.writeShort(horizonBlocks);
    }

    private static CloudPreferencesPayload decode(RegistryFriendlyByteBuf buffer) {
        // One boolean byte plus two short bytes makes three, so a packet with trailing or missing
        // bytes is rejected before any field is read.
        if (buffer.readableBytes() != 3) {
            throw new DecoderException("Cloud preference must contain exactly three bytes");
        }
        // readUnsignedShort yields 0 to 65535, so a value such as 65535 never turns negative and
        // is instead rejected by the range check.
        return new CloudPreferencesPayload(buffer.readBoolean(), buffer.readUnsignedShort());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
