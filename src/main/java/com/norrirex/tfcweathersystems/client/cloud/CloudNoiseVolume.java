/*
 * Generates a cubic RGBA byte volume of procedural noise that tiles seamlessly, and samples it
 * with wraparound. Every noise lattice is hashed modulo its own period, and every sample position
 * is scaled so that one tile spans exactly that period, so opposite faces match. bake fills R, G
 * and A in a first pass, then derives B from the finished A channel in a second pass. It checks
 * the cancel flag once per z-slice and returns null when cancelled. Data holds the result and
 * provides trilinear sampling and memory sizes.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.function.BooleanSupplier;

/**
 * Deterministic seamless noise atlas:
 * R = low macro shape, G = detail erosion, B = gradient lighting, A = billowed body.
 */
public final class CloudNoiseVolume {
    public static final int SIZE = 64;
    private static final long SEED = 0x054F_CC10_D1A2L;

    private CloudNoiseVolume() {}

    public static Data bake(int size, BooleanSupplier cancelled) {
        // Only 8, 16, 32 and 64 pass this check.
        if (size < 8 || size > 64 || Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("Cloud noise size must be a power of two in 8–64");
        }
        // The layout is x fastest, then y, then z, with four bytes per voxel in R, G, B, A order.
        byte[] volume = new byte[size * size * size * 4];
        for (int z = 0; z < size; ++z) {
            if (cancelled.getAsBoolean()) return null;
            for (int y = 0; y < size; ++y) {
                for (int x = 0; x < size; ++x) {
                    double nx = x / (double) size;
                    double ny = y / (double) size;
                    double nz = z / (double) size;
                    double density = 0.0;
                    // Three octaves at frequencies 4, 8 and 16 with weights 0.57, 0.285 and 0.1425
                    // keep the sum at most 0.9975, so R stays below 1 before quantizing.
                    double amplitude = 0.57;
                    for (int octave = 0; octave < 3; ++octave) {
                        density += amplitude * valueNoise(
                            nx * (4 << octave), ny * (4 << octave), nz * (4 << octave), 4 << octave
                        );
                        amplitude *= 0.5;
                    }
                    int i = ((z * size + y) * size + x) * 4;
                    volume[i] = quantize(density);
                    volume[i + 1] = quantize(cellular(nx * 8, ny * 8, nz * 8, 8));
                    double billow = cellular(nx * 3, ny * 3, nz * 3, 3);
                    double arch = valueNoise(nx * 2, ny * 2, nz * 2, 2);
                    // A mixes a large-scale value noise with a coarse cellular term centred on
                    // 0.5, then clamps the result to [0, 1].
                    volume[i + 3] = quantize(0.2 + 0.85 * arch + 0.25 * (billow - 0.5));
                }
            }
        }
        // Directional light from the body gradient, derived after all fields are complete so seams wrap.
        for (int z = 0; z < size; ++z) {
            if (cancelled.getAsBoolean()) return null;
            for (int y = 0; y < size; ++y) {
                for (int x = 0; x < size; ++x) {
                    // Central differences read neighbours through get, which wraps, so voxels on
                    // the faces use the opposite face. That only works once the first pass has
                    // filled all of A.
                    double dx = get(volume, size, x + 1, y, z, 3) - get(volume, size, x - 1, y, z, 3);
                    double dy = get(volume, size, x, y + 1, z, 3) - get(volume, size, x, y - 1, z, 3);
                    double dz = get(volume, size, x, y, z + 1, 3) - get(volume, size, x, y, z - 1, 3);
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // The negative normalised gradient of A is dotted with a fixed direction of
                    // length close to 1. A flat region gives 0, which quantizes to 128.
                    double gradientLight = length > 1.0e-8
                        ? -(dx * -0.45 + dy * 0.75 + dz * -0.48) / length : 0.0;
                    volume[((z * size + y) * size + x) * 4 + 2] =
                        quantize(0.5 + 0.48 * gradientLight);
                }
            }
        }
        if (cancelled.getAsBoolean()) return null;
        return new Data(size, volume);
    }

    /**
     * Rounds to 0..255 and stores the result in a signed byte. For example, 1.0 becomes 255 and is
     * stored as -1, and get reads it back as 255 through toUnsignedInt.
     */
    private static byte quantize(double value) {
        return (byte) Math.round(Math.clamp(value, 0.0, 1.0) * 255.0);
    }

    private static double get(byte[] volume, int size, int x, int y, int z, int channel) {
        return Byte.toUnsignedInt(volume[((Math.floorMod(z, size) * size
            + Math.floorMod(y, size)) * size + Math.floorMod(x, size)) * 4 + channel]) / 255.0;
    }

