/*
 * Resolves weather for one server dimension per instance. Instances live in a weak, synchronized
 * map keyed by ServerLevel and are built from the level's saved data and the current server
 * config. Each new config is validated and bound to a persisted profile that starts at the next
 * schedule epoch boundary, and it gets a runtime made of a procedural schedule, an engine and a
 * descriptor cache. Older profiles keep their own runtimes, so ticks that fall in their window
 * resolve with their parameters. Queries refresh the config first, then collect natural fronts
 * from active profiles plus forced events and resolve them through a bounded snapshot cache. Admin
 * operations write saved data and clear that cache, while prune trims data and unused runtimes and
 * logs rate-limited diagnostics.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.config.ConfigValidator;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.persistence.ConfigProfileRecord;
import com.norrirex.tfcweathersystems.persistence.SuppressionZone;
import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Per-dimension weather façade with deterministic config snapshot binding and bounded cache. */
public final class WeatherService
{
    /** Diagnostics are logged at most once per this many game ticks. */
    static final long DIAGNOSTIC_LOG_INTERVAL_GAME_TICKS = 20L * 60L;
    /**
     * Weak keys let an unloaded level's service be dropped without a remove call. The synchronized
     * wrapper serializes single calls, but iterating still needs the map's own monitor, as
     * pruneLoadedServices does.
     */
    private static final Map<ServerLevel, WeatherService> SERVICES = Collections.synchronizedMap(new WeakHashMap<>());
    private final ServerLevel level;
    private final WeatherSavedData savedData;
    private final WeatherSnapshotCache cache;
    /**
     * Runtimes are keyed by profile id and include the current one, because rebuildEngine puts it
     * here. A config change clears them all, and prune drops those whose profile is no longer
     * recorded.
     */
    private final Map<Long, ProfileRuntime> historicalRuntimes = new ConcurrentHashMap<>();
    /**
     * config is the validated snapshot with the persisted profile id bound in. observedConfig is
     * the last raw object seen from ServerConfig.current and is compared by identity, so an
     * unchanged config costs one reference check.
     */
    private ServerConfigSnapshot config;
    private ServerConfigSnapshot observedConfig;
    private ProfileRuntime currentRuntime;
    /**
     * Holds the full hash of the last config that failed validation or binding, so that same
     * config is not retried and logged again on every call. Long.MIN_VALUE means nothing is
     * rejected.
     */
    private long rejectedConfigHash = Long.MIN_VALUE;
    /**
     * Starting at Long.MIN_VALUE makes the first diagnostics check due at any game tick.
     */
    private long nextDiagnosticLogGameTick = Long.MIN_VALUE;

    /**
     * The order matters here. Saved data must be loaded before bindProfile reads and writes
     * profiles, and the bound config is validated before its cache size is read. rebuildEngine
     * runs last because it needs the bound profile id. A validation failure throws out of get, and
     * no service is stored.
     */
    private WeatherService(ServerLevel level)
    {
        this.level = level;
        this.savedData = WeatherSavedData.get(level);
        ServerConfigSnapshot initialConfig = ServerConfig.current();
        this.config = bindProfile(initialConfig);
        ConfigValidator.validateOrThrow(this.config);
        // The raw snapshot is stored, not the bound one, so the identity check in
        // refreshConfigIfNeeded matches until ServerConfig.current returns a different object.
        this.observedConfig = initialConfig;
        this.cache = new WeatherSnapshotCache(config.performance().weatherCacheEntriesPerDimension());
        rebuildEngine();
    }

    public static WeatherService get(ServerLevel level)
    {
        Objects.requireNonNull(level, "level");
        // On the synchronized map, computeIfAbsent runs the constructor under the map lock, so
        // concurrent callers cannot build two services for one level.
        return SERVICES.computeIfAbsent(level, WeatherService::new);
    }

    public static void remove(ServerLevel level)
    {
        SERVICES.remove(level);
    }

    public static void pruneLoadedServices()
    {
        // Snapshot while holding the synchronization monitor associated with the synchronized weak map.
        List<WeatherService> services;
        synchronized (SERVICES)
        {
            // Copying under the lock lets each prune run outside it, so get and remove on other
            // threads are not blocked while saved data is trimmed.
            services = List.copyOf(SERVICES.values());
        }
        services.forEach(WeatherService::prune);
    }

    public WeatherSnapshot query(BlockPos pos)
    {
        // Uses the current TFC calendar tick and a neutral climate sample.
        return query(pos, calendarTick(), WeatherClimateSample.NEUTRAL);
    }

