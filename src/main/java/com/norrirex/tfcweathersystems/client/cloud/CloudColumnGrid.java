/*
 * Stores a square of cloud columns whose origin is snapped to multiples of the step, each holding
 * four weather floats (cover, drought, severe development, surface height times confidence) and
 * four motion floats (drift X, drift Z, windward banking, terrain confidence). Writers take
 * nextIndex and then write exactly that index through putChangedWithConfidence; any other index
 * throws. inputAt blends the channels and divides blended height by blended confidence, so
 * unprobed columns do not pull the height down. Constructors can carry columns over from an
 * earlier grid of equal step or seed them from a base function.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.BiFunction;

/** World-origin-snapped column grid. Dirty columns refresh first; the rest refresh in square rings
 * outward from the center. */
public final class CloudColumnGrid {
    private final int originX, originZ, step, size;
    /**
     * order lists flat indices ring by ring; refreshed records each column written through
     * putChangedWithConfidence, not constructor seeding.
     */
    private final float[] weather, motion; private final int[] order; private final BitSet dirty = new BitSet(), refreshed = new BitSet();
    /**
     * cursor indexes order and advances only on writes that were not dirty.
     */
    private int cursor;

    public CloudColumnGrid(int centerX, int centerZ, int bounds, int requestedStep) {
        this(centerX, centerZ, bounds, requestedStep, null);
    }

    public CloudColumnGrid(int centerX, int centerZ, int bounds, int requestedStep, CloudColumnGrid previous) {
        this(centerX, centerZ, bounds, requestedStep, previous, null);
    }

