// Stand-in for the host's net.minecraft.network.VarLong: a long in 1 to 10 bytes, seven bits each, lowest
// first, the high bit set on every byte but the last.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarLong {
    private static final int MAX_BYTES = 10;

    private VarLong() {
    }

    public static long read(ByteBuf buffer) {
        long value = 0L;
        int bytes = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (long) (current & 0x7F) << bytes++ * 7;
            if (bytes > MAX_BYTES) {
                throw new DecoderException("VarLong too big");
            }
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0L) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }
}
