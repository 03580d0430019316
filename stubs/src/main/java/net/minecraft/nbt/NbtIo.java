// Stand-in for the host's net.minecraft.nbt.NbtIo: reads and writes a root compound in the NBT binary
// layout (type id, name, payload; big-endian; strings as modified UTF-8), gzip-compressed for files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, found type " + type);
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input, accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        // Only payload bytes are charged here; vanilla also charges a fixed overhead for each tag,
        // so the same quota admits less data there.
        switch (type) {
            case Tag.TAG_BYTE:
                accounter.accountBytes(1);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(2);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(4);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(8);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(4);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(8);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: {
                String value = input.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int length = readLength(input, accounter, 1);
                byte[] values = new byte[length];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[readLength(input, accounter, 4)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[readLength(input, accounter, 8)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readLong();
                }
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int length = readLength(input, accounter, 4);
                if (elementType == Tag.TAG_END && length > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                List<Tag> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(elementType, input, accounter));
                }
                accounter.popDepth();
                return new ListTag(list, length == 0 ? Tag.TAG_END : elementType);
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                Map<String, Tag> tags = new HashMap<>();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    accounter.accountBytes(2L * key.length());
                    tags.put(key, readPayload(entryType, input, accounter));
                }
                accounter.popDepth();
                return new CompoundTag(tags);
            }
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static int readLength(DataInput input, NbtAccounter accounter, int elementBytes) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        accounter.accountBytes((long) length * elementBytes);
        return length;
    }
}
