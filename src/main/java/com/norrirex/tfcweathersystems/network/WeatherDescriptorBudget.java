/*
 * Chooses which descriptors go into a packet under byte limits, with a result that depends only on
 * the input order and sizes. Required ids are placed first and may use the hard budget; the method
 * throws if they don't fit or if more than 32 are needed. The remaining descriptors are taken in
 * their given order until 32 are held, skipping any that would exceed the preferred budget but
 * still trying smaller ones after it. The result is immutable.
 */
package com.norrirex.tfcweathersystems.network;

import java.util.ArrayList;
import java.util.List;

/** Deterministic selection that can pin required descriptors before sorted fillers. */
final class WeatherDescriptorBudget {
	private WeatherDescriptorBudget() {}

	static List<NetworkWeatherDescriptor> select(
			List<NetworkWeatherDescriptor> ordered,
			long requiredId,
			int preferredBytes,
			int hardBytes) {
		// An id of 0 means no descriptor is required.
		return select(ordered, requiredId == 0L ? List.of() : List.of(requiredId), preferredBytes, hardBytes);
	}

	/** Required descriptors may use the hard byte budget; the remaining ones only fill the preferred budget. */
	static List<NetworkWeatherDescriptor> select(
			List<NetworkWeatherDescriptor> ordered,
			List<Long> requiredIds,
			int preferredBytes,
			int hardBytes) {
		int hard = Math.max(0, hardBytes);
		// The preferred budget is clamped into 0..hard; for example, preferred 5000 with hard 4000
		// gives 4000, and a negative preferred value gives 0.
		int bytes = Math.min(hard, Math.max(0, preferredBytes));
		int used = 0;
		var result = new ArrayList<NetworkWeatherDescriptor>(Math.min(ordered.size(), 32));
		for (long requiredId : requiredIds) {
			var required = ordered.stream().filter(value -> value.id() == requiredId).findFirst().orElse(null);
			// A required id that is absent from ordered, or listed twice, is skipped silently.
			if (required == null || result.stream().anyMatch(value -> value.id() == requiredId)) {
				continue;
			}
			// For example, with hard 100 and 70 bytes already used, a required descriptor of 40
			// bytes throws.
			if (required.encodedSize() > hard - used || result.size() >= 32) {
				throw new IllegalStateException("Local weather contributors exceed the hard wire limit");
			}
			result.add(required);
			used += required.encodedSize();
		}
		for (var candidate : ordered) {
			if (result.stream().anyMatch(value -> value.id() == candidate.id())) {
				continue;
			}
			if (result.size() >= 32) {
				break;
			}
			int size = candidate.encodedSize();
			// used already includes the required descriptors, so if they took 250 bytes against a
			// preferred budget of 200, the room left is -50 and no fillers are added.
			if (size <= bytes - used) {
				result.add(candidate);
				used += size;
			}
		}
		return List.copyOf(result);
	}
}
