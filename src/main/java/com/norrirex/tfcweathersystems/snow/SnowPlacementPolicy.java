/*
 * Decides whether a snow opportunity may still act on a position. It rechecks the opportunity
 * against the loaded column, the dimension config, the admission policy, the time-skip epoch and
 * the weather at the relevant calendar tick. resolve returns a fresh Data, or null when the
 * opportunity is not eligible. snowing defines falling snow, and expired tests an age limit.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Centralizes the exact semantics which make a snow callback eligible. */
public final class SnowPlacementPolicy {
    private SnowPlacementPolicy() {
    }

    public static boolean snowing(SnowWeatherAccess.Observation observation) {
        // Snow needs the snowing flag, positive intensity and a known temperature strictly below
        // -2.0, so exactly -2.0 does not count.
        return observation.snowing()
                && observation.intensity() > 0.0D
                && observation.effectiveTemperature().isPresent()
                && observation.effectiveTemperature().getAsDouble() < -2.0D;
    }

    /**
     * Revalidates current and historical origins against the current configuration and weather.
     *
     * <p>Historical origins need a positive intensity and the current time-skip epoch. Outside
     * TFC_HISTORY mode they also need current snowfall or, where allowed, a permitted explicit time skip.
     * Returns {@code null} when the origin is not eligible.
     */
    public static SnowOpportunityContext.Data resolve(ServerLevel level, BlockPos pos, SnowOpportunityContext.Data origin) {
        // A null origin, as when no context is pushed, or an unloaded column is rejected before
        // any config or weather lookup.
        if (origin == null || !SnowColumn.isLoaded(level, pos)) {
            return null;
        }
        ServerConfigSnapshot config = ServerConfig.current();
        if (!config.general().enabledIn(level.dimension().location())) {
            return null;
        }
        ServerConfigSnapshot.SnowAdmission policy = config.snow().admission();
        long now = Calendars.get(level).getCalendarTicks();
        boolean historical = origin.origin() == SnowOpportunityContext.Origin.HISTORICAL;
        if (historical) {
            // History with zero intensity or from a different time-skip epoch is rejected.
            if (origin.intensity() <= 0.0D || origin.skipEpoch() != SnowTimeSkips.epoch(level)) {
                return null;
            }
            if (policy.historicalMode() != ServerConfigSnapshot.HistoricalSnowMode.TFC_HISTORY) {
                // An explicit skip counts only in CURRENT_OR_EXPLICIT_TIME_SKIP mode; otherwise
                // the weather at the present tick must also show snow.
                boolean explicit = policy.historicalMode()
                        == ServerConfigSnapshot.HistoricalSnowMode.CURRENT_OR_EXPLICIT_TIME_SKIP
                        && SnowTimeSkips.permits(level, origin);
                if (!explicit && !snowing(SnowWeatherAccess.query(level, pos, now))) {
                    return null;
                }
            }
        }
        SnowWeatherAccess.Observation observation =
                SnowWeatherAccess.query(level, pos, historical ? origin.calendarTick() : now);
        // History must show snow at its own tick whatever the config says, while current work
        // needs snow only when requireCurrentPrecipitation is set.
        if ((historical || policy.requireCurrentPrecipitation()) && !snowing(observation)) {
            return null;
        }
        // Even without a precipitation requirement, a missing temperature rejects the origin,
        // since the returned Data needs a finite one.
        if (observation.effectiveTemperature().isEmpty()) {
            return null;
        }
        // Weather fields are replaced from the fresh observation, while regional override,
        // opportunity index, origin, previous random tick and skip epoch carry over.
        return new SnowOpportunityContext.Data(
                historical ? origin.calendarTick() : now,
                observation.eventId(),
                observation.intensity(),
                observation.effectiveTemperature().getAsDouble(),
                observation.blizzard(),
                origin.regionalOverride(),
                origin.opportunityIndex(),
                origin.origin(),
                origin.previousRandomTick(),
                origin.skipEpoch());
    }

    public static boolean expired(long created, long now, int maximumAge) {
        // A clock that runs backwards, or a subtraction that overflows to a negative value, counts
        // as expired; otherwise created 100, now 150 and maximumAge 40 give age 50 > 40, so it is
        // expired, while an age of exactly 40 is not.
        return now < created || (now - created) < 0L || now - created > maximumAge;
    }
}
