/*
 * Holds an ordered, capped list of weighted snow-condition slices and maps each snow opportunity
 * index onto one of them. Each slice's contribution weight claims the next range of a running
 * total. contributionFor finds the slice whose range holds a position, and openContribution pushes
 * that slice's data as a historical SnowOpportunityContext. A per-thread stack exposes the plan
 * being built through activeOrNull, and beginActive and endActive must pair in LIFO order.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import net.minecraft.util.Mth;

public final class HistoricalSnowPlan {
    public static final int DEFAULT_MAX_SLICES = 256;

    /**
     * One stack per thread: a nested plan shadows the outer one until it is closed, and threads
     * never see each other's plans.
     */
    private static final ThreadLocal<Deque<HistoricalSnowPlan>> ACTIVE = new ThreadLocal<>();

    private final int maximumSlices;
    private final List<Slice> slices;
    private int totalContributionWeight;
    /**
     * These keep Long.MIN_VALUE and zero unless the two-argument beginActive sets them.
     * openContribution passes both unchanged into each context it pushes.
     */
    private long previousRandomTick = Long.MIN_VALUE;
    private long skipEpoch;

    public HistoricalSnowPlan() {
        this(DEFAULT_MAX_SLICES);
    }

    public HistoricalSnowPlan(int maximumSlices) {
        if (maximumSlices < 1 || maximumSlices > 4_096) {
            throw new IllegalArgumentException("maximumSlices must be in [1, 4096]");
        }
        this.maximumSlices = maximumSlices;
        this.slices = new ArrayList<>(Math.min(maximumSlices, 32));
    }

    public static HistoricalSnowPlan beginActive() {
        HistoricalSnowPlan plan = new HistoricalSnowPlan();
        Deque<HistoricalSnowPlan> stack = ACTIVE.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            ACTIVE.set(stack);
        }
        stack.push(plan);
        return plan;
    }

    public static HistoricalSnowPlan beginActive(long previousRandomTick, long skipEpoch) {
        HistoricalSnowPlan plan = beginActive();
        plan.previousRandomTick = previousRandomTick;
        plan.skipEpoch = skipEpoch;
        return plan;
    }

    public static HistoricalSnowPlan activeOrNull() {
        Deque<HistoricalSnowPlan> stack = ACTIVE.get();
        return stack == null ? null : stack.peek();
    }

    /**
     * The identity check stops an outer plan from closing while an inner one is still open.
     * Removing the ThreadLocal once the stack is empty leaves no per-thread state behind.
     */
    public static void endActive(HistoricalSnowPlan expected) {
        Deque<HistoricalSnowPlan> stack = ACTIVE.get();
        if (stack == null || stack.peek() != expected) {
            throw new IllegalStateException("Historical snow plans must close in LIFO order");
        }
        stack.pop();
        if (stack.isEmpty()) ACTIVE.remove();
    }

    /**
     * A full plan returns false and leaves the weight total unchanged.
     */
    public boolean add(Slice slice) {
        Objects.requireNonNull(slice, "slice");
        if (slices.size() >= maximumSlices) return false;
        slices.add(slice);
        totalContributionWeight = Math.addExact(totalContributionWeight, slice.contributionWeight());
        return true;
    }

    /**
     * Example: weights 3 then 5 give a total of 8. Index 10 becomes 2, inside the first slice's
     * range 0..2. Index 13 becomes 5, which passes the first slice (5 - 3 = 2) and lands in the
     * second. floorMod maps -1 to 7.
     */
    public Slice contributionFor(long opportunityIndex) {
        if (slices.isEmpty() || totalContributionWeight <= 0) return null;
        return contributionAtWeight((int) Math.floorMod(opportunityIndex, (long) totalContributionWeight));
    }

    /**
     * Picks the contribution by the opportunity's position within the total
     * number of opportunities, scaled onto the accumulated contribution weight.
     */
    public Slice contributionFor(long opportunityIndex, int totalOpportunities) {
        if (slices.isEmpty() || totalContributionWeight <= 0 || totalOpportunities <= 0) return null;
        long normalizedIndex = Math.floorMod(opportunityIndex, (long) totalOpportunities);
        // normalizedIndex is below totalOpportunities, so the product fits a long and the result
        // is below the total weight. Example: weight 8 spread over 4 opportunities gives positions
        // 0, 2, 4 and 6, so the weight-3 slice gets two and the weight-5 slice gets two.
        int weightIndex = (int) ((normalizedIndex * totalContributionWeight) / totalOpportunities);
        return contributionAtWeight(weightIndex);
    }

    /**
     * Pushes nothing and returns null when no slice is chosen.
     */
    public SnowOpportunityContext.Scope openContribution(long opportunityIndex) {
        Slice slice = contributionFor(opportunityIndex);
        return slice == null ? null : SnowOpportunityContext.push(
                slice.toContext(opportunityIndex).historical(previousRandomTick, skipEpoch));
    }

    public SnowOpportunityContext.Scope openContribution(long opportunityIndex, int totalOpportunities) {
        Slice slice = contributionFor(opportunityIndex, totalOpportunities);
        return slice == null ? null : SnowOpportunityContext.push(
                slice.toContext(opportunityIndex).historical(previousRandomTick, skipEpoch));
    }

    /**
     * Callers pass a position below the total weight, so subtracting weights in order always lands
     * inside a slice before the final throw.
     */
    private Slice contributionAtWeight(int weightIndex) {
        int cursor = weightIndex;
        for (Slice slice : slices) {
            if (cursor < slice.contributionWeight()) return slice;
            cursor -= slice.contributionWeight();
        }
        throw new IllegalStateException("Historical contribution weight is inconsistent");
    }

    public int size() {
        return slices.size();
    }

    public List<Slice> slices() {
        return List.copyOf(slices);
    }

    public Slice latestSliceOrNull() {
        return slices.isEmpty() ? null : slices.getLast();
    }

    public record Slice(long calendarTick, long eventId, double intensity, double effectiveTemperature,
                        boolean blizzard, boolean regionalOverride,
                        double snowOpportunityMultiplier, int contributionWeight) {
        /**
         * The weight comes from BlizzardSnowOpportunityController using the same fields, and the
         * compact constructor still checks it.
         */
        public Slice(long calendarTick, long eventId, double intensity, double effectiveTemperature,
                     boolean blizzard, boolean regionalOverride,
                     double snowOpportunityMultiplier) {
            this(calendarTick, eventId, intensity, effectiveTemperature, blizzard, regionalOverride,
                    snowOpportunityMultiplier,
                    BlizzardSnowOpportunityController.contributionWeight(
                    effectiveTemperature, intensity, blizzard,
                    regionalOverride, snowOpportunityMultiplier));
        }

        public Slice {
            if (!Double.isFinite(intensity) || intensity <= 0.0D || intensity > 1.0D) {
                throw new IllegalArgumentException("Historical snow intensity must be in (0, 1]");
            }
            if (!Double.isFinite(effectiveTemperature)) {
                throw new IllegalArgumentException("Historical snow temperature must be finite");
            }
            if (!Double.isFinite(snowOpportunityMultiplier)
                    || snowOpportunityMultiplier < 1.0D
                    || snowOpportunityMultiplier > 16.0D) {
                throw new IllegalArgumentException("Historical Blizzard snow multiplier must be in [1, 16]");
            }
            // 816 is 51, the most nativeContributionWeight returns, times 16, the largest allowed
            // multiplier.
            if (contributionWeight < 1 || contributionWeight > 51 * 16) {
                throw new IllegalArgumentException("Historical contribution weight must be in [1, 816]");
            }
        }

        SnowOpportunityContext.Data toContext(long opportunityIndex) {
            return new SnowOpportunityContext.Data(calendarTick, eventId, intensity, effectiveTemperature,
                    blizzard, regionalOverride, opportunityIndex);
        }
    }

    static int nativeContributionWeight(double effectiveTemperature) {
        if (!Double.isFinite(effectiveTemperature)) {
            throw new IllegalArgumentException("Historical snow temperature must be finite");
        }
        // The factor runs linearly from 0.5 at -2 to 1.0 at -12 and is clamped outside that band.
        // Example: -7 gives 0.75, and 51 * 0.75 = 38.25 truncates to 38. A temperature of -2 or
        // warmer gives 25, and -12 or colder gives 51.
        float fuzz = Mth.clampedMap((float) effectiveTemperature, -2.0F, -12.0F, 0.5F, 1.0F);
        return (int) (51.0F * fuzz);
    }

    /** Clamps an existing snow count to [0, 256]. */
    public static int clampExistingSnowCountForCatchup(int existingSnowCount) {
        return Math.clamp(existingSnowCount, 0, 256);
    }

    /** Same as {@link #existingSnowPenalty(int, boolean)} without natural accumulation. */
    public int existingSnowPenalty(int existingSnowCount) {
        return existingSnowPenalty(existingSnowCount, false);
    }

    /**
     * No penalty when the plan has slices and either natural accumulation is set
     * or a slice is a regional override; otherwise the clamped existing count.
     */
    public int existingSnowPenalty(int existingSnowCount, boolean naturalAccumulation) {
        // anyMatch is false on an empty plan, so with no slices the clamped count is returned even
        // when natural accumulation is on.
        return slices.stream().anyMatch(slice -> slice.regionalOverride() || naturalAccumulation)
                ? 0
                : clampExistingSnowCountForCatchup(existingSnowCount);
    }
}