    public WeatherSnapshot query(BlockPos pos, long calendarTick)
    {
        return query(pos, calendarTick, WeatherClimateSample.NEUTRAL);
    }

    public WeatherSnapshot query(BlockPos pos, long calendarTick, WeatherClimateSample climate)
    {
        // Refreshing first makes the checks below use the latest bound config and region size.
        refreshConfigIfNeeded();
        // A pass-through snapshot, carrying only the tick and the containing region key, is
        // returned in three cases: the dimension is not enabled, saved data is flagged
        // futureVersion, or the position lies in a suppression zone at that tick.
        if (!config.general().enabledIn(level.dimension().location())
            || savedData.futureVersion()
            || savedData.isSuppressed(pos, calendarTick))
        {
            return WeatherSnapshot.passThrough(calendarTick, RegionKey.containing(pos, config.simulation().regionSizeBlocks()));
        }
        // The same pass-through is returned when saved data holds no profile for the tick, so
        // runtimeAt's fallback to the current config is never reached from query.
        if (savedData.profileAt(calendarTick).isEmpty())
        {
            return WeatherSnapshot.passThrough(calendarTick, RegionKey.containing(pos, config.simulation().regionSizeBlocks()));
        }

        ProfileRuntime runtime = runtimeAt(calendarTick);
        // The key includes the runtime's config, so the same position and tick under different
        // profiles never share an entry. Candidates are only gathered on a cache miss.
        WeatherSnapshotCache.Key key = WeatherSnapshotCache.Key.of(pos, calendarTick, climate, runtime.config());
        return cache.getOrCompute(key, () ->
            runtime.engine().resolve(pos, calendarTick, climate, candidateDescriptors(pos, calendarTick)));
    }

    public List<WeatherFrontDescriptor> descriptorsNear(BlockPos pos, long calendarTick)
    {
        refreshConfigIfNeeded();
        if (!config.general().enabledIn(level.dimension().location())
            || savedData.futureVersion()
            || savedData.isSuppressed(pos, calendarTick))
        {
            return List.of();
        }
        // Gating matches query except that there is no profile-presence check; runtimeAt falls
        // back to the bound config when no profile covers the tick.
        return runtimeAt(calendarTick).engine().relevantDescriptors(pos, calendarTick, candidateDescriptors(pos, calendarTick));
    }


    /** Current TFC calendar tick. */
    public long calendarTick()
    {
        return Calendars.get(level).getCalendarTicks();
    }

    /** Fronts whose visual extent reaches within the given radius of the position. */
    public List<WeatherFrontDescriptor> visualDescriptorsNear(BlockPos pos, long tick, int radius)
    {
        // The radius serves both as the offset for the nine lookups and as the intersection
        // distance, and it is checked before any config refresh.
        if (radius < 0 || radius > 1024)
        {
            throw new IllegalArgumentException("Invalid visual radius");
        }
        refreshConfigIfNeeded();
        // Suppression zones are not consulted here, so fronts over a suppressed area are still
        // returned.
        if (!config.general().enabledIn(level.dimension().location()) || savedData.futureVersion())
        {
            return List.of();
        }

        // Candidates are gathered at the corners, edge midpoints and centre of the radius square and
        // deduplicated by id.
        Map<Long, WeatherFrontDescriptor> unique = new LinkedHashMap<>();
        // Candidate lookup is position based, so it runs at those nine points of the radius square.
        // Intersection is still tested against the centre. With radius 0 all nine points are the
        // same, and putIfAbsent removes the repeats.
        for (int dx : new int[] {-radius, 0, radius})
        {
            for (int dz : new int[] {-radius, 0, radius})
            {
                for (WeatherFrontDescriptor front : candidateDescriptors(pos.offset(dx, 0, dz), tick))
                {
                    // For example, radius 256 at (0, 64, 0) looks up candidates around points from
                    // (-256, -256) to (256, 256), then keeps those whose visual extent reaches
                    // within 256 blocks of (0.5, 0.5).
                    if (FrontVisualInterest.intersects(front, pos.getX() + 0.5D, pos.getZ() + 0.5D, tick, radius))
                    {
                        unique.putIfAbsent(front.id(), front);
                    }
                }
            }
        }
        // First-seen order from the LinkedHashMap is kept in the returned list.
        return List.copyOf(unique.values());
    }

