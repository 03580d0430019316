/*
 * Parses "temperature:layers" strings into validated bands ordered from cold to warm and answers
 * the layer cap for a temperature. of checks that temperatures are finite and strictly increasing
 * and that caps never rise toward warmer bands; lookup returns the cap of the first band whose
 * maximum temperature is at or above the query.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable mapping from effective temperature to a maximum number of flattened snow layers.
 *
 * <p>Bands are ordered from colder to warmer. Only the coldest band may use {@link #UNLIMITED};
 * each successively warmer band must have the same or lower cap. Values warmer than every
 * band return zero.</p>
 */
public final class SnowDepthPolicy {
    /**
     * Marker cap meaning no limit; callers compare against it before using the value as a count.
     */
    public static final int UNLIMITED = -1;
    public static final int MAX_CONFIGURED_LAYERS = 2048;

    private final List<Band> bands;

    private SnowDepthPolicy(List<Band> bands) {
        this.bands = List.copyOf(bands);
    }

    public static SnowDepthPolicy parse(List<? extends String> values) {
        Objects.requireNonNull(values, "values");

        List<Band> parsed = new ArrayList<>(values.size());
        for (String value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Snow depth bands cannot contain null values");
            }

            // The -1 limit keeps trailing empty parts, so "-5:8:" splits into three parts and is
            // rejected.
            String[] parts = value.trim().split(":", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException(
                    "Invalid snow depth band '" + value + "'; expected temperature:layers"
                );
            }

            // Number format errors are rethrown as IllegalArgumentException, keeping the original
            // as the cause.
            try {
                parsed.add(new Band(
                    Double.parseDouble(parts[0].trim()),
                    Integer.parseInt(parts[1].trim())
                ));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                    "Invalid numeric value in snow depth band '" + value + "'",
                    exception
                );
            }
        }

        return of(parsed);
    }

    public static SnowDepthPolicy of(List<Band> source) {
        Objects.requireNonNull(source, "source");
        if (source.isEmpty()) {
            throw new IllegalArgumentException("At least one snow depth band is required");
        }

        List<Band> checked = new ArrayList<>(source.size());
        // These starting values let the first band pass both ordering checks.
        double previousTemperature = Double.NEGATIVE_INFINITY;
        int previousComparableCap = Integer.MAX_VALUE;

        for (int index = 0; index < source.size(); index++) {
            Band band = Objects.requireNonNull(source.get(index), "band");

            if (!Double.isFinite(band.maximumTemperature())) {
                throw new IllegalArgumentException("Snow depth temperatures must be finite");
            }
            // Equal temperatures are rejected as well as decreasing ones.
            if (band.maximumTemperature() <= previousTemperature) {
                throw new IllegalArgumentException(
                    "Snow depth temperatures must be strictly increasing from cold to warm"
                );
            }

            // Any other negative cap, and UNLIMITED past the first band, is rejected.
            if (band.maximumLayers() == UNLIMITED) {
                if (index != 0) {
                    throw new IllegalArgumentException(
                        "Only the coldest snow depth band may be unlimited"
                    );
                }
            } else if (band.maximumLayers() < 0 || band.maximumLayers() > MAX_CONFIGURED_LAYERS) {
                throw new IllegalArgumentException(
                    "Finite snow depth caps must be between 0 and " + MAX_CONFIGURED_LAYERS
                );
            }

            // UNLIMITED counts as Integer.MAX_VALUE for ordering, so bands "-10:-1, 0:64, 5:16"
            // pass while "-10:16, 0:64" fails.
            int comparableCap = band.maximumLayers() == UNLIMITED
                ? Integer.MAX_VALUE
                : band.maximumLayers();
            if (comparableCap > previousComparableCap) {
                throw new IllegalArgumentException(
                    "Snow depth caps cannot increase toward warmer temperatures"
                );
            }

            previousTemperature = band.maximumTemperature();
            previousComparableCap = comparableCap;
            checked.add(band);
        }

        return new SnowDepthPolicy(checked);
    }

    /**
     * Each band covers temperatures up to and including its maximum; with the bands above, -3 and
     * 0 give 64, 5 gives 16, 7 gives 0 and -20 gives UNLIMITED. NaN also gives 0.
     */
    public int maximumLayers(double effectiveTemperature) {
        if (Double.isNaN(effectiveTemperature)) {
            return 0;
        }
        for (Band band : bands) {
            if (effectiveTemperature <= band.maximumTemperature()) {
                return band.maximumLayers();
            }
        }
        return 0;
    }

    public List<Band> bands() {
        return Collections.unmodifiableList(bands);
    }

    @Override
    public boolean equals(Object other) {
        // Policies are equal only when their bands match in the same order.
        return this == other
            || other instanceof SnowDepthPolicy policy && bands.equals(policy.bands);
    }

    @Override
    public int hashCode() {
        return bands.hashCode();
    }

    @Override
    public String toString() {
        return "SnowDepthPolicy" + bands;
    }

    public record Band(double maximumTemperature, int maximumLayers) {
    }
}
