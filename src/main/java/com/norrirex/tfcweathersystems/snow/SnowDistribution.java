/*
 * Parses "layers@probability" strings into a validated distribution of snowfall layer counts and
 * turns uniform random values into counts. of rejects non-positive layers, negative or non-finite
 * probabilities and totals further than 1e-6 from one; the constructor then builds running sums so
 * sample can pick the first entry whose sum exceeds the input. sampleFromBits turns a raw random
 * long into that input.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Immutable probability distribution for newly created snowfall layer counts. */
public final class SnowDistribution {
    private static final double SUM_TOLERANCE = 1.0e-6D;

    private final List<Entry> entries;
    /**
     * cumulative[i] is the sum of probabilities for entries 0 through i, in parallel with entries.
     */
    private final double[] cumulative;

    private SnowDistribution(List<Entry> entries) {
        this.entries = List.copyOf(entries);
        // of rejects empty input before this runs, so the array has at least one slot.
        this.cumulative = new double[entries.size()];

        double sum = 0.0D;
        for (int index = 0; index < entries.size(); index++) {
            sum += entries.get(index).probability();
            cumulative[index] = sum;
        }
        // Absorb tolerated floating-point error without letting a value equal one
        // select past the valid range.
        cumulative[cumulative.length - 1] = 1.0D;
    }

    public static SnowDistribution parse(List<? extends String> values) {
        Objects.requireNonNull(values, "values");

        List<Entry> parsed = new ArrayList<>(values.size());
        for (String value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Snow distributions cannot contain null values");
            }

            String[] parts = value.trim().split("@", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException(
                    "Invalid snow distribution entry '" + value + "'; expected layers@probability"
                );
            }

            try {
                parsed.add(new Entry(
                    Integer.parseInt(parts[0].trim()),
                    Double.parseDouble(parts[1].trim())
                ));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                    "Invalid numeric value in snow distribution entry '" + value + "'",
                    exception
                );
            }
        }

        return of(parsed);
    }

    public static SnowDistribution of(List<Entry> source) {
        Objects.requireNonNull(source, "source");
        if (source.isEmpty()) {
            throw new IllegalArgumentException("At least one snow distribution entry is required");
        }

        double sum = 0.0D;
        List<Entry> checked = new ArrayList<>(source.size());
        for (Entry entry : source) {
            Objects.requireNonNull(entry, "entry");
            if (entry.layers() <= 0) {
                throw new IllegalArgumentException("Snow distribution layer counts must be positive");
            }
            // Zero probabilities are allowed; with strict comparison in sample such an entry,
            // unless it is last, adds no width to the selection range.
            if (!Double.isFinite(entry.probability()) || entry.probability() < 0.0D) {
                throw new IllegalArgumentException(
                    "Snow distribution probabilities must be finite and non-negative"
                );
            }
            sum += entry.probability();
            checked.add(entry);
        }

        // For example 0.5, 0.3 and 0.2 pass even if their floating-point sum is slightly off one.
        if (Math.abs(sum - 1.0D) > SUM_TOLERANCE) {
            throw new IllegalArgumentException(
                "Snow distribution probabilities must sum to 1.0; got " + sum
            );
        }

        return new SnowDistribution(checked);
    }

    /**
     * Converts a uniform unit value to a layer count.
     *
     * @param unitValue finite value in [0, 1]
     */
    public int sample(double unitValue) {
        if (!Double.isFinite(unitValue) || unitValue < 0.0D || unitValue > 1.0D) {
            throw new IllegalArgumentException("Snow distribution samples must be finite values in [0, 1]");
        }

        // Mapping 1.0 just below one keeps the strict comparison inside the last entry. With
        // cumulative sums 0.5, 0.8, 1.0 an input of 0.5 selects the second entry and 0.95 the
        // third.
        double value = unitValue == 1.0D ? Math.nextDown(1.0D) : unitValue;
        for (int index = 0; index < cumulative.length; index++) {
            if (value < cumulative[index]) {
                return entries.get(index).layers();
            }
        }
        return entries.get(entries.size() - 1).layers();
    }

    /** Converts the top 53 bits of a long to a layer count. */
    public int sampleFromBits(long bits) {
        // Shifting out the low 11 bits leaves 53 bits, and scaling by 2^-53 gives an exact double
        // in [0, 1); all-ones bits yield the value just below one.
        return sample((bits >>> 11) * (1.0D / (1L << 53)));
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
            || other instanceof SnowDistribution distribution && entries.equals(distribution.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "SnowDistribution" + entries;
    }

    public record Entry(int layers, double probability) {
    }
}
