/*
 * Carries the weather opportunity behind a piece of snow work on a per-thread stack that code
 * running inside a pushed scope reads through currentOrNull. push adds validated Data and returns
 * a Scope whose close pops it, and scopes must close on the same thread and in reverse order. Data
 * also turns its event, tick, position and opportunity fields into repeatable random numbers
 * through mix64, and historical copies mark work replayed from earlier ticks.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * Thread-local stack of weather opportunity data for immediate and delayed snow work.
 */
public final class SnowOpportunityContext {
    /**
     * Each thread has its own deque, created on its first push and removed when its last scope
     * closes.
     */
    private static final ThreadLocal<Deque<Data>> STACK = new ThreadLocal<>();

    private SnowOpportunityContext() {
    }

    public static Scope push(Data data) {
        Data checked = Objects.requireNonNull(data, "data");
        Deque<Data> stack = STACK.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            STACK.set(stack);
        }
        stack.push(checked);
        // The scope keeps the exact pushed instance and thread so that close can check ownership
        // and order.
        return new Scope(checked, Thread.currentThread());
    }

    public static Data currentOrNull() {
        Deque<Data> stack = STACK.get();
        // Null when nothing is pushed on this thread; otherwise the most recently pushed Data.
        return stack == null ? null : stack.peek();
    }

    public static boolean isActive() {
        return currentOrNull() != null;
    }

    public record Data(
            long calendarTick,
            long eventId,
            double intensity,
            double effectiveTemperature,
            boolean blizzard,
            boolean regionalOverride,
            long opportunityIndex,
            Origin origin,
            long previousRandomTick,
            long skipEpoch) {
        /**
         * Shorthand for live weather: origin CURRENT, previousRandomTick Long.MIN_VALUE and skip
         * epoch 0.
         */
        public Data(
                long calendarTick,
                long eventId,
                double intensity,
                double effectiveTemperature,
                boolean blizzard,
                boolean regionalOverride,
                long opportunityIndex) {
            this(
                    calendarTick,
                    eventId,
                    intensity,
                    effectiveTemperature,
                    blizzard,
                    regionalOverride,
                    opportunityIndex,
                    Origin.CURRENT,
                    Long.MIN_VALUE,
                    0L);
        }

        public Data(
                long calendarTick,
                long eventId,
                double intensity,
                double effectiveTemperature,
                boolean blizzard,
                boolean regionalOverride,
                long opportunityIndex,
                Origin origin,
                long previousRandomTick,
                long skipEpoch) {
            Objects.requireNonNull(origin, "origin");
            // isFinite rejects NaN and infinities; an intensity of 1.0 is allowed, while 1.0001 or
            // -0.1 throws.
            if (!Double.isFinite(intensity) || intensity < 0.0D || intensity > 1.0D) {
                throw new IllegalArgumentException("Snow intensity must be finite and in [0, 1]");
            }
            if (!Double.isFinite(effectiveTemperature)) {
                throw new IllegalArgumentException("Effective snow temperature must be finite");
            }
            this.calendarTick = calendarTick;
            this.eventId = eventId;
            this.intensity = intensity;
            this.effectiveTemperature = effectiveTemperature;
            this.blizzard = blizzard;
            this.regionalOverride = regionalOverride;
            this.opportunityIndex = opportunityIndex;
            this.origin = origin;
            this.previousRandomTick = previousRandomTick;
            this.skipEpoch = skipEpoch;
        }

        /**
         * Copies every weather field and swaps in HISTORICAL with the given previous random tick
         * and skip epoch; resolve later compares that epoch with the level's current one.
         */
        public Data historical(long previous, long epoch) {
            return new Data(
                    calendarTick,
                    eventId,
                    intensity,
                    effectiveTemperature,
                    blizzard,
                    regionalOverride,
                    opportunityIndex,
                    Origin.HISTORICAL,
                    previous,
                    epoch);
        }

        /** Deterministic bits from the event, tick, position, opportunity index and salt. */
        public long randomBits(BlockPos pos, long salt) {
            Objects.requireNonNull(pos, "pos");
            // Each field is rotated by a different amount before the XOR, so the fields' bits land
            // in different positions, and mix64 then spreads the result; the same inputs always
            // give the same bits.
            return mix64(eventId
                    ^ Long.rotateLeft(calendarTick, 17)
                    ^ Long.rotateLeft(pos.asLong(), 31)
                    ^ Long.rotateLeft(opportunityIndex, 47)
                    ^ salt);
        }

        public double randomUnit(BlockPos pos, long salt) {
            // The top 53 bits scaled by 2^-53 give a double in [0, 1); the largest value, 2^53 -
            // 1, maps to just under 1.
            return (randomBits(pos, salt) >>> 11) * (1.0D / (1L << 53));
        }
    }

    public enum Origin {
        CURRENT,
        HISTORICAL
    }

    /** Scopes must be closed by the opening thread, in LIFO order. */
    public static final class Scope implements AutoCloseable {
        private final Data value;
        private final Thread owner;
        private boolean closed;

        private Scope(Data value, Thread owner) {
            this.value = value;
            this.owner = owner;
        }

        @Override
        public void close() {
            // A second close after a successful one does nothing.
            if (closed) {
                return;
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Snow opportunity scopes must close on the thread that opened them");
            }
            Deque<Data> stack = STACK.get();
            // The comparison is by identity, so an equal but distinct Data on top still counts as
            // out of order.
            if (stack == null || stack.peek() != value) {
                throw new IllegalStateException("Snow opportunity scopes must close in LIFO order");
            }
            stack.pop();
            // Dropping the empty deque removes the thread-local entry, so currentOrNull returns
            // null afterwards.
            if (stack.isEmpty()) {
                STACK.remove();
            }
            // closed is set only after a successful pop, so a close that threw can be retried.
            closed = true;
        }
    }

    /**
     * Xor-shift steps and multiplications by odd constants are each invertible, so distinct inputs
     * give distinct outputs while a change in any input bit spreads across the output.
     */
    static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
