/*
 * Records that a natural event ended at a given calendar tick; it counts as expired from that tick
 * onward.
 */
package com.norrirex.tfcweathersystems.persistence;

public record NaturalEventTombstone(long eventId, long naturalEndCalendarTick) {
    public NaturalEventTombstone {
        if (eventId == 0L) {
            throw new IllegalArgumentException("A natural-event tombstone requires a non-zero event ID");
        }
        // Sets the sign bit, so every stored ID is negative; ID 5 becomes Long.MIN_VALUE + 5.
        eventId |= Long.MIN_VALUE;
    }

    public boolean expired(long calendarTick) {
        return calendarTick >= naturalEndCalendarTick;
    }
}