    public long currentProfileId()
    {
        refreshConfigIfNeeded();
        // This reports the profile effective now, which can still be an older one while a newly
        // bound profile waits for its epoch boundary.
        return runtimeAt(calendarTick()).config().profileId();
    }

    public long currentProfileHash()
    {
        refreshConfigIfNeeded();
        return runtimeAt(calendarTick()).config().profileHash();
    }

    /** Returns the active server config. */
    public ServerConfigSnapshot config()
    {
        refreshConfigIfNeeded();
        // The returned snapshot carries the newest ensured profile id, even before that profile
        // takes effect.
        return config;
    }

    public WeatherSavedData savedData()
    {
        return savedData;
    }

    /** Checks formation admission against the profile runtime effective at the given tick. */
    public boolean acceptsLocalFormation(WeatherFrontDescriptor front, WeatherClimateSample climate,
        BlockPos position, long tick)
    {
        // Uses the runtime for the currently bound config without calling refreshConfigIfNeeded
        // first.
        return runtimeAt(tick).engine().isFormationAccepted(front, climate, position, tick);
    }

    /** Profile effective at the given calendar tick. */
    public ServerConfigSnapshot profileAt(long calendarTick)
    {
        refreshConfigIfNeeded();
        return runtimeAt(calendarTick).config();
    }

    public long calendarTicksPerDefaultMinuteAt(long calendarTick)
    {
        refreshConfigIfNeeded();
        // The value comes from the profile record, which stores the rate captured at binding, so
        // ramp lengths stay fixed for that profile.
        return runtimeAt(calendarTick).calendarTicksPerDefaultMinute();
    }

    /** Number of entries currently held in the snapshot cache. */
    public int cachedSnapshotCount()
    {
        return cache.size();
    }

    /** Descriptor of the event that determines the snapshot at the requested position and calendar tick. */
    public Optional<WeatherFrontDescriptor> winningDescriptor(BlockPos pos, long calendarTick, WeatherClimateSample climate)
    {
        WeatherSnapshot snapshot = query(pos, calendarTick, climate);
        // Event id 0 marks a snapshot with no winning event, such as a pass-through.
        if (snapshot.eventId() == 0L)
        {
            return Optional.empty();
        }
        // Candidates are gathered again and matched by id, even when the snapshot came from the
        // cache. The result is empty if no candidate has that id.
        return candidateDescriptors(pos, calendarTick).stream()
            .filter(descriptor -> descriptor.id() == snapshot.eventId())
            .findFirst();
    }

    /** Checks formation admission using the profile runtime effective at the given calendar tick. */
    public boolean isFormationAccepted(WeatherFrontDescriptor descriptor, WeatherClimateSample climate, BlockPos position, long calendarTick)
    {
        refreshConfigIfNeeded();
        return runtimeAt(calendarTick).engine()
            .isFormationAccepted(descriptor, climate, position, calendarTick);
    }

