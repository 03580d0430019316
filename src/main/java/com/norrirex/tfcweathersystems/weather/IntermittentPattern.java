/*
 * Stores a validated, sorted array of burst start/end offsets and finds by binary search whether a
 * tick falls inside a burst. One factory builds the array from explicit burst and gap lengths; the
 * other splits a total duration in proportion to weights. Both pass through the constructor's
 * checks. An empty array is the continuous pattern, active at every tick from the start onward.
 * The array is cloned on entry and on every read, and equality compares contents.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Arrays;

/**
 * Deterministic precipitation bursts separated by clear gaps, relative to an event start.
 * Boundaries are packed as {@code [burstStart, burstEnd, burstStart, ...]}.
 */
public final class IntermittentPattern {
    /**
     * With no boundaries, isActive is always true and totalDuration is 0.
     */
    public static final IntermittentPattern CONTINUOUS = new IntermittentPattern(new long[0]);

    private final long[] burstBoundaries;

    public IntermittentPattern(long[] burstBoundaries) {
        // The array is cloned before validation, so later edits to the caller's array cannot undo
        // the checks.
        this.burstBoundaries = burstBoundaries.clone();
        if ((this.burstBoundaries.length & 1) != 0) {
            throw new IllegalArgumentException("Burst boundaries must contain start/end pairs");
        }
        long previous = -1L;
        for (int index = 0; index < this.burstBoundaries.length; index++) {
            long value = this.burstBoundaries[index];
            // Values must be non-negative and non-decreasing. An end may not equal its own start,
            // but a start may equal the previous end: [0,5,5,9] is accepted and [0,0] is rejected.
            if (value < 0L || value < previous || (index & 1) == 1 && value == previous) {
                throw new IllegalArgumentException(
                        "Burst boundaries must be non-negative, ordered, and non-empty"
                );
            }
            previous = value;
        }
    }

    public static IntermittentPattern fromAlternatingDurations(
            long[] burstDurationsTicks,
            long[] clearGapDurationsTicks
    ) {
        if (
                burstDurationsTicks.length == 0
                        || clearGapDurationsTicks.length < burstDurationsTicks.length - 1
        ) {
            throw new IllegalArgumentException(
                    "A pattern needs at least one burst and gaps between bursts"
            );
        }

        long[] boundaries = new long[burstDurationsTicks.length * 2];
        long cursor = 0L;
        for (int index = 0; index < burstDurationsTicks.length; index++) {
            if (burstDurationsTicks[index] <= 0L) {
                throw new IllegalArgumentException("Burst durations must be positive");
            }
            boundaries[index * 2] = cursor;
            // addExact throws ArithmeticException instead of letting the cursor wrap on huge
            // durations.
            cursor = Math.addExact(cursor, burstDurationsTicks[index]);
            boundaries[index * 2 + 1] = cursor;
            // No gap follows the final burst, so the pattern ends at that burst's end.
            if (index < burstDurationsTicks.length - 1) {
                if (clearGapDurationsTicks[index] < 0L) {
                    throw new IllegalArgumentException("Gap durations cannot be negative");
                }
                cursor = Math.addExact(cursor, clearGapDurationsTicks[index]);
            }
        }
        return new IntermittentPattern(boundaries);
    }

