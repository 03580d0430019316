/*
 * Persists one level's weather overrides and schedule history: admin-forced fronts, suppression
 * zones, tombstones for stopped natural events, a list of config profiles with effective and
 * retire ticks, a snow time-skip ledger, the seed salt and two ID counters. Loading runs the
 * migrator and then rebuilds each section, skipping bad entries. A schema the migrator marks as
 * from the future keeps the raw tag, which save writes back unchanged, while every mutator throws.
 * Each public method is synchronized on the instance, and every mutation that changes state calls
 * setDirty so the level storage writes it out.
 */
package com.norrirex.tfcweathersystems.persistence;

import com.norrirex.tfcweathersystems.config.ConfigValidator;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.snow.SnowTimeSkipLedger;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeatherSavedData extends SavedData {
    public static final String STORAGE_ID = "tfcweathersystems_weather_v1";
    private static final Logger LOGGER = LoggerFactory.getLogger("TFC Weather Systems/Persistence");
    /**
     * The caps bound both runtime additions and how many list entries each loader reads back;
     * entries past the cap in a saved list are ignored without a warning.
     */
    private static final int MAX_FORCED_EVENTS = 256;
    private static final int MAX_SUPPRESSION_ZONES = 256;
    private static final int MAX_TOMBSTONES = 4096;
    private static final int MAX_PROFILES = 64;
    /**
     * One below Long.MAX_VALUE, so nextIdAfter can return value + 1 without overflow and wraps to
     * 1 at this ceiling.
     */
    private static final long MAX_GENERATED_ID = Long.MAX_VALUE - 1L;
    /**
     * Calendar ticks per day, used to turn day counts from the config into ticks, e.g. a 2-day
     * minimum tail is 48,000 ticks.
     */
    private static final long CALENDAR_TICKS_IN_DAY = 24_000L;
    private static final long CANONICAL_CALENDAR_TICKS_PER_DEFAULT_MINUTE = 1_000L;
    private static final long MINIMUM_PROFILE_EVENT_RETENTION_DAYS = 30L;
    private static final long MINIMUM_TRANSITION_TAIL_DAYS = 2L;

    /**
     * Supplies the empty constructor when nothing is stored yet and load when a saved tag exists.
     */
    private static final SavedData.Factory<WeatherSavedData> FACTORY =
            new SavedData.Factory<>(WeatherSavedData::new, WeatherSavedData::load);

    /**
     * Insertion-ordered maps keyed by record ID, so save writes entries in the order they were
     * added or loaded.
     */
    private final Map<Long, WeatherFrontDescriptor> forcedEvents = new LinkedHashMap<>();
    private final Map<Long, SuppressionZone> suppressionZones = new LinkedHashMap<>();
    private final Map<Long, NaturalEventTombstone> tombstones = new LinkedHashMap<>();
    private final List<ConfigProfileRecord> profiles = new ArrayList<>();
    private SnowTimeSkipLedger snowTimeSkips = new SnowTimeSkipLedger();
    private String seedSalt = "tfcweathersystems:v1";
    private long currentProfileId = 1L;
    private long nextAdminEventId = 1L;
    private long nextSuppressionId = 1L;
    /**
     * Set only by load when the migrator reports a newer schema; it turns save into a pass-through
     * of unsupportedData and makes checkWritable throw.
     */
    private boolean futureVersion;
    private CompoundTag unsupportedData;

    public static WeatherSavedData get(ServerLevel level) {
        // Returns the instance cached in the level's data storage, creating an empty one through
        // FACTORY on first use, so all callers for one level share the same object and lock.
        return level.getDataStorage().computeIfAbsent(FACTORY, STORAGE_ID);
    }

    /**
     * Runs the migrator first, and reads fields from the migrated tag only when the schema is
     * supported.
     */
    static WeatherSavedData load(CompoundTag source, HolderLookup.Provider registries) {
        WeatherSavedData data = new WeatherSavedData();
        WeatherDataMigrator.MigrationResult migration = WeatherDataMigrator.migrate(source);
        data.futureVersion = migration.futureVersion();
        if (data.futureVersion) {
            // The untouched source tag is kept so that save returns it as is and the newer data
            // survives being loaded and saved again.
            data.unsupportedData = source;
            LOGGER.error("Weather data schema {} is unsupported (required {}); custom weather disabled and original data kept read-only. Stage 1.1.0 requires a new installation/world.", migration.version(), 3);
            return data;
        }
        CompoundTag tag = migration.tag();
        String storedSalt = tag.getString("SeedSalt");
        // A missing or blank salt leaves the built-in default in place.
        if (!storedSalt.isBlank()) {
            data.seedSalt = storedSalt;
        }
        // getLong yields 0 for a missing key, so an absent or non-positive pointer becomes 1. The
        // pointer is checked against the loaded profiles just after.
        data.currentProfileId = Math.max(1L, tag.getLong("CurrentProfileId"));
        data.nextAdminEventId = positiveIdOrOne(tag.getLong("NextAdminEventId"));
        data.nextSuppressionId = positiveIdOrOne(tag.getLong("NextSuppressionId"));
        // Profiles must be read before the pointer repair, which depends on them being sorted by
        // effective tick.
        readProfiles(tag.getList("Profiles", Tag.TAG_COMPOUND), data);
        data.repairCurrentProfilePointer();

        readFronts(tag.getList("ForcedEvents", Tag.TAG_COMPOUND), data);

        readZones(tag.getList("SuppressionZones", Tag.TAG_COMPOUND), data);

        readTombstones(tag.getList("StoppedNaturalEvents", Tag.TAG_COMPOUND), data);
        data.snowTimeSkips = SnowTimeSkipLedger.load(tag.getCompound("SnowTimeSkips"));

        // Migrated data is marked dirty so it is rewritten in the current schema on the next save.
        if (migration.changed()) {
            data.setDirty();
        }
        return data;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // A future-schema instance writes back the original tag and ignores the tag it was given.
        if (futureVersion) {
            return unsupportedData;
        }
        // The migrator reads this schema number on the next load.
        tag.putInt("DataVersion", 3);
        tag.putString("SeedSalt", seedSalt);
        tag.putLong("CurrentProfileId", currentProfileId);
        tag.putLong("NextAdminEventId", nextAdminEventId);
        tag.putLong("NextSuppressionId", nextSuppressionId);

        ListTag profileList = new ListTag();
        for (ConfigProfileRecord profile : profiles) {
            CompoundTag value = new CompoundTag();
            value.putLong("Id", profile.id());
            value.putLong("EffectiveFrom", profile.effectiveFromCalendarTick());
            value.putLong("RetireAfter", profile.retireAfterCalendarTick());
            value.putLong("ConfigHash", profile.profileHash());
            value.putLong("StructuralHash", profile.structuralHash());
            value.putString("SeedSalt", profile.seedSalt());
            value.putLong("CalendarTicksPerDefaultMinute", profile.calendarTicksPerDefaultMinute());
            value.put("Snapshot", RecordNbtCodec.writeRecord(profile.snapshot()));
            profileList.add(value);
        }
        tag.put("Profiles", profileList);

        ListTag frontList = new ListTag();
        // Fronts are encoded by the shared codec, so readFronts must stay symmetric with
        // WeatherNbtCodec.writeFront.
        forcedEvents.values().forEach(front -> frontList.add(WeatherNbtCodec.writeFront(front)));
        tag.put("ForcedEvents", frontList);

        ListTag zoneList = new ListTag();
        for (SuppressionZone zone : suppressionZones.values()) {
            CompoundTag value = new CompoundTag();
            value.putLong("Id", zone.id());
            value.putDouble("CenterX", zone.centerX());
            value.putDouble("CenterZ", zone.centerZ());
            value.putFloat("Radius", zone.radius());
            value.putLong("Start", zone.startCalendarTick());
            value.putLong("End", zone.endCalendarTick());
            zoneList.add(value);
        }
        tag.put("SuppressionZones", zoneList);

        ListTag tombstoneList = new ListTag();
        for (NaturalEventTombstone tombstone : tombstones.values()) {
            CompoundTag value = new CompoundTag();
            value.putLong("EventId", tombstone.eventId());
            value.putLong("NaturalEnd", tombstone.naturalEndCalendarTick());
            tombstoneList.add(value);
        }
        tag.put("StoppedNaturalEvents", tombstoneList);
        tag.put("SnowTimeSkips", snowTimeSkips.save());
        return tag;
    }

    /**
     * Returns the stored ledger instance itself rather than a copy, so callers work on the object
     * that save serializes.
     */
    public synchronized SnowTimeSkipLedger snowTimeSkips() {
        return snowTimeSkips;
    }

    public synchronized Collection<WeatherFrontDescriptor> forcedEvents() {
        // Returns an unmodifiable snapshot, so callers can iterate without holding this lock.
        return List.copyOf(forcedEvents.values());
    }

    public synchronized Optional<WeatherFrontDescriptor> forcedEvent(long id) {
        return Optional.ofNullable(forcedEvents.get(id));
    }

    public synchronized boolean addForcedEvent(WeatherFrontDescriptor front) {
        checkWritable();
        // Rejects non-forced fronts, IDs outside 1..MAX_GENERATED_ID, a full table and duplicate
        // IDs, returning false without side effects.
        if (!front.forced() || front.id() <= 0L || front.id() > MAX_GENERATED_ID
                || forcedEvents.size() >= MAX_FORCED_EVENTS
                || forcedEvents.containsKey(front.id())) {
            return false;
        }
        // Any exception from this call propagates before the map is touched, so a front it rejects
        // is never stored.
        NetworkWeatherDescriptor.from(front);
        forcedEvents.put(front.id(), front);
        // Moves the counter past externally chosen IDs: adding ID 10 while the counter is 3 sets
        // it to 11, while adding ID 2 leaves it at 3.
        nextAdminEventId = Math.max(nextAdminEventId, nextIdAfter(front.id()));
        setDirty();
        return true;
    }

    public synchronized boolean removeForcedEvent(long id) {
        checkWritable();
        if (forcedEvents.remove(id) != null) {
            setDirty();
            return true;
        }
        return false;
    }

    public synchronized int clearForcedEvents() {
        checkWritable();
        int count = forcedEvents.size();
        if (count > 0) {
            forcedEvents.clear();
            setDirty();
        }
        return count;
    }

    /**
     * Scans upward from the counter past IDs already in use, then stores the following number. For
     * example, with the counter at 5 and IDs 5 and 6 taken, it returns 7 and sets the counter to
     * 8.
     */
    public synchronized long allocateAdminEventId() {
        checkWritable();
        long allocated = nextAvailableId(nextAdminEventId, forcedEvents.keySet());
        nextAdminEventId = nextIdAfter(allocated);
        setDirty();
        return allocated;
    }

    public synchronized SuppressionZone addSuppressionZone(double centerX, double centerZ, float radius,
            long startTick, long endTick) {
        checkWritable();
        // Unlike addForcedEvent, a full table is reported by exception rather than a false result.
        if (suppressionZones.size() >= MAX_SUPPRESSION_ZONES) {
            throw new IllegalStateException("Maximum suppression zone count reached");
        }
        // IDs come from the same wrap-around scan as admin events, so an ID freed by clearing may
        // be reused once the counter wraps.
        long id = nextAvailableId(nextSuppressionId, suppressionZones.keySet());
        nextSuppressionId = nextIdAfter(id);
        SuppressionZone zone = new SuppressionZone(id, centerX, centerZ, radius, startTick, endTick);
        suppressionZones.put(zone.id(), zone);
        setDirty();
        return zone;
    }

    public synchronized Collection<SuppressionZone> suppressionZones() {
        return List.copyOf(suppressionZones.values());
    }

    public synchronized int clearSuppressionZones() {
        checkWritable();
        int count = suppressionZones.size();
        if (count > 0) {
            suppressionZones.clear();
            setDirty();
        }
        return count;
    }

    public synchronized boolean isSuppressed(BlockPos pos, long calendarTick) {
        // Checks every zone on each call; the result depends only on each zone's own contains
        // test.
        return suppressionZones.values().stream().anyMatch(zone -> zone.contains(pos, calendarTick));
    }

    public synchronized boolean addTombstone(long eventId, long naturalEndCalendarTick) {
        checkWritable();
        NaturalEventTombstone tombstone = new NaturalEventTombstone(eventId, naturalEndCalendarTick);
        // At the cap, a new event ID is refused, but an existing ID may still have its end tick
        // replaced.
        if (tombstones.size() >= MAX_TOMBSTONES && !tombstones.containsKey(tombstone.eventId())) {
            return false;
        }
        tombstones.put(tombstone.eventId(), tombstone);
        setDirty();
        return true;
    }

    public synchronized boolean isTombstoned(long eventId, long calendarTick) {
        NaturalEventTombstone tombstone = tombstones.get(eventId);
        // An unknown ID or an expired tombstone both count as not tombstoned.
        return tombstone != null && !tombstone.expired(calendarTick);
    }

    public synchronized Collection<NaturalEventTombstone> tombstones() {
        return List.copyOf(tombstones.values());
    }

    public synchronized int clearTombstones() {
        checkWritable();
        int count = tombstones.size();
        if (count > 0) {
            tombstones.clear();
            setDirty();
        }
        return count;
    }

    public synchronized List<ConfigProfileRecord> profiles() {
        return List.copyOf(profiles);
    }

    public synchronized Optional<ServerConfigSnapshot> profileAt(long calendarTick) {
        // Among the profiles that apply at the tick, the one with the latest effective tick wins;
        // the result is empty when none apply.
        return profiles.stream()
                .filter(profile -> profile.appliesAt(calendarTick))
                .max(Comparator.comparingLong(ConfigProfileRecord::effectiveFromCalendarTick))
                .map(ConfigProfileRecord::snapshot);
    }

    /** Uses the canonical calendar tick count per default minute. */
    public synchronized long ensureProfile(ServerConfigSnapshot snapshot, long effectiveTick) {
        return ensureProfile(snapshot, effectiveTick, CANONICAL_CALENDAR_TICKS_PER_DEFAULT_MINUTE);
    }

    /**
     * Records the config in force from effectiveTick and returns the profile ID to use. There are
     * three outcomes: refresh the current profile when hashes and tick scale match, rewrite or
     * revert it when it has not yet taken effect, or retire it after a retention window and append
     * a new profile.
     */
    public synchronized long ensureProfile(ServerConfigSnapshot snapshot, long effectiveTick,
            long calendarTicksPerDefaultMinute) {
        checkWritable();
        // A scale of zero or below is raised to 1 tick per default minute.
        calendarTicksPerDefaultMinute = Math.max(1L, calendarTicksPerDefaultMinute);
        ConfigProfileRecord current = profiles.stream().filter(profile -> profile.id() == currentProfileId)
                .findFirst().orElse(null);
        // Matching hashes and scale mean the schedule itself is unchanged, so the current ID
        // stays. Only an earlier retirement or a differing snapshot is rewritten, and the retire
        // tick is reset to Long.MAX_VALUE.
        if (current != null
                && current.profileHash() == snapshot.profileHash()
                && current.structuralHash() == snapshot.structuralHash()
                && current.calendarTicksPerDefaultMinute() == calendarTicksPerDefaultMinute) {
            ServerConfigSnapshot updated = snapshot.withProfileId(current.id());
            if (current.retireAfterCalendarTick() != Long.MAX_VALUE
                    || !current.snapshot().equals(updated)) {
                replaceProfile(current, new ConfigProfileRecord(current.id(), current.effectiveFromCalendarTick(),
                        Long.MAX_VALUE, updated, current.calendarTicksPerDefaultMinute()));
                setDirty();
            }
            return current.id();
        }
        // The current profile starts at or after the new effective tick, so no weather has been
        // produced under it yet and it can be dropped or rewritten.
        if (current != null && current.effectiveFromCalendarTick() >= effectiveTick) {
            // Takes the newest older profile still alive at effectiveTick and uses it only if it
            // has the same hashes. Reverting to it avoids adding a new profile when a change is
            // undone before it takes effect. The match keeps its own tick scale.
            ConfigProfileRecord activeMatch = profiles.stream()
                    .filter(profile -> profile.id() != current.id()
                            && profile.effectiveFromCalendarTick() < effectiveTick
                            && profile.retireAfterCalendarTick() >= effectiveTick)
                    .max(Comparator.comparingLong(ConfigProfileRecord::effectiveFromCalendarTick))
                    .filter(profile -> profile.profileHash() == snapshot.profileHash()
                            && profile.structuralHash() == snapshot.structuralHash())
                    .orElse(null);
            if (activeMatch != null) {
                // The pending profile is removed before the match is revived with the new snapshot
                // and an unlimited retire tick, and the pointer and salt move back to it.
                profiles.remove(current);
                replaceProfile(activeMatch, new ConfigProfileRecord(activeMatch.id(),
                        activeMatch.effectiveFromCalendarTick(), Long.MAX_VALUE,
                        snapshot.withProfileId(activeMatch.id()), activeMatch.calendarTicksPerDefaultMinute()));
                currentProfileId = activeMatch.id();
                seedSalt = snapshot.simulation().seedSalt();
                setDirty();
                return activeMatch.id();
            }
            // The current profile has not taken effect yet, so it is replaced in place under the same ID.
            replaceProfile(current, new ConfigProfileRecord(current.id(), effectiveTick, Long.MAX_VALUE,
                    snapshot.withProfileId(current.id()), calendarTicksPerDefaultMinute));
            seedSalt = snapshot.simulation().seedSalt();
            setDirty();
            return current.id();
        }
        // Profiles retired by effectiveTick are dropped first, so the cap below counts only
        // profiles still needed; the current one is always kept.
        profiles.removeIf(profile -> profile.id() != currentProfileId && effectiveTick >= profile.retireAfterCalendarTick());
        if (profiles.size() >= MAX_PROFILES) {
            throw new IllegalStateException("Too many weather schedule profiles are still required by active or historical weather");
        }
        // New IDs take the lowest positive number not in use, e.g. with IDs 1 and 3 present the
        // new profile gets 2.
        long nextId = nextAvailableId(1L, profiles.stream().map(ConfigProfileRecord::id).collect(Collectors.toSet()));
        // With no current profile, the new snapshot stands in for the old one. Retention is the
        // larger history window plus the longest event plus the longest transition tail, over both
        // configs. For example, a 7-day lookback, the 720,000-tick event floor and the 48,000-tick
        // minimum tail give 936,000 ticks.
        long retention = retentionTicks(current == null ? snapshot : current.snapshot(),
                current == null ? calendarTicksPerDefaultMinute : current.calendarTicksPerDefaultMinute(),
                snapshot, calendarTicksPerDefaultMinute);
        if (current != null) {
            // The old profile stays valid until effectiveTick plus retention, e.g. a switch at
            // tick 100,000 with 936,000 ticks of retention retires it at 1,036,000.
            replaceProfile(current, new ConfigProfileRecord(current.id(), current.effectiveFromCalendarTick(),
                    saturatingAdd(effectiveTick, retention), current.snapshot(),
                    current.calendarTicksPerDefaultMinute()));
        }
        profiles.add(new ConfigProfileRecord(nextId, effectiveTick, Long.MAX_VALUE,
                snapshot.withProfileId(nextId), calendarTicksPerDefaultMinute));
        currentProfileId = nextId;
        seedSalt = snapshot.simulation().seedSalt();
        setDirty();
        return nextId;
    }

    /**
     * Copies the latest immediate settings into the profile active at the given tick only, keeping
     * its ID, effective tick, retire tick and scale. With no active profile, nothing changes.
     */
    public synchronized void applyImmediateSettings(ServerConfigSnapshot latest, long calendarTick) {
        checkWritable();
        ConfigProfileRecord active = profiles.stream()
                .filter(profile -> profile.appliesAt(calendarTick))
                .max(Comparator.comparingLong(ConfigProfileRecord::effectiveFromCalendarTick))
                .orElse(null);
        if (active == null) {
            return;
        }
        ServerConfigSnapshot updated = active.snapshot().withImmediateSettingsFrom(latest);
        if (!active.snapshot().equals(updated)) {
            replaceProfile(active, new ConfigProfileRecord(active.id(), active.effectiveFromCalendarTick(),
                    active.retireAfterCalendarTick(), updated, active.calendarTicksPerDefaultMinute()));
            setDirty();
        }
    }

    public synchronized long currentProfileId() {
        return currentProfileId;
    }

    public synchronized String seedSalt() {
        return seedSalt;
    }

    public synchronized boolean futureVersion() {
        return futureVersion;
    }

    public synchronized OverrideCounts overrideCounts() {
        return new OverrideCounts(forcedEvents.size(), suppressionZones.size(),
                tombstones.size(), profiles.size());
    }

    /**
     * Profiles are not cleared here; the returned counts are from before clearing, and data is
     * marked dirty only if something was removed.
     */
    public synchronized OverrideCounts clearAllOverrides() {
        checkWritable();
        OverrideCounts previous = overrideCounts();
        forcedEvents.clear();
        suppressionZones.clear();
        tombstones.clear();
        if (previous.forcedEvents() + previous.suppressionZones() + previous.tombstones() > 0) {
            setDirty();
        }
        return previous;
    }

    /** Drops ended suppression zones, expired tombstones and retired profiles other than the current one. */
    public synchronized void prune(long calendarTick) {
        checkWritable();
        // The non-short-circuit | makes all three removeIf calls run even when an earlier one
        // already removed something.
        boolean changed = suppressionZones.values().removeIf(zone -> calendarTick >= zone.endCalendarTick())
                | tombstones.values().removeIf(tombstone -> tombstone.expired(calendarTick))
                | profiles.removeIf(profile -> profile.id() != currentProfileId
                        && calendarTick >= profile.retireAfterCalendarTick());
        if (changed) {
            setDirty();
        }
    }

    /**
     * Every mutator calls this first, so a future-schema instance throws before any state changes.
     */
    private void checkWritable() {
        if (futureVersion) {
            throw new IllegalStateException("Weather SavedData schema is unsupported and read-only; this version requires a fresh installation/world");
        }
    }

    /**
     * Returns the longest event duration in ticks, starting from a floor of 720,000. A fixed event
     * uses its maximum days, e.g. 40 days gives 960,000. An intermittent event counts bursts plus
     * the gaps between them, capped at 720,000, so it can never raise the result above the floor.
     */
    private static long maximumDurationTicks(ServerConfigSnapshot snapshot, long calendarTicksPerDefaultMinute) {
        long maximum = 720000L;
        for (WeatherEventDefinition event : snapshot.primaryEvents()) {
            long eventDuration;
            if (!event.isIntermittent()) {
                eventDuration = ceilToLong(event.durationMaxDays() * (double) CALENDAR_TICKS_IN_DAY);
            } else {
                WeatherEventDefinition.IntermittentSettings settings = event.intermittent();
                // Each burst counts as at least one tick even if its configured length rounds to
                // zero.
                long burst = java.lang.Math.max(1L,
                        roundToLong(settings.burstMaxMinutes() * calendarTicksPerDefaultMinute));
                long gap = roundToLong(settings.gapMaxMinutes() * calendarTicksPerDefaultMinute);
                eventDuration = java.lang.Math.min(
                        720000L,
                        saturatingAdd(saturatingMultiply(burst, settings.burstCountMax()),
                                saturatingMultiply(gap, java.lang.Math.max(0, settings.burstCountMax() - 1))));
            }
            maximum = java.lang.Math.max(maximum, eventDuration);
        }
        return maximum;
    }

    /** Derives transition tails from the whole snapshot and its actual replay tick scale. */
    private static long transitionTailTicks(ServerConfigSnapshot snapshot, long calendarTicksPerDefaultMinute) {
        // The longest ramp or transition in default seconds is scaled by the replay minute length.
        // For example, 90 seconds at 1,000 ticks per minute becomes 1,500 ticks.
        double maximumDefaultSeconds = java.lang.Math.max(
                java.lang.Math.max(snapshot.intensity().rampInDefaultSeconds(),
                        snapshot.intensity().rampOutDefaultSeconds()),
                java.lang.Math.max(snapshot.temperature().transitionInDefaultSeconds(),
                        snapshot.temperature().transitionOutDefaultSeconds()));
        long convertedSeconds = java.lang.Math.min(
                720000L,
                ceilToLong(maximumDefaultSeconds * calendarTicksPerDefaultMinute / 60.0D));
        long fogTail = java.lang.Math.max(snapshot.fog().formationRampCalendarTicks(),
                snapshot.fog().precipitationDissolveCalendarTicks());
        // The result is never below two days (48,000 ticks), even when ramps and fog tails are
        // shorter.
        return java.lang.Math.max(MINIMUM_TRANSITION_TAIL_DAYS * CALENDAR_TICKS_IN_DAY,
                java.lang.Math.max(convertedSeconds, fogTail));
    }

    private static long retentionTicks(ServerConfigSnapshot previous, long previousCalendarMinuteTicks,
            ServerConfigSnapshot next, long nextCalendarMinuteTicks) {
        // The longer lookback of the two configs in days, converted to ticks.
        long history = java.lang.Math.max(previous.simulation().historyLookbackDays(), next.simulation().historyLookbackDays())
                * CALENDAR_TICKS_IN_DAY;
        long eventDuration = java.lang.Math.max(
                maximumDurationTicks(previous, previousCalendarMinuteTicks),
                maximumDurationTicks(next, nextCalendarMinuteTicks));
        long transitionTail = java.lang.Math.max(
                transitionTailTicks(previous, previousCalendarMinuteTicks),
                transitionTailTicks(next, nextCalendarMinuteTicks));
        return saturatingAdd(saturatingAdd(history, eventDuration), transitionTail);
    }

    /**
     * Non-finite or too-large values saturate to Long.MAX_VALUE and negatives clamp to 0, so one
     * bad config value cannot make the retention negative.
     */
    private static long ceilToLong(double value) {
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return java.lang.Math.max(0L, (long) java.lang.Math.ceil(value));
    }

    private static long roundToLong(double value) {
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return java.lang.Math.max(0L, java.lang.Math.round(value));
    }

    /**
     * Overflow in either direction saturates to Long.MAX_VALUE, which keeps retention and retire
     * ticks at the far end rather than wrapping.
     */
    private static long saturatingMultiply(long value, int multiplier) {
        try {
            return Math.multiplyExact(value, (long) multiplier);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The record is found by equality; if it is no longer in the list, nothing is replaced and the
     * change is lost without notice.
     */
    private void replaceProfile(ConfigProfileRecord original, ConfigProfileRecord replacement) {
        int index = profiles.indexOf(original);
        if (index >= 0) {
            profiles.set(index, replacement);
        }
    }

    /**
     * Saturates on overflow, so a retire tick near the end of the range stays at Long.MAX_VALUE,
     * which the code treats as never retiring.
     */
    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Maps zero, negatives and Long.MAX_VALUE to 1, so stored counters always fall in the
     * generated range.
     */
    private static long positiveIdOrOne(long value) {
        return value >= 1L && value <= MAX_GENERATED_ID ? value : 1L;
    }

    private static long nextIdAfter(long value) {
        return value >= MAX_GENERATED_ID ? 1L : value + 1L;
    }

    /**
     * Walks the ring 1..MAX_GENERATED_ID starting at the request, wrapping after the ceiling. It
     * throws only after a full lap in which every ID was taken.
     */
    private static long nextAvailableId(long requested, Collection<Long> occupied) {
        long candidate = positiveIdOrOne(requested);
        long first = candidate;
        do {
            if (!occupied.contains(candidate)) {
                return candidate;
            }
            candidate = nextIdAfter(candidate);
        } while (candidate != first);
        throw new IllegalStateException("No positive weather record IDs remain available");
    }

    private static void readProfiles(ListTag list, WeatherSavedData data) {
        Set<Long> ids = new HashSet<>();
        Set<Long> effectiveTicks = new HashSet<>();
        // Each entry is parsed in its own try block, so one malformed profile is logged and
        // skipped while the others still load.
        for (int index = 0; index < Math.min(list.size(), MAX_PROFILES); index++) {
            try {
                CompoundTag tag = list.getCompound(index);
                long id = tag.getLong("Id");
                // An entry without a snapshot is rejected rather than built from defaults.
                if (!tag.contains("Snapshot", Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Schema-3 profiles require a complete scheduler snapshot");
                }
                ServerConfigSnapshot snapshot = RecordNbtCodec.readRecord(
                        tag.getCompound("Snapshot"), ServerConfigSnapshot.class).withProfileId(id);
                // The decoded snapshot must pass the config validator, and any failure skips the
                // entry.
                ConfigValidator.validateOrThrow(snapshot);
                long effectiveTick = tag.getLong("EffectiveFrom");
                // Entries without a stored scale fall back to the canonical 1,000 ticks per
                // default minute.
                long calendarMinuteTicks = tag.contains("CalendarTicksPerDefaultMinute", Tag.TAG_LONG)
                        ? tag.getLong("CalendarTicksPerDefaultMinute")
                        : CANONICAL_CALENDAR_TICKS_PER_DEFAULT_MINUTE;
                // Both the ID and the effective tick must be unique; the first entry seen keeps
                // them and later clashes are skipped. The effective tick is recorded only when the
                // ID is new.
                if (!ids.add(id) || !effectiveTicks.add(effectiveTick)) {
                    throw new IllegalArgumentException("Duplicate weather profile ID or effective tick");
                }
                data.profiles.add(new ConfigProfileRecord(id, effectiveTick, tag.getLong("RetireAfter"), snapshot,
                        calendarMinuteTicks));
            } catch (RuntimeException exception) {
                LOGGER.warn("Skipping malformed weather config profile {}", index, exception);
            }
        }
        // Sorting by effective tick puts the newest profile last, which
        // repairCurrentProfilePointer relies on.
        data.profiles.sort(Comparator.comparingLong(ConfigProfileRecord::effectiveFromCalendarTick));
    }

    /**
     * If the stored pointer names no loaded profile or an older one, it moves to the profile with
     * the latest effective tick, and the salt is taken from that profile.
     */
    private void repairCurrentProfilePointer() {
        if (profiles.isEmpty()) {
            return;
        }
        ConfigProfileRecord newest = profiles.getLast();
        if (currentProfileId == newest.id()) {
            return;
        }
        currentProfileId = newest.id();
        seedSalt = newest.seedSalt();
        setDirty();
        LOGGER.warn("Repaired stale or missing current weather profile pointer to profile {}", currentProfileId);
    }

    private static void readFronts(ListTag list, WeatherSavedData data) {
        for (int index = 0; index < Math.min(list.size(), MAX_FORCED_EVENTS); index++) {
            try {
                WeatherFrontDescriptor front = WeatherNbtCodec.readFront(list.getCompound(index));
                // Non-forced fronts and duplicate IDs are both thrown as errors so the catch below
                // logs and skips them.
                if (!front.forced() || data.forcedEvents.putIfAbsent(front.id(), front) != null) {
                    throw new IllegalArgumentException("Duplicate forced weather event ID");
                }
                // The counter is moved past every loaded ID, so allocation does not collide with
                // restored events.
                data.nextAdminEventId = Math.max(data.nextAdminEventId, nextIdAfter(front.id()));
            } catch (RuntimeException exception) {
                LOGGER.warn("Skipping malformed forced weather event {}", index, exception);
            }
        }
    }

    private static void readZones(ListTag list, WeatherSavedData data) {
        for (int index = 0; index < Math.min(list.size(), MAX_SUPPRESSION_ZONES); index++) {
            try {
                CompoundTag tag = list.getCompound(index);
                SuppressionZone zone = new SuppressionZone(tag.getLong("Id"), tag.getDouble("CenterX"),
                        tag.getDouble("CenterZ"), tag.getFloat("Radius"), tag.getLong("Start"),
                        tag.getLong("End"));
                // A later zone with an ID already read is skipped, and the first one kept.
                if (data.suppressionZones.putIfAbsent(zone.id(), zone) != null) {
                    throw new IllegalArgumentException("Duplicate weather suppression zone ID");
                }
                // Like fronts, the counter ends up past the largest loaded zone ID.
                data.nextSuppressionId = Math.max(data.nextSuppressionId, nextIdAfter(zone.id()));
            } catch (RuntimeException exception) {
                LOGGER.warn("Skipping malformed weather suppression zone {}", index, exception);
            }
        }
    }

    private static void readTombstones(ListTag list, WeatherSavedData data) {
        for (int index = 0; index < Math.min(list.size(), MAX_TOMBSTONES); index++) {
            try {
                CompoundTag tag = list.getCompound(index);
                NaturalEventTombstone tombstone = new NaturalEventTombstone(tag.getLong("EventId"), tag.getLong("NaturalEnd"));
                // For a repeated event ID, the first tombstone read wins and its end tick is kept.
                if (data.tombstones.putIfAbsent(tombstone.eventId(), tombstone) != null) {
                    throw new IllegalArgumentException("Duplicate natural-event tombstone");
                }
            } catch (RuntimeException exception) {
                LOGGER.warn("Skipping malformed natural-event tombstone {}", index, exception);
            }
        }
    }

    /**
     * Sizes of the four collections; clearAllOverrides returns the values from before it cleared
     * them.
     */
    public record OverrideCounts(int forcedEvents, int suppressionZones, int tombstones, int profiles) {
    }
}
