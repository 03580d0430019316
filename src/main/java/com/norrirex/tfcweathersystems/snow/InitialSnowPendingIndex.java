/*
 * Holds a set of chunk keys, x in the low 32 bits and z in the high 32, split into 32×32 regions.
 * Each region is a 1024-bit BitSet stored under its packed region coordinates, and a running count
 * tracks the total. add refuses to open regions beyond a limit, and remove drops a region once its
 * last bit is cleared, so the map only holds non-empty regions. Chunks are taken out by pollFirst,
 * rotating through regions in map order; by pollClosest, nearest to a point within the surrounding
 * 3×3 regions; or by pollWithin, inside a square of given radius, either the first found or the
 * nearest. Ties in the nearest searches go to the lowest unsigned key.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.BitSet;
import java.util.LinkedHashMap;

final class InitialSnowPendingIndex {
    private final LinkedHashMap<Long, BitSet> regions = new LinkedHashMap<>();
    private int size;
    private int regionRotation;

    boolean contains(final long chunk) {
        final int x = (int) chunk;
        final int z = (int) (chunk >>> 32);
        // x >> 5 is an arithmetic shift, i.e. floor division by 32, so x = -1 falls in region -1
        // at local column 31; the bit index is localX + 32 × localZ.
        final BitSet bits = regions.get(pack(x >> 5, z >> 5));
        return bits != null && bits.get((x & 31) | ((z & 31) << 5));
    }

    boolean add(final long chunk, final int maximumRegions) {
        final int x = (int) chunk;
        final int z = (int) (chunk >>> 32);
        final long region = pack(x >> 5, z >> 5);
        BitSet bits = regions.get(region);
        if (bits == null) {
            // Only opening a new region is refused; chunks in regions that already exist are still
            // accepted past the limit.
            if (regions.size() >= maximumRegions)
                return false;
            bits = new BitSet(1024);
            regions.put(region, bits);
        }
        final int index = (x & 31) | ((z & 31) << 5);
        // size grows only for a bit not already set, so re-adding a chunk leaves the count
        // unchanged.
        if (!bits.get(index)) {
            bits.set(index);
            size++;
        }
        return true;
    }

    void remove(final long chunk) {
        final int x = (int) chunk;
        final int z = (int) (chunk >>> 32);
        final long region = pack(x >> 5, z >> 5);
        final BitSet bits = regions.get(region);
        if (bits == null)
            return;
        final int index = (x & 31) | ((z & 31) << 5);
        if (bits.get(index)) {
            bits.clear(index);
            size--;
        }
        // Dropping empty regions is what lets pollFirst assume nextSetBit(0) finds a bit.
        if (bits.isEmpty())
            regions.remove(region);
    }

    Long pollFirst() {
        if (regions.isEmpty())
            return null;
        final var first = regions.firstEntry();
        final int index = first.getValue().nextSetBit(0);
        // Region coordinates times 32 plus the local offsets rebuild the chunk: region (1, -1)
        // with index 37 gives x = 32 + 5 = 37 and z = -32 + 1 = -31.
        final long key = pack(
                ((int) first.getKey().longValue() << 5) + (index & 31),
                ((int) (first.getKey().longValue() >>> 32) << 5) + (index >>> 5));
        remove(key);
        // Move the region to the back so later polls rotate through regions
        final BitSet remaining = regions.remove(first.getKey());
        // remaining is null when taking that chunk emptied the region, which remove has already
        // deleted.
        if (remaining != null)
            regions.put(first.getKey(), remaining);
        return key;
    }

    /**
     * Only the center's region and its eight neighbours are searched, so this returns null when
     * those are empty even if other regions hold chunks.
     */
    Long pollClosest(final int centerX, final int centerZ) {
        Long best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                final int rx = (centerX >> 5) + dx;
                final int rz = (centerZ >> 5) + dz;
                final BitSet bits = regions.get(pack(rx, rz));
                if (bits == null)
                    continue;
                final int baseX = rx << 5;
                final int baseZ = rz << 5;
                // Clamping to 0..31 puts the split at the row's edge nearest the center when the
                // region lies to its side.
                final int localX = (int) Math.clamp((long) centerX - baseX, 0L, 31L);
                for (int row = 0; row < 32; row++) {
                    final int start = row << 5;
                    final int split = start + localX;
                    // In one row the nearest set bits in x are the first at or right of the split
                    // and the last at or left of it; either may spill into another row, which the
                    // range check below rejects.
                    final int right = bits.nextSetBit(split);
                    final int left = bits.previousSetBit(split);
                    for (int side = 0; side < 2; side++) {
                        final int index = side == 0 ? right : left;
                        if (index < start || index >= start + 32)
                            continue;
                        final int x = baseX + (index & 31);
                        final int z = baseZ + row;
                        final long xDistance = (long) x - centerX;
                        final long zDistance = (long) z - centerZ;
                        final long distance = xDistance * xDistance + zDistance * zDistance;
                        final long key = pack(x, z);
                        // Equal distances go to the smaller unsigned key, so the result does not
                        // depend on scan order.
                        if (distance < bestDistance || distance == bestDistance
                                && (best == null || Long.compareUnsigned(key, best) < 0)) {
                            best = key;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        if (best != null)
            remove(best);
        return best;
    }

    int size() {
        return size;
    }

    int regionCount() {
        return regions.size();
    }

    boolean hasWithin(final int x, final int z, final int radius) {
        return within(x, z, radius, false, false) != null;
    }

    Long pollWithin(final int x, final int z, final int radius, final boolean closest) {
        return within(x, z, radius, closest, true);
    }

    private Long within(final int x, final int z, final int radius, final boolean closest, final boolean remove) {
        if (radius < 1 || radius > 32)
            throw new IllegalArgumentException("Initial snow radius must be 1..32 chunks");
        // Bounds are computed in long and clamped so a center near the int limits does not wrap
        // around.
        final int minX = (int) Math.max(Integer.MIN_VALUE, (long) x - radius);
        final int maxX = (int) Math.min(Integer.MAX_VALUE, (long) x + radius);
        final int minZ = (int) Math.max(Integer.MIN_VALUE, (long) z - radius);
        final int maxZ = (int) Math.min(Integer.MAX_VALUE, (long) z + radius);
        // Since radius is at most 32 the square spans at most 65 chunks, i.e. 3 regions per axis;
        // x = 0, radius 16 gives regions -1 and 0, width 2.
        final int width = (maxX >> 5) - (minX >> 5) + 1;
        final int height = (maxZ >> 5) - (minZ >> 5) + 1;
        final int count = width * height;
        Long best = null;
        long distance = Long.MAX_VALUE;
        for (int step = 0; step < count; step++) {
            // Scanning starts at regionRotation; after a first-found removal it moves to the next
            // region, so successive polls spread over regions.
            final int offset = Math.floorMod(regionRotation + step, count);
            final int rx = (minX >> 5) + offset % width;
            final int rz = (minZ >> 5) + offset / width;
            final BitSet bits = regions.get(pack(rx, rz));
            if (bits == null)
                continue;
            final int bx = rx << 5;
            final int bz = rz << 5;
            final int firstX = (int) Math.max(0, (long) minX - bx);
            final int lastX = (int) Math.min(31, (long) maxX - bx);
            final int firstZ = (int) Math.max(0, (long) minZ - bz);
            final int lastZ = (int) Math.min(31, (long) maxZ - bz);
            for (int row = firstZ; row <= lastZ; row++) {
                final int lo = (row << 5) + firstX;
                final int hi = (row << 5) + lastX;
                // split is the center's local column clamped into this row's span, the point from
                // which the nearest bits on each side are sought.
                final int split = (row << 5) + Math.clamp((long) x - bx, firstX, lastX);
                // First-found mode takes the lowest bit from the span start; closest mode takes
                // one bit on each side of split.
                final int right = bits.nextSetBit(closest ? split : lo);
                final int left = closest ? bits.previousSetBit(split) : -1;
                for (int side = 0; side < (closest ? 2 : 1); side++) {
                    final int bit = side == 0 ? right : left;
                    // Bits past hi or before lo belong to other columns or rows and are ignored.
                    if (bit < lo || bit > hi)
                        continue;
                    final int px = bx + (bit & 31);
                    final int pz = bz + row;
                    final long key = pack(px, pz);
                    final long dx = (long) px - x;
                    final long dz = (long) pz - z;
                    final long score = dx * dx + dz * dz;
                    // First-found mode returns at the first hit; hasWithin passes remove false, so
                    // it only reports and changes nothing.
                    if (!closest) {
                        if (remove) {
                            remove(key);
                            regionRotation = (offset + 1) % count;
                        }
                        return key;
                    }
                    if (score < distance
                            || score == distance && (best == null || Long.compareUnsigned(key, best) < 0)) {
                        best = key;
                        distance = score;
                    }
                }
            }
        }
        // In closest mode removal waits until every region in range has been compared.
        if (remove && best != null)
            remove(best);
        return best;
    }

    private static long pack(final int x, final int z) {
        return (x & 0xffffffffL) | ((long) z << 32);
    }
}