    /**
     * All ranges are checked before an admin id is allocated, so a rejected request leaves the id
     * counter untouched.
     */
    public WeatherFrontDescriptor startForcedEvent(ResourceLocation type, BlockPos center, double durationDays,
        float radiusBlocks, double speedBlocksPerDay, @Nullable UUID createdBy)
    {
        refreshConfigIfNeeded();
        if (durationDays <= 0.0D
            || durationDays > 30.0D
            || !Float.isFinite(radiusBlocks)
            || radiusBlocks <= 0.0F
            || radiusBlocks > 8192.0F
            || !Double.isFinite(speedBlocksPerDay)
            || speedBlocksPerDay < 0.0D
            || speedBlocksPerDay > 512.0D)
        {
            throw new IllegalArgumentException("Invalid forced weather duration, radius, or speed");
        }
        // The type must name a primary or wind event in the current config, or be the built-in
        // morning fog.
        WeatherEventRegistry registry = new WeatherEventRegistry(config.primaryEvents(), config.windEvents());
        WeatherEventDefinition primary = registry.primary(type).orElse(null);
        WindEventDefinition wind = registry.wind(type).orElse(null);
        if (primary == null && wind == null && !BuiltinWeatherEvents.MORNING_FOG.equals(type))
        {
            throw new IllegalArgumentException("Unknown weather event type " + type);
        }

        long now = calendarTick();
        long id = savedData.allocateAdminEventId();
        // The seed mixes the world seed, the new id, the current tick and the type's hash, so each
        // forced event gets its own reproducible seed. The heading angle comes from a second mix
        // of that seed, scaled by 2π.
        long seed = ProceduralSchedule.mix64(level.getSeed() ^ id ^ now ^ type.toString().hashCode());

        double angle = IntensityCurve.unitDouble(ProceduralSchedule.mix64(seed)) * Math.PI * 2.0D;
        // Wind events and fog use fixed flags and intensities instead of an event definition.
        final int flags;
        final float intensityMin;
        final float intensityMax;
        final float windMin;
        final float windMax;
        // Primary events take their flags and precipitation range from the definition, and
        // blizzards also get wind from the configured blizzard minimum up to 1. Wind events have
        // no precipitation and use the definition's magnitudes. Fog has a fixed intensity of 1 and
        // no wind.
        if (primary != null)
        {
            flags = primary.flags();
            intensityMin = primary.precipitationMin();
            intensityMax = primary.precipitationMax();
            windMin = primary.isBlizzard() ? config.blizzard().minimumWindMagnitude() : 0.0F;
            windMax = primary.isBlizzard() ? 1.0F : 0.0F;
        }
        else if (wind != null)
        {
            flags = 16;
            intensityMin = 0.0F;
            intensityMax = 0.0F;
            windMin = wind.magnitudeMin();
            windMax = wind.magnitudeMax();
        }
        else
        {
            flags = 8;
            intensityMin = 1.0F;
            intensityMax = 1.0F;
            windMin = 0.0F;
            windMax = 0.0F;
        }
        // One day is 24000 ticks here, so 0.5 days gives 12000. The minimum of 1 keeps tiny
        // durations nonzero: 0.00001 days rounds to 0 and becomes 1.
        long requestedDurationTicks = Math.max(1L, Math.round(durationDays * 24000.0D));
        IntermittentPattern forcedPattern;
        if (primary != null && primary.isIntermittent())
        {
            forcedPattern = forcedIntermittentPattern(
                primary.intermittent(), seed, requestedDurationTicks);
        }
        else
        {
            forcedPattern = IntermittentPattern.CONTINUOUS;
        }
        // An intermittent pattern defines its own total length, and the end tick follows that
        // total rather than the requested one.
        long actualDurationTicks = forcedPattern.isContinuous()
            ? requestedDurationTicks
            : forcedPattern.totalDuration();
        final long end;
        try
        {
            // addExact turns overflow into an IllegalStateException, so the end tick can never
            // wrap to a value before now.
            end = Math.addExact(now, actualDurationTicks);
        }
        catch (ArithmeticException exception)
        {
            throw new IllegalStateException("Forced weather end time overflowed the TFC calendar", exception);
        }
        // Fog uses the fog formation ramp, which is already in calendar ticks. Other events
        // convert default seconds at the calendar's current rate.
        final long descriptorRampIn = BuiltinWeatherEvents.MORNING_FOG.equals(type)
            ? config.fog().formationRampCalendarTicks()
            : rampTicks(config.intensity().rampInDefaultSeconds());
        final long descriptorRampOut = BuiltinWeatherEvents.MORNING_FOG.equals(type)
            ? config.fog().formationRampCalendarTicks()
            : rampTicks(config.intensity().rampOutDefaultSeconds());
        // The descriptor is placed at the block centre in the center's region, with day index
        // floorDiv(now, 24000). Its velocity is the speed along the angle. The minor radius scales
        // the major radius by the configured minor/major ratio and is at least 1, so 1000 at a
        // ratio of 0.5 gives 500. The maximum speed passed to motionParameters is never below the
        // requested speed.
        WeatherFrontDescriptor descriptor = new WeatherFrontDescriptor(
            id, type, seed, RegionKey.containing(center, config.simulation().regionSizeBlocks()),
            Math.floorDiv(now, 24000L), now, end, center.getX() + 0.5D, center.getZ() + 0.5D,
            Math.cos(angle) * speedBlocksPerDay, Math.sin(angle) * speedBlocksPerDay,
            radiusBlocks, Math.max(1.0F, radiusBlocks * config.simulation().minorRadiusBlocks()
                / config.simulation().majorRadiusBlocks()),
            (float) angle, config.simulation().edgeFeatherFraction(), intensityMin, intensityMax,
            descriptorRampIn, descriptorRampOut,
            config.intensity().primaryVariationPeriodCalendarTicks(),
            config.intensity().secondaryVariationPeriodCalendarTicks(),
            config.intensity().primaryVariationWeight(), forcedPattern, windMin, windMax, flags,
            true, createdBy,
            config.simulation().motionParameters(
                speedBlocksPerDay, Math.max(speedBlocksPerDay, config.simulation().movementMaxBlocksPerDay())),
            config.simulation().coreParameters(seed, flags));
        // The cache is cleared only after the event is persisted, so later queries recompute with
        // the new front included.
        if (!savedData.addForcedEvent(descriptor))
        {
            throw new IllegalStateException("Could not persist forced weather event");
        }
        cache.clear();
        return descriptor;
    }

