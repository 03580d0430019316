// Stand-in for the host's net.minecraft.network.VarInt: an int in 1 to 5 bytes, seven bits each, lowest
// first, the high bit set on every byte but the last.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarInt {
    private static final int MAX_BYTES = 5;

    private VarInt() {
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int bytes = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 0x7F) << bytes++ * 7;
            if (bytes > MAX_BYTES) {
                throw new DecoderException("VarInt too big");
            }
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }
}
