/*
 * Spreads settled snow sideways: queued columns are examined one per game tick, and each
 * examination may move a single layer from the top of a column to a lower column within two blocks
 * on the same floor height. Counters reset each settling period cap both examinations and
 * transfers. Cooldowns keep a column from giving or receiving again too soon, and all block reads
 * in one attempt share a budget. Writes go through a two-position transaction that restores states
 * and block entity data on failure. A failed rollback or an exception suspends the controller
 * until clear is called.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dries007.tfc.common.blocks.TFCBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Moves single snow layers from loaded columns to lower neighbouring columns, a bounded number per cycle. */
public final class SnowSettlingController
{
	// Upper bound on queued candidate columns and stored cooldowns.
	private static final int HARD_MAXIMUM_TRACKED_COLUMNS = 4096;
	/**
	 * At most this many cooldown entries are inspected per tick during pruning.
	 */
	private static final int COOLDOWN_REMOVALS_PER_EXAMINATION = 8;

	/**
	 * FIFO queue of column keys; candidateSet mirrors it so a key is queued at most once, and
	 * representativeAnchors holds the position used to rescan each key.
	 */
	private final ArrayDeque<Long> candidates = new ArrayDeque<>();
	private final Set<Long> candidateSet = new HashSet<>();
	private final Map<Long, BlockPos> representativeAnchors = new HashMap<>();
	/**
	 * Maps a column key to the game tick until which the column may neither give nor receive snow;
	 * insertion order lets pruning start from the oldest entries.
	 */
	private final LinkedHashMap<Long, Long> cooldowns = new LinkedHashMap<>();
	/**
	 * period is the settling period of the last tick, and lastTick stops a second run within the
	 * same game tick.
	 */
	private long period = Long.MIN_VALUE;
	private long lastTick = Long.MIN_VALUE;
	private int examinations;
	private int transfers;
	/**
	 * mutating is true while a transaction writes blocks, so touch calls and nested attempts
	 * during those writes are ignored; suspended stops all work after a failure.
	 */
	private boolean mutating;
	private boolean suspended;

	public void touch(ServerLevel level, BlockPos position, int maximumVerticalSegments)
	{
		if (!enabled(SnowRuntimeSettings.current()) || mutating || suspended)
		{
			return;
		}
		// The search limit is applied only when the candidate is examined.
		addCandidate(SnowColumnKey.from(position), position);
	}

	public int tick(ServerLevel level, long worldTick, long gameTick, SnowRuntimeSettings.Snapshot settings)
	{
		if (!enabled(settings)) { clear(); return 0; }
		if (suspended || gameTick == lastTick) return 0;
		lastTick = gameTick;
		// floorDiv keeps periods aligned for negative ticks too; with an interval of 100, ticks 0
		// to 99 share period 0 and tick 100 starts period 1, resetting both counters.
		long nextPeriod = Math.floorDiv(gameTick, settings.settlingIntervalGameTicks());
		if (nextPeriod != period)
		{
			period = nextPeriod;
			transfers = 0;
			examinations = 0;
		}
		pruneCooldowns(gameTick);
		// The same per-cycle limit caps examinations and transfers, so no more candidates are
		// examined per period even when none succeed.
		if (candidates.isEmpty() || examinations >= settings.maxSettlingTransfersPerCycle() || transfers >= settings.maxSettlingTransfersPerCycle()) return 0;
		long key = candidates.removeFirst();
		candidateSet.remove(key);
		examinations++;

		BlockPos representative = representativeAnchors.get(key);
		// A column whose representative is no longer loaded is dropped entirely rather than queued
		// again.
		if (representative == null || !SnowColumn.isLoaded(level, representative))
		{
			representativeAnchors.remove(key);
			return 0;
		}
		boolean committed;
		try
		{
			committed = attemptTransfer(level, representative, worldTick, gameTick, settings);
		}
		catch (RuntimeException e)
		{
			suspended = true;
			candidates.clear();
			candidateSet.clear();
			representativeAnchors.clear();
			TFCWeatherSystems.LOGGER.error("Optional snow spreading suspended for {} after a callback failure", level.dimension().location(), e);
			return 0;
		}
		if (committed) transfers++;
		// Always resume from the same representative and distribute repeated chances over time.
		if (!suspended) addCandidate(key, representative);
		return committed ? 1 : 0;
	}