    /** Persists a prebuilt forced event and invalidates the snapshot cache when it was added. */
    public boolean addForcedEvent(WeatherFrontDescriptor descriptor)
    {
        // Nothing is invalidated when saved data refuses the descriptor.
        boolean added = savedData.addForcedEvent(descriptor);
        if (added)
        {
            cache.clear();
        }
        return added;
    }

    public boolean stopEvent(long eventId, BlockPos context)
    {
        // A forced event is simply removed. A natural front cannot be removed that way, because
        // the schedule generates it again, so it is hidden by a tombstone instead.
        if (savedData.removeForcedEvent(eventId))
        {
            cache.clear();
            return true;
        }
        long now = calendarTick();
        // Only fronts that are candidates near the context position at the current tick can be
        // tombstoned, so an id that is not active there returns false.
        for (WeatherFrontDescriptor descriptor : candidateDescriptors(context, now))
        {
            // Forced descriptors are skipped because removeForcedEvent already failed for this id.
            if (descriptor.forced() || descriptor.id() != eventId)
            {
                continue;
            }
            savedData.prune(now);
            // The tombstone lasts until the front's own end tick.
            if (savedData.addTombstone(eventId, descriptor.endCalendarTick()))
            {
                cache.clear();
                return true;
            }
            return false;
        }
        return false;
    }

    public int clearForcedEvents()
    {
        int removed = savedData.clearForcedEvents();
        // The cache is cleared only when at least one event was removed.
        if (removed > 0)
        {
            cache.clear();
        }
        return removed;
    }

    public WeatherSavedData.OverrideCounts clearAllOverrides()
    {
        WeatherSavedData.OverrideCounts counts = savedData.clearAllOverrides();
        // The cache is cleared even when all counts are zero.
        cache.clear();
        return counts;
    }

    public WeatherStatus status()
    {
        // currentProfileId and currentProfileHash each refresh the config and read the profile
        // effective now.
        return new WeatherStatus(savedData.overrideCounts(), currentProfileId(), currentProfileHash(),
            cachedSnapshotCount(), savedData.futureVersion());
    }

    public SuppressionZone suppress(BlockPos center, float radiusBlocks, double durationDays)
    {
        // The isFinite check rejects NaN and infinities that would pass both range comparisons.
        if (durationDays <= 0.0D || !Double.isFinite(durationDays) || durationDays > 365.0D)
        {
            throw new IllegalArgumentException("Invalid suppression duration");
        }
        long now = calendarTick();
        // The zone is centred on the block and spans from now to now plus the duration at 24000
        // ticks per day, with a minimum of one tick.
        SuppressionZone zone = savedData.addSuppressionZone(center.getX() + 0.5D, center.getZ() + 0.5D, radiusBlocks,
            now, now + Math.max(1L, Math.round(durationDays * 24000.0D)));
        cache.clear();
        return zone;
    }

    public void prune()
    {
        // Refreshing first makes config.profileId current for the removeIf below. With
        // futureVersion set, saved data and runtimes are left alone, but diagnostics still run.
        refreshConfigIfNeeded();
        if (!savedData.futureVersion())
        {
            savedData.prune(calendarTick());
            Set<Long> retained = savedData.profiles().stream()
                .map(ConfigProfileRecord::id)
                .collect(Collectors.toSet());
            // The runtime for the bound profile and every still-recorded profile are kept. Other
            // runtimes are dropped, since no candidate lookup can reach them.
            historicalRuntimes.keySet().removeIf(id -> id != config.profileId() && !retained.contains(id));
        }
        logConfiguredDiagnostics();
    }

