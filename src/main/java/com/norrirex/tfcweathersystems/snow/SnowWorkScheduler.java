/*
 * Queues deferred snow layer tasks first-in first-out under a total capacity counted in layers,
 * then places them under a per-call layer budget. Each tick re-checks a task against loading, age,
 * a connected snow surface and the placement policy before adding layers. A task that places some
 * but not all of its layers goes to the back of the queue; one that places none is dropped.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.config.ServerConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Fixed-budget owner for deferred snow work.
 */
public final class SnowWorkScheduler {
	private final Deque<Task> tasks = new ArrayDeque<>();
	private int queuedLayers;

	/**
	 * @param maximumLogicalLayers -1 means no secondary task-specific limit
	 * @param maximumQueuedLayers queue capacity in layers; non-positive values reject every non-empty task
	 * @return whether the complete task fits inside the queue capacity
	 */
	public boolean schedule(BlockPos anchor, int layers, int maximumLogicalLayers,
			int maximumSearchBlocks, int maximumQueuedLayers) {
		return schedule(anchor, layers, maximumLogicalLayers, maximumSearchBlocks, maximumQueuedLayers,
				null, 0L);
	}

	public boolean schedule(BlockPos anchor, int layers, int maximumLogicalLayers,
			int maximumSearchBlocks, int maximumQueuedLayers, SnowOpportunityContext.Data origin,
			long createdGameTick) {
		if (layers <= 0) return true;
		// Overflow-safe form of queuedLayers + layers > maximum, e.g. 90 queued, maximum 100, 15
		// layers gives 90 > 85 and is rejected.
		if (maximumQueuedLayers <= 0 || queuedLayers > maximumQueuedLayers - layers) return false;
		tasks.addLast(new Task(anchor.immutable(), layers, maximumLogicalLayers, maximumSearchBlocks,
				origin, createdGameTick));
		queuedLayers += layers;
		return true;
	}

	/**
	 * Processes at most {@code logicalLayerBudget} layers in this call.
	 * Each queued task is examined at most once per call, per-task layer/search caps are preserved,
	 * and partially placed work is requeued.
	 */
	public int tick(ServerLevel level, int logicalLayerBudget) {
		int used = 0;
		int examined = 0;
		int initialTasks = tasks.size();
		// Bounding by the starting queue size keeps requeued tasks from being revisited in the
		// same call, and bounding by the budget caps the work when the budget is smaller.
		while (used < logicalLayerBudget && examined < Math.min(initialTasks, logicalLayerBudget)
				&& !tasks.isEmpty()) {
			Task task = tasks.removeFirst();
			// Layers leave the count on removal; only a requeued remainder is counted back, so
			// skipped or dropped tasks simply disappear.
			queuedLayers -= task.layers();
			examined++;
			if (!SnowColumn.isLoaded(level, task.anchor())) continue;
			if (SnowPlacementPolicy.expired(task.createdGameTick(), level.getGameTime(),
					ServerConfig.current()
							.snow().admission().maxDeferredAgeGameTicks())) continue;
			Optional<BlockPos> top = SnowColumn.connectedSurfaceSnowTop(
					level, task.anchor(), task.maximumSearchBlocks());
			if (top.isEmpty()) continue;
			SnowOpportunityContext.Data admission = SnowPlacementPolicy.resolve(level, top.get(), task.origin());
			if (admission == null) continue;
			int currentCap = SnowRuntimeSettings.current().depthPolicy()
					.maximumLayers(admission.effectiveTemperature());
			// -1 means no limit on either side, so with a current cap of 8 and a task cap of 5 the
			// cap is 5, and with a current cap of -1 it is also 5.
			int cap = task.maximumLogicalLayers() == -1
					? currentCap
					: currentCap == -1 ? task.maximumLogicalLayers()
							: Math.min(currentCap, task.maximumLogicalLayers());
			// e.g. a 6-layer task with budget 10 and 7 used requests 3, leaving 3 unattempted to
			// add to whatever the column could not take.
			int request = Math.min(task.layers(), logicalLayerBudget - used);
			SnowColumn.MutationResult result = SnowColumn.addLayers(
					level, task.anchor(), request, cap, task.maximumSearchBlocks());
			used += result.addedLayers();
			if (result.addedLayers() > 0) SnowMaintenance.touch(level, task.anchor());
			int unattempted = task.layers() - request;
			int remaining = unattempted + result.remainingLayers();
			// The requeued task keeps its original creation tick, so the age limit still counts
			// from when it was first scheduled.
			if (remaining > 0 && result.addedLayers() > 0) {
				tasks.addLast(new Task(task.anchor(), remaining, task.maximumLogicalLayers(),
						task.maximumSearchBlocks(), task.origin(), task.createdGameTick()));
				queuedLayers += remaining;
			}
		}
		return used;
	}

	public int queuedTasks() {
		return tasks.size();
	}

	public int queuedLayers() {
		return queuedLayers;
	}

	public void clear() {
		tasks.clear();
		queuedLayers = 0;
	}

	private record Task(
			BlockPos anchor,
			int layers,
			int maximumLogicalLayers,
			int maximumSearchBlocks,
			SnowOpportunityContext.Data origin,
			long createdGameTick) {}
}
