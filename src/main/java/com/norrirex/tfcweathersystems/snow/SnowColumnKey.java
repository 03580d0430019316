package com.norrirex.tfcweathersystems.snow;

import net.minecraft.core.BlockPos;

/**
 * Keys a snow column by x and z alone, so a column's anchor, top and bottom give one key.
 */
final class SnowColumnKey {
    private SnowColumnKey() {
    }

    static long from(BlockPos position) {
        // x is stored unsigned in the low half; x = -1, z = 2 packs to 0x00000002FFFFFFFF.
        return (position.getX() & 0xffffffffL) | ((long) position.getZ() << 32);
    }

    static BlockPos atY(long key, int y) {
        return new BlockPos((int) key, y, (int) (key >>> 32));
    }
}
