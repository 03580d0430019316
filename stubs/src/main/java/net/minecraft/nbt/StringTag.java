// Stand-in for the host's net.minecraft.nbt.StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public String getAsString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StringTag tag && value.equals(tag.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // This stub always uses double quotes, while the game picks single quotes when a double
        // quote comes first in the text.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
