/*
 * Seeds snow on freshly generated chunks over several server ticks, once a chunk's sampled average
 * temperature has been evaluated against a configured threshold. Chunk load and sent events offer
 * chunks whose saved progress is still pending into per-level state. That state moves chunk keys
 * between a pending index, a short delay map and a bounded work queue, ordered by nearby player
 * interest. The tick method then evaluates climate and places snow one column at a time within
 * write, column and time budgets. Scopes on a per-thread stack let other code ask whether
 * placement or history suppression is active for the current chunk.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.mixin.WeatherHelpersAccess;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.dries007.tfc.common.TFCTags;
import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public final class InitialSnowCover {
    /**
     * Per-level work state; weak keys let an unloaded level's state be collected, and every access
     * to a State's collections synchronizes on that State.
     */
    private static final Map<ServerLevel, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-thread stack of open scopes; only the top scope answers the suppressing and placing
     * queries.
     */
    private static final ThreadLocal<ArrayDeque<Scope>> SCOPES = new ThreadLocal<>();
    /**
     * Block offsets within a chunk for climate sampling: the centre column and the four corner
     * columns.
     */
    private static final int[][] SAMPLE_OFFSETS = {{8, 8}, {0, 0}, {15, 0}, {0, 15}, {15, 15}};

    private InitialSnowCover() {
    }

    /**
     * Only brand-new chunks receive a fresh progress attachment, and setUnsaved makes sure it is
     * written out; chunks loaded from disk keep their saved progress and are offered only while
     * still pending.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ServerConfigSnapshot config = ServerConfig.current();
        if (!config.general().enabledIn(level.dimension().location())
                || !config.snow().initialCover().enabled()) return;
        ChunkAccess chunk = event.getChunk();
        if (event.isNewChunk() && !chunk.hasData(SnowAttachments.INITIAL_COVER)) {
            chunk.setData(SnowAttachments.INITIAL_COVER, new InitialSnowProgress());
            chunk.setUnsaved(true);
        }
        if (chunk.hasData(SnowAttachments.INITIAL_COVER)
                && chunk.getData(SnowAttachments.INITIAL_COVER).pending()) {
            offer(level, chunk.getPos().toLong());
        }
    }

    /**
     * Drops the chunk key from all four collections, so an unloaded chunk is never polled or
     * placed into; if it loads again, its saved progress is offered anew.
     */
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        State state = STATES.get(level);
        if (state != null) {
            synchronized (state) {
                long key = event.getChunk().getPos().toLong();
                state.keys.remove(key);
                state.queue.remove(key);
                state.pending.remove(key);
                state.delayed.remove(key);
            }
        }
    }

    /**
     * A sent chunk is offered with the ready signal, which is the only way a key waiting in the
     * delay map can be staged early.
     */
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        ServerLevel level = event.getLevel();
        LevelChunk chunk = event.getChunk();
        ServerConfigSnapshot config = ServerConfig.current();
        if (config.general().enabledIn(level.dimension().location())
                && config.snow().initialCover().enabled()
                && chunk.hasData(SnowAttachments.INITIAL_COVER)
                && chunk.getData(SnowAttachments.INITIAL_COVER).pending()) {
            offer(level, chunk.getPos().toLong(), true);
        }
    }

    private static void offer(ServerLevel level, long key) {
        offer(level, key, false);
    }

    /**
     * Admission rules: a key already queued or being worked on is ignored. A delayed key is
     * ignored unless this is a ready signal, which pulls it out of the delay map. An
     * already-pending key is not added twice.
     */
    private static void offer(ServerLevel level, long key, boolean readySignal) {
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        synchronized (state) {
            ServerConfigSnapshot.InitialCover settings = ServerConfig.current().snow().initialCover();
            if (state.keys.contains(key)) return;
            if (state.delayed.containsKey(key)) {
                if (!readySignal) return;
                state.delayed.remove(key);
            }
            if (state.pending.contains(key)) return;
            stage(state, key, settings.maxTrackedRegions());
        }
    }

    /**
     * When the pending index refuses the key because of the region limit, the chunk keeps its
     * saved progress and is dropped from memory; the warning is rate-limited to once per 60
     * seconds of wall time.
     */
    private static void stage(State state, long key, int maximumRegions) {
        if (state.pending.add(key, maximumRegions)) {
            state.interest.added(key);
        } else if (System.nanoTime() >= state.nextOverflowNanos) {
            state.nextOverflowNanos = System.nanoTime() + 60_000_000_000L;
            TFCWeatherSystems.LOGGER.warn(
                    "Initial snow pending-region limit {} reached; chunk {} keeps saved progress for later load/sent admission",
                    maximumRegions, new ChunkPos(key));
        }
    }

    /**
     * Returns an open scope that the caller must close, or null when the chunk has no readable
     * progress, has nothing left to do, or the feature or weather is off. Even when a scope is
     * returned, a still-pending chunk is re-offered so its placement work can run.
     */
    public static Scope beginTick(ServerLevel level, ChunkAccess chunk) {
        if (!(chunk instanceof LevelChunk full) || !chunk.hasData(SnowAttachments.INITIAL_COVER)) return null;
        InitialSnowProgress progress = chunk.getData(SnowAttachments.INITIAL_COVER);
        if (!progress.readable() || !progress.pending() && progress.historyHandled()
                || !ServerConfig.current().snow().initialCover().enabled() || !enabled(level)) return null;
        if (progress.pending()) offer(level, chunk.getPos().toLong());
        // Suppression is requested only while history is unhandled and the chunk has never had a
        // random tick recorded, that is, while its lastRandomTick still equals Integer.MIN_VALUE.
        boolean firstHistory = !progress.historyHandled()
                && ChunkData.get(chunk).getLastRandomTick() == Integer.MIN_VALUE;
        if (progress.historyHandled()) return null;
        return new Scope(level, full, progress, firstHistory, false);
    }

    public static boolean suppressing(ServerLevel level) {
        ArrayDeque<Scope> stack = SCOPES.get();
        Scope scope = stack == null ? null : stack.peek();
        return scope != null && scope.level == level && scope.suppress;
    }

    /**
     * The arithmetic shift converts a block coordinate to its chunk coordinate and rounds toward
     * negative infinity, so block x = -1 maps to chunk -1, not 0.
     */
    public static boolean suppressing(ServerLevel level, BlockPos position) {
        ArrayDeque<Scope> stack = SCOPES.get();
        Scope scope = stack == null ? null : stack.peek();
        return scope != null && scope.level == level && scope.suppress
                && scope.chunk.getPos().x == position.getX() >> 4
                && scope.chunk.getPos().z == position.getZ() >> 4;
    }

    public static boolean placing(ServerLevel level) {
        ArrayDeque<Scope> stack = SCOPES.get();
        Scope scope = stack == null ? null : stack.peek();
        return scope != null && scope.level == level && scope.placing;
    }

    /**
     * A position counts as a candidate when it is loaded, inside build height, and either already
     * holds snow, accepts a snow pile, or is air where a plain snow layer could survive.
     */
    public static boolean snowCandidate(ServerLevel level, BlockPos pos) {
        if (!SnowColumn.isLoaded(level, pos) || level.isOutsideBuildHeight(pos)) return false;
        BlockState block = level.getBlockState(pos);
        return SnowColumn.isSnow(block) || SnowPileBlock.canPlaceSnowPile(level, pos, block)
                || block.isAir() && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }

    public static int tick(ServerLevel level) {
        return tick(level, ServerConfig.current().snow().initialCover().maxBlockMutationsPerTick());
    }

    /**
     * Runs at most once per server tick per level and only on the server thread; returns the
     * number of block writes made. Turning the feature off for the dimension discards the level's
     * state entirely.
     */
    public static int tick(ServerLevel level, int availableWrites) {
        if (!level.getServer().isSameThread()) return 0;
        ServerConfigSnapshot config = ServerConfig.current();
        if (!config.general().enabledIn(level.dimension().location())
                || !config.snow().initialCover().enabled()) { clear(level); return 0; }
        State state = STATES.get(level);
        if (state == null) return 0;
        // The tick count is widened as unsigned, so due times in the delay map can be compared
        // with 32-bit wrap-around arithmetic.
        long now = Integer.toUnsignedLong(level.getServer().getTickCount());
        if (state.lastGameTick == now) {
            return 0;
        } else {
            state.lastGameTick = now;
            state.lastEvaluations = 0;
            state.lastColumns = 0;
            state.lastWrites = 0;
            state.lastNanos = 0L;
        }
        synchronized (state) {
            // With nothing queued, pending or delayed, the tick is skipped after the per-tick
            // counters have been zeroed.
            if (state.queue.isEmpty() && state.pending.size() == 0 && state.delayed.isEmpty()) return 0;
        }
        ServerConfigSnapshot.InitialCover settings = config.snow().initialCover();
        availableWrites = Math.min(availableWrites, settings.maxBlockMutationsPerTick());
        if (availableWrites <= 0) return 0;
        // The time budget is configured in milliseconds; for example, 2.5 ms becomes 2,500,000 ns.
        long started = System.nanoTime(), maxNanos = (long)(settings.maxWorkMillisPerTick() * 1_000_000D);
        int visits;
        synchronized (state) {
            List<ServerPlayer> players = level.players();
            // The interest centres are rebuilt only when the player count changes or some player
            // no longer matches their recorded chunk and radius.
            boolean changed = players.size() != state.interest.playerCount();
            for (ServerPlayer player : players) { ChunkPos pos = player.chunkPosition();
                if (!state.interest.matches(player.getUUID(), pos.x, pos.z, settings.playerRadiusChunks())) {
                    changed = true;
                    break;
                }
            }
            if (changed) state.interest.update(players.stream().map(p -> new InitialSnowInterest.Center(
                    p.getUUID(), p.chunkPosition().x, p.chunkPosition().z)).toList(),
                    settings.playerRadiusChunks());
            // Queued chunks that fell outside player interest are moved back into the pending
            // index. Removing them from keys as well lets them be admitted again later.
            for (var it = state.queue.iterator(); it.hasNext();) { long key = it.next();
                if (!state.interest.contains(key)) { it.remove(); state.keys.remove(key);
                    stage(state, key, settings.maxTrackedRegions());
                }
            }
            state.interest.refresh(state.pending, settings.maxInterestUpdatesPerTick());
            // With no players online nothing is admitted or placed, but the interest refresh above
            // still runs.
            if (players.isEmpty()) return 0;
            var next = state.delayed.entrySet().iterator();
            // The delay map keeps insertion order, and every entry is given the same 20-tick
            // delay, so due times rise in that order. The first entry that is not yet due
            // therefore stops the scan; at most 32 are restaged per tick.
            for (int i = 0; i < 32 && next.hasNext(); i++) {
                var entry = next.next();
                // The int cast keeps the comparison correct across wrap-around; for a due time of
                // 120 at now = 110, the difference is -10, so the entry is still waiting.
                if ((int)(now - entry.getValue()) < 0) break;
                long key = entry.getKey();
                next.remove();
                stage(state, key, settings.maxTrackedRegions());
            }
            // Admission fills the working set up to at most 32 chunks. The polling budget is twice
            // the evaluation limit, but never less than 2.
            int window = Math.min(32, settings.maxQueuedChunks());
            for (int budget = Math.max(2, settings.maxEvaluationsPerTick() * 2);
                    state.keys.size() < window && state.interest.mayHaveWork() && budget-- > 0
                            && System.nanoTime() - started < maxNanos;) {
                // The flag passed to poll is true on three of every four admissions and false on
                // every fourth.
                Long key = state.interest.poll(state.pending, ++state.admissions % 4 != 0);
                if (key != null && state.keys.add(key)) state.queue.addLast(key);
            }
            // Visits are capped by queue length and by the column and evaluation limits combined,
            // so one tick cannot cycle through the queue indefinitely.
            visits = Math.min(state.queue.size(), settings.maxColumnsPerTick() + settings.maxEvaluationsPerTick());
        }
        if (visits == 0) { state.lastNanos = System.nanoTime() - started; return 0; }
        if (!enabled(level)) { clear(level); return 0; }
        int evaluations = 0, columns = 0, writes = 0, loadedBefore = level.getChunkSource().getLoadedChunksCount();
        // A polled key stays in keys while it is being worked on, so offers that arrive meanwhile
        // are ignored; each branch below either requeues the key or removes it from keys.
        while (visits-- > 0 && columns < settings.maxColumnsPerTick() && writes < availableWrites) {
            Long key;
            synchronized (state) { key = state.queue.pollFirst(); }
            if (key == null) break;
            ChunkPos cp = new ChunkPos(key);
            if (!inPlayerRange(level, cp, settings.playerRadiusChunks())) { synchronized (state) {
                state.keys.remove(key); stage(state, key, settings.maxTrackedRegions()); } continue; }
            state.readinessChecks++;
            // Work needs the target chunk and all eight neighbours to be fully loaded already;
            // otherwise the key waits 20 ticks. When 640 keys are already delayed, it goes back to
            // pending instead.
            LevelChunk chunk = readyNeighborhood(level, cp);
            if (chunk == null) { synchronized (state) {
                state.keys.remove(key);
                if (state.delayed.size() < 640) state.delayed.put(key, Integer.toUnsignedLong((int)now + 20));
                else stage(state, key, settings.maxTrackedRegions()); } state.neighborDeferrals++;
                // A deferral stops the loop only once the time budget is spent; otherwise the next
                // queued key is tried.
                if (System.nanoTime() - started < maxNanos) continue; break;
            }
            if (!chunk.hasData(SnowAttachments.INITIAL_COVER)) { synchronized (state) {
                state.keys.remove(key); } continue; }
            InitialSnowProgress progress = chunk.getData(SnowAttachments.INITIAL_COVER);
            if (!progress.readable() || !progress.pending()) { synchronized (state) {
                state.keys.remove(key); } continue; }
            // Evaluation samples the base average temperature at the surface of each of the five
            // offsets and passes their mean with the threshold to progress. Any runtime failure
            // marks the progress skipped instead, logged at most once per 1200 game ticks. Either
            // way the attempt counts against the evaluation limit.
            if (!progress.evaluated() && evaluations < settings.maxEvaluationsPerTick()) {
                try {
                    double[] values = new double[SAMPLE_OFFSETS.length];
                    var climate = new BaseClimateAccess(Climate.get(level));
                    for (int i = 0; i < values.length; i++) values[i] = climate.baseAverageTemperature(level,
                            surface(level, cp.getMinBlockX() + SAMPLE_OFFSETS[i][0],
                                    cp.getMinBlockZ() + SAMPLE_OFFSETS[i][1]));
                    progress.evaluate(mean(values), settings.averageTemperatureThresholdCelsius());
                } catch (RuntimeException unavailableClimate) { progress.skip();
                    if (level.getGameTime() >= state.nextFailureLog) { state.nextFailureLog = level.getGameTime() + 1_200L;
                        TFCWeatherSystems.LOGGER.warn("Cannot select initial snow climate at {}; leaving existing blocks unchanged",
                                cp, unavailableClimate); }
                }
                chunk.setUnsaved(true);
                evaluations++;
            }
            if (progress.evaluated()) {
                // The first column of a chunk is always attempted even if time is up, so each
                // visit makes some progress. Work stops as soon as no player is within range.
                while (progress.pending() && columns < settings.maxColumnsPerTick() && writes < availableWrites
                        && (columns == 0 || System.nanoTime() - started < maxNanos)
                        && inPlayerRange(level, cp, settings.playerRadiusChunks())) {
                    // The cursor packs the column index: the low four bits give the x offset and
                    // the higher bits the z offset, so cursor 37 means x + 5, z + 2.
                    int cursor = progress.nextColumn();
                    int used = placeColumn(level, chunk, progress,
                            cp.getMinBlockX() + (cursor & 15), cp.getMinBlockZ() + (cursor >>> 4),
                            availableWrites - writes);
                    columns++;
                    // A negative result means the column needs more writes than remain; the cursor
                    // is not advanced, so the same column is retried on a later visit.
                    if (used < 0) break;
                    writes += used;
                    progress.advance();
                    chunk.setUnsaved(true);
                }
            }
            synchronized (state) {
                // If an unload removed the key during this visit, it is not requeued. An evaluated
                // chunk goes to the front so its columns continue next tick, while an unevaluated
                // one waits behind the others.
                if (progress.pending() && state.keys.contains(key)) {
                    if (!inPlayerRange(level, cp, settings.playerRadiusChunks())) { state.keys.remove(key);
                        stage(state, key, settings.maxTrackedRegions()); }
                    else if (progress.evaluated()) state.queue.addFirst(key);
                    else state.queue.addLast(key);
                } else state.keys.remove(key);
            }
            if (System.nanoTime() - started >= maxNanos) break;
        }
        state.evaluations += evaluations;
        state.columns += columns;
        state.writes += writes;
        state.lastEvaluations = evaluations;
        state.lastColumns = columns;
        state.lastWrites = writes;
        state.lastNanos = System.nanoTime() - started;
        // Counts chunks loaded during the work, as a growth in the loaded-chunk count; a fall in
        // that count is recorded as zero.
        state.chunkLoadsDuringWork += Math.max(0, level.getChunkSource().getLoadedChunksCount() - loadedBefore);
        return writes;
    }

    /**
     * Tries the surface position and the two positions below it, and places snow at the first one
     * that is open to the sky and accepts a pile or a plain snow layer. Returns 0 when snow
     * already sits at or just under a tried position, or when nothing could be placed. Returns -1
     * when the write cost exceeds the remaining budget.
     */
    private static int placeColumn(ServerLevel level, LevelChunk chunk, InitialSnowProgress progress,
                                   int x, int z, int availableWrites) {
        BlockPos top = surface(level, x, z);
        for (int down = 0; down <= 2; down++) {
            BlockPos pos = top.below(down); if (level.isOutsideBuildHeight(pos)) continue;
            BlockState block = level.getBlockState(pos);
            if (SnowColumn.isSnow(block) || !level.isOutsideBuildHeight(pos.below())
                    && SnowColumn.isSnow(level.getBlockState(pos.below()))) return 0;
            if (!level.canSeeSky(pos)) continue;
            boolean pile = SnowPileBlock.canPlaceSnowPile(level, pos, block);
            if (!pile && (!block.isAir() || !Blocks.SNOW.defaultBlockState().canSurvive(level, pos))) continue;
            // Piling over a block tagged as snow-pileable costs two writes; every other placement
            // costs one.
            int cost = pile && !level.isOutsideBuildHeight(pos.above())
                    && level.getBlockState(pos.above()).is(TFCTags.Blocks.CAN_BE_SNOW_PILED) ? 2 : 1;
            if (cost > availableWrites) return -1;
            // The placing scope is open only around the placement call, so placing(level) reports
            // true just for writes caused by this placement.
            try (Scope ignored = new Scope(level, chunk, progress, false, true)) {
                WeatherHelpersAccess.tfws$placeInitialSnow(level, pos, block);
            }
            BlockState placed = level.getBlockState(pos);
            // Follow-up registration runs only if the position actually holds snow after the
            // placement call.
            if (SnowColumn.isSnow(placed)) {
                SnowPoiIntegrity.ensureStateRegistered(level, pos, placed);
                SnowMaintenance.touchInitialLayer(level, pos);
                return cost;
            }
        }
        return 0;
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Gives the first position above the highest motion-blocking block in the column.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
    }

    private static boolean inPlayerRange(ServerLevel level, ChunkPos chunk, int radius) {
        for (ServerPlayer player : level.players()) { ChunkPos center = player.chunkPosition();
            // Range is a square of Chebyshev distance in chunks; the long casts keep the
            // subtraction from overflowing at extreme coordinates.
            if (Math.abs((long) center.x - chunk.x) <= radius && Math.abs((long) center.z - chunk.z) <= radius) return true; }
        return false;
    }

    /**
     * Uses getChunkNow, so no chunk is loaded here. Any of the nine chunks missing or below FULL
     * status makes the result null.
     */
    private static LevelChunk readyNeighborhood(ServerLevel level, ChunkPos center) {
        LevelChunk target = null;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(center.x + dx, center.z + dz);
            if (chunk == null || !chunk.getFullStatus().isOrAfter(FullChunkStatus.FULL)) return null;
            if (dx == 0 && dz == 0) target = chunk;
        }
        return target;
    }

    /**
     * Rejects any array whose length is not five, and any non-finite sample, so a bad climate
     * reading throws instead of producing a NaN mean.
     */
    public static double mean(double[] values) {
        if (values.length != SAMPLE_OFFSETS.length) throw new IllegalArgumentException(
                "Initial cover requires exactly five climate samples");
        double sum = 0.0D;
        for (double value : values) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Initial snow climate sample must be finite");
            sum += value;
        }
        return sum / SAMPLE_OFFSETS.length;
    }

    /**
     * Unlike the config-only checks elsewhere, this also requires weather to be enabled and a
     * climate model that supports rain.
     */
    private static boolean enabled(ServerLevel level) {
        ServerConfigSnapshot config = ServerConfig.current();
        return config.general().enabledIn(level.dimension().location())
                && config.snow().initialCover().enabled()
                && WorldTracker.get(level).isWeatherEnabled()
                && WorldTracker.get(level).getClimateModel().supportsRain();
    }

    public static void clear(ServerLevel level) {
        STATES.remove(level);
    }

    public static void clearAll() {
        STATES.clear();
    }

    /**
     * A level with no state reports all zeros. The waiting count adds pending and delayed keys
     * together.
     */
    public static Statistics statistics(ServerLevel level) {
        State s = STATES.get(level);
        if (s == null) return new Statistics(0, 0, 0, 0, 0, 0, 0, 0);
        synchronized (s) {
            return new Statistics(s.queue.size(), s.evaluations, s.columns, s.writes,
                    s.lastEvaluations, s.lastColumns, s.lastWrites, s.lastNanos,
                    s.pending.size() + s.delayed.size(), s.pending.regionCount(), s.readinessChecks,
                    s.neighborDeferrals, s.interest.searches(), s.interest.refreshCount(),
                    s.chunkLoadsDuringWork);
        }
    }

    /**
     * The shorter constructors fill the later counters with zero.
     */
    public record Statistics(int queuedChunks, long evaluations, long columns, long writes,
                             int lastEvaluations, int lastColumns, int lastWrites, long lastNanos,
                             int waitingChunks, int waitingRegions, long readinessChecks,
                             long neighborDeferrals, long interestSearches, long interestRefreshes,
                             long chunkLoadsDuringWork) {
        public Statistics(int queuedChunks, long evaluations, long columns, long writes,
                          int lastEvaluations, int lastColumns, int lastWrites, long lastNanos,
                          int waitingChunks, int waitingRegions) {
            this(queuedChunks, evaluations, columns, writes, lastEvaluations,
                    lastColumns, lastWrites, lastNanos, waitingChunks, waitingRegions, 0, 0, 0, 0, 0);
        }
        public Statistics(int queuedChunks, long evaluations, long columns, long writes,
                          int lastEvaluations, int lastColumns, int lastWrites, long lastNanos) {
            this(queuedChunks, evaluations, columns, writes, lastEvaluations,
                    lastColumns, lastWrites, lastNanos, 0, 0);
        }
    }

    /**
     * Mutable per-level bookkeeping, guarded by the instance's own monitor; the last-tick counters
     * are written outside the lock by the server thread.
     */
    private static final class State {
        /**
         * Work order of admitted chunks, each key at most once, as guarded by keys.
         */
        final ArrayDeque<Long> queue = new ArrayDeque<>();
        /**
         * Keys that are queued or currently being worked on.
         */
        final HashSet<Long> keys = new HashSet<>();
        final InitialSnowPendingIndex pending = new InitialSnowPendingIndex();
        final InitialSnowInterest interest = new InitialSnowInterest();
        /**
         * Chunk key mapped to the unsigned 32-bit tick at which it may be restaged.
         */
        final LinkedHashMap<Long, Long> delayed = new LinkedHashMap<>();
        /**
         * The initial value cannot equal any real tick count, so the first tick always runs.
         */
        long lastGameTick = Long.MIN_VALUE;
        long admissions;
        long nextOverflowNanos;
        long readinessChecks;
        long neighborDeferrals;
        long chunkLoadsDuringWork;
        long evaluations;
        long columns;
        long writes;
        long lastNanos;
        long nextFailureLog;
        int lastEvaluations;
        int lastColumns;
        int lastWrites;
    }

    /**
     * A scope marks the current thread as working on one chunk until it is closed. Scopes must
     * close in the reverse order of creation, and closing twice has no further effect.
     */
    public static final class Scope implements AutoCloseable {
        final ServerLevel level;
        final LevelChunk chunk;
        final InitialSnowProgress progress;
        final boolean suppress;
        final boolean placing;
        boolean completed;
        boolean closed;

        Scope(ServerLevel level, LevelChunk chunk, InitialSnowProgress progress, boolean suppress, boolean placing) {
            this.level = level;
            this.chunk = chunk;
            this.progress = progress;
            this.suppress = suppress;
            this.placing = placing;
            var stack = SCOPES.get();
            if (stack == null) { stack = new ArrayDeque<>(); SCOPES.set(stack); }
            stack.push(this);
        }

        public void completed() {
            completed = true;
        }

        @Override
        public void close() {
            if (closed) return;
            var stack = SCOPES.get();
            if (stack == null || stack.peek() != this) throw new IllegalStateException("Initial snow scopes must close in LIFO order");
            stack.pop();
            if (stack.isEmpty()) SCOPES.remove();
            closed = true;
            // Only a non-placing scope that was marked completed finishes history, and only after
            // the chunk has recorded a random tick; the chunk is then marked for saving.
            if (!placing && completed && !progress.historyHandled()
                    && ChunkData.get(chunk).getLastRandomTick() != Integer.MIN_VALUE) {
                progress.finishHistory();
                chunk.setUnsaved(true);
            }
        }
    }
}