    private void logConfiguredDiagnostics()
    {
        ServerConfigSnapshot.Logging logging = config.logging();
        if (!logging.debugWeather() && !logging.logCacheStatistics())
        {
            return;
        }
        // Logging is paced by game time rather than calendar time, and the next slot is scheduled
        // before logging, so each interval produces at most one pair of log lines.
        long gameTick = level.getGameTime();
        if (!diagnosticsDue(gameTick, nextDiagnosticLogGameTick))
        {
            return;
        }
        nextDiagnosticLogGameTick = nextDiagnosticTick(gameTick);

        if (logging.debugWeather())
        {
            WeatherSavedData.OverrideCounts overrides = savedData.overrideCounts();
            TFCWeatherSystems.LOGGER.info(
                "Weather diagnostics [{}]: calendarTick={}, profile={}, forced={}, suppressionZones={}, tombstones={}, historicalProfiles={}, readOnlyFutureData={}",
                level.dimension().location(),
                calendarTick(),
                config.profileId(),
                overrides.forcedEvents(),
                overrides.suppressionZones(),
                overrides.tombstones(),
                historicalRuntimes.size(),
                savedData.futureVersion());
        }
        if (logging.logCacheStatistics())
        {
            WeatherSnapshotCache.Statistics snapshots = cache.statistics();
            // Statistics are summed over every runtime, including the current one, which
            // rebuildEngine also stores in historicalRuntimes.
            WeatherDescriptorCache.Statistics descriptors = new WeatherDescriptorCache.Statistics(0, 0, 0, 0);
            for (ProfileRuntime runtime : historicalRuntimes.values())
            {
                descriptors = descriptors.plus(runtime.descriptorCache().statistics());
            }
            TFCWeatherSystems.LOGGER.info(
                "Weather cache statistics [{}]: snapshot[size={}, hits={}, misses={}, evictions={}], descriptor[size={}, hits={}, misses={}, evictions={}]",
                level.dimension().location(),
                snapshots.size(), snapshots.hits(), snapshots.misses(), snapshots.evictions(),
                descriptors.size(), descriptors.hits(), descriptors.misses(), descriptors.evictions());
        }
    }

    static boolean diagnosticsDue(long gameTick, long nextDiagnosticGameTick)
    {
        // With the initial Long.MIN_VALUE this is true for any game tick.
        return gameTick >= nextDiagnosticGameTick;
    }

    static long nextDiagnosticTick(long gameTick)
    {
        // The value saturates at Long.MAX_VALUE instead of overflowing. For example,
        // Long.MAX_VALUE - 100 gives Long.MAX_VALUE, after which only that exact tick is due.
        return gameTick > Long.MAX_VALUE - DIAGNOSTIC_LOG_INTERVAL_GAME_TICKS
            ? Long.MAX_VALUE
            : gameTick + DIAGNOSTIC_LOG_INTERVAL_GAME_TICKS;
    }

    /**
     * Natural fronts come from each profile active at the tick. A front is kept only if it started
     * inside that profile's generation window, from its effective tick up to the next profile's,
     * and is active and not tombstoned. For example, with profile A from 0 and B from 240000, at
     * tick 250000 A supplies still-active fronts started before 240000 and B supplies those
     * started later, so a front keeps the profile it began under. Active forced events are then
     * appended.
     */
    private List<WeatherFrontDescriptor> candidateDescriptors(BlockPos pos, long calendarTick)
    {
        List<WeatherFrontDescriptor> result = new ArrayList<>();
        List<ConfigProfileRecord> profiles = new ArrayList<>(savedData.profiles());
        // Sorting happens on a copy, so the list from saved data is not reordered.
        profiles.sort(Comparator.comparingLong(ConfigProfileRecord::effectiveFromCalendarTick));
        for (int index = 0; index < profiles.size(); index++)
        {
            ConfigProfileRecord profile = profiles.get(index);
            // Only profiles active at the tick contribute natural fronts, and only fronts that start
            // before the next profile takes effect.
            if (calendarTick < profile.effectiveFromCalendarTick()
                || calendarTick >= profile.retireAfterCalendarTick())
            {
                continue;
            }

            long generationEnd = index + 1 < profiles.size()
                ? profiles.get(index + 1).effectiveFromCalendarTick()
                : Long.MAX_VALUE;
            ProfileRuntime runtime = runtimeFor(profile.snapshot());
            WeatherDescriptorCache.Key cacheKey = WeatherDescriptorCache.Key.of(pos, calendarTick, runtime.config());
            // Only the raw superset is cached per runtime. The window, activity and tombstone
            // filtering below runs on every call, so a new tombstone takes effect without clearing
            // this cache.
            List<WeatherFrontDescriptor> procedural = runtime.descriptorCache().getOrCompute(cacheKey,
                () -> runtime.schedule().descriptorSupersetNear(pos, calendarTick));
            for (WeatherFrontDescriptor natural : procedural)
            {
                if (natural.startCalendarTick() >= profile.effectiveFromCalendarTick()
                    && natural.startCalendarTick() < generationEnd
                    && natural.isActiveAt(calendarTick)
                    && !savedData.isTombstoned(natural.id(), calendarTick))
                {
                    result.add(natural);
                }
            }
        }
        // Forced events are added without a profile window or tombstone check; they are removed
        // through removeForcedEvent instead.
        for (WeatherFrontDescriptor forced : savedData.forcedEvents())
        {
            if (forced.isActiveAt(calendarTick))
            {
                result.add(forced);
            }
        }
        return result;
    }

