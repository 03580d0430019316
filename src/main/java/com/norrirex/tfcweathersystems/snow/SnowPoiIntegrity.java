package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.dries007.tfc.common.TFCPoiTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reconciles snow-layer mutations with the level's POI index.
 *
 * <p>Positions whose recorded POI type no longer matches their block state are
 * queued per level and repaired in bounded batches on a later server task.</p>
 */
public final class SnowPoiIntegrity {
    /** Upper bound on queued repairs per level. */
    private static final int MAX_PENDING_PER_LEVEL = 8_192;
    /** Maximum number of repairs handed to one server task. */
    private static final int MAX_REPAIRS_PER_TICK = 128;
    /** Pending repair queues per level, held weakly. */
    private static final Map<ServerLevel, RepairQueue> QUEUES = Collections.synchronizedMap(new WeakHashMap<>());

    private SnowPoiIntegrity() {
    }

    /**
     * Schedules a POI repair only when the state has a POI type that differs
     * from the record stored at the position.
     */
    public static boolean ensureStateRegistered(ServerLevel level, BlockPos pos, BlockState state) {
        // Positions rejected by SnowColumn.isLoaded are never queued.
        if (!SnowColumn.isLoaded(level, pos)) {
            return false;
        }
        Optional<Holder<PoiType>> expected = PoiTypes.forState(state);
        // An empty expected type means the state has no POI and nothing is queued. Stale records
        // on such states are handled only by reconcileStaleClimateRecord, and only for climate
        // records.
        if (expected.isEmpty() || level.getPoiManager().getType(pos).equals(expected)) {
            return false;
        }
        schedule(level, pos);
        return true;
    }

    /**
     * Schedules a POI repair only when the position holds a TFC climate record
     * that does not match the POI type of the given state.
     */
    public static boolean reconcileStaleClimateRecord(ServerLevel level, BlockPos pos, BlockState state) {
        if (!SnowColumn.isLoaded(level, pos)) {
            return false;
        }
        Optional<Holder<PoiType>> current = level.getPoiManager().getType(pos);
        if (current.isEmpty() || !current.get().is(TFCPoiTypes.CLIMATE.getKey())) {
            return false;
        }
        if (PoiTypes.forState(state).equals(current)) {
            return false;
        }
        schedule(level, pos);
        return true;
    }

    public static void tick(ServerLevel level) {
        RepairQueue queue = QUEUES.get(level);
        // inFlight keeps at most one batch task outstanding per level. The finally block below
        // clears it, so a failed repair cannot stall the queue.
        if (queue == null || queue.inFlight || queue.byPosition.isEmpty()) {
            return;
        }
        // Snapshot a bounded batch now and apply it in a separate server task.
        ArrayList<PendingRepair> batch = new ArrayList<>(MAX_REPAIRS_PER_TICK);
        for (Map.Entry<Long, Long> entry : queue.byPosition.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            batch.add(new PendingRepair(
                    entry.getKey(),
                    entry.getValue(),
                    SnowColumn.isLoaded(level, pos) ? level.getBlockState(pos) : null
            ));
            if (batch.size() == MAX_REPAIRS_PER_TICK) {
                break;
            }
        }
        queue.inFlight = true;
        // The task holds the level only weakly, so a pending task does not keep an unloaded level
        // reachable, matching the weak keys of QUEUES.
        WeakReference<ServerLevel> weakLevel = new WeakReference<>(level);
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
            ServerLevel live = weakLevel.get();
            // The task can run after clear() or after this queue was dropped and replaced. The
            // identity check then makes it a no-op, so a stale batch never edits the replacement
            // queue.
            if (live == null || QUEUES.get(live) != queue) {
                return;
            }
            try {
                for (PendingRepair pending : batch) {
                    // This check retires only the entry this batch captured. If schedule re-queued
                    // the position after the snapshot, the stored generation is higher and this
                    // stale copy is skipped. If the entry was already removed, get returns null,
                    // the values differ, and the copy is also skipped.
                    if (!Long.valueOf(pending.generation()).equals(queue.byPosition.get(pending.packedPosition()))) {
                        continue;
                    }
                    BlockPos pos = BlockPos.of(pending.packedPosition());
                    if (!SnowColumn.isLoaded(live, pos)) {
                        queue.byPosition.remove(pending.packedPosition());
                        continue;
                    }
                    // The state captured in the batch is null when the position was unloaded at
                    // snapshot time. If the position is loaded now, the states differ and the
                    // entry waits for another batch.
                    if (live.getBlockState(pos) != pending.state()) {
                        // The state changed since the batch was taken; the
                        // entry stays queued for a later batch.
                        continue;
                    }
                    queue.byPosition.remove(pending.packedPosition());
                    repair(live, pos);
                }
            } finally {
                queue.inFlight = false;
                if (queue.byPosition.isEmpty()) {
                    // Dropping the empty queue also resets the generation counter and the overflow
                    // warning for this level.
                    QUEUES.remove(live);
                }
            }
        }));
    }

    public static void clear(ServerLevel level) {
        QUEUES.remove(level);
    }

    /** Number of repairs currently queued for the level. */
    static int pendingCount(ServerLevel level) {
        RepairQueue queue = QUEUES.get(level);
        return queue == null ? 0 : queue.byPosition.size();
    }

    private static void schedule(ServerLevel level, BlockPos pos) {
        RepairQueue queue = QUEUES.computeIfAbsent(level, ignored -> new RepairQueue());
        long packed = pos.asLong();
        // The cap applies only to new positions. Re-scheduling a position that is already queued
        // still refreshes its generation.
        if (!queue.byPosition.containsKey(packed) && queue.byPosition.size() >= MAX_PENDING_PER_LEVEL) {
            if (!queue.overflowWarningEmitted) {
                queue.overflowWarningEmitted = true;
                TFCWeatherSystems.LOGGER.warn("Snow POI repair queue reached {} entries in {}; dropping optional repairs until it drains",
                        MAX_PENDING_PER_LEVEL, level.dimension().location());
            }
            return;
        }
        // Generations start at 1. Re-putting an existing key keeps its LinkedHashMap insertion
        // order, so a re-scheduled position keeps its place in batch order.
        queue.byPosition.put(packed, ++queue.generation);
    }

    private static void repair(ServerLevel level, BlockPos pos) {
        if (!SnowColumn.isLoaded(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Recompute at mutation time: the queue records intent, never a trusted POI snapshot.
        Optional<Holder<PoiType>> expected = PoiTypes.forState(state);
        PoiManager manager = level.getPoiManager();
        Optional<Holder<PoiType>> current = manager.getType(pos);
        if (current.equals(expected)) {
            return;
        }
        // Remove the existing record before adding the expected one.
        current.ifPresent(ignored -> manager.remove(pos));
        expected.ifPresent(holder -> manager.add(pos, holder));
    }

    /**
     * A queued packed position with its generation and the block state seen
     * when the batch was taken.
     */
    private record PendingRepair(long packedPosition, long generation, BlockState state) {
    }

    private static final class RepairQueue {
        /**
         * Values monotonically increase. A task whose position has been
         * re-inserted must not retire the newer entry for that coordinate.
         */
        private final Map<Long, Long> byPosition = new LinkedHashMap<>();
        private long generation;
        private boolean inFlight;
        private boolean overflowWarningEmitted;
    }
}