    public static IntermittentPattern fromWeightedDurations(
            double[] burstWeights,
            double[] clearGapWeights,
            long totalDurationTicks
    ) {
        if (
                burstWeights.length == 0
                        || clearGapWeights.length != burstWeights.length - 1
                        || totalDurationTicks < burstWeights.length
        ) {
            throw new IllegalArgumentException("Weighted pattern cannot fit the requested duration");
        }
        double totalWeight = 0.0D;
        for (double weight : burstWeights) {
            if (!Double.isFinite(weight) || weight <= 0.0D) {
                throw new IllegalArgumentException("Burst weights must be finite and positive");
            }
            totalWeight += weight;
        }
        for (double weight : clearGapWeights) {
            if (!Double.isFinite(weight) || weight < 0.0D) {
                throw new IllegalArgumentException("Gap weights must be finite and non-negative");
            }
            totalWeight += weight;
        }
        // The individual weights are finite, but their sum can still overflow to infinity.
        if (!Double.isFinite(totalWeight) || totalWeight <= 0.0D) {
            throw new IllegalArgumentException("Intermittent weight sum must be finite and positive");
        }

        int bursts = burstWeights.length;
        long[] boundaries = new long[bursts * 2];
        double cumulativeWeight = 0.0D;
        long previousEnd = 0L;
        for (int burst = 0; burst < bursts; burst++) {
            int remainingBursts = bursts - burst - 1;
            // The latest start leaves one tick for this burst and one for each burst still to
            // come.
            long latestStart = totalDurationTicks - remainingBursts - 1L;
            // A start sits at its weighted share of the total, never before the previous end, so
            // rounding cannot make bursts overlap.
            long start = burst == 0 ? 0L
                    : Math.min(
                    latestStart,
                    Math.max(
                            previousEnd,
                            Math.round(cumulativeWeight * totalDurationTicks / totalWeight)
                    )
            );
            cumulativeWeight += burstWeights[burst];

            long latestEnd = totalDurationTicks - remainingBursts;
            // The final burst always ends at totalDurationTicks. For example, bursts [1,1] with
            // gap [2] over 100 ticks give [0,25,75,100].
            long end = burst == bursts - 1 ? totalDurationTicks
                    : Math.min(
                    latestEnd,
                    Math.max(
                            start + 1L,
                            Math.round(cumulativeWeight * totalDurationTicks / totalWeight)
                    )
            );

            int pair = burst * 2;
            boundaries[pair] = start;
            boundaries[pair + 1] = end;
            previousEnd = end;
            if (burst < clearGapWeights.length) {
                cumulativeWeight += clearGapWeights[burst];
            }
        }
        return new IntermittentPattern(boundaries);
    }

    public boolean isContinuous() {
        return burstBoundaries.length == 0;
    }

    public boolean isActive(long startTick, long calendarTick) {
        if (isContinuous()) {
            return true;
        }
        long offset = calendarTick - startTick;
        if (offset < 0L) {
            return false;
        }
        // The count of boundaries at or before the offset is odd only inside a burst. With
        // [0,25,75,100], offsets 30, 25 and 100 all fall outside, because ends are exclusive.
        return (firstBoundaryAfter(offset) & 1) == 1;
    }

    /**
     * Returns the start offset, relative to {@code startTick}, of the burst active at
     * {@code calendarTick}, or -1 during a clear interval or before {@code startTick}.
     */
    public long activeBurstStartOffset(long startTick, long calendarTick) {
        if (isContinuous()) {
            return calendarTick >= startTick ? 0L : -1L;
        }
        long offset = calendarTick - startTick;
        if (offset < 0L) {
            return -1L;
        }
        int boundary = firstBoundaryAfter(offset);
        // An odd index means the preceding entry is the start of the current burst.
        return (boundary & 1) == 1 ? burstBoundaries[boundary - 1] : -1L;
    }

    public long totalDuration() {
        // The last entry is the end of the final burst.
        return isContinuous() ? 0L : burstBoundaries[burstBoundaries.length - 1];
    }

    public int burstCount() {
        return burstBoundaries.length / 2;
    }

    /**
     * A copy is returned, so callers cannot change the pattern.
     */
    public long[] burstBoundaries() {
        return burstBoundaries.clone();
    }

    /**
     * This upper-bound binary search returns the index of the first entry greater than offset,
     * which equals the number of entries at or before it. The unsigned shift avoids overflow when
     * summing low and high.
     */
    private int firstBoundaryAfter(long offset) {
        int low = 0;
        int high = burstBoundaries.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (burstBoundaries[middle] <= offset) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    @Override
    public boolean equals(Object object) {
        return this == object
                || object instanceof IntermittentPattern other
                && Arrays.equals(burstBoundaries, other.burstBoundaries);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(burstBoundaries);
    }

    @Override
    public String toString() {
        return "IntermittentPattern" + Arrays.toString(burstBoundaries);
    }
}
