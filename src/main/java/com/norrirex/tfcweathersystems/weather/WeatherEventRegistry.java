/*
 * Indexes primary and wind event definitions by ID and throws on a duplicate ID within either
 * kind. Lookups return an empty Optional for unknown IDs. contains also accepts the built-in
 * morning fog ID, for which neither lookup returns a definition.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable primary/wind definitions together with built-in query-only events.
 */
public final class WeatherEventRegistry {
    private final Map<ResourceLocation, WeatherEventDefinition> primary;
    private final Map<ResourceLocation, WindEventDefinition> wind;

    public WeatherEventRegistry(Collection<WeatherEventDefinition> primary, Collection<WindEventDefinition> wind) {
        this.primary = uniquePrimary(primary);
        this.wind = uniqueWind(wind);
    }

    public Optional<WeatherEventDefinition> primary(ResourceLocation id) {
        return Optional.ofNullable(primary.get(id));
    }

    public Optional<WindEventDefinition> wind(ResourceLocation id) {
        return Optional.ofNullable(wind.get(id));
    }

    public Collection<WeatherEventDefinition> primaryEvents() {
        return primary.values();
    }

    public Collection<WindEventDefinition> windEvents() {
        return wind.values();
    }

    public boolean contains(ResourceLocation id) {
        // An ID known to either map, or the morning fog ID, counts as present.
        return primary.containsKey(id) || wind.containsKey(id) || BuiltinWeatherEvents.MORNING_FOG.equals(id);
    }

    private static Map<ResourceLocation, WeatherEventDefinition> uniquePrimary(
        Collection<WeatherEventDefinition> input
    ) {
        // A non-null result from put reveals an ID already seen.
        Map<ResourceLocation, WeatherEventDefinition> result = new LinkedHashMap<>();
        for (WeatherEventDefinition definition : input) {
            if (result.put(definition.id(), definition) != null) {
                throw new IllegalArgumentException("Duplicate weather event ID " + definition.id());
            }
        }
        // Map.copyOf returns an unmodifiable map with unspecified iteration order, so
        // primaryEvents need not follow input order.
        return Map.copyOf(result);
    }

    private static Map<ResourceLocation, WindEventDefinition> uniqueWind(
        Collection<WindEventDefinition> input
    ) {
        Map<ResourceLocation, WindEventDefinition> result = new LinkedHashMap<>();
        for (WindEventDefinition definition : input) {
            // Same duplicate check as for primary events, with its own error message.
            if (result.put(definition.id(), definition) != null) {
                throw new IllegalArgumentException("Duplicate wind event ID " + definition.id());
            }
        }
        return Map.copyOf(result);
    }
}