	/** Tries to move one snow layer from the column at the seed to a lower neighbouring column. */
	public boolean attemptTransfer(ServerLevel level, BlockPos seed, long worldTick, long gameTick, SnowRuntimeSettings.Snapshot settings)
	{
		// Requires loaded chunks within three blocks of the seed, which covers the 5x5 neighbour
		// grid plus one block around its cells.
		if (!enabled(settings) || suspended || mutating || !loadedArea(level, seed)) return false;
		// One ReadBudget serves the whole attempt, so the source scan, neighbour cells and
		// boundary checks all draw on readsPerTick reads.
		ReadBudget reader = new ReadBudget(level, settings.spreading().readsPerTick());
		SnowSettlingColumn source = SnowSettlingColumn.scan(level, seed, settings.maxVerticalSearchBlocks(), reader);
		if (source == null || !source.editable() || source.totalLayers() < settings.spreading().minimumSourceLayers()
			|| !SnowSettlingColumn.hasLoadedHorizontalNeighbors(level, source.top())) return false;
		long sourceKey = SnowColumnKey.from(source.bottom());
		// The source is refused while its cooldown tick is still ahead; a missing key defaults to
		// Long.MIN_VALUE and never blocks.
		if (cooldowns.getOrDefault(sourceKey, Long.MIN_VALUE) > gameTick) return false;
		SnowWeatherAccess.Observation sourceWeather = SnowWeatherAccess.query(level, source.top(), worldTick);
		if (!canSettle(sourceWeather, settings)) return false;
		// Shifting the mixed hash of the column key and game tick right by 11 leaves 53 bits, and
		// scaling by 2^-53 maps them into [0, 1) for comparison with transferChance.
		double chance = (SnowOpportunityContext.mix64(sourceKey ^ Long.rotateLeft(gameTick, 21)) >>> 11)
			* (1.0d / (1L << 53));
		if (chance >= settings.spreading().transferChance()) return false;
		BlockState sourceBottomBelow = reader.read(source.bottom().below());
		BlockState sourceTopAbove = reader.read(source.top().above());
		// The source must rest on a sturdy top face and have open air above its top segment before
		// a layer is taken.
		if (sourceBottomBelow == null || sourceTopAbove == null || !sourceTopAbove.isAir()
			|| !sourceBottomBelow.isFaceSturdy(level, source.bottom().below(), Direction.UP)) return false;

		// An editable column holds only layer snow, so its top always carries a LAYERS value.
		int sourceLayers = source.topState().getValue(SnowLayerBlock.LAYERS);
		// Removing the last layer of a snow pile would lose the state stored in its block entity.
		if (sourceLayers == 1 && source.topState().is(TFCBlocks.SNOW_PILE.get())) return false;

		// Profile order is index = (x - source.x + 2) + (z - source.z + 2) * 5.
		Cell[] cells = new Cell[25];
		int[] heights = new int[25];
		boolean[] supported = new boolean[25];
		// Index 12 is the source itself at offset (0, 0); its height is its full layer total and
		// it counts as supported.
		heights[12] = source.totalLayers();
		supported[12] = true;
		for (int index = 0; index < 25; index++)
		{
			if (index == 12) continue;
			int x = source.bottom().getX() + (index % 5) - 2;
			int z = source.bottom().getZ() + (index / 5) - 2;
			// Each neighbour is examined from the block just above the source's floor, so only
			// columns on the same floor level can qualify.
			BlockPos cellAnchor = new BlockPos(x, source.baseY() + 1, z);
			Cell cell = inspectCell(level, cellAnchor, source.baseY(), reader, settings);
			// Running out of reads anywhere in the grid abandons the attempt, so a target is
			// chosen only from a complete profile.
			if (reader.exhausted) return false;
			cells[index] = cell;
			// Unusable cells get height -1 and are marked unsupported for target selection.
			heights[index] = cell == null ? -1 : cell.layers();
			supported[index] = cell != null;
		}

		int targetIndex = SettlingLogic.selectTarget(heights, supported, settings.settlingMinimumDifferenceLayers());
		if (targetIndex < 0) return false;
		Cell target = cells[targetIndex];
		long targetKey = SnowColumnKey.from(target.bottom());
		SnowWeatherAccess.Observation targetWeather = SnowWeatherAccess.query(level, target.editPosition(), worldTick);
		// canSettle is checked before hasRoomAtDestination, whose orElseThrow relies on the
		// temperature being present.
		if (cooldowns.getOrDefault(targetKey, Long.MIN_VALUE) > gameTick || !canSettle(targetWeather, settings)
			|| !hasRoomAtDestination(target, targetWeather, settings)) return false;
		// At least 32 reads must remain, and they are deducted from the budget before the write
		// phase.
		if (reader.remaining < 32 || !SnowSettlingColumn.hasLoadedHorizontalNeighbors(level, target.editPosition())) return false;
		// Counts the cooldown entries this transfer would add, e.g. 2 when neither column has one,
		// so the map never grows past the hard limit.
		int requiredCooldowns = (cooldowns.containsKey(sourceKey) ? 0 : 1) + (cooldowns.containsKey(targetKey) ? 0 : 1);
		if (cooldowns.size() + requiredCooldowns > SnowSettlingController.HARD_MAXIMUM_TRACKED_COLUMNS) return false;
		reader.remaining -= 32;

		WorldStore store = new WorldStore(level);
		BlockSnapshot sourceBefore = store.read(source.top());
		BlockSnapshot targetBefore = store.read(target.editPosition());
		// Both positions are read again from the level and must still match the states seen during
		// the scan, otherwise nothing is written.
		if (sourceBefore == null || targetBefore == null || !sourceBefore.state().equals(source.topState())
			|| !targetBefore.state().equals(target.editState())) return false;

		// A one-layer source top turns to air, otherwise it loses one layer; the target gains one,
		// so air becomes a single vanilla snow layer and 3 layers become 4.
		BlockState sourceAfter = sourceLayers == 1 ? Blocks.AIR.defaultBlockState()
			: source.topState().setValue(SnowLayerBlock.LAYERS, sourceLayers - 1);
		BlockState targetAfter = target.editState().isAir() ? Blocks.SNOW.defaultBlockState()
			: target.editState().setValue(SnowLayerBlock.LAYERS, target.editState().getValue(SnowLayerBlock.LAYERS) + 1);
		if (!targetAfter.canSurvive(level, target.editPosition())) return false;

		// Block entity data is saved before writing so that a rollback can reload it.
		store.capture(source.top(), sourceBefore);
		store.capture(target.editPosition(), targetBefore);
		TransferTransaction.Result result;
		// Writes use UPDATE_KNOWN_SHAPE alone, so client and neighbour updates come from
		// notifyCommitted once both positions are committed.
		mutating = true;
		try
		{
			result = TransferTransaction.commit(store, source.top(), sourceBefore,
				new BlockSnapshot(sourceAfter, sourceBefore.entity()), target.editPosition(), targetBefore,
				new BlockSnapshot(targetAfter, targetBefore.entity()));
			if (result == TransferTransaction.Result.COMMITTED)
			{
				notifyCommitted(level, source.top(), sourceBefore.state(), sourceAfter);
				notifyCommitted(level, target.editPosition(), targetBefore.state(), targetAfter);
				// When the source top became air, the block below it is reported as the new source
				// surface.
				SnowMaintenance.touchTransferred(level,
					sourceAfter.isAir() ? source.top().below() : source.top(), target.editPosition());
			}
		}
		finally { mutating = false; }
		if (result == TransferTransaction.Result.ROLLBACK_FAILED)
		{
			suspended = true;
			candidates.clear();
			candidateSet.clear();
			representativeAnchors.clear();
			TFCWeatherSystems.LOGGER.error("Snow spreading suspended after failed rollback at {} and {} in {}", source.top(), target.editPosition(), level.dimension().location());
		}
		if (result != TransferTransaction.Result.COMMITTED) return false;

		// Saturates instead of overflowing; a tick 10 below Long.MAX_VALUE plus a 100-tick
		// cooldown yields Long.MAX_VALUE.
		long cooldownUntil = gameTick > Long.MAX_VALUE - settings.spreading().cooldownGameTicks()
			? Long.MAX_VALUE : gameTick + settings.spreading().cooldownGameTicks();
		cooldowns.put(sourceKey, cooldownUntil);
		cooldowns.put(targetKey, cooldownUntil);
		// Both columns are queued again so their new profiles get further chances after the
		// cooldown.
		addCandidate(sourceKey, source.bottom());
		addCandidate(targetKey, target.bottom());
		return true;
	}

