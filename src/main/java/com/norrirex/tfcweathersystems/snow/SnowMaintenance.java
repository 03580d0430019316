/*
 * Keeps per-level snow upkeep state and drives it: extra layers from weather are added up to a
 * per-game-tick mutation budget, and the rest go to a scheduler. Each level tick runs queued work,
 * initial cover, chunk discovery, decay on every twentieth game tick and settling on every tick.
 * Each ServerLevel gets one lazily created State, so the budget, queue, controllers and discovery
 * sampler are shared by every entry point for that level. Discovery works in windows of 20 game
 * ticks: chunks offered during one window are sampled when the next window starts, and any snow
 * tops found are passed to touch.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.config.ServerConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Domain facade joining placement, accumulation, decay, and settling.
 */
public final class SnowMaintenance {
    /**
     * Weak keys let a level's State be dropped once nothing else references the level, the
     * synchronized wrapper guards concurrent access, and clear removes entries explicitly.
     */
    private static final Map<ServerLevel, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private SnowMaintenance() {
    }

    /** Marks a column's topmost snow as tracked by the decay and settling controllers. */
    public static void touch(ServerLevel level, BlockPos anchor) {
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        State state = state(level);
        // Decay tracking needs decay enabled with a positive removal rate, while settling is
        // touched regardless; settling's own settings are not checked here.
        if (settings.overCapDecayEnabled() && settings.maxOverCapRemovalsPerSecond() > 0) {
            state.decay.touch(level, anchor, settings.maxVerticalSearchBlocks());
        }
        state.settling.touch(level, anchor, settings.maxVerticalSearchBlocks());
    }

    /** Registers an original initialization layer without turning it into accumulation work. */
    static void touchInitialLayer(ServerLevel level, BlockPos top) {
        // Only the decay controller learns this top, under the same condition as touch; the known
        // top is passed as is rather than searched from an anchor, and settling is not told.
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        if (settings.overCapDecayEnabled() && settings.maxOverCapRemovalsPerSecond() > 0) {
            State state = state(level);
            state.decay.trackKnownTop(top);
        }
    }

    /** Uses the current opportunity context as the origin. */
    public static ExtraLayerResult addExtraLayers(ServerLevel level, BlockPos anchor, int layers, int cap) {
        // With no context pushed on this thread, currentOrNull gives null, which resolve rejects,
        // so every layer is reported as dropped.
        return addExtraLayers(level, anchor, layers, cap, SnowOpportunityContext.currentOrNull());
    }

    /**
     * Adds up to the tick's mutation budget immediately and schedules the remaining layers.
     *
     * <p>The effective cap is always the configured depth policy for the origin's effective
     * temperature; the caller-supplied {@code cap} is ignored.
     */
    public static ExtraLayerResult addExtraLayers(ServerLevel level, BlockPos anchor, int layers, int cap,
            SnowOpportunityContext.Data origin) {
        origin = SnowPlacementPolicy.resolve(level, anchor, origin);
        if (origin == null) {
            // A rejected origin drops all requested layers, and a negative request is clamped to
            // zero dropped.
            return new ExtraLayerResult(0, 0, Math.max(0, layers));
        }
        // The cap argument is overwritten here from the resolved temperature, so callers cannot
        // raise or lower it.
        cap = SnowRuntimeSettings.current().depthPolicy().maximumLayers(origin.effectiveTemperature());
        if (layers <= 0) {
            return new ExtraLayerResult(0, 0, 0);
        }
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        State state = state(level);
        // The budget refills only on the first call in a game tick, so immediate adds and the
        // scheduler's tick draw from one allowance per tick, in whichever order they run.
        state.resetMutationBudget(level.getGameTime(), settings.maxExtraSnowMutationsPerTick());
        // A non-positive per-tick budget turns extra snow off entirely: pending queued work is
        // discarded and every layer drops.
        if (settings.maxExtraSnowMutationsPerTick() <= 0) {
            state.scheduler.clear();
            return new ExtraLayerResult(0, 0, layers);
        }
        // Worked example: 5 layers with 2 budget left requests 2 now; if both land, 3 remain for
        // the queue.
        int immediateRequest = Math.min(layers, state.remainingMutationBudget);
        SnowColumn.MutationResult result =
                SnowColumn.addLayers(level, anchor, immediateRequest, cap, settings.maxVerticalSearchBlocks());
        state.remainingMutationBudget -= result.addedLayers();
        // Layers the column refused, for instance because the cap was reached, also count as
        // remaining and go to the scheduler rather than being dropped.
        int remaining = layers - result.addedLayers();
        // The remainder is queued whole or not at all: if schedule returns false, queued stays 0
        // and the whole remainder is dropped.
        int queued =
                remaining > 0
                                && state.scheduler.schedule(
                                        anchor,
                                        remaining,
                                        cap,
                                        settings.maxVerticalSearchBlocks(),
                                        settings.maxQueuedSnowMutations(),
                                        origin,
                                        level.getGameTime())
                        ? remaining
                        : 0;
        if (result.addedLayers() > 0) {
            // Only a column that actually gained snow is registered with decay and settling.
            touch(level, anchor);
        }
        // Continuing the example, an accepted schedule gives (2, 5, 0) and a rejected one gives
        // (2, 2, 3).
        return new ExtraLayerResult(result.addedLayers(), result.addedLayers() + queued, layers - result.addedLayers() - queued);
    }

