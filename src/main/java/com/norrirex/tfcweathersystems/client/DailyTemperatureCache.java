/*
 * Stores temperatures keyed by tick, month and latitude in 1024 sets of four slots; a miss returns
 * NaN, and put refuses non-finite values so a NaN result always means a miss.
 */
package com.norrirex.tfcweathersystems.client;

/** Fixed-size four-way set-associative cache of daily temperature values. */
public final class DailyTemperatureCache {
    private static final int CAPACITY = 4_096;

    private final long[] ticks = new long[CAPACITY];
    private final long[] months = new long[CAPACITY];
    private final int[] latitudes = new int[CAPACITY];
    private final float[] values = new float[CAPACITY];
    private final boolean[] occupied = new boolean[CAPACITY];
    private int replacement;

    public float get(long tick, long month, int latitude) {
        final int bucket = bucket(tick, month, latitude);
        for (int i = bucket; i < bucket + 4; i++) {
            if (occupied[i] && ticks[i] == tick && months[i] == month && latitudes[i] == latitude) {
                return values[i];
            }
        }
        return Float.NaN;
    }

    public void put(long tick, long month, int latitude, float value) {
        if (!Float.isFinite(value)) {
            return;
        }
        final int bucket = bucket(tick, month, latitude);
        // Defaults to round-robin eviction within the set; the low two bits of the counter still
        // cycle 0 to 3 after int overflow. An empty or matching slot takes precedence.
        int target = bucket + (replacement++ & 3);
        for (int i = bucket; i < bucket + 4; i++) {
            if (!occupied[i]
                || ticks[i] == tick && months[i] == month && latitudes[i] == latitude) {
                target = i;
                break;
            }
        }
        ticks[target] = tick;
        months[target] = month;
        latitudes[target] = latitude;
        values[target] = value;
        occupied[target] = true;
    }

    /**
     * Mixes the three keys, keeps 10 bits and multiplies by 4, so set 1023 starts at 4092 and its
     * last slot is 4095, within CAPACITY.
     */
    private static int bucket(long tick, long month, int latitude) {
        long key = tick ^ Long.rotateLeft(month, 29) ^ 0x9E3779B97F4A7C15L * latitude;
        key = (key ^ (key >>> 33)) * 0xFF51AFD7ED558CCDL;
        key = (key ^ (key >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return ((int) (key ^ (key >>> 33)) & 0x3ff) * 4;
    }
}
