/*
 * Folds descriptors and suppression zones into one 64-bit value seeded with profileHash, so equal
 * contents give the same hash whatever order the collections hold them in. Both arrays are sorted
 * by id before mixing. Each element mixes in its id, then its hashCode, by XOR followed by
 * multiplying with the FNV prime.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.persistence.SuppressionZone;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** FNV-1a style hash over descriptors and suppression zones, each in id order. */
public final class WeatherDescriptorHash {
	private WeatherDescriptorHash() {}

	public static long compute(Collection<NetworkWeatherDescriptor> descriptors, long profileHash) {
		return compute(descriptors, profileHash, List.of());
	}

	public static long compute(
			Collection<NetworkWeatherDescriptor> descriptors, long profileHash,
			Collection<SuppressionZone> zones) {
		var ordered = descriptors.toArray(NetworkWeatherDescriptor[]::new);
		// Descriptors are sorted by unsigned id and zones by signed id, so negative ids fall in
		// different places in the two orderings, and changing either comparator changes every
		// hash.
		Arrays.sort(ordered, Comparator.comparing(NetworkWeatherDescriptor::id, Long::compareUnsigned));
		long hash = 0xcbf29ce484222325L ^ profileHash;
		for (var descriptor : ordered) {
			hash ^= descriptor.id();
			hash *= 0x100000001b3L;
			// hashCode is widened as unsigned so a negative hash fills only the low 32 bits
			// instead of sign-extending; the result changes whenever an element's hashCode does.
			hash ^= Integer.toUnsignedLong(descriptor.hashCode());
			hash *= 0x100000001b3L;
		}
		var orderedZones = zones.toArray(SuppressionZone[]::new);
		Arrays.sort(orderedZones,
				Comparator.comparingLong(SuppressionZone::id));
		for (var zone : orderedZones) {
			hash ^= zone.id();
			hash *= 0x100000001b3L;
			hash ^= Integer.toUnsignedLong(zone.hashCode());
			hash *= 0x100000001b3L;
		}
		return hash;
	}
}
