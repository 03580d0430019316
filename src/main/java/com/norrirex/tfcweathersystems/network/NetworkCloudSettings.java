/*
 * Holds the cloud settings a weather snapshot carries and writes them as a fixed 15-byte block,
 * the sum stored in ENCODED_SIZE: 1 boolean, 2 short, 8 long and 4 int bytes. decode reads the
 * fields back in the same order encode writes them.
 */
package com.norrirex.tfcweathersystems.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Cloud presentation metadata carried by weather snapshots. */
public record NetworkCloudSettings(
        boolean enabled,
        int maximumHorizonBlocks,
        long visualSeed,
        int seaLevel) {
    /** boolean + short + long + int. */
    public static final int ENCODED_SIZE = 1 + 2 + Long.BYTES + Integer.BYTES;
    /**
     * Uses 128 for the horizon because the constructor rejects anything lower, even when clouds
     * are disabled.
     */
    public static final NetworkCloudSettings DISABLED =
            new NetworkCloudSettings(false, 128, 0L, 0);

    public NetworkCloudSettings {
        // seaLevel is limited to plus or minus 1,048,576, inclusive. visualSeed is not checked.
        if (maximumHorizonBlocks < 128 || maximumHorizonBlocks > 1024
                || seaLevel < -1_048_576 || seaLevel > 1_048_576) {
            throw new DecoderException("Invalid cloud presentation metadata");
        }
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
        buffer.writeShort(maximumHorizonBlocks);
        buffer.writeLong(visualSeed);
        buffer.writeInt(seaLevel);
    }

    public static NetworkCloudSettings decode(RegistryFriendlyByteBuf buffer) {
        // The horizon is written as a short and read back unsigned, so values 0 to 65535 arrive
        // and the constructor rejects all but 128 to 1024.
        return new NetworkCloudSettings(buffer.readBoolean(), buffer.readUnsignedShort(),
                buffer.readLong(), buffer.readInt());
    }
}