    /**
     * Synchronization on the instance keeps concurrent callers from binding one config twice. A
     * failed config leaves the old config, caches and runtimes in place and only records the
     * rejection.
     */
    private synchronized void refreshConfigIfNeeded()
    {
        ServerConfigSnapshot latest = ServerConfig.current();
        if (latest == observedConfig)
        {
            return;
        }
        long latestHash = latest.fullHash();
        // A new object whose full hash equals the active config or the last rejected one is only
        // recorded as observed.
        if (latestHash == config.fullHash() || latestHash == rejectedConfigHash)
        {
            observedConfig = latest;
            return;
        }
        ServerConfigSnapshot bound;
        try
        {
            // The raw config is validated before bindProfile writes a profile for it, and the
            // bound result is validated again.
            ConfigValidator.validateOrThrow(latest);
            bound = bindProfile(latest);
            ConfigValidator.validateOrThrow(bound);
        }
        catch (RuntimeException exception)
        {
            rejectedConfigHash = latestHash;
            observedConfig = latest;
            TFCWeatherSystems.LOGGER.error(
                "Could not activate weather config for dimension {}; retaining profile {}",
                level.dimension().location(), config.profileId(), exception);
            return;
        }
        config = bound;
        // Resetting the rejection lets a previously rejected config be tried again if it returns
        // after a different one.
        rejectedConfigHash = Long.MIN_VALUE;
        cache.setMaximumEntries(bound.performance().weatherCacheEntriesPerDimension());
        cache.clear();
        // Every runtime is dropped, and runtimeFor recreates the ones for older profiles lazily
        // from their stored snapshots.
        historicalRuntimes.clear();
        rebuildEngine();
        observedConfig = latest;
    }

    private ServerConfigSnapshot bindProfile(ServerConfigSnapshot candidate)
    {
        // Saved data flagged futureVersion is never written, so the candidate is returned without
        // a new profile id.
        if (savedData.futureVersion())
        {
            return candidate;
        }
        long now = calendarTick();
        long effectiveTick;
        if (savedData.profiles().isEmpty())
        {
            effectiveTick = now;
        }
        else
        {
            // The first profile takes effect now. Later ones wait for the next epoch boundary of
            // at least one day. For example, a 3-day epoch is 72000 ticks, so now = 100000 gives
            // (1 + 1) * 72000 = 144000. multiplyExact overflow surfaces as an exception, which
            // refreshConfigIfNeeded treats as a rejection.
            long epochLength = Math.max(24000L, candidate.simulation().scheduleEpochDays() * 24000L);
            effectiveTick = Math.multiplyExact(Math.floorDiv(now, epochLength) + 1L, epochLength);
        }
        // This is the calendar ticks for 1200 game ticks, at least 1, stored with the profile so
        // its runtime keeps this rate.
        long minuteTicks = Math.max(1L, Calendars.get(level).getFixedCalendarTicksFromTick(1200L));
        // Immediate settings apply at now, even though the profile itself takes effect at the
        // later tick.
        savedData.applyImmediateSettings(candidate, now);
        long id = savedData.ensureProfile(candidate, effectiveTick, minuteTicks);
        return candidate.withProfileId(id);
    }

    private void rebuildEngine()
    {
        ProfileRuntime runtime = createRuntime(config);
        currentRuntime = runtime;
        historicalRuntimes.put(config.profileId(), runtime);
    }

    private ProfileRuntime runtimeAt(long calendarTick)
    {
        // When no profile covers the tick, the bound config is used.
        ServerConfigSnapshot selected = savedData.profileAt(calendarTick).orElse(config);
        return runtimeFor(selected);
    }

    private ProfileRuntime runtimeFor(ServerConfigSnapshot selected)
    {
        // The bound profile id always maps to currentRuntime, which is rebuilt only on a config
        // change.
        if (selected.profileId() == config.profileId())
        {
            return currentRuntime;
        }
        // Older profiles get their own runtime so their fronts keep the parameters they were created with.
        return historicalRuntimes.computeIfAbsent(selected.profileId(), ignored -> createRuntime(selected));
    }