    /** Reuses overlapping columns of a previous grid with the same step and fills the rest from the base with zero confidence. */
    public CloudColumnGrid(int centerX, int centerZ, int bounds, int requestedStep, CloudColumnGrid previous, BiFunction<Integer, Integer, CloudWeatherInput> inheritBase) {
        if (bounds < 128 || bounds > 1024 || requestedStep < 8 || requestedStep > 256) throw new IllegalArgumentException("Invalid cloud field bounds");
        // Doubles the step until the grid is at most 65 columns wide, e.g. bounds 1024 from step 8
        // gives widths 257, 129, then 65 at step 32.
        int chosen = requestedStep; while (2 * (int)Math.ceil((double)bounds / chosen) + 1 > 65) chosen *= 2;
        step = chosen;
        int ring = (int)Math.ceil((double)bounds / step); size = ring * 2 + 1;
        // Snaps the center down to the step and backs off ring steps, e.g. center -5, step 32 and
        // ring 4 give origin -160, so the center column sits at index ring.
        originX = Math.floorDiv(centerX, step) * step - ring * step; originZ = Math.floorDiv(centerZ, step) * step - ring * step;
        weather = new float[size * size * 4]; motion = new float[size * size * 4]; order = new int[size * size];
        // Ring r holds the cells whose Chebyshev distance from the center is r; ring 0 is the
        // center alone, and the rings together fill order.
        int o = 0; for (int r = 0; r <= ring; r++) for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++)
            if (Math.max(Math.abs(dx), Math.abs(dz)) == r) order[o++] = (dx + ring) + (dz + ring) * size;
        BitSet copied = new BitSet(size * size);
        if (previous != null && previous.step == step) for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
            // Both origins are step multiples, so the floorDiv is exact and matching columns share
            // world positions.
            int px = Math.floorDiv(originX + x * step - previous.originX, step), pz = Math.floorDiv(originZ + z * step - previous.originZ, step);
            if (px >= 0 && pz >= 0 && px < previous.size && pz < previous.size) {
                int src = (px + pz * previous.size) * 4, target = (x + z * size) * 4;
                System.arraycopy(previous.weather, src, weather, target, 4); System.arraycopy(previous.motion, src, motion, target, 4); copied.set(x + z * size);
            }
        }
        // Columns not copied are seeded with zero confidence; with no base function they stay all
        // zero.
        if (inheritBase != null) for (int i = 0; i < size * size; i++) if (!copied.get(i)) write(i, inheritBase.apply(x(i), z(i)), 0.0F);
    }
    /**
     * The lowest dirty index takes priority; otherwise the ring cursor's index.
     */
    public int nextIndex() { int d = dirty.nextSetBit(0); return d >= 0 ? d : order[cursor]; }
    public int x(int index) { return originX + (index % size) * step; }
    public int z(int index) { return originZ + (index / size) * step; }
    /**
     * Discards the changed flag.
     */
    public void put(int index, CloudWeatherInput input, boolean containsGeneratedTerrain) { putChanged(index, input, containsGeneratedTerrain); }

    public boolean putChanged(int index, CloudWeatherInput input, boolean containsGeneratedTerrain) {
        return putChangedWithConfidence(index, input, containsGeneratedTerrain ? 1.0F : 0.0F);
    }

    /** A confidence of zero is coarse inherited data, not evidence that terrain is absent. */
    public boolean putChangedWithConfidence(int index, CloudWeatherInput input, float terrainConfidence) {
        // A dirty mark set between nextIndex and this call changes the expected index, so the
        // write then throws.
        if (index != nextIndex()) throw new IllegalArgumentException("Out-of-order cloud column");
        boolean changed = write(index, input, terrainConfidence);
        // Clearing a dirty mark leaves the ring cursor in place; ring writes wrap back to the
        // center after the outermost ring.
        refreshed.set(index); if (dirty.get(index)) dirty.clear(index); else cursor = (cursor + 1) % order.length; return changed;
    }
    private boolean write(int index, CloudWeatherInput input, float terrainConfidence) {
        if (!Float.isFinite(terrainConfidence) || terrainConfidence < 0.0F || terrainConfidence > 1.0F)
            throw new IllegalArgumentException("Invalid cloud terrain confidence");
        int o = index * 4;
        // Compares after float narrowing and with height premultiplied by confidence, matching
        // what is stored.
        boolean changed = weather[o] != (float)input.precipitationCover() || weather[o + 1] != (float)input.droughtInfluence() ||
                weather[o + 2] != (float)input.severeDevelopment() || weather[o + 3] != (float)input.solidTopHeight() * terrainConfidence ||
                motion[o] != (float)input.driftXBlocks() || motion[o + 1] != (float)input.driftZBlocks() ||
                motion[o + 2] != (float)input.windwardBanking() || motion[o + 3] != terrainConfidence;
        if (!changed) return false;
        weather[o] = (float)input.precipitationCover(); weather[o + 1] = (float)input.droughtInfluence(); weather[o + 2] = (float)input.severeDevelopment();
        weather[o + 3] = (float)input.solidTopHeight() * terrainConfidence;
        motion[o] = (float)input.driftXBlocks(); motion[o + 1] = (float)input.driftZBlocks(); motion[o + 2] = (float)input.windwardBanking();
        motion[o + 3] = terrainConfidence;
        return changed;
    }

    /** True when any column carries precipitation cover. */
    public boolean hasPrecipitationDeck() {
        for (int i = 0; i < weather.length; i += 4) if (weather[i] > 0.0F) return true; return false;
    }

    public boolean hasSevereDeck() {
        // Severe development counts only where the column also has cover.
        for (int i = 0; i < weather.length; i += 4) if (weather[i] > 0.0F && weather[i + 2] > 0.0F) return true;
        return false;
    }

    /** Marks the 3x3 columns around a block position for priority refresh. */
    public void invalidate(int worldX, int worldZ) {
        // Neighbors outside the grid are skipped, so a position past the edge marks only columns
        // inside.
        int cx = Math.floorDiv(worldX - originX, step), cz = Math.floorDiv(worldZ - originZ, step);
        for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++)
            if (cx + x >= 0 && cz + z >= 0 && cx + x < size && cz + z < size) dirty.set(cx + x + (cz + z) * size);
    }
    public boolean containsCenter(int worldX, int worldZ) {
        // The point may sit up to two steps from the center column on each axis; long arithmetic
        // keeps large coordinates from overflowing.
        return Math.abs((long)worldX - originX - size / 2 * step) <= step * 2 &&
                Math.abs((long)worldZ - originZ - size / 2 * step) <= step * 2;
    }
    public int size() { return size; }
    public int step() { return step; }
    // True once every column has been written at least once.
    public boolean refreshComplete() { return refreshed.cardinality() == size * size; }
    /**
     * Compares placement and data only; dirty, refreshed and cursor state are ignored.
     */
    public boolean sameData(CloudColumnGrid other) {
        return other != null && originX == other.originX && originZ == other.originZ && step == other.step &&
                size == other.size && java.util.Arrays.equals(weather, other.weather) && java.util.Arrays.equals(motion, other.motion);
    }
    public int originX() { return originX; }
    public int originZ() { return originZ; }
    /**
     * index is a raw float offset, column index * 4 plus channel; any plane other than 0 reads
     * motion.
     */
    public float value(int plane, int index) { return plane == 0 ? weather[index] : motion[index]; }
    public int floatCount() { return weather.length; }

    /** Bilinearly interpolates the stored channels at a block position. */
    public CloudWeatherInput inputAt(double blockX, double blockZ) {
        // Positions outside the grid clamp to the edge columns.
        double gx = Math.clamp((blockX - originX) / (double)step, 0.0D, size - 1.0D), gz = Math.clamp((blockZ - originZ) / (double)step, 0.0D, size - 1.0D);
        int x0 = (int)gx, z0 = (int)gz, x1 = Math.min(x0 + 1, size - 1), z1 = Math.min(z0 + 1, size - 1);
        double tx = gx - x0, tz = gz - z0; double[] v = new double[8];
        for (int c = 0; c < 8; c++) {
            float[] buffer = c < 4 ? weather : motion; int component = c % 4;
            double top = buffer[(x0 + z0 * size) * 4 + component] * (1 - tx) + buffer[(x1 + z0 * size) * 4 + component] * tx;
            double bottom = buffer[(x0 + z1 * size) * 4 + component] * (1 - tx) + buffer[(x1 + z1 * size) * 4 + component] * tx;
            v[c] = top * (1 - tz) + bottom * tz;
        }
        // Height comes out as the confidence-weighted mean, e.g. halfway between height 100 at
        // confidence 1 and height 80 at confidence 0 gives 50 / 0.5 = 100; near-zero confidence
        // yields -1,048,576.
        return new CloudWeatherInput(Math.clamp(v[0], 0, 1), Math.clamp(v[1], 0, 1), Math.clamp(v[2], 0, 1),
                v[4], v[5], v[7] > 1.0E-6D ? v[3] / v[7] : -1_048_576.0D, Math.clamp(v[6], 0, 1), 1.0D);
    }
    /**
     * int-typed form, usable as a base function through a method reference.
     */
    public CloudWeatherInput inputAtInteger(int blockX, int blockZ) { return inputAt(blockX, blockZ); }
    public float confidence(int index) { return motion[index * 4 + 3]; }

    /** Copies the column data, including the confidence channel, into a new grid around the same center. */
    public CloudColumnGrid snapshot() {
        // Built centered on the original center column with ring * step, at most 1024, as bounds;
        // the copy's dirty, refreshed and cursor state start empty.
        CloudColumnGrid copy = new CloudColumnGrid(originX + size / 2 * step, originZ + size / 2 * step, Math.min(1024, size / 2 * step), step);
        System.arraycopy(weather, 0, copy.weather, 0, weather.length);
        System.arraycopy(motion, 0, copy.motion, 0, motion.length);
        return copy;
    }
}