    /**
     * Trilinear blend of the eight corner hashes, weighted by smoothstep. Passing period equal to
     * the frequency makes the lattice repeat once per tile.
     */
    private static double valueNoise(double x, double y, double z, int period) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double u = smooth(x - x0), v = smooth(y - y0), w = smooth(z - z0);
        double result = 0.0;
        for (int dz = 0; dz <= 1; ++dz) {
            for (int dy = 0; dy <= 1; ++dy) {
                for (int dx = 0; dx <= 1; ++dx) {
                    double corner = random(x0 + dx, y0 + dy, z0 + dz, period, 0);
                    result += corner * (dx == 0 ? 1.0 - u : u)
                        * (dy == 0 ? 1.0 - v : v)
                        * (dz == 0 ? 1.0 - w : w);
                }
            }
        }
        return result;
    }

    private static double cellular(double x, double y, double z, int period) {
        int cx = (int) Math.floor(x);
        int cy = (int) Math.floor(y);
        int cz = (int) Math.floor(z);
        // Starts above any reachable squared distance, so the first candidate always replaces it.
        double nearest = 4.0;
        for (int dz = -1; dz <= 1; ++dz) {
            for (int dy = -1; dy <= 1; ++dy) {
                for (int dx = -1; dx <= 1; ++dx) {
                    // Each cell's feature point is jittered within [0.15, 0.85) on every axis. The
                    // result is 1 minus the distance to the nearest of the 27 nearby points,
                    // clamped to [0, 1].
                    double fx = cx + dx + 0.15 + 0.70
                        * random(cx + dx, cy + dy, cz + dz, period, 1) - x;
                    double fy = cy + dy + 0.15 + 0.70
                        * random(cx + dx, cy + dy, cz + dz, period, 2) - y;
                    double fz = cz + dz + 0.15 + 0.70
                        * random(cx + dx, cy + dy, cz + dz, period, 3) - z;
                    nearest = Math.min(nearest, fx * fx + fy * fy + fz * fz);
                }
            }
        }
        return Math.clamp(1.0 - Math.sqrt(nearest), 0.0, 1.0);
    }

    private static double random(int x, int y, int z, int period, int channel) {
        // floorMod wraps the coordinates before hashing, and channel selects independent streams
        // for value noise and for the three jitter axes.
        long n = SEED
            ^ Math.floorMod(x, period) * 0x9E37_79B1_85EB_CA97L
            ^ Math.floorMod(y, period) * 0xC2B2_AE3D_27D4_EB4FL
            ^ Math.floorMod(z, period) * 0x1656_67B1_9E37_79F9L
            ^ (long) channel * 0x85EB_CA77_C2B2_AE63L;
        n = (n ^ (n >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D0_49BB_1331_11EBL;
        // Keeps the top 53 bits and scales them into [0, 1) at full double precision.
        return ((n ^ (n >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }

    public record Data(int size, byte[] volume) {
        /** Trilinear, wrapping sample of one channel. */
        public float sample(double x, double y, double z, int channel) {
            if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || channel < 0 || channel > 3) {
                throw new IllegalArgumentException("Invalid cloud noise sample");
            }
            // Coordinates are in tiles, so 1.25 maps to 16.0 when size is 64. The eight neighbours
            // are then read through get, which wraps.
            double px = (x - Math.floor(x)) * size;
            double py = (y - Math.floor(y)) * size;
            double pz = (z - Math.floor(z)) * size;
            int x0 = (int) px;
            int y0 = (int) py;
            int z0 = (int) pz;
            double u = px - x0;
            double v = py - y0;
            double w = pz - z0;
            double result = 0.0;
            for (int dz = 0; dz <= 1; ++dz) {
                for (int dy = 0; dy <= 1; ++dy) {
                    for (int dx = 0; dx <= 1; ++dx) {
                        result += get(volume, size, x0 + dx, y0 + dy, z0 + dz, channel)
                            * (dx == 0 ? 1.0 - u : u)
                            * (dy == 0 ? 1.0 - v : v)
                            * (dz == 0 ? 1.0 - w : w);
                    }
                }
            }
            return (float) result;
        }

        public long cpuBytes() { return volume.length; }

        /**
         * Adds a full mip chain down to a single voxel. For size 64 the seven levels total
         * 1,198,372 bytes.
         */
        public long mipBytes() {
            long total = 0;
            for (int edge = size; edge >= 1; edge >>= 1) total += (long) edge * edge * edge * 4;
            return total;
        }
    }
}