    private ProfileRuntime createRuntime(ServerConfigSnapshot snapshot)
    {
        // The rate stored with the profile record is preferred. Without a record, the current
        // calendar rate is used, with a minimum of 1.
        long minuteTicks = savedData.profiles().stream()
            .filter(profile -> profile.id() == snapshot.profileId())
            .findFirst()
            .map(ConfigProfileRecord::calendarTicksPerDefaultMinute)
            .orElseGet(() -> {
                ICalendar calendar = Calendars.get(level);
                return Math.max(1L, calendar.getFixedCalendarTicksFromTick(1200L));
            });
        ProceduralSchedule profileSchedule = new ProceduralSchedule(
            snapshot, level.getSeed(), level.dimension().location(), minuteTicks,
            rampTicks(snapshot.intensity().rampInDefaultSeconds(), minuteTicks),
            rampTicks(snapshot.intensity().rampOutDefaultSeconds(), minuteTicks));
        long temperatureTransitionIn = WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
            snapshot.temperature().transitionInDefaultSeconds(), minuteTicks);
        long temperatureTransitionOut = WeatherTemperatureResolver.calendarTicksForDefaultSeconds(
            snapshot.temperature().transitionOutDefaultSeconds(), minuteTicks);
        // Descriptor cache holds a quarter of the snapshot cache size, clamped to 16..256 entries.
        return new ProfileRuntime(
            snapshot,
            profileSchedule,
            new WeatherEngine(snapshot, temperatureTransitionIn, temperatureTransitionOut),
            new WeatherDescriptorCache(Math.max(16,
                Math.min(256, snapshot.performance().weatherCacheEntriesPerDimension() / 4))),
            minuteTicks);
    }

    private long rampTicks(double seconds)
    {
        // This uses the calendar rate now, unlike createRuntime, which prefers the rate stored
        // with a profile.
        long minuteTicks = Math.max(1L, Calendars.get(level).getFixedCalendarTicksFromTick(1200L));
        return rampTicks(seconds, minuteTicks);
    }

    private static long rampTicks(double seconds, long calendarTicksPerDefaultMinute)
    {
        // Converts default-speed seconds into calendar ticks via the calendar ticks per default minute.
        return Math.max(0L, Math.round(seconds * calendarTicksPerDefaultMinute / 60.0D));
    }

    private IntermittentPattern forcedIntermittentPattern(
        WeatherEventDefinition.IntermittentSettings settings, long seed, long requestedDurationTicks)
    {
        // The burst count is drawn within the configured bounds. Bursts and gaps use separate
        // stream indices derived from the seed, so the same seed always yields the same pattern.
        // There is one gap fewer than bursts, and none when the count is 0.
        int count = ProceduralSchedule.randomInt(seed, 11, settings.burstCountMin(), settings.burstCountMax());
        double[] bursts = new double[count];
        double[] gaps = new double[Math.max(0, count - 1)];
        for (int index = 0; index < count; index++)
        {
            bursts[index] = ProceduralSchedule.interpolate(
                settings.burstMinMinutes(), settings.burstMaxMinutes(),
                ProceduralSchedule.random(seed, 20 + index));
            if (index < gaps.length)
            {
                gaps[index] = ProceduralSchedule.interpolate(
                    settings.gapMinMinutes(), settings.gapMaxMinutes(),
                    ProceduralSchedule.random(seed, 100 + index));
            }
        }
        // Bursts and gaps are used as weights and scaled to fill the requested duration.
        long targetDurationTicks = Math.max(count, requestedDurationTicks);
        return IntermittentPattern.fromWeightedDurations(bursts, gaps, targetDurationTicks);
    }

    /**
     * A read-only summary of override counts, the profile effective now, the cache size and the
     * futureVersion flag.
     */
    public record WeatherStatus(
        WeatherSavedData.OverrideCounts overrides, long currentProfileId,
        long currentProfileHash, int cachedSnapshots, boolean readOnlyFutureData
    ) {}

    /**
     * Groups everything one profile needs, with the per-minute rate fixed when the runtime is
     * created.
     */
    private record ProfileRuntime(
        ServerConfigSnapshot config, ProceduralSchedule schedule, WeatherEngine engine,
        WeatherDescriptorCache descriptorCache, long calendarTicksPerDefaultMinute
    ) {}
}