    /** Registers the source and target tops of a transfer with decay tracking. */
    static void touchTransferred(ServerLevel level, BlockPos sourceTop, BlockPos targetTop) {
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        // Both tops go to decay tracking under the same condition as touch; settling is not
        // notified here.
        if (settings.overCapDecayEnabled() && settings.maxOverCapRemovalsPerSecond() > 0) {
            State state = state(level);
            state.decay.trackKnownTop(sourceTop);
            state.decay.trackKnownTop(targetTop);
        }
    }

    /** Runs queued work, discovery, decay (once per second) and settling for one level tick. */
    public static void tick(ServerLevel level, long calendarTick) {
        // A dimension disabled in config loses all its snow state on every tick, so re-enabling it
        // starts from empty queues and candidates.
        if (!enabledIn(level)) {
            clear(level);
            return;
        }
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        State state = state(level);
        state.resetMutationBudget(level.getGameTime(), settings.maxExtraSnowMutationsPerTick());
        // A zero budget or zero queue limit discards queued work, so the scheduler tick below runs
        // against an empty queue.
        if (settings.maxExtraSnowMutationsPerTick() <= 0 || settings.maxQueuedSnowMutations() <= 0) {
            state.scheduler.clear();
        }
        int used = state.scheduler.tick(level, state.remainingMutationBudget);
        state.remainingMutationBudget -= used;
        InitialSnowCover.tick(level);
        // Rotating here closes a finished discovery window even on ticks when no chunk is
        // observed.
        state.rotateDiscovery(level, settings);
        // floorMod keeps the once-per-second check correct for negative game times; decay receives
        // the per-second removal limit directly.
        if (Math.floorMod(level.getGameTime(), 20L) == 0L) {
            state.decay.tick(level, calendarTick, settings, settings.maxOverCapRemovalsPerSecond());
        }
        state.settling.tick(level, calendarTick, level.getGameTime(), settings);
    }

    /**
     * Offers a loaded chunk to the discovery sampler for the current one-second window.
     */
    public static void observeLoadedChunk(ServerLevel level, ChunkAccess chunk) {
        if (!enabledIn(level)) {
            return;
        }
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        if (!discoveryEnabled(settings)) {
            return;
        }
        State state = state(level);
        // Rotating first makes this offer land in the current window rather than in one that is
        // about to be finished.
        state.rotateDiscovery(level, settings);
        state.discovery.offer(chunk.getPos().toLong());
    }

    /**
     * Calling this creates an empty State for a level that has none, through state.
     */
    public static Statistics statistics(ServerLevel level) {
        State state = state(level);
        return new Statistics(
                state.scheduler.queuedTasks(),
                state.scheduler.queuedLayers(),
                state.decay.candidateCount(),
                state.settling.candidateCount());
    }

    public static void clear(ServerLevel level) {
        InitialSnowCover.clear(level);
        // Removing the entry means the next call on this level starts with a fresh State, budget
        // and discovery window.
        State state = STATES.remove(level);
        if (state != null) {
            state.scheduler.clear();
            state.decay.clear();
            state.settling.clear();
        }
    }

