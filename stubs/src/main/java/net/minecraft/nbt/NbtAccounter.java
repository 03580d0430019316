// Stand-in for the host's net.minecraft.nbt.NbtAccounter: caps the bytes and the nesting depth of NBT read.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes)
                    + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    /**
     * There is no underflow check here; vanilla throws when popping at depth zero.
     */
    public void popDepth() {
        depth--;
    }
}