	static boolean canSettle(SnowWeatherAccess.Observation weather, SnowRuntimeSettings.Snapshot settings)
	{
		// Settling needs a known temperature of at most 2.0, no snowfall or blizzard, and
		// precipitation no higher than the configured maximum.
		return weather.effectiveTemperature().isPresent()
			&& weather.effectiveTemperature().getAsDouble() <= 2.0d
			&& !weather.snowing() && !weather.blizzard()
			&& weather.intensity() <= settings.settlingMaximumPrecipitation();
	}

	private static boolean enabled(SnowRuntimeSettings.Snapshot settings)
	{
		// Settling is off when disabled, when no transfers are allowed per cycle or when the
		// transfer chance is zero.
		return settings.settlingEnabled() && settings.maxSettlingTransfersPerCycle() > 0
			&& settings.spreading().transferChance() > 0.0d;
	}

	private static Cell inspectCell(ServerLevel level, BlockPos bottom, int baseY, ReadBudget reader,
		SnowRuntimeSettings.Snapshot settings)
	{
		// The floor must be a sturdy-topped block that is not snow of any kind, so a cell never
		// starts on another snow stack.
		BlockState floor = reader.read(bottom.below());
		BlockState first = reader.read(bottom);
		if (floor == null || first == null || SnowSettlingColumn.isSnowSegment(floor)
			|| floor.getBlock() instanceof SnowLayerBlock || !floor.isFaceSturdy(level, bottom.below(), Direction.UP)) return null;
		// An empty cell counts as 0 layers and is usable only when new placement is allowed.
		if (first.isAir()) return settings.spreading().allowNewPlacement() ? new Cell(bottom, bottom, first, 0) : null;
		if (!SnowSettlingColumn.isLayerSnow(first)) return null;
		SnowSettlingColumn column = SnowSettlingColumn.scan(level, bottom, settings.maxVerticalSearchBlocks(), reader);
		// The neighbour column must be editable and stand on the same floor height as the source.
		if (column == null || !column.editable() || column.baseY() != baseY) return null;
		// A partial top is edited in place; a full top sends the new layer into the block above,
		// which must be readable air.
		if ((int) column.topState().getValue(SnowLayerBlock.LAYERS) < 8)
			return new Cell(column.bottom(), column.top(), column.topState(), column.totalLayers());

		BlockPos air = column.top().above();
		BlockState state = reader.read(air);
		return state != null && state.isAir() ? new Cell(column.bottom(), air, state, column.totalLayers()) : null;
	}

