/*
 * Holds one stored weather configuration profile: a positive ID, a half-open calendar-tick window
 * from effectiveFromCalendarTick up to but not including retireAfterCalendarTick, the config
 * snapshot, and a ticks-per-default-minute scale that the four-argument constructor sets to 1000.
 * The compact constructor rejects a bad ID, window or scale, and rewrites the snapshot so its
 * profile ID matches the record's.
 */
package com.norrirex.tfcweathersystems.persistence;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.Objects;

public record ConfigProfileRecord(
        long id,
        long effectiveFromCalendarTick,
        long retireAfterCalendarTick,
        ServerConfigSnapshot snapshot,
        long calendarTicksPerDefaultMinute
) {
    public ConfigProfileRecord(
            long id,
            long effectiveFromCalendarTick,
            long retireAfterCalendarTick,
            ServerConfigSnapshot snapshot
    ) {
        this(id, effectiveFromCalendarTick, retireAfterCalendarTick, snapshot, 1_000L);
    }

    public ConfigProfileRecord {
        Objects.requireNonNull(snapshot, "snapshot");
        if (id <= 0L || retireAfterCalendarTick <= effectiveFromCalendarTick
                || calendarTicksPerDefaultMinute <= 0L) {
            throw new IllegalArgumentException("Invalid weather config profile identity or lifetime");
        }
        // A snapshot carrying a different profile ID is replaced by a copy with this record's ID
        // rather than rejected.
        if (snapshot.profileId() != id) {
            snapshot = snapshot.withProfileId(id);
        }
    }

    public long profileHash() {
        return snapshot.profileHash();
    }

    public long structuralHash() {
        return snapshot.structuralHash();
    }

    public String seedSalt() {
        return snapshot.simulation().seedSalt();
    }

    /**
     * With effective-from 100 and retire-after 200, tick 199 applies and tick 200 does not.
     */
    public boolean appliesAt(long calendarTick) {
        return calendarTick >= effectiveFromCalendarTick && calendarTick < retireAfterCalendarTick;
    }
}
