/*
 * Keeps the client's copy of the server's weather state (event descriptors, suppression zones,
 * settings, cloud settings, sequence and profile) and answers weather, climate and visual queries
 * from it. Mutating calls (the apply overloads, tick, clear) must run on the client main thread.
 * Each change ends by publishing an immutable ClientWeatherReadView, and every query reads the
 * last published view rather than the working fields. Payloads are ordered by sequence number.
 * Those for a dimension that is not the loaded level are parked as a pending snapshot plus queued
 * deltas and corrections, and are replayed once that level is loaded. A rejected snapshot or
 * delta, or a checksum mismatch, empties the descriptors and marks the state desynchronized until
 * the next full snapshot.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.client.debug.TfcCloudWorldProof;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.network.NetworkCloudSettings;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.network.NetworkWeatherSettings;
import com.norrirex.tfcweathersystems.network.WeatherCorrectionPayload;
import com.norrirex.tfcweathersystems.network.WeatherDebugPayload;
import com.norrirex.tfcweathersystems.network.WeatherDeltaPayload;
import com.norrirex.tfcweathersystems.network.WeatherDescriptorHash;
import com.norrirex.tfcweathersystems.network.WeatherSnapshotPayload;
import com.norrirex.tfcweathersystems.persistence.SuppressionZone;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec2;

public final class ClientWeatherState {
    public static final ClientWeatherState INSTANCE = new ClientWeatherState();
    public static final WeatherApi.ClientQueryProvider QUERY_PROVIDER = INSTANCE::queryWeather;
    /**
     * The level argument is ignored; the offset depends only on the latest published view's
     * settings.
     */
    public static final WeatherApi.ClientNaturalTemperatureProvider TEMPERATURE_PROVIDER = (level, temperature, intensity) -> INSTANCE.naturalTemperatureOffset(temperature, intensity);
    /**
     * Makes the base-climate failure warning log once; clear re-arms it.
     */
    private static final AtomicBoolean BASE_CLIMATE_FAILURE_LOGGED = new AtomicBoolean();
    /**
     * Owner-thread working set, replaced wholesale with results from ClientDescriptorSet; read
     * views receive a List.copyOf copy instead of this map.
     */
    private final Map<Long, NetworkWeatherDescriptor> descriptors = new LinkedHashMap<>();
    private List<SuppressionZone> suppressionZones = List.of();
    /**
     * Deltas and corrections waiting behind a parked snapshot, keyed by sequence so they replay in
     * ascending order; capped at 128 by evicting the lowest sequence.
     */
    private final TreeMap<Long, PendingTransition> pendingTransitions = new TreeMap<>();
    private final ClientWeatherInterpolator interpolator = new ClientWeatherInterpolator();
    private final ClientCalendarAnchor calendarAnchor = new ClientCalendarAnchor();
    private ResourceLocation dimension;
    /**
     * Starts at -1 so a first payload with sequence 0 is accepted; every apply overload except the
     * debug one drops payloads whose sequence is at or below this.
     */
    private long sequence = -1L;
    private long profileId;
    private long profileHash;
    private WeatherDebugPayload debug;
    private WeatherSnapshotPayload pendingSnapshot;
    /**
     * While set, deltas only advance the sequence and calendar, and descriptors stay empty; only a
     * successfully applied snapshot clears it.
     */
    private boolean descriptorDesynchronized;
    /**
     * System.nanoTime deadline before which desync warnings are suppressed; 0 means none has been
     * logged yet.
     */
    private long nextHashWarningNanos;
    /**
     * Integer.MIN_VALUE means no correction tile: with size 64 the lowest quotient any int
     * coordinate can give is -33,554,432, so no position matches until a correction arrives.
     */
    private int correctionTileX = Integer.MIN_VALUE;
    private int correctionTileZ = Integer.MIN_VALUE;
    private int correctionTileSize = 64;
    private NetworkWeatherSettings settings = NetworkWeatherSettings.DEFAULT;
    private final ClientWeatherReadView.Exchange readViews = new ClientWeatherReadView.Exchange();
    /**
     * One cached sample per thread, so readers on different threads never share a mutable entry;
     * entries from an older climateEpoch are ignored.
     */
    private final ThreadLocal<CachedClimate> climateCache = new ThreadLocal<>();
    /**
     * Incremented on every publish; climateEpoch invalidates climate caches, and visualRevision
     * changes whenever descriptors or suppression zones change.
     */
    private long readRevision;
    private long climateEpoch;
    private long visualRevision;
    private NetworkCloudSettings clouds = NetworkCloudSettings.DISABLED;

    private ClientWeatherState() {
    }

    /**
     * Restores the initial state and publishes it; visualRevision is incremented rather than
     * reset, so a consumer holding an older revision still sees it change.
     */
    public void clear() {
        requireOwnerThread();
        BASE_CLIMATE_FAILURE_LOGGED.set(false);
        descriptors.clear();
        suppressionZones = List.of();
        visualRevision++;
        interpolator.clear();
        dimension = null;
        sequence = -1L;
        profileId = 0L;
        profileHash = 0L;
        debug = null;
        pendingSnapshot = null;
        pendingTransitions.clear();
        descriptorDesynchronized = false;
        nextHashWarningNanos = 0L;
        calendarAnchor.clear();
        correctionTileX = Integer.MIN_VALUE;
        correctionTileZ = Integer.MIN_VALUE;
        correctionTileSize = 64;
        settings = NetworkWeatherSettings.DEFAULT;
        clouds = NetworkCloudSettings.DISABLED;
        invalidateClimateCache();
        publishReadView();
    }

    /**
     * Stale sequences are dropped. A snapshot for an unloaded dimension is parked if it is newer
     * than any parked one; switching to a different dimension discards all queued transitions, and
     * transitions at or below its sequence are discarded because it supersedes them. Example: with
     * deltas 11 and 12 queued behind a parked snapshot 10, a parked snapshot 12 for the same
     * dimension drops both.
     */
    public void apply(WeatherSnapshotPayload payload) {
        requireOwnerThread();
        if (payload.sequence() <= sequence) {
            return;
        }
        if (!isCurrentDimension(payload.dimension())) {
            if (pendingSnapshot == null || payload.sequence() > pendingSnapshot.sequence()) {
                if (pendingSnapshot == null || !pendingSnapshot.dimension().equals(payload.dimension())) {
                    pendingTransitions.clear();
                }
                pendingSnapshot = payload;
                pendingTransitions.headMap(payload.sequence(), true).clear();
            }
            return;
        }
        pendingSnapshot = null;
        applySnapshotNow(payload);
        // Replays transitions queued for this dimension; each one still passes its own sequence
        // check.
        drainPendingTransitions(payload.dimension());
    }

    /**
     * The merged set is built before any field changes, so a rejected snapshot leaves the
     * sequence, dimension and settings as they were. The existing descriptors are discarded when
     * the payload asks for it, or when the dimension or profile changed.
     */
    private void applySnapshotNow(WeatherSnapshotPayload payload) {
        final Map<Long, NetworkWeatherDescriptor> next;
        try {
            next = ClientDescriptorSet.snapshot(
                descriptors,
                payload.clearExisting()
                    || !payload.dimension().equals(dimension)
                    || payload.profileId() != profileId,
                payload.descriptors()
            );
        } catch (IllegalArgumentException exception) {
            markDescriptorDesynchronized("Rejected an invalid weather snapshot", exception);
            return;
        }
        interpolator.clear();
        descriptors.clear();
        descriptors.putAll(next);
        suppressionZones = payload.suppressionZones();
        visualRevision++;
        dimension = payload.dimension();
        sequence = payload.sequence();
        profileId = payload.profileId();
        profileHash = payload.profileHash();
        settings = payload.settings();
        clouds = payload.clouds();
        descriptorDesynchronized = false;
        // A snapshot snaps the calendar anchor outright, while deltas and corrections only call
        // correct on it.
        calendarAnchor.snap(localCalendarTick(), payload.serverCalendarTick());
        invalidateClimateCache();
        // Pruning uses the server tick carried by the payload, not the interpolated local
        // calendar.
        prune(payload.serverCalendarTick());
        publishReadView();
    }

    /**
     * A delta applies only when the loaded level and the recorded dimension both match its
     * dimension. Otherwise it is queued behind a parked snapshot for that dimension, or dropped if
     * there is none.
     */
    public void apply(WeatherDeltaPayload payload) {
        requireOwnerThread();
        if (payload.sequence() <= sequence) {
            return;
        }
        if (!isCurrentDimension(payload.dimension()) || dimension == null || !payload.dimension().equals(dimension)) {
            queuePending(payload.dimension(), payload.sequence(), new PendingDelta(payload));
            return;
        }
        calendarAnchor.correct(localCalendarTick(), payload.serverCalendarTick());
        // The sequence advances even while desynchronized, so the skipped deltas are never
        // replayed later.
        sequence = payload.sequence();
        if (descriptorDesynchronized) {
            publishReadView();
            return;
        }
        final Map<Long, NetworkWeatherDescriptor> next;
        try {
            next = ClientDescriptorSet.delta(descriptors, payload.changed(), payload.removedEventIds());
            // The merged set is sized as if it were sent back as a snapshot; anything over 4096 by
            // encodedSize's measure is rejected, which bounds state built up from many deltas.
            if (WeatherSnapshotPayload.encodedSize(
                7,
                dimension,
                payload.sequence(),
                payload.serverCalendarTick(),
                profileId,
                settings,
                List.copyOf(next.values()),
                suppressionZones
            ) > 4096) {
                throw new IllegalArgumentException("Cumulative weather state exceeds its budget");
            }
        } catch (IllegalArgumentException exception) {
            // At this point the sequence has already advanced, so the rejected delta will not be
            // reapplied.
            markDescriptorDesynchronized("Rejected an invalid cumulative weather delta", exception);
            return;
        }
        interpolator.clear();
        descriptors.clear();
        descriptors.putAll(next);
        invalidateClimateCache();
        visualRevision++;
        prune(payload.serverCalendarTick());
        publishReadView();
    }

    /**
     * Compares the server's state hash with one computed locally from descriptors, profile hash
     * and zones, then records the correction tile. The interpolator then gets the player's current
     * resolved sample as the base for the correction. The payload is queued if either the loaded
     * level or the recorded dimension differs.
     */
    public void apply(WeatherCorrectionPayload payload) {
        requireOwnerThread();
        if (payload.sequence() <= sequence) {
            return;
        }
        if (!isCurrentDimension(payload.dimension())) {
            queuePending(payload.dimension(), payload.sequence(), new PendingCorrection(payload));
            return;
        }
        if (dimension == null || !payload.dimension().equals(dimension)) {
            queuePending(payload.dimension(), payload.sequence(), new PendingCorrection(payload));
            return;
        }
        calendarAnchor.correct(localCalendarTick(), payload.serverCalendarTick());
        sequence = payload.sequence();
        final long localHash = WeatherDescriptorHash.compute(descriptors.values(), profileHash, suppressionZones);
        // An already desynchronized state is not marked again, so repeated mismatches do not clear
        // and republish each time.
        if (!descriptorDesynchronized && localHash != payload.stateHash()) {
            markDescriptorDesynchronized("Weather descriptor checksum mismatch; awaiting the next full snapshot", null);
        }
        correctionTileX = payload.tileX();
        correctionTileZ = payload.tileZ();
        correctionTileSize = payload.tileSize();
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // An unpublished view carrying the new tile and anchor, given the revision
            // publishReadView will assign next, so the sample reflects this correction's calendar.
            final ClientWeatherReadView next = buildReadView(readRevision + 1L);
            interpolator.correct(
                resolve(next, next.level(), minecraft.player.blockPosition(), payload.serverCalendarTick()),
                payload,
                settings
            );
        }
        publishReadView();
    }

    /**
     * Debug payloads for other dimensions are dropped rather than queued; a disabled payload
     * clears the stored one.
     */
    public void apply(WeatherDebugPayload payload) {
        requireOwnerThread();
        if (isCurrentDimension(payload.dimension())) {
            debug = payload.enabled() ? payload : null;
            publishReadView();
        }
    }

    /**
     * Returns early when nothing is loaded or held. Otherwise it advances the calendar, applies a
     * parked snapshot once its dimension is the loaded level, and steps interpolation.
     */
    public void tick() {
        requireOwnerThread();
        if (Minecraft.getInstance().level == null && readViews.read().level() == null
            && dimension == null && pendingSnapshot == null) {
            return;
        }
        calendarAnchor.tick();
        if (pendingSnapshot != null && isCurrentDimension(pendingSnapshot.dimension())) {
            final WeatherSnapshotPayload snapshot = pendingSnapshot;
            pendingSnapshot = null;
            apply(snapshot);
        }
        interpolator.tick();
        // With a level loaded, pruning runs when the low 8 bits of the tick are zero, e.g. at
        // 25600 but not at 25601, so once every 256 calendar ticks.
        if (Minecraft.getInstance().level == null || (currentCalendarTick() & 0xFFL) == 0L) {
            prune(currentCalendarTick());
        }
        publishReadView();
    }

    /**
     * Applies the tile correction; the overload with an explicit tick converts it to server time
     * and skips correction.
     */
    public ClientWeatherSample query(BlockPos position) {
        final ClientWeatherReadView view = readViews.read();
        return corrected(view, resolve(view, view.level(), position, view.calendarTick()), position);
    }

    public ClientWeatherSample query(BlockPos position, long calendarTick) {
        final ClientWeatherReadView view = readViews.read();
        return resolve(view, view.level(), position, view.calendar().serverTick(calendarTick));
    }

    public WeatherSnapshot queryWeather(BlockPos position, long calendarTick) {
        final ClientWeatherReadView view = readViews.read();
        return queryWeather(view, view.level(), position, calendarTick);
    }

    public WeatherSnapshot queryWeather(LevelReader level, BlockPos position, long calendarTick) {
        TfcCloudWorldProof.climateQuery();
        return queryWeather(readViews.read(), level, position, calendarTick);
    }

    private WeatherSnapshot queryWeather(
        ClientWeatherReadView view,
        LevelReader level,
        BlockPos position,
        long calendarTick
    ) {
        final long serverTick = view.calendar().serverTick(calendarTick);
        ClientWeatherSample sample = resolve(view, level, position, serverTick);
        // Corrections apply only within 200 ticks of the view's current tick in either direction;
        // absoluteDifference saturates, so extreme ticks never count as near.
        if (absoluteDifference(serverTick, view.calendarTick()) <= 200L) {
            sample = corrected(view, sample, position);
        }
        // A fog visibility of zero or less is reported as positive infinity, and the region key
        // uses the view's region size.
        return new WeatherSnapshot(
            serverTick,
            sample.eventId(),
            sample.eventType(),
            sample.precipitation(),
            sample.intensity(),
            sample.temperatureOffset(),
            sample.windMagnitude(),
            sample.windDirectionX(),
            sample.windDirectionZ(),
            sample.fogVisibility() > 0.0F ? sample.fogVisibility() : Float.POSITIVE_INFINITY,
            sample.severeThunderstorm(),
            sample.blizzard(),
            sample.seed(),
            sample.influence(),
            RegionKey.containing(position, view.settings().regionSizeBlocks())
        );
    }

    /**
     * floorDiv keeps negative coordinates in the right tile: with size 64, x = -1 maps to tile -1,
     * not 0.
     */
    private static ClientWeatherSample corrected(
        ClientWeatherReadView view,
        ClientWeatherSample sample,
        BlockPos position
    ) {
        return Math.floorDiv(position.getX(), view.correctionTileSize()) == view.correctionTileX()
            && Math.floorDiv(position.getZ(), view.correctionTileSize()) == view.correctionTileZ()
            ? view.correction().apply(sample)
            : sample;
    }

    public Optional<WeatherDebugPayload> debug() {
        return Optional.ofNullable(readViews.read().debug());
    }

    public float naturalTemperatureOffset(float baseTemperature, float precipitationIntensity) {
        final ClientWeatherReadView view = readViews.read();
        // Returns 0 when no dimension is set or weather mechanics are off.
        if (view.dimension() == null || !view.settings().weatherMechanicsEnabled()) {
            return 0.0F;
        }
        final NetworkWeatherSettings config = view.settings();
        return WeatherTemperatureResolver.offset(
            baseTemperature,
            precipitationIntensity,
            false,
            config.warmTemperatureThreshold(),
            config.coldTemperatureThreshold(),
            config.warmPrecipitationOffset(),
            config.coldPrecipitationOffset(),
            config.blizzardAdditionalOffset()
        );
    }

    /**
     * These accessors return values from the last published view, not from the owner-thread
     * fields.
     */
    public long sequence() {
        return readViews.read().sequence();
    }

    public long profileId() {
        return readViews.read().profileId();
    }

    public long profileHash() {
        return readViews.read().profileHash();
    }

    public int descriptorCount() {
        return readViews.read().descriptors().size();
    }

    public NetworkWeatherSettings settings() {
        return readViews.read().settings();
    }

    public long visualRevision() {
        return readViews.read().visualRevision();
    }

    public long calendarTick() {
        return readViews.read().calendarTick();
    }

    public NetworkCloudSettings clouds() {
        return readViews.read().clouds();
    }

    public Collection<NetworkWeatherDescriptor> visualDescriptors() {
        return readViews.read().descriptors();
    }

    public ClientWeatherReadView visualView() {
        return readViews.read();
    }

    /**
     * The visual helpers below all sample at the view's current calendar tick.
     */
    public ClientWeatherReadView.BaseClimate visualBaseClimate(ClientWeatherReadView view, BlockPos pos) {
        return baseClimate(view, view.level(), pos, view.calendarTick());
    }

    public boolean visualFormationAccepted(NetworkWeatherDescriptor descriptor, BlockPos pos) {
        final ClientWeatherReadView view = readViews.read();
        final ClientWeatherReadView.BaseClimate climate = baseClimate(view, view.level(), pos, view.calendarTick());
        return view.settings().formation().accepts(descriptor, climate.averageRainfall(),
            climate.instantRainfall(), climate.temperature(), climate.season(), view.calendarTick());
    }

    public boolean visualSuppressed(BlockPos pos) {
        final ClientWeatherReadView view = readViews.read();
        // True if any suppression zone contains the position at the view's tick.
        return view.suppressionZones().stream()
            .anyMatch(zone -> zone.contains(pos, view.calendarTick()));
    }

    public float visualBaseTemperature(BlockPos pos) {
        final ClientWeatherReadView view = readViews.read();
        return baseClimate(view, view.level(), pos, view.calendarTick()).temperature();
    }

    public Vec2 visualBaseWind(BlockPos pos) {
        final ClientWeatherReadView view = readViews.read();
        final ClientWeatherReadView.BaseClimate base = baseClimate(
            view, view.level(), pos, view.calendarTick()
        );
        return new Vec2(base.windX(), base.windZ());
    }

    public ClientWeatherSample queryVisual(BlockPos position) {
        final ClientWeatherReadView view = readViews.read();
        return resolve(view, view.level(), position, view.calendarTick());
    }

    /**
     * True only with a dimension set, mechanics enabled, no desync, and at least one descriptor
     * active at the view's tick with neither flag bit 1 nor bit 256 set.
     */
    public boolean hasVisualWeather() {
        final ClientWeatherReadView view = readViews.read();
        return view.dimension() != null && view.settings().weatherMechanicsEnabled()
            && !view.descriptorDesynchronized()
            && view.descriptors().stream().anyMatch(d -> d.isActive(view.calendarTick())
            && !d.hasFlag(1)
                && !d.hasFlag(256));
    }

    /**
     * Passes through when the view has no level or dimension, or when a ClientLevel other than the
     * view's is given; LevelReader types that are not ClientLevel still resolve against the view.
     */
    private ClientWeatherSample resolve(
        ClientWeatherReadView view,
        LevelReader level,
        BlockPos pos,
        long tick
    ) {
        if (view.level() == null || view.dimension() == null
            || level instanceof ClientLevel actual && actual != view.level()) {
            return ClientWeatherSample.passThrough(tick);
        }
        return view.resolve(pos, tick, baseClimate(view, level, pos, tick));
    }

    /**
     * Falls back unless the view's level matches its dimension and the context is null, that
     * level, or a reader that is not a ClientLevel. Only null or the view's own level is cached,
     * since another reader may sample differently. A hit must match epoch, tick, packed position
     * and days per month.
     */
    private ClientWeatherReadView.BaseClimate baseClimate(
        ClientWeatherReadView view,
        LevelReader context,
        BlockPos position,
        long tick
    ) {
        final ClientLevel level = view.level();
        if (level == null || view.dimension() == null
            || !level.dimension().location().equals(view.dimension())
            || context instanceof ClientLevel actual && actual != level) {
            return ClientWeatherReadView.BaseClimate.FALLBACK;
        }
        final boolean cacheable = context == null || context == level;
        final long packed = position.asLong();
        final CachedClimate cached = cacheable ? climateCache.get() : null;
        if (cached != null && cached.epoch() == view.climateEpoch() && cached.tick() == tick
            && cached.position() == packed && cached.daysInMonth() == view.daysInMonth()) {
            return cached.sample();
        }
        try {
            // Chunk coordinates use floorDiv by 16 (x = -17 gives chunk -2); passing false does
            // not load the chunk, so an unloaded position gets the fallback.
            if (level.getChunkSource().getChunk(
                Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16),
                ChunkStatus.FULL,
                false
            ) == null) {
                return ClientWeatherReadView.BaseClimate.FALLBACK;
            }
            final BaseClimateAccess base = new BaseClimateAccess(Climate.get(level));
            // Temperature and rainfall are sampled through the context reader when one is given,
            // but wind always comes from the level.
            final LevelReader sampling = context == null ? level : context;
            final int days = view.daysInMonth();
            final float temperature = base.baseTemperature(sampling, position, tick, days);
            final Vec2 wind = base.baseWind(level, position, tick, days);
            final ClientWeatherReadView.BaseClimate sample = new ClientWeatherReadView.BaseClimate(
                temperature,
                wind.x,
                wind.y,
                base.baseAverageRainfall(sampling, position),
                base.baseRainfall(sampling, position, tick, days),
                ICalendar.getMonthOfYear(tick, days).getSeason().ordinal()
            );
            if (cacheable) {
                climateCache.set(new CachedClimate(
                    view.climateEpoch(), packed, tick, days, sample));
            }
            return sample;
        } catch (RuntimeException exception) {
            if (BASE_CLIMATE_FAILURE_LOGGED.compareAndSet(false, true)) {
                TFCWeatherSystems.LOGGER.warn(
                    "Unable to sample client base climate; using safe climate fallbacks",
                    exception
                );
            }
            return ClientWeatherReadView.BaseClimate.FALLBACK;
        }
    }

    /**
     * Bumping the epoch makes entries on other threads miss on their next read; remove only clears
     * the calling thread's entry.
     */
    private void invalidateClimateCache() {
        climateEpoch++;
        climateCache.remove();
    }

    private record CachedClimate(
        long epoch,
        long position,
        long tick,
        int daysInMonth,
        ClientWeatherReadView.BaseClimate sample
    ) {
    }

    /**
     * A delta or correction held until its parked snapshot is applied.
     */
    private sealed interface PendingTransition
        permits PendingDelta, PendingCorrection {
        ResourceLocation dimension();
    }

    /**
     * The level is null whenever no dimension is set, which gives the view calendar tick 0 and 8
     * days per month.
     */
    private ClientWeatherReadView buildReadView(long revision) {
        final ClientLevel level = dimension == null ? null : Minecraft.getInstance().level;
        final int days = level == null ? 8 : Calendars.CLIENT.getCalendarDaysInMonth();
        return new ClientWeatherReadView(
            revision, climateEpoch,
            level, dimension, sequence, profileId, profileHash,
            List.copyOf(descriptors.values()), suppressionZones, settings, clouds,
            calendarAnchor.readView(), level == null ? 0L : currentCalendarTick(), days,
            interpolator.readView(), correctionTileX, correctionTileZ, correctionTileSize,
            descriptorDesynchronized, visualRevision, debug
        );
    }

    private void publishReadView() {
        requireOwnerThread();
        // The revision is incremented before building, so each published view has a unique,
        // increasing revision.
        readViews.publish(buildReadView(++readRevision));
    }

    private static void requireOwnerThread() {
        // Throws rather than mutating from another thread.
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Client weather mutations must run on their owner thread");
        }
    }

    /**
     * Keeps descriptors that ended up to 2400 ticks before the given tick: at tick 10000, one
     * ending at 7599 is removed and one ending at 7600 is kept.
     */
    private void prune(long calendarTick) {
        descriptors.values().removeIf(descriptor ->
            descriptor.endCalendarTick() < calendarTick - 2400L);
    }

    /**
     * False while no level is loaded, so every payload is parked or queued then.
     */
    private boolean isCurrentDimension(ResourceLocation payloadDimension) {
        final ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().location().equals(payloadDimension);
    }

    private long currentCalendarTick() {
        return calendarAnchor.serverTick(localCalendarTick());
    }

    /**
     * Returns 0 with no level loaded, so the anchor's output then depends only on its stored
     * offset.
     */
    private static long localCalendarTick() {
        return Minecraft.getInstance().level == null ? 0L : Calendars.CLIENT.getCalendarTicks();
    }

    /**
     * Kept only when a parked snapshot exists for the same dimension and this sequence is newer
     * than it; anything else is dropped, because no base would exist to apply it to. Once there
     * are 129 entries, the lowest sequence is evicted.
     */
    private void queuePending(
        ResourceLocation payloadDimension,
        long payloadSequence,
        PendingTransition transition
    ) {
        if (pendingSnapshot != null
            && pendingSnapshot.dimension().equals(payloadDimension)
            && payloadSequence > pendingSnapshot.sequence()) {
            pendingTransitions.put(payloadSequence, transition);
            while (pendingTransitions.size() > 128) {
                pendingTransitions.pollFirstEntry();
            }
        }
    }

    /**
     * Collects before applying, because apply can call queuePending and would otherwise change the
     * map while removeIf iterates it. The ready list keeps ascending sequence order.
     */
    private void drainPendingTransitions(ResourceLocation targetDimension) {
        final ArrayList<PendingTransition> ready = new ArrayList<>();
        pendingTransitions.entrySet().removeIf(entry -> {
            final PendingTransition pending = entry.getValue();
            if (pending.dimension().equals(targetDimension)) {
                ready.add(pending);
                return true;
            }
            return false;
        });
        for (PendingTransition transition : ready) {
            if (transition instanceof PendingDelta delta) {
                apply(delta.payload());
            } else if (transition instanceof PendingCorrection correction) {
                apply(correction.payload());
            }
        }
    }

    /**
     * Clears descriptors and publishes before logging, so readers see the desynchronized state at
     * once. Warnings are limited to one per 60 seconds, and the subtraction-based comparison stays
     * correct if nanoTime wraps.
     */
    private void markDescriptorDesynchronized(String message, RuntimeException exception) {
        descriptors.clear();
        interpolator.clear();
        descriptorDesynchronized = true;
        invalidateClimateCache();
        publishReadView();
        final long now = System.nanoTime();
        if (nextHashWarningNanos == 0L || now - nextHashWarningNanos >= 0L) {
            if (exception == null) {
                TFCWeatherSystems.LOGGER.warn(message);
            } else {
                TFCWeatherSystems.LOGGER.warn(message, exception);
            }
            nextHashWarningNanos = now + 60_000_000_000L;
        }
    }

    /**
     * Saturates to Long.MAX_VALUE on overflow. Example: -1 minus Long.MAX_VALUE gives
     * Long.MIN_VALUE without overflowing, but its abs is still negative, so it is mapped to
     * Long.MAX_VALUE too.
     */
    private static long absoluteDifference(long left, long right) {
        try {
            final long difference = Math.subtractExact(left, right);
            return difference == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(difference);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Queued deltas and corrections report their payload's dimension so draining can select them.
     */
    private record PendingDelta(WeatherDeltaPayload payload) implements PendingTransition {
        @Override
        public ResourceLocation dimension() {
            return payload.dimension();
        }
    }

    private record PendingCorrection(WeatherCorrectionPayload payload)
        implements PendingTransition {
        @Override
        public ResourceLocation dimension() {
            return payload.dimension();
        }
    }
}
