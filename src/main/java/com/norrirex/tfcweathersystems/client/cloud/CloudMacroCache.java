/*
 * Keeps, for each of five cloud families, a 64×64 grid of CloudMorphology.corner samples, stored
 * as four floats per cell (cover, warpX, warpZ and height), along with the grid's corner cell and
 * seed. update() reuses a grid while the requested origin stays in its central 32×32 region and
 * the seed is unchanged. Otherwise it resamples the whole grid around the new origin and returns
 * true to report that the pixels changed.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Arrays;
import java.util.Objects;

/** Five independent 64×64 macro-cell textures; a family is rebuilt only when its
 * origin leaves the central half of the cached window or its seed changes. */
public final class CloudMacroCache {
    /**
     * MASK keeps cell coordinates to 29 bits, so differences wrap around instead of going
     * negative.
     */
    public static final int SIDE = 64, MASK = 0x1fff_ffff;
    private final int[] origins = new int[10];
    private final int[] seeds = new int[5];
    private final float[][] pixels = new float[5][];

    public boolean update(int family, CloudMorphology.Origin currentOrigin) {
        if (family < 0 || family >= 5) {
            throw new IllegalArgumentException("Invalid cloud family");
        }
        // Offset of the new origin from the stored grid corner, made non-negative by the mask;
        // subtraction binds tighter than &.
        int dx = currentOrigin.cellX() - origins[family * 2] & MASK;
        int dz = currentOrigin.cellZ() - origins[family * 2 + 1] & MASK;
        // The corner is origin minus 32, so the origin must sit 16 to 47 cells into the grid: a
        // grid built at origin 100 (corner 68) is kept until the origin drops below 84 or reaches
        // 116.
        if (pixels[family] != null && seeds[family] == currentOrigin.seed()
                && dx >= 16 && dx < 48 && dz >= 16 && dz < 48) return false;
        int cellX = currentOrigin.cellX() - 32 & MASK;
        int cellZ = currentOrigin.cellZ() - 32 & MASK;
        // An existing array is refilled in place, so arrays returned earlier by pixels() see the
        // new values.
        float[] values = pixels[family] == null ? new float[SIDE * SIDE * 4] : pixels[family];
        for (int gz = 0; gz < SIDE; gz++) {
            for (int gx = 0; gx < SIDE; gx++) {
                CloudMorphology.Macro macro = CloudMorphology.corner(
                    cellX + gx, cellZ + gz, currentOrigin.seed()
                );
                int index = (gz * SIDE + gx) * 4;
                values[index] = (float)macro.cover();
                values[index + 1] = (float)macro.warpX();
                values[index + 2] = (float)macro.warpZ();
                values[index + 3] = (float)macro.height();
            }
        }
        origins[family * 2] = cellX;
        origins[family * 2 + 1] = cellZ;
        seeds[family] = currentOrigin.seed();
        pixels[family] = values;
        return true;
    }

    public int x(int family) { return origins[family * 2]; }
    public int z(int family) { return origins[family * 2 + 1]; }
    public float[] pixels(int family) { return pixels[family]; }
    public long bytes() {
        // Counts only allocated families, each 64×64 cells of four 4-byte floats, which is 65,536
        // bytes.
        return Arrays.stream(pixels).filter(Objects::nonNull)
            .count() * SIDE * SIDE * 16L;
    }
    /**
     * With the arrays gone, the null check fails and the next update of each family rebuilds it.
     */
    public void clear() { Arrays.fill(pixels, null); }
}
