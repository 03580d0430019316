// Stand-in for the host's net.minecraft.nbt.NbtException: NBT data that breaks a read limit.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
