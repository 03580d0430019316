/*
 * Builds a coarse upper-bound map of cloud density so ray marching can skip cells that cannot hold
 * cloud. bake takes the first byte of each four-byte noise voxel, grows it with a wrapping max
 * filter along x, y and z, then max-pools the result to at most 32 cells per side. Data.upperBound
 * reads that bound at normalized coordinates, wrapping around. bake checks the cancellation flag
 * once per plane and returns null when it is set.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.function.BooleanSupplier;

/** Conservative max-filtered occupancy cache for empty-space skipping. */
public final class CloudSupportVolume {
    private CloudSupportVolume() {
    }

    public record Data(int size, byte[] maxima) {
        public Data {
            // A power-of-two size is required because upperBound wraps with a bit mask.
            if (size < 2 || size > 32 || Integer.bitCount(size) != 1 || maxima.length != size * size * size) {
                throw new IllegalArgumentException("Invalid bounded cloud support volume");
            }
        }

        public double upperBound(double x, double y, double z) {
            int mask = size - 1;
            // The mask wraps both ways. With size 32, x = 1.03 maps to cell 0 and x = -0.01 to
            // cell 31. Indices are laid out with x fastest and z slowest, and the byte is read
            // unsigned into 0..1.
            int ix = (int) Math.floor(x * size) & mask;
            int iy = (int) Math.floor(y * size) & mask;
            int iz = (int) Math.floor(z * size) & mask;
            return (maxima[(iz * size + iy) * size + ix] & 0xff) / 255.0;
        }
    }

    public static Data bake(CloudNoiseVolume.Data noise, BooleanSupplier cancelled) {
        int size = noise.size();
        int count = size * size * size;
        byte[] current = new byte[count];
        byte[] scratch = new byte[count];
        for (int index = 0; index < count; index++) {
            // Only channel 0 of each four-byte noise voxel feeds the bound.
            current[index] = noise.volume()[index * 4];
        }
        // Example: size 128 gives ceil(15.36) + 8 = 24, and size 32 gives min(16, 12) = 12.
        int radius = Math.min(size / 2, (int) Math.ceil(size * 0.12) + 8);
        // Each line visits size + 2 * radius positions, and radius is at most size / 2. That is at
        // most 2 * size pushes, so size * 3 slots always suffice.
        int[] deque = new int[size * 3];
        // Separable wrapping max filter along each axis, using a monotonic deque per line.
        for (int axis = 0; axis < 3; axis++) {
            int stride = axis == 0 ? 1 : axis == 1 ? size : size * size;
            for (int plane = 0; plane < size; plane++) {
                if (cancelled.getAsBoolean()) {
                    return null;
                }
                for (int lane = 0; lane < size; lane++) {
                    int base = axis == 0 ? (plane * size + lane) * size
                        : axis == 1 ? plane * size * size + lane : plane * size + lane;
                    int head = 0;
                    int tail = 0;
                    // Positions run radius beyond both ends and are wrapped with floorMod, so the
                    // filter is periodic.
                    for (int ring = -radius; ring < size + radius; ring++) {
                        int value = current[base + Math.floorMod(ring, size) * stride] & 0xff;
                        // Drops positions outside the window of 2 * radius + 1 samples ending at
                        // ring.
                        while (head < tail && deque[head] < ring - radius * 2) {
                            head++;
                        }
                        // Pops values not larger than the new one, keeping the deque's values
                        // strictly decreasing so its head is the window maximum.
                        while (head < tail
                            && (current[base + Math.floorMod(deque[tail - 1], size) * stride] & 0xff) <= value) {
                            tail--;
                        }
                        deque[tail++] = ring;
                        // Once a full window has been seen, writes its maximum to the window's
                        // centre, ring - radius.
                        if (ring >= radius) {
                            scratch[base + (ring - radius) * stride] = current[base + Math.floorMod(deque[head], size) * stride];
                        }
                    }
                }
            }
            // Swapping makes the next axis read the filtered result. After three passes, current
            // holds the full 3D max.
            byte[] swap = current;
            current = scratch;
            scratch = swap;
        }
        int supportSize = Math.min(32, size);
        // Example: size 128 gives block 4. Below 32, block is 1 and the support keeps the noise
        // size, which Data requires to be a power of two of at least 2.
        int block = size / supportSize;
        byte[] support = new byte[supportSize * supportSize * supportSize];
        for (int z = 0; z < size; z++) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int supportIndex = ((z / block * supportSize) + y / block) * supportSize + x / block;
                    // Each support cell takes the unsigned maximum over its block^3 voxels, so the
                    // bound never understates the filtered density.
                    support[supportIndex] = (byte) Math.max(support[supportIndex] & 0xff, current[(z * size + y) * size + x] & 0xff);
                }
            }
        }
        return new Data(supportSize, support);
    }
}