	private static boolean hasRoomAtDestination(Cell target, SnowWeatherAccess.Observation weather, SnowRuntimeSettings.Snapshot settings)
	{
		// A cap of -1 means no limit; otherwise the target must hold fewer layers than the cap for
		// its temperature.
		int cap = settings.depthPolicy().maximumLayers(weather.effectiveTemperature().orElseThrow());
		return cap == -1 || target.layers() < cap;
	}

	private static boolean loadedArea(ServerLevel level, BlockPos center)
	{
		if (level.isOutsideBuildHeight(center)) return false;
		// Checks every chunk touching the 7x7 block square around the centre.
		for (int cx = (center.getX() - 3) >> 4; cx <= (center.getX() + 3) >> 4; cx++)
		{
			for (int cz = (center.getZ() - 3) >> 4; cz <= (center.getZ() + 3) >> 4; cz++)
				if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
		}
		return true;
	}

	private void addCandidate(long key, BlockPos representative)
	{
		// Refresh a known column, but never let arbitrary discovered columns grow without bound.
		if (!candidateSet.contains(key) && candidateSet.size() >= HARD_MAXIMUM_TRACKED_COLUMNS) return;
		representativeAnchors.put(key, representative.immutable());
		if (candidateSet.add(key)) candidates.addLast(key);
	}

	private void pruneCooldowns(long gameTick)
	{
		// Only a few of the oldest entries are checked per tick.
		Iterator<Map.Entry<Long, Long>> iterator = cooldowns.entrySet().iterator();
		// Entries are visited in insertion order and re-putting a key keeps its place, so an
		// unexpired entry at the front still uses one of the eight checks.
		for (int removed = 0; removed < COOLDOWN_REMOVALS_PER_EXAMINATION && iterator.hasNext(); removed++)
		{
			if (iterator.next().getValue() <= gameTick) iterator.remove();
		}
	}

	public int candidateCount() { return candidates.size(); }
	public int cooldownCount() { return cooldowns.size(); }
	public void clear() { candidates.clear(); candidateSet.clear(); representativeAnchors.clear(); cooldowns.clear(); lastTick = Long.MIN_VALUE; period = Long.MIN_VALUE; transfers = 0; examinations = 0; suspended = false; }
	/**
	 * Clamps both values at zero and takes the smaller, e.g. 3 pending with 10 per cycle gives 3.
	 */
	static int examinationBudget(int pending, int configuredPerCycle) { return Math.min(Math.max(0, pending), Math.max(0, configuredPerCycle)); }
	/**
	 * The limit is fixed and does not depend on the settings.
	 */
	static int maximumTrackedColumns(SnowRuntimeSettings.Snapshot settings) { return HARD_MAXIMUM_TRACKED_COLUMNS; }