    private static State state(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> new State());
    }

    private static boolean enabledIn(ServerLevel level) {
        return ServerConfig.current().general().enabledIn(level.dimension().location());
    }

    static boolean discoveryEnabled(SnowRuntimeSettings.Snapshot settings) {
        // Sampling must be allowed and at least one consumer must act: decay with a positive
        // removal rate, or settling with transfers and a non-zero transfer chance; && binds
        // tighter than ||, so the sample check covers both branches.
        return settings.overCapSamplesPerSecond() > 0
                && (settings.overCapDecayEnabled() && settings.maxOverCapRemovalsPerSecond() > 0
                        || settings.settlingEnabled()
                                && settings.maxSettlingTransfersPerCycle() > 0
                                && settings.spreading().transferChance() > 0.0D);
    }

    public record Statistics(
            int queuedTasks, int queuedLayers, int decayCandidates, int settlingCandidates) {
    }

    /** Layers added now, layers accepted (added plus queued), and layers dropped. */
    public record ExtraLayerResult(int addedLayers, int acceptedLayers, int droppedLayers) {
        public boolean acceptedAny() {
            return acceptedLayers > 0;
        }
    }

    private static final class State {
        private final SnowWorkScheduler scheduler = new SnowWorkScheduler();
        private final SnowDecayController decay = new SnowDecayController();
        private final SnowSettlingController settling = new SnowSettlingController();
        /**
         * Long.MIN_VALUE means no tick has been seen yet, so the first reset always loads the
         * configured budget.
         */
        private long mutationBudgetGameTick = Long.MIN_VALUE;
        private int remainingMutationBudget;
        /**
         * Long.MIN_VALUE marks that no window has begun, so the first rotation only starts
         * sampling and processes nothing.
         */
        private long discoveryWindow = Long.MIN_VALUE;
        private final SnowDiscoverySampler discovery = new SnowDiscoverySampler();

        private void resetMutationBudget(long gameTick, int configuredBudget) {
            if (mutationBudgetGameTick != gameTick) {
                mutationBudgetGameTick = gameTick;
                remainingMutationBudget = configuredBudget;
            }
        }

        private void rotateDiscovery(
                ServerLevel level, SnowRuntimeSettings.Snapshot settings) {
            // Twenty game ticks form one window: game times 0 to 19 are window 0 and 20 to 39 are
            // window 1.
            long window = Math.floorDiv(level.getGameTime(), 20L);
            if (discoveryWindow == window) {
                return;
            }
            if (discoveryWindow != Long.MIN_VALUE && discoveryEnabled(settings)) {
                // At most overCapSamplesPerSecond chunks are inspected, and the counter drops
                // before the loaded check, so an unloaded chunk still uses a slot; with a limit of
                // 3 and 5 finished keys, only the first 3 are looked at.
                int remaining = settings.overCapSamplesPerSecond();
                for (long key : discovery.finish()) {
                    if (remaining-- <= 0) {
                        break;
                    }
                    ChunkPos chunk = new ChunkPos(key);
                    // getChunkNow returns null for a chunk not currently loaded, so sampling does
                    // not load chunks.
                    if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
                        continue;
                    }
                    // Mixing the chunk key with the rotated window makes the chosen column
                    // repeatable for a given chunk and window while letting it vary between
                    // windows.
                    long seed = SnowOpportunityContext.mix64(key ^ Long.rotateLeft(discoveryWindow, 19));
                    // The low four bits pick the x offset and bits 8 to 11 pick the z offset, each
                    // 0 to 15 inside the chunk; a seed ending in 0x3A5 gives x offset 5 and z
                    // offset 3.
                    SnowColumn.surfaceSnowTop(
                                    level,
                                    chunk.getMinBlockX() + (int) (seed & 0x0FL),
                                    chunk.getMinBlockZ() + (int) ((seed >>> 8) & 0x0FL))
                            .ifPresent(top -> SnowMaintenance.touch(level, top));
                }
            }
            discoveryWindow = window;
            // The new window is begun even when discovery is off, with a limit of 0, so the window
            // number stays current.
            discovery.begin(window, discoveryEnabled(settings) ? settings.overCapSamplesPerSecond() : 0);
        }
    }
}
