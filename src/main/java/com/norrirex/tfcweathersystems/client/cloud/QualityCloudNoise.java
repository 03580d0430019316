/*
 * Bakes a tileable cubic RGBA byte volume of cloud noise. Three jittered cell grids with periods
 * 4, 8 and 16 give cellular noise, and a three-octave gradient noise adds detail; both wrap
 * through floorMod on their period, so the texture tiles at its edges. bake visits each voxel,
 * stores a Perlin-Worley blend in R and the three cellular layers in G, B and A, and quantizes
 * them to bytes. Cancellation is checked before work starts, once per z slice and again at the
 * end, and any positive check returns null.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.function.BooleanSupplier;

public final class QualityCloudNoise {
    public static final int SIZE = 128;
    /**
     * hash mixes only its arguments with this constant, so a given size always bakes the same
     * volume.
     */
    private static final long SEED = 0x6e75626973544643L;

    private QualityCloudNoise() {
    }

    /** Packs Perlin-Worley detail in R and cellular noise at base, 2x and 4x frequency in G, B and A. */
    public static CloudNoiseVolume.Data bake(int size, BooleanSupplier cancelled) {
        // Accepted sizes are the powers of two from 8 to 128. At 128 the buffer is 128³ × 4 =
        // 8,388,608 bytes, and multiplyExact throws on overflow.
        if (size < 8 || size > SIZE || Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("Quality cloud volume size must be a power of two in 8\u2013" + SIZE);
        }
        if (cancelled.getAsBoolean()) return null;
        Cells cells0 = new Cells(4);
        Cells cells1 = new Cells(8);
        Cells cells2 = new Cells(16);
        byte[] pixels = new byte[Math.multiplyExact(Math.multiplyExact(size * size, size), 4)];
        for (int z = 0; z < size; z++) {
            if (cancelled.getAsBoolean()) return null;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double sx = (double) x / size, sy = (double) y / size, sz = (double) z / size;
                    double w0 = cells0.sample(sx, sy, sz);
                    double w1 = cells1.sample(sx, sy, sz);
                    double w2 = cells2.sample(sx, sy, sz);
                    // Each octave's period equals its coordinate multiplier, so every octave wraps
                    // exactly at the unit cube. The weights add up to 1 and the result is
                    // recentred around 0.5, and quantize clamps any overshoot.
                    double perlin = 0.5D + 0.5D * (
                            0.625D * perlin(sx * 4.0D, sy * 4.0D, sz * 4.0D, 4)
                                    + 0.25D * perlin(sx * 8.0D, sy * 8.0D, sz * 8.0D, 8)
                                    + 0.125D * perlin(sx * 16.0D, sy * 16.0D, sz * 16.0D, 16));
                    double altitude = 0.625D * w0 + 0.25D * w1 + 0.125D * w2;
                    // Fills the gap above the cellular value with gradient noise. For example,
                    // altitude 0.6 and perlin 0.5 give 0.6 + 0.4 × 0.5 = 0.8.
                    double shapeDetail = altitude + (1.0D - altitude) * perlin;
                    // Voxels are laid out with x varying fastest, then y, then z, at four bytes
                    // per voxel.
                    int offset = ((z * size + y) * size + x) * 4;
                    pixels[offset] = quantize(shapeDetail);
                    pixels[offset + 1] = quantize(w0);
                    pixels[offset + 2] = quantize(w1);
                    pixels[offset + 3] = quantize(w2);
                }
            }
        }
        return cancelled.getAsBoolean() ? null : new CloudNoiseVolume.Data(size, pixels);
    }

    private static byte quantize(double value) {
        // Example: 0.5 × 255 = 127.5, which rounds to 128 and is stored in the signed byte as
        // −128, still bit pattern 0x80.
        return (byte) Math.round(Math.clamp(value, 0.0D, 1.0D) * 255.0D);
    }

    private static double fade(double t) {
        // The quintic 6t⁵ − 15t⁴ + 10t³ eases interpolation so it is smooth at lattice points.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static long hash(int x, int y, int z, int period, int channel) {
        // Coordinates are wrapped by period before mixing, so lattice points one period apart hash
        // identically. Channel 4 is reserved for gradients and channels 0 to 2 for the cell axes,
        // which keeps their streams separate.
        long h = SEED ^ Math.floorMod(x, period) * 0x9e3779b97f4a7c15L
                ^ Math.floorMod(y, period) * 0xc2b2ae3d27d4eb4fL
                ^ Math.floorMod(z, period) * 0x165667b19e3779f9L ^ channel * -8796714831421723037L;
        h = (h ^ h >>> 30) * -0x40a7b892e31b1a47L;
        h = (h ^ h >>> 27) * -0x6b2fb644ecceee15L;
        return h ^ h >>> 31;
    }

    private static double perlin(double x, double y, double z, int period) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double result = 0.0D;
        for (int dz = 0; dz <= 1; dz++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = 0; dx <= 1; dx++) {
                    // The low four bits pick one of sixteen gradient directions. a is x or y, b is
                    // y, x or z, and bits 0 and 1 set their signs.
                    int h = (int) hash(ix + dx, iy + dy, iz + dz, period, 4) & 15;
                    double cx = fx - dx, cy = fy - dy, cz = fz - dz;
                    double a = h < 8 ? cx : cy;
                    double b = h < 4 ? cy : h == 12 || h == 14 ? cx : cz;
                    double gradient = ((h & 1) == 0 ? a : -a) + ((h & 2) == 0 ? b : -b);
                    // Each corner's dot product is weighted trilinearly by the faded fractions.
                    result += gradient * (dx == 0 ? 1.0D - u : u) * (dy == 0 ? 1.0D - v : v)
                            * (dz == 0 ? 1.0D - w : w);
                }
            }
        }
        return result;
    }

    /**
     * Holds one jittered feature point per cell of a period³ grid, stored as three doubles per
     * cell in the same x-fastest order as the volume.
     */
    private static final class Cells {
        private final int period;
        private final double[] positions;

        Cells(int period) {
            this.period = period;
            positions = new double[period * period * period * 3];
            for (int z = 0; z < period; z++) {
                for (int y = 0; y < period; y++) {
                    for (int x = 0; x < period; x++) {
                        int offset = ((z * period + y) * period + x) * 3;
                        for (int axis = 0; axis < 3; axis++) {
                            // The top 53 bits become a double in [0, 1), which is squeezed into
                            // 0.05..0.95 so points stay away from cell walls.
                            positions[offset + axis] = 0.05D + 0.9D
                                    * ((hash(x, y, z, period, axis) >>> 11) * 0x1.0p-53D);
                        }
                    }
                }
            }
        }

        /**
         * Takes coordinates in unit-cube space, scales them to the grid and searches the 27
         * surrounding cells with wraparound. It returns 1 minus the distance to the nearest point,
         * clamped, so a distance of 0.3 gives 0.7 and a distance of 1 or more gives 0. The
         * starting value of 4 is larger than any reachable squared distance, because the point in
         * the sample's own cell is at most √3 away.
         */
        double sample(double x, double y, double z) {
            double px = x * period, py = y * period, pz = z * period;
            int cx = (int) Math.floor(px), cy = (int) Math.floor(py), cz = (int) Math.floor(pz);
            double fx = px - cx, fy = py - cy, fz = pz - cz;
            double nearest = 4.0D;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int ix = Math.floorMod(cx + dx, period);
                        int iy = Math.floorMod(cy + dy, period);
                        int iz = Math.floorMod(cz + dz, period);
                        int offset = ((iz * period + iy) * period + ix) * 3;
                        double vx = dx + positions[offset] - fx;
                        double vy = dy + positions[offset + 1] - fy;
                        double vz = dz + positions[offset + 2] - fz;
                        nearest = Math.min(nearest, vx * vx + vy * vy + vz * vz);
                    }
                }
            }
            return Math.clamp(1.0 - Math.sqrt(nearest), 0.0, 1.0);
        }
    }
}