	private static void notifyCommitted(ServerLevel level, BlockPos position, BlockState before, BlockState after)
	{
		// Sends the client update, notifies neighbours and refreshes shapes around both the old
		// and the new state.
		level.sendBlockUpdated(position, before, after, Block.UPDATE_ALL);
		level.updateNeighborsAt(position, after.getBlock());
		before.updateIndirectNeighbourShapes(level, position, Block.UPDATE_ALL);
		after.updateNeighbourShapes(level, position, Block.UPDATE_ALL);
		after.updateIndirectNeighbourShapes(level, position, Block.UPDATE_ALL);
	}

	/**
	 * bottom keys the column for cooldowns and queuing, editPosition is where the layer is added,
	 * and layers is the column's current total.
	 */
	private record Cell(BlockPos bottom, BlockPos editPosition, BlockState editState, int layers) {}
	private record BlockSnapshot(BlockState state, @Nullable BlockEntity entity) {}

	/**
	 * Each uncached read costs one unit and cache hits are free; null results are not cached, so
	 * rereading an unloaded position costs again.
	 */
	private static final class ReadBudget implements SnowSettlingColumn.Reader
	{
		private final ServerLevel level;
		private final Map<Long, BlockState> cache = new HashMap<>();
		private int remaining;
		private boolean exhausted;

		private ReadBudget(ServerLevel level, int limit) { this.level = level; this.remaining = limit; }

		@Override public @Nullable BlockState read(BlockPos position)
		{
			BlockState cached = cache.get(position.asLong());
			if (cached != null) return cached;
			// Once empty the budget marks itself exhausted and answers null, which scan treats as
			// failure.
			if (remaining <= 0) { exhausted = true; return null; }
			remaining--;
			BlockState state = SnowSettlingColumn.readLoaded(level, position);
			if (state != null) cache.put(position.asLong(), state);
			return state;
		}
	}

	private static final class WorldStore implements TransferTransaction.Store<BlockPos, BlockSnapshot>
	{
		private final ServerLevel level;
		private final Map<BlockPos, net.minecraft.nbt.CompoundTag> originalEntityData = new HashMap<>(2);

		private WorldStore(ServerLevel level) { this.level = level; }

		/**
		 * Keeps a copy of each entity's saved data by position; capturing a third distinct
		 * position throws.
		 */
		private void capture(BlockPos position, BlockSnapshot snapshot)
		{
			if (snapshot.entity() == null) return;
			if (originalEntityData.size() >= 2 && !originalEntityData.containsKey(position))
				throw new IllegalStateException("A snow transfer may snapshot at most two block entities");
			originalEntityData.put(position.immutable(), snapshot.entity().saveWithoutMetadata(level.registryAccess()).copy());
		}

		@Override public @Nullable BlockSnapshot read(BlockPos key)
		{
			BlockState state = SnowSettlingColumn.readLoaded(level, key);
			return state == null ? null : new BlockSnapshot(state, level.getBlockEntity(key));
		}

		@Override public boolean write(BlockPos key, BlockSnapshot replacement)
		{
			// Writes only into loaded chunks and without neighbour updates.
			return SnowSettlingColumn.readLoaded(level, key) != null
				&& level.setBlock(key, replacement.state(), Block.UPDATE_KNOWN_SHAPE);
		}

		@Override public boolean restore(BlockPos key, BlockSnapshot snapshot)
		{
			if (SnowSettlingColumn.readLoaded(level, key) == null) return false;
			// Restores the block state only when it differs, then confirms the level really holds
			// it.
			boolean stateRestored = level.getBlockState(key).equals(snapshot.state())
				|| level.setBlock(key, snapshot.state(), Block.UPDATE_KNOWN_SHAPE);
			if (!stateRestored || !snapshot.state().equals(SnowSettlingColumn.readLoaded(level, key)))
				return false;
			if (snapshot.entity() != null)
			{
				net.minecraft.nbt.CompoundTag before = originalEntityData.get(key);
				if (before == null) return false;
				BlockEntity restored = snapshot.entity();
				restored.clearRemoved();
				restored.setBlockState(snapshot.state());
				restored.loadWithComponents(before.copy(), level.registryAccess());
				if (level.getBlockEntity(key) != restored) level.setBlockEntity(restored);
				restored.setChanged();
				if (level.getBlockEntity(key) != restored
					|| !before.equals(restored.saveWithoutMetadata(level.registryAccess())))
					return false;
			}
			else if (level.getBlockEntity(key) != null) level.removeBlockEntity(key);
			// Success requires the level to hold exactly the snapshot's entity object and state.
			return level.getBlockEntity(key) == snapshot.entity()
				&& snapshot.state().equals(SnowSettlingColumn.readLoaded(level, key));
		}
	}
}
