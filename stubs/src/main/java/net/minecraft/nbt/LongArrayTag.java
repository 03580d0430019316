// Stand-in for the host's net.minecraft.nbt.LongArrayTag: an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] getAsLongArray() {
        return values;
    }

    public int size() {
        return values.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(values.clone());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (long value : values) {
            output.writeLong(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof LongArrayTag tag && Arrays.equals(values, tag.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Gives [L;1, 2]; vanilla suffixes each value with L and omits the spaces, as [L;1L,2L].
        return "[L;" + Arrays.toString(values).substring(1);
    }
}
