// Stand-in for the host's net.minecraft.server.level.FullChunkStatus: how available a loaded chunk is, in order.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
