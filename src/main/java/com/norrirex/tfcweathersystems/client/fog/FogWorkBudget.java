/*
 * Counts block reads and climate samples against fixed limits, and refuses both once an optional
 * System.nanoTime deadline has passed. fork creates a child budget capped by what this budget has
 * left, sharing its deadline and clock. The child's counts do not flow back to the parent;
 * accountBlocks and accountClimate add counts to a budget directly.
 */
package com.norrirex.tfcweathersystems.client.fog;

import java.util.Objects;
import java.util.function.LongSupplier;

/** Bounds block reads and climate samples by count and an optional deadline. */
public final class FogWorkBudget {
    private final int blockLimit;
    private final int climateLimit;
    private int blocks;
    private int climate;
    /**
     * Long.MAX_VALUE means no deadline, and hasTime checks it before reading the clock.
     */
    private final long deadline;
    private final LongSupplier clock;

    public FogWorkBudget(int blockLimit, int climateLimit) {
        this(blockLimit, climateLimit, Long.MAX_VALUE, System::nanoTime);
    }

    public FogWorkBudget(int blockLimit, int climateLimit, double milliseconds) {
        this(blockLimit, climateLimit, deadline(milliseconds), System::nanoTime);
    }

    /**
     * Takes an absolute deadline and any clock; a negative limit throws.
     */
    FogWorkBudget(
            int blockLimit,
            int climateLimit,
            long deadline,
            LongSupplier clock
    ) {
        if (blockLimit < 0 || climateLimit < 0) {
            throw new IllegalArgumentException("Negative fog work budget");
        }
        this.blockLimit = blockLimit;
        this.climateLimit = climateLimit;
        this.deadline = deadline;
        this.clock = Objects.requireNonNull(clock);
    }

    private static long deadline(double milliseconds) {
        if (
                !Double.isFinite(milliseconds)
                        || milliseconds <= 0.0
                        || milliseconds > 1_000.0
        ) {
            throw new IllegalArgumentException("Invalid atmosphere work deadline");
        }
        // Absolute time in nanoseconds: 2.5 ms gives now + 2,500,000.
        return System.nanoTime() + (long) (milliseconds * 1_000_000.0);
    }

    public boolean hasTime() {
        // Compares the difference, not the raw values, so the result stays correct if nanoTime
        // wraps.
        return deadline == Long.MAX_VALUE || clock.getAsLong() - deadline < 0L;
    }

    public FogWorkBudget fork(int blocks, int climates) {
        return new FogWorkBudget(
                Math.min(blocks, blockLimit - this.blocks),
                Math.min(climates, climateLimit - climate),
                deadline,
                clock
        );
    }

    public FogWorkBudget fork(int blocks, int climates, double milliseconds) {
        if (
                !Double.isFinite(milliseconds)
                        || milliseconds <= 0.0
                        || milliseconds > 1_000.0
        ) {
            throw new IllegalArgumentException("Invalid atmosphere work slice");
        }
        // The slice starts from the clock now and never ends later than this budget's own
        // deadline.
        long end = clock.getAsLong() + (long) (milliseconds * 1_000_000.0);
        return new FogWorkBudget(
                Math.min(blocks, blockLimit - this.blocks),
                Math.min(climates, climateLimit - climate),
                Math.min(deadline, end),
                clock
        );
    }

    public boolean readBlock() {
        // Equality suffices, because every increment path keeps the count at or below the limit.
        if (blocks == blockLimit || !hasTime()) {
            return false;
        }
        blocks++;
        return true;
    }

    public boolean sampleClimate() {
        if (climate == climateLimit || !hasTime()) {
            return false;
        }
        climate++;
        return true;
    }

    public void accountBlocks(int count) {
        // Overdrawing throws instead of clamping, which keeps the count within the limit.
        if (count < 0 || count > blockLimit - blocks) {
            throw new IllegalStateException("Exceeded fog block budget");
        }
        blocks += count;
    }

    public int remainingBlocks() {
        // Reports 0 once the deadline has passed, even if count is still left.
        return hasTime() ? blockLimit - blocks : 0;
    }

    public void accountClimate(int count) {
        if (count < 0 || count > climateLimit - climate) {
            throw new IllegalStateException("Exceeded climate sample budget");
        }
        climate += count;
    }

    public int blocks() { return blocks; }
    public int climate() { return climate; }

    public int remainingClimate() {
        return hasTime() ? climateLimit - climate : 0;
    }
}
