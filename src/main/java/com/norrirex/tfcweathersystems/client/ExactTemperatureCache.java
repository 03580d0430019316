/*
 * Memoizes finite float results per long key for one combination of world revision, calendar tick,
 * game tick and day, and holds one global rain value for the same span. begin must run before each
 * batch of lookups; it invalidates entries by raising a generation stamp instead of clearing the
 * arrays. Keys hash into one of 1,024 four-slot buckets, and a miss returns NaN.
 */
package com.norrirex.tfcweathersystems.client;

import java.util.Arrays;

/** Small flat four-way bucketed cache; any change of revision, tick, game tick or day discards every value. */
public final class ExactTemperatureCache {
    private static final int CAPACITY = 4_096;
    private final long[] positions = new long[CAPACITY];
    private final float[] values = new float[CAPACITY];
    private final int[] stamps = new int[CAPACITY];
    private final TemperatureFrontGeometry geometry = new TemperatureFrontGeometry();
    private long revision = Long.MIN_VALUE, tick, gameTick;
    /**
     * generation starts at 1 while stamps start at 0, so untouched slots never match; replacement
     * is a round-robin counter used when a bucket is full.
     */
    private int days, generation = 1, replacement;
    private int rainGeneration;
    private float rain;

    public TemperatureFrontGeometry geometry() { return geometry; }

    public void begin(long worldRevision, long calendarTick, long time, int calendarDays) {
        if (revision == worldRevision && tick == calendarTick && gameTick == time && days == calendarDays) return;
        revision = worldRevision; tick = calendarTick; gameTick = time; days = calendarDays;
        // On wraparound to 0 every stamp is zeroed so entries from a generation that reused the
        // same number cannot come back as live.
        if (++generation == 0) {
            java.util.Arrays.fill(stamps, 0); rainGeneration = 0; generation = 1;
        }
    }

    public float get(long key) {
        int start = bucket(key);
        for (int i = start; i < start + 4; i++) if (stamps[i] == generation && positions[i] == key) return values[i];
        return Float.NaN;
    }

    public void put(long key, float value) {
        // Non-finite values are dropped, so NaN from get always means a miss.
        if (!Float.isFinite(value)) return;
        // The default target evicts the bucket's slots in turn, e.g. start 8 with replacement 5
        // gives slot 9; an empty or stale slot, or one holding the same key, is taken instead.
        int start = bucket(key), target = start + (replacement++ & 3);
        for (int i = start; i < start + 4; i++) if (stamps[i] != generation || positions[i] == key) { target = i; break; }
        positions[target] = key; values[target] = value; stamps[target] = generation;
    }

    public float globalRain() { return rainGeneration == generation ? rain : Float.NaN; }
    public void globalRain(float value) {
        if (Float.isFinite(value)) { rain = value; rainGeneration = generation; }
    }

    private static int bucket(long key) {
        key = (key ^ (key >>> 33)) * -49064778989728563L;
        key = (key ^ (key >>> 33)) * -4265267296055464877L;
        // Two xor-shift-multiply rounds spread the key bits; the mask picks one of 1,024 buckets
        // and times 4 gives its first slot, a multiple of 4 up to 4,092.
        return ((int)(key ^ (key >>> 33)) & (CAPACITY / 4 - 1)) * 4;
    }
}
