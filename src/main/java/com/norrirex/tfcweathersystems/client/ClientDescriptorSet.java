/*
 * Builds the client's next descriptor map, keyed by ID, from a server update: either a snapshot
 * that may discard current entries, or a delta of removals followed by changes. Both work on a
 * fresh LinkedHashMap, so the caller's current map is left untouched, even when an exception is
 * thrown. Both reject an ID repeated within one changed list and any result above 32 entries.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ClientDescriptorSet {
    private ClientDescriptorSet() {
    }

    static Map<Long, NetworkWeatherDescriptor> snapshot(
            Map<Long, NetworkWeatherDescriptor> current, boolean clearExisting, List<NetworkWeatherDescriptor> changed) {
        // When clearExisting is false, the changed entries are merged onto a copy of current
        // instead of replacing it.
        var next = clearExisting ? new LinkedHashMap<Long, NetworkWeatherDescriptor>() : new LinkedHashMap<>(current);
        putUnique(next, changed);
        validateSize(next);
        return next;
    }

    static Map<Long, NetworkWeatherDescriptor> delta(
            Map<Long, NetworkWeatherDescriptor> current, List<NetworkWeatherDescriptor> changed, List<Long> removed) {
        var next = new LinkedHashMap<>(current);
        // Removals run before changes, so an ID that is both removed and changed ends up present
        // with its new descriptor.
        for (long id : removed) {
            next.remove(id);
        }
        putUnique(next, changed);
        validateSize(next);
        return next;
    }

    private static void putUnique(Map<Long, NetworkWeatherDescriptor> target,
                                  List<NetworkWeatherDescriptor> changed) {
        var seen = new LinkedHashMap<Long, NetworkWeatherDescriptor>();
        for (NetworkWeatherDescriptor descriptor : changed) {
            // This only catches repeats within this list; an ID already in target is simply
            // overwritten.
            if (seen.putIfAbsent(descriptor.id(), descriptor) != null) {
                throw new IllegalArgumentException("Duplicate weather descriptor ID " + descriptor.id());
            }
            target.put(descriptor.id(), descriptor);
        }
    }

    private static void validateSize(Map<Long, NetworkWeatherDescriptor> descriptors) {
        // The limit applies to the merged result: 30 current entries plus 3 new IDs makes 33 and
        // throws, while exactly 32 passes.
        if (descriptors.size() > 32) {
            throw new IllegalArgumentException("Client weather descriptor state exceeds the protocol bound");
        }
    }
}
