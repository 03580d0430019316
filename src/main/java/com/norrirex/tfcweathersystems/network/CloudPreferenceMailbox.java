package com.norrirex.tfcweathersystems.network;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps only the newest not-yet-applied preference for each player.
 *
 * <p>A rapid number of serverbound preferences from one player cannot build an
 * arbitrarily large backlog or amplify its server-tick workload.
 */
public final class CloudPreferenceMailbox {
    /**
     * Starts at zero, so the first pending value is returned on the first poll at any non-negative
     * tick.
     */
    private final AtomicReference<CloudPreferencesPayload> pending = new AtomicReference<>();
    private long nextApplicationTick;

    public void offer(CloudPreferencesPayload value) {
        pending.set(value);
    }

    /**
     * Returns the coalesced value at most once every 100 ticks.
     *
     * <p>Values offered during the quiet interval replace one another. The next
     * newest value becomes eligible only after the interval has elapsed.
     */
    public CloudPreferencesPayload poll(long gameTick) {
        if (gameTick < nextApplicationTick) return null;
        // getAndSet takes and clears the slot in one step, so a value offered while this runs is
        // either returned now or kept for the next poll, never dropped.
        CloudPreferencesPayload value = pending.getAndSet(null);
        if (value != null) {
            // The interval starts only when a value is actually taken, so empty polls cause no
            // delay. For example, a value taken at tick 50 makes the next one eligible at tick
            // 150.
            nextApplicationTick = gameTick + 100L;
        }
        return value;
    }
}
