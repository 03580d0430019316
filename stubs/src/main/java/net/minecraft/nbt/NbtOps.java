// Stand-in for the host's net.minecraft.nbt.NbtOps: names NBT as the data format for codecs.
package net.minecraft.nbt;

public final class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
