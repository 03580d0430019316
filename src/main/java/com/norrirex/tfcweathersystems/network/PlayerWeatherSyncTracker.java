/*
 * Keeps each connected player's client in step with the server weather simulation. Login, respawn,
 * dimension change and a sweep every 20 ticks put players in an insertion-ordered queue, and each
 * server tick drains a configured number of them through tickPlayer. For each player it chooses
 * between a full snapshot, a descriptor delta, a local correction and an optional debug packet. It
 * records what was sent in per-player state so the next pass can diff against it. Snapshots,
 * deltas and corrections share one per-player sequence counter, and all state is static, dropped
 * on logout or server stop.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.command.DebugSubscriptionManager;
import com.norrirex.tfcweathersystems.config.CloudServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.persistence.SuppressionZone;
import com.norrirex.tfcweathersystems.snow.SnowDepthPolicy;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherClimateSample;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherObservation;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerWeatherSyncTracker {
    /**
     * Last-sent state per player UUID, created lazily by forceSnapshot or tickPlayer and removed
     * on logout; every send decision diffs against it.
     */
    private static final Map<UUID, PlayerState> PLAYERS = new HashMap<>();
    /**
     * Refresh queue in insertion order; putting a key that is already present does not move it, so
     * a player queued twice keeps their original place and is handled once per dequeue.
     */
    private static final Map<UUID, ServerPlayer> PENDING_INTEREST = new LinkedHashMap<>();
    /**
     * Per-player cloud preference mailbox bound to one network connection; this is the only
     * concurrent map of the four.
     */
    private static final ConcurrentMap<UUID, CloudPreferenceSession> CLOUD_PREFERENCES = new ConcurrentHashMap<>();
    /**
     * Cloud seed cache keyed by level object identity rather than equals; entries go when the
     * level unloads or the server stops.
     */
    private static final Map<ServerLevel, Long> VISUAL_SEEDS = new IdentityHashMap<>();

    private static boolean registered;

    private PlayerWeatherSyncTracker() {}

    /**
     * Guarded so repeated calls register the static handlers on the event bus only once.
     */
    public static void register() {
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.register(PlayerWeatherSyncTracker.class);
        }
    }

    /**
     * Called on login, respawn and dimension change, each of which can leave the client's weather
     * baseline stale, so the next refresh of this player sends a full snapshot.
     */
    public static void forceSnapshot(ServerPlayer player) {
        net.minecraft.network.Connection connection = player.connection.getConnection();
        // Keep the existing mailbox only while it belongs to the same connection.
        CLOUD_PREFERENCES.compute(player.getUUID(), (ignored, existing) -> existing == null || existing.connection() != connection
                ? new CloudPreferenceSession(connection, new CloudPreferenceMailbox())
                : existing);
        // State may already exist, as on respawn, so only the flag is set and the sequence counter
        // keeps running.
        PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerState()).forceSnapshot = true;
        PENDING_INTEREST.put(player.getUUID(), player);
    }

    /**
     * Payloads are dropped silently when no session exists yet or when they come from a connection
     * other than the one recorded by forceSnapshot; tickPlayer reads the mailbox later.
     */
    public static void offerCloudPreference(UUID player, net.minecraft.network.Connection sender, CloudPreferencesPayload payload) {
        CloudPreferenceSession session = CLOUD_PREFERENCES.get(player);
        if (session != null && session.connection() == sender) {
            session.mailbox().offer(payload);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Frees the identity map entry for the unloaded level; a reloaded level object recomputes
        // the same seed from the same inputs.
        if (event.getLevel() instanceof ServerLevel level) VISUAL_SEEDS.remove(level);
    }

    public static void clearDebug(ServerPlayer player) {
        // Tells the client to clear its debug overlay, stamped with the current dimension and
        // calendar tick.
        PacketDistributor.sendToPlayer(player, WeatherDebugPayload.clear(
                player.serverLevel().dimension().location(), WeatherService.get(player.serverLevel()).calendarTick()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceSnapshot(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceSnapshot(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceSnapshot(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes every per-player entry, so a returning player starts again from fresh state with
        // sequence zero.
        if (event.getEntity() instanceof ServerPlayer player) {
            PLAYERS.remove(player.getUUID());
            PENDING_INTEREST.remove(player.getUUID());
            CLOUD_PREFERENCES.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resets all static state, since these maps would otherwise survive into a later server
        // start in the same process.
        PLAYERS.clear();
        PENDING_INTEREST.clear();
        CLOUD_PREFERENCES.clear();
        VISUAL_SEEDS.clear();
        DebugSubscriptionManager.clear(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every 1200 server ticks the loaded weather services are pruned.
        if (event.getServer().getTickCount() % 1200 == 0) WeatherService.pruneLoadedServices();
        // Every 20 ticks all online players are queued, so each gets refreshed even without
        // events, provided the budget keeps pace.
        if (event.getServer().getTickCount() % 20 == 0) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) PENDING_INTEREST.put(player.getUUID(), player);
        }
        // Refresh at most the configured number of queued players per tick, oldest first.
        int budget = ServerConfig.current().network().maxInterestRefreshesPerTick();
        // A budget of zero or less processes nobody; players still queued carry over. Example:
        // budget 4 with 10 queued drains them over three ticks as 4, 4 and 2.
        for (int done = 0; done < budget && !PENDING_INTEREST.isEmpty(); done++) {
            // A fresh iterator each pass yields the current oldest entry, and removing through it
            // dequeues that entry.
            java.util.Iterator<Map.Entry<UUID, ServerPlayer>> pending = PENDING_INTEREST.entrySet().iterator();
            ServerPlayer player = pending.next().getValue();
            pending.remove();
            // Disconnected players are dequeued but skipped.
            if (!player.hasDisconnected()) tickPlayer(player);
        }
    }

    /**
     * Refreshes one player. Any change that invalidates the client's baseline sends a full
     * snapshot and ends the pass. Otherwise it sends a descriptor delta when the nearby fronts
     * changed, a correction when the query tile changed or the correction timer ran out, and debug
     * data when enabled.
     */
    private static void tickPlayer(ServerPlayer player) {
        PlayerState state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
        ServerLevel level = player.serverLevel();
        WeatherService service = WeatherService.get(level);
        long calendarTick = service.calendarTick();
        ServerConfigSnapshot config = service.profileAt(calendarTick);
        long gameTick = level.getGameTime();

        CloudPreferenceSession mailbox = CLOUD_PREFERENCES.get(player.getUUID());
        // The mailbox is polled with the server tick count read as unsigned; a null result leaves
        // the stored preference as it is.
        CloudPreferencesPayload preference = mailbox == null ? null : mailbox.mailbox().poll(eventTick(player));
        // Only a preference that differs from the stored one forces a snapshot, since it can
        // change the interest radius used for descriptors and zones.
        if (preference != null && !preference.equals(state.cloudPreference)) {
            state.cloudPreference = preference;
            state.forceSnapshot = true;
        }

        RegionKey region = RegionKey.containing(player.blockPosition(), config.simulation().regionSizeBlocks());
        ResourceLocation dimension = level.dimension().location();
        List<SuppressionZone> zones = suppressionZones(service, player, calendarTick);
        // The initial PlayerState values (null dimension and region, MIN_VALUE profile id and
        // config hash, next snapshot tick 0) make a player's first pass always take this branch;
        // afterwards it also fires every 1200 game ticks.
        if (state.forceSnapshot
                || !dimension.equals(state.dimension)
                || !region.equals(state.region)
                || state.profileId != service.currentProfileId()
                || state.configHash != config.fullHash()
                || !zones.equals(state.suppressionZones)
                || !cloudSettings(level, config).equals(state.cloudSettings)
                || gameTick >= state.nextSnapshotGameTick) {
            syncSnapshot(player, state);
            return;
        }

        WeatherSnapshot localSnapshot = WeatherApi.query(level, player.blockPosition(), calendarTick);
        // These budgets use the zone list stored in state, which equals the fresh one because the
        // zone comparison above passed.
        int descriptorBudget = snapshotDescriptorBudget(state, dimension, service, config, calendarTick);
        int hardDescriptorBudget = hardSnapshotDescriptorBudget(state, dimension, service, config, calendarTick);
        List<NetworkWeatherDescriptor> current = descriptors(service, player, player.blockPosition(), calendarTick, localSnapshot, descriptorBudget, hardDescriptorBudget);
        Map<Long, NetworkWeatherDescriptor> currentById = index(current);
        // Map equality ignores entry order, so a reordering alone does not send a delta.
        if (!currentById.equals(state.descriptors)) sendDelta(player, state, calendarTick, currentById);

        int tileSize = config.simulation().queryTileSizeBlocks();
        int tileX = Math.floorDiv(player.getBlockX(), tileSize);
        int tileZ = Math.floorDiv(player.getBlockZ(), tileSize);
        // Tile size is compared as well, because the same block maps to different tiles under a
        // new size. sendDelta zeroes nextCorrectionGameTick, so a delta is always followed by a
        // correction in the same pass.
        if (tileX != state.tileX || tileZ != state.tileZ || tileSize != state.tileSize || gameTick >= state.nextCorrectionGameTick) {
            sendCorrection(player, state, service, calendarTick);
        }
        if (DebugSubscriptionManager.isEnabled(player) && gameTick >= state.nextDebugGameTick) {
            sendDebug(player, state, service, calendarTick);
            // Debug data goes out at most once per 20 game ticks per player.
            state.nextDebugGameTick = gameTick + 20L;
        }
    }

    /**
     * Sends the full baseline and then a correction, rebuilding every tracked field from current
     * server values.
     */
    private static void syncSnapshot(ServerPlayer player, PlayerState state) {
        ServerLevel level = player.serverLevel();
        WeatherService service = WeatherService.get(level);
        long calendarTick = service.calendarTick();
        ServerConfigSnapshot config = service.profileAt(calendarTick);
        WeatherSnapshot localSnapshot = WeatherApi.query(level, player.blockPosition(), calendarTick);
        NetworkWeatherSettings settings = NetworkWeatherSettings.from(config,
                service.calendarTicksPerDefaultMinuteAt(calendarTick), config.general().enabledIn(level.dimension().location()));
        ResourceLocation dimension = level.dimension().location();
        state.cloudSettings = cloudSettings(level, config);
        // The envelope is sized with the sequence number the payload will actually carry.
        long nextSequence = state.sequence + 1L;
        state.suppressionZones = suppressionZones(service, player, calendarTick);
        int payloadBudget = payloadBudget(config);
        // Soft budget: configured payload limit minus the encoded size with no descriptors. The
        // hard budget below uses the 4096-byte ceiling instead. Example: limit 2048 and envelope
        // 300 give 1748 soft and 3796 hard.
        int descriptorBudget = Math.max(0, payloadBudget - WeatherSnapshotPayload.encodedSize(
                7, dimension, nextSequence, calendarTick, service.currentProfileId(), settings, List.of(), state.suppressionZones));
        int hardDescriptorBudget = Math.max(0, 4096 - WeatherSnapshotPayload.encodedSize(
                7, dimension, nextSequence, calendarTick, service.currentProfileId(), settings, List.of(), state.suppressionZones));
        List<NetworkWeatherDescriptor> descriptors = descriptors(
                service, player, player.blockPosition(), calendarTick, localSnapshot, descriptorBudget, hardDescriptorBudget);
        // State is updated before sending so that the correction at the end hashes the descriptor
        // set this snapshot carries.
        state.dimension = dimension;
        state.forceSnapshot = false;
        state.region = RegionKey.containing(player.blockPosition(), config.simulation().regionSizeBlocks());
        state.profileId = service.currentProfileId();
        state.profileHash = service.currentProfileHash();
        state.configHash = config.fullHash();
        state.descriptors = index(descriptors);
        WeatherSnapshotPayload payload = new WeatherSnapshotPayload(
                7, state.dimension, ++state.sequence, calendarTick,
                state.profileId, state.profileHash, settings, state.cloudSettings, true, descriptors, state.suppressionZones);
        // The finished payload is measured against the hard cap; exceeding it throws instead of
        // sending, leaving forceSnapshot cleared but the sequence already advanced.
        if (WeatherSnapshotPayload.encodedSize(payload.protocolVersion(), payload.dimension(), payload.sequence(), payload.serverCalendarTick(),
                payload.profileId(), payload.settings(), payload.descriptors(), payload.suppressionZones()) > 4096) {
            throw new IllegalStateException("Weather snapshot exceeded the hard payload budget");
        }
        PacketDistributor.sendToPlayer(player, payload);
        // Forces a full resync after 1200 game ticks even when nothing changed.
        state.nextSnapshotGameTick = level.getGameTime() + 1_200L;
        // The correction takes the next sequence number: from sequence 4, the snapshot carries 5
        // and the correction 6.
        sendCorrection(player, state, service, calendarTick);
    }

    private static void sendDelta(
            ServerPlayer player,
            PlayerState state,
            long calendarTick,
            Map<Long, NetworkWeatherDescriptor> current
    ) {
        // Example: stored ids {1, 2, 3} and current {2, 3 changed, 4} give changed = [3, 4] and
        // removed = [1]. New ids land in changed because the lookup returns null.
        List<NetworkWeatherDescriptor> changed = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        current.forEach((id, descriptor) -> {
            if (!descriptor.equals(state.descriptors.get(id))) changed.add(descriptor);
        });
        state.descriptors.keySet().forEach(id -> {
            if (!current.containsKey(id)) removed.add(id);
        });
        WeatherService service = WeatherService.get(player.serverLevel());
        int payloadBudget = payloadBudget(service.profileAt(calendarTick));
        // Fall back to a full snapshot when the delta would be too large.
        if (changed.size() > 32
                || removed.size() > 64
                || WeatherDeltaPayload.encodedSize(state.dimension, state.sequence + 1L, calendarTick, changed, removed) > payloadBudget) {
            syncSnapshot(player, state);
            return;
        }
        // The delta carries sequence + 1, the same value its size was measured with.
        PacketDistributor.sendToPlayer(player, new WeatherDeltaPayload(
                state.dimension, ++state.sequence, calendarTick, changed, removed));
        state.descriptors = current;
        // Zeroing the timer makes tickPlayer send a correction right after, carrying the hash of
        // the new descriptor set.
        state.nextCorrectionGameTick = 0L;
    }

    /**
     * Sends the player's local weather sample for their query tile, plus a digest of the
     * descriptors, profile hash and zones last sent.
     */
    private static void sendCorrection(
            ServerPlayer player,
            PlayerState state,
            WeatherService service,
            long calendarTick
    ) {
        WeatherSnapshot snapshot = WeatherApi.query(player.serverLevel(), player.blockPosition(), calendarTick);
        ServerConfigSnapshot activeConfig = service.profileAt(calendarTick);
        int tileSize = activeConfig.simulation().queryTileSizeBlocks();
        int tileX = Math.floorDiv(player.getBlockX(), tileSize);
        int tileZ = Math.floorDiv(player.getBlockZ(), tileSize);
        // Non-finite fog visibility is sent as 0 instead of being rejected by the payload.
        float fogVisibility = Float.isFinite(snapshot.fogVisibility()) ? snapshot.fogVisibility() : 0.0F;
        float[] windDirection = normalizedDirection(snapshot.windMagnitude(), snapshot.windDirectionX(), snapshot.windDirectionZ());
        long nextSequence = state.sequence + 1L;
        long stateHash = WeatherDescriptorHash.compute(state.descriptors.values(), state.profileHash, state.suppressionZones);
        WeatherCorrectionPayload payload;
        // If the constructor rejects the values with a DecoderException, the details are logged
        // and a pass-through correction carrying only position, tile and hash is sent instead, so
        // the sequence and timer still advance.
        try {
            payload = new WeatherCorrectionPayload(
                    player.serverLevel().dimension().location(), nextSequence, calendarTick,
                    tileX, tileZ, tileSize, stateHash, snapshot.eventId(), snapshot.eventType(),
                    snapshot.seed(), snapshot.intensity(), snapshot.windMagnitude(), windDirection[0], windDirection[1],
                    snapshot.temperatureOffset(), fogVisibility, snapshot.influence(), flags(snapshot));
        } catch (io.netty.handler.codec.DecoderException exception) {
            TFCWeatherSystems.LOGGER.error(
                    "Rejected outbound weather correction for {} at {}: event={} id={} precipitation={} intensity={} wind={} "
                            + "direction=({}, {}) offset={} fog={} influence={} blizzard={} thunder={}",
                    player.getGameProfile().getName(), player.blockPosition(), snapshot.eventType(), snapshot.eventId(),
                    snapshot.precipitation(), snapshot.intensity(), snapshot.windMagnitude(), windDirection[0], windDirection[1],
                    snapshot.temperatureOffset(), fogVisibility, snapshot.influence(), snapshot.blizzard(),
                    snapshot.severeThunderstorm(), exception);
            payload = WeatherCorrectionPayload.safePassThrough(
                    player.serverLevel().dimension().location(), nextSequence, calendarTick,
                    tileX, tileZ, tileSize, stateHash);
        }
        // Checked against the configured budget rather than the 4096 ceiling; exceeding it throws
        // before any state changes.
        if (payload.encodedSize() > payloadBudget(activeConfig)) {
            throw new IllegalStateException("Weather correction exceeded the configured payload budget");
        }
        PacketDistributor.sendToPlayer(player, payload);
        // The sequence and tile fields change only once the packet has been handed to the
        // distributor.
        state.sequence = nextSequence;
        state.tileX = tileX;
        state.tileZ = tileZ;
        state.tileSize = tileSize;
        // Pass-through weather uses the idle interval, anything else the active interval.
        state.nextCorrectionGameTick = player.level().getGameTime() + correctionInterval(activeConfig, snapshot);
    }

    private static void sendDebug(
            ServerPlayer player,
            PlayerState state,
            WeatherService service,
            long calendarTick
    ) {
        BlockPos position = player.blockPosition();
        WeatherSnapshot snapshot = WeatherApi.query(player.serverLevel(), position, calendarTick);
        // Looks up the front behind the winning event among nearby descriptors. Without one, age,
        // remaining time, motion and core strength are all reported as zero.
        WeatherFrontDescriptor descriptor = service.descriptorsNear(position, calendarTick).stream()
                .filter(candidate -> candidate.id() == snapshot.eventId()).findFirst().orElse(null);
        // Both values are clamped so that a front not yet started or already ended reports zero,
        // not a negative span.
        long age = descriptor == null ? 0L : Math.max(0L, calendarTick - descriptor.startCalendarTick());
        long remaining = descriptor == null ? 0L : Math.max(0L, descriptor.endCalendarTick() - calendarTick);
        WeatherObservation observation = WeatherObservation.resolve(
                player.serverLevel(), position, calendarTick, snapshot);
        // Maximum snow layers allowed at the observed effective temperature under the configured
        // depth bands.
        int cap = SnowDepthPolicy.parse(service.config().snow().depthBands())
                .maximumLayers(observation.effectiveTemperature());
        int queuedSnowWork = com.norrirex.tfcweathersystems.snow.SnowMaintenance
                .statistics(player.serverLevel()).queuedLayers();
        com.norrirex.tfcweathersystems.weather.FrontMotion.State motion = descriptor == null
                ? null : descriptor.motionAt(calendarTick);
        // Core strength is sampled at the centre of the player's block.
        PacketDistributor.sendToPlayer(player, new WeatherDebugPayload(
                player.serverLevel().dimension().location(), true, calendarTick, snapshot.region().x(), snapshot.region().z(),
                snapshot.eventId(), snapshot.eventType(), age, remaining, observation.precipitation(),
                observation.tfcPassThrough(), observation.intensity(), observation.baseTemperature(),
                observation.temperatureOffset(), observation.effectiveTemperature(), observation.effectiveWindMagnitude(),
                Float.isFinite(observation.fogVisibility()) ? observation.fogVisibility() : 0.0F,
                cap, snapshot.seed(), service.cachedSnapshotCount(), queuedSnowWork,
                motion == null ? 0.0D : motion.x(), motion == null ? 0.0D : motion.z(),
                motion == null ? 0.0F : (float) motion.speed(),
                motion == null ? 0.0F : (float) motion.headingRadians(),
                descriptor == null ? 0.0F : descriptor.coreStrengthAt(
                        position.getX() + 0.5D, position.getZ() + 0.5D, calendarTick)));
    }

    /**
     * Picks the fronts to send. The winning event and the strongest local fog and wind-only fronts
     * are marked required, all candidates are ranked, the top 32 are converted to wire form, and
     * WeatherDescriptorBudget makes the final choice within both byte budgets.
     */
    private static List<NetworkWeatherDescriptor> descriptors(
            WeatherService service,
            ServerPlayer player,
            BlockPos position,
            long calendarTick,
            WeatherSnapshot localSnapshot,
            int descriptorBudget,
            int hardDescriptorBudget
    ) {
        int radius = interestRadius(player);
        List<WeatherFrontDescriptor> candidates = new ArrayList<>(
                service.visualDescriptorsNear(position, calendarTick, radius));
        // Fronts the client must receive: the winning event, then the strongest local fog and wind-only fronts.
        List<Long> requiredIds = new ArrayList<>();
        long winningEventId = localSnapshot.eventId();
        // Event id 0 marks no winning event, so nothing is added and the fog front, if found,
        // takes rank 0.
        if (winningEventId != 0L) requiredIds.add(winningEventId);
        // Climate is sampled only when some fog or wind-only front reaches the position with
        // positive influence.
        if (candidates.stream().anyMatch(front -> (front.isFog() || front.isWindOnly())
                && front.influenceAt(position, calendarTick) > 0.0F)) {
            WeatherClimateSample climate = WeatherClimateProvider.sample(player.serverLevel(), position, calendarTick);
            WeatherFrontDescriptor fog = null;
            WeatherFrontDescriptor wind = null;
            float fogStrength = 0.0F;
            float windStrength = 0.0F;
            for (WeatherFrontDescriptor front : candidates) {
                // Fronts without influence here, or rejected for local formation in this climate,
                // are skipped. The strict greater-than keeps the earliest front on a tie and
                // ignores zero strength.
                if (front.influenceAt(position, calendarTick) <= 0.0F
                        || !service.acceptsLocalFormation(front, climate, position, calendarTick)) continue;
                // A fog front counts only when the local snapshot reports finite fog visibility.
                if (front.isFog() && Float.isFinite(localSnapshot.fogVisibility())) {
                    float strength = front.strengthAt(position, calendarTick);
                    if (strength > fogStrength) {
                        fogStrength = strength;
                        fog = front;
                    }
                } else if (front.isWindOnly()) {
                    float strength = front.windMagnitudeAt(position, calendarTick);
                    if (strength > windStrength) {
                        windStrength = strength;
                        wind = front;
                    }
                }
            }
            // The duplicate checks stop a fog or wind front that is also the winning event from
            // taking two slots.
            if (fog != null && !requiredIds.contains(fog.id())) requiredIds.add(fog.id());
            if (wind != null && !requiredIds.contains(wind.id())) requiredIds.add(wind.id());
        }
        // Ranking: required fronts by their position in requiredIds (0 to 2), all others rank 3;
        // then higher influence first; then nearer edge, meaning centre distance minus major
        // radius; then id, for a deterministic order.
        candidates.sort(Comparator
                .comparingInt((WeatherFrontDescriptor descriptor) -> requiredIds.contains(descriptor.id())
                        ? requiredIds.indexOf(descriptor.id()) : 3)
                .thenComparingDouble(descriptor -> -descriptor.influenceAt(position, calendarTick))
                .thenComparingDouble(descriptor -> Math.hypot(
                        descriptor.centerX(calendarTick) - position.getX(),
                        descriptor.centerZ(calendarTick) - position.getZ()) - descriptor.majorRadius())
                .thenComparingLong(WeatherFrontDescriptor::id));
        List<NetworkWeatherDescriptor> wireCandidates = candidates.stream().limit(32)
                .map(NetworkWeatherDescriptor::from)
                .toList();
        return WeatherDescriptorBudget.select(wireCandidates, requiredIds, descriptorBudget, hardDescriptorBudget);
    }

    /**
     * Keys descriptors by id in list order; a duplicate id keeps its first position but takes the
     * later descriptor.
     */
    private static Map<Long, NetworkWeatherDescriptor> index(List<NetworkWeatherDescriptor> descriptors) {
        Map<Long, NetworkWeatherDescriptor> result = new LinkedHashMap<>();
        descriptors.forEach(descriptor -> result.put(descriptor.id(), descriptor));
        return result;
    }

    private static List<SuppressionZone> suppressionZones(
            WeatherService service,
            ServerPlayer player,
            long tick
    ) {
        // A disabled dimension or saved data from a future version yields no zones.
        if (!service.config().general().enabledIn(player.level().dimension().location())
                || service.savedData().futureVersion()) {
            return List.of();
        }
        int radius = interestRadius(player);
        BlockPos pos = player.blockPosition();
        // Keeps zones active at the tick (start inclusive, end exclusive) that lie within zone
        // radius plus interest radius of the block centre. Zones containing the player sort first,
        // then nearer centres, then id.
        List<SuppressionZone> candidates = service.savedData().suppressionZones().stream()
                .filter(zone -> tick >= zone.startCalendarTick() && tick < zone.endCalendarTick())
                .filter(zone -> Math.hypot(pos.getX() + 0.5D - zone.centerX(), pos.getZ() + 0.5D - zone.centerZ())
                        <= zone.radius() + radius)
                .sorted(Comparator
                        .comparingInt((SuppressionZone zone) -> zone.contains(pos, tick) ? 0 : 1)
                        .thenComparingDouble(zone -> Math.hypot(pos.getX() + 0.5D - zone.centerX(),
                                pos.getZ() + 0.5D - zone.centerZ()))
                        .thenComparingLong(SuppressionZone::id))
                .toList();
        List<SuppressionZone> result = new ArrayList<>();
        // Take zones in priority order until the byte or count limit is reached.
        int bytes = 1;
        for (SuppressionZone zone : candidates) {
            int size = NetworkSuppressionZones.recordSize(zone);
            // The loop stops at the first zone that would pass 1024 bytes or the 33rd zone, so a
            // smaller zone later in the order is never tried.
            if (bytes + size > 1024
                    || result.size() >= 32) break;
            result.add(zone);
            bytes += size;
        }
        // Stored as an unmodifiable list and later compared with equals in tickPlayer.
        return List.copyOf(result);
    }

    private static int flags(WeatherSnapshot snapshot) {
        // Precipitation modes are compared for equality, so at most one of 0x80, 0x20 and 0x40 is
        // set. Example: snow in a blizzard with finite fog gives 0x40 | 2 | 8 = 0x4A.
        int flags = 0;
        if (snapshot.precipitation() == PrecipitationMode.DRY) flags |= 0x80;
        if (snapshot.precipitation() == PrecipitationMode.RAIN) flags |= 0x20;
        if (snapshot.precipitation() == PrecipitationMode.SNOW) flags |= 0x40;
        if (snapshot.blizzard()) flags |= 2;
        if (snapshot.severeThunderstorm()) flags |= 0x10;
        if (Float.isFinite(snapshot.fogVisibility())) flags |= 8;
        return flags;
    }

    private static int correctionInterval(ServerConfigSnapshot config, WeatherSnapshot snapshot) {
        return snapshot.isPassThrough()
                ? config.network().idleCorrectionIntervalTicks()
                : config.network().activeCorrectionIntervalTicks();
    }

    /**
     * Soft descriptor budget for the non-snapshot path, built like the one in syncSnapshot but
     * with the stored zone list.
     */
    private static int snapshotDescriptorBudget(
            PlayerState state,
            ResourceLocation dimension,
            WeatherService service,
            ServerConfigSnapshot config,
            long calendarTick
    ) {
        NetworkWeatherSettings settings = NetworkWeatherSettings.from(config,
                service.calendarTicksPerDefaultMinuteAt(calendarTick), config.general().enabledIn(dimension));
        int envelope = WeatherSnapshotPayload.encodedSize(
                7, dimension, state.sequence + 1L, calendarTick,
                service.currentProfileId(), settings, List.of(), state.suppressionZones);
        return Math.max(0, payloadBudget(config) - envelope);
    }

    /**
     * Same envelope as the soft budget, subtracted from the 4096-byte ceiling.
     */
    private static int hardSnapshotDescriptorBudget(
            PlayerState state,
            ResourceLocation dimension,
            WeatherService service,
            ServerConfigSnapshot config,
            long calendarTick
    ) {
        NetworkWeatherSettings settings = NetworkWeatherSettings.from(config,
                service.calendarTicksPerDefaultMinuteAt(calendarTick), config.general().enabledIn(dimension));
        int envelope = WeatherSnapshotPayload.encodedSize(
                7, dimension, state.sequence + 1L, calendarTick,
                service.currentProfileId(), settings, List.of(), state.suppressionZones);
        return Math.max(0, 4096 - envelope);
    }

    private static int payloadBudget(ServerConfigSnapshot config) {
        // The configured limit can only lower the ceiling: 8000 gives 4096, 1500 gives 1500. A
        // negative setting drives both descriptor budgets to 0 through their Math.max.
        return Math.min(4096, config.network().maxPayloadBytes());
    }

    private static long eventTick(ServerPlayer player) {
        // Reading the int tick count as unsigned keeps the value growing past Integer.MAX_VALUE; a
        // wrapped count of -1 reads as 4294967295.
        return Integer.toUnsignedLong(player.server.getTickCount());
    }

    private static int interestRadius(ServerPlayer player) {
        // Terrain radius is the smaller of client and server view distance in chunks times 16,
        // clamped to 16..512. Example: client 12 and server 10 give 160.
        int terrain = Math.clamp(
                Math.min(player.clientInformation().viewDistance(), player.server.getPlayerList().getViewDistance()) * 16,
                16, 512);
        PlayerState state = PLAYERS.get(player.getUUID());
        CloudServerConfig.Settings policy = CloudServerConfig.current();
        if (!policy.enabled() || state == null || !state.cloudPreference.enabled()) return terrain;
        // With clouds enabled on both sides, the radius widens to the player's horizon capped by
        // policy: terrain 160, policy 768 and preference 1024 give 768.
        return Math.max(terrain, Math.min(policy.maximumHorizonBlocks(), state.cloudPreference.horizonBlocks()));
    }

    private static NetworkCloudSettings cloudSettings(ServerLevel level, ServerConfigSnapshot config) {
        CloudServerConfig.Settings policy = CloudServerConfig.current();
        // Per-level visual seed derived from the world seed and dimension id.
        long seed = VISUAL_SEEDS.computeIfAbsent(level, ignored -> {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                digest.update(java.nio.ByteBuffer.allocate(Long.BYTES).putLong(level.getSeed()).array());
                digest.update(level.dimension().location().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                digest.update("tfcweathersystems:clouds:v1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return java.nio.ByteBuffer.wrap(digest.digest()).getLong();
            } catch (java.security.NoSuchAlgorithmException exception) {
                // Every Java platform must provide SHA-256, so this branch only wraps the checked
                // exception.
                throw new IllegalStateException(exception);
            }
        });
        return new NetworkCloudSettings(
                policy.enabled()
                        && config.general().enabledIn(level.dimension().location())
                        && !WeatherService.get(level).savedData().futureVersion(),
                policy.maximumHorizonBlocks(),
                seed,
                level.getSeaLevel());
    }

    /**
     * Returns a unit wind direction. Magnitude at or below 1e-6 gives (0, 0), and a degenerate or
     * non-finite vector gives the default (1, 0). Example: (3, 4) gives (0.6, 0.8); the clamp only
     * absorbs rounding.
     */
    static float[] normalizedDirection(float magnitude, float x, float z) {
        if (magnitude <= 1.0E-6F) return new float[] {0.0F, 0.0F};
        double length = Math.hypot(x, z);
        if (length <= 1.0E-6D || !Double.isFinite(length)) return new float[] {1.0F, 0.0F};
        float directionX = Math.clamp((float) (x / length), -1.0F, 1.0F);
        float directionZ = Math.clamp((float) (z / length), -1.0F, 1.0F);
        return new float[] {directionX, directionZ};
    }

    private static final class PlayerState {
        private net.minecraft.resources.ResourceLocation dimension;
        private boolean forceSnapshot;
        private RegionKey region;
        /**
         * MIN_VALUE sentinels, like the null dimension, force a snapshot on the first pass.
         */
        private long profileId = Long.MIN_VALUE;
        private long profileHash;
        private long configHash = Long.MIN_VALUE;
        private long sequence;
        private long nextCorrectionGameTick;
        private long nextSnapshotGameTick;
        private long nextDebugGameTick;
        /**
         * Overwritten by the correction sent with the first snapshot.
         */
        private int tileX = Integer.MIN_VALUE;
        private int tileZ = Integer.MIN_VALUE;
        private int tileSize;
        private Map<Long, NetworkWeatherDescriptor> descriptors = Map.of();
        private List<SuppressionZone> suppressionZones = List.of();
        /**
         * Assumed preference until the client sends one: clouds enabled with a 1024-block horizon.
         */
        private CloudPreferencesPayload cloudPreference = new CloudPreferencesPayload(true, 1_024);
        /**
         * Replaced with real settings by the first snapshot.
         */
        private NetworkCloudSettings cloudSettings = NetworkCloudSettings.DISABLED;
    }

    /**
     * Pairs a mailbox with the connection object it was created for, so offerCloudPreference can
     * reject payloads from another connection by identity.
     */
    private record CloudPreferenceSession(
            net.minecraft.network.Connection connection,
            CloudPreferenceMailbox mailbox
    ) {}
}
