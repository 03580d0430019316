/*
 * Reads and changes vertical stacks of snow in a server level, measuring depth in layers at eight
 * per full block. Most entry points take an anchor that is snow or sits directly on snow, then
 * walk down and up from it within a search bound or layer cap. Adding fills a partial top block
 * before stacking new blocks above it. Removal takes one layer off the resolved top through the
 * TFC pile helper, after registering the state with SnowPoiIntegrity. Unloaded chunks give an
 * empty result or false instead of being loaded.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.Optional;

import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SnowColumn {
    public static final int LAYERS_PER_BLOCK = 8;

    /**
     * Value 3 combines Minecraft's neighbour-update and client-sync flags for setBlock.
     */
    private static final int BLOCK_UPDATE_FLAGS = 3;

    private SnowColumn() {
    }

    /**
     * Returns empty when the anchor's chunk is unloaded or when neither the anchor nor the block
     * below it is snow; the anchor may be the air just above a column.
     */
    public static Optional<View> inspect(ServerLevel level, BlockPos anchor, int maximumSearchBlocks) {
        java.util.Objects.requireNonNull(level, "level");
        java.util.Objects.requireNonNull(anchor, "anchor");
        validateSearchBound(maximumSearchBlocks);
        if (!isLoaded(level, anchor)) {
            return Optional.empty();
        }

        BlockPos member = anchor.immutable();
        if (!isSnow(level.getBlockState(member))) {
            BlockPos below = member.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                return Optional.empty();
            }
            member = below;
        }

        BlockPos base = member;
        // At most maximumSearchBlocks - 1 steps down, so the upward count of up to
        // maximumSearchBlocks blocks from base always reaches back to the member.
        for (int downward = 0; downward < maximumSearchBlocks - 1; downward++) {
            BlockPos below = base.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                break;
            }
            base = below;
        }
        // Snow still under the base means the downward walk stopped at its bound rather than at
        // the column's real bottom.
        boolean truncatedBelow = inBuildHeight(level, base.below())
                && isSnow(level.getBlockState(base.below()));

        BlockPos cursor = base;
        BlockPos top = base;
        int depth = 0;
        int searched = 0;
        boolean truncatedAbove = false;
        // depth adds layers(state), which is 0 for snow states without a LAYERS property, while
        // searched counts blocks and becomes View.blockCount.
        while (searched < maximumSearchBlocks && inBuildHeight(level, cursor)) {
            BlockState state = level.getBlockState(cursor);
            if (!isSnow(state)) {
                break;
            }
            depth += layers(state);
            top = cursor;
            searched++;
            BlockPos above = cursor.above();
            // Running out of budget only marks truncation when snow actually continues above; a
            // column exactly maximumSearchBlocks tall stays complete.
            if (searched == maximumSearchBlocks
                    && inBuildHeight(level, above)
                    && isSnow(level.getBlockState(above))) {
                truncatedAbove = true;
                break;
            }
            cursor = above;
        }

        BlockPos basePos = base.immutable();
        BlockPos topPos = top.immutable();
        boolean complete = !truncatedBelow && !truncatedAbove;
        return Optional.of(new View(basePos, topPos, depth, complete, searched));
    }

    public static MutationResult addLayers(
            ServerLevel level,
            BlockPos anchor,
            int requestedLayers,
            int maximumLogicalLayers,
            int maximumSearchBlocks
    ) {
        // Zero or negative requests report 0 remaining, which none() treats as completed.
        if (requestedLayers <= 0) {
            return MutationResult.none(Math.max(0, requestedLayers));
        }
        if (maximumLogicalLayers < -1) {
            throw new IllegalArgumentException("maximumLogicalLayers must be -1 or non-negative");
        }

        // Bound the column BEFORE deciding how many layers may be added.
        int existingDepth = 0;
        BlockPos resolvedTop;
        // -1 means uncapped, so no depth is measured and the top comes from the surface-connected
        // or fully seen column.
        if (maximumLogicalLayers == -1) {
            Optional<BlockPos> top = resolveTopForUncappedAddition(level, anchor, maximumSearchBlocks);
            if (top.isEmpty()) {
                return MutationResult.none(requestedLayers);
            }
            resolvedTop = top.get();
        } else {
            Optional<DepthView> depth = depthUpTo(level, anchor, maximumLogicalLayers);
            if (depth.isEmpty()) {
                // Unresolvable or unloaded: refuse rather than create snow in
                // an ambiguous place.
                return MutationResult.none(requestedLayers);
            }
            existingDepth = depth.get().logicalDepth();
            // A column whose bounds were not both found cannot be checked against the cap, so
            // nothing is added.
            if (depth.get().atOrAboveLimit() || !depth.get().complete()) {
                return MutationResult.none(requestedLayers);
            }
            resolvedTop = depth.get().top();
        }

        // Example: cap 20, existing depth 17, request 5 gives 3 allowed layers.
        int allowedByConfig = requestedLayers;
        if (maximumLogicalLayers != -1) {
            allowedByConfig = Math.min(
                    allowedByConfig, Math.max(0, maximumLogicalLayers - existingDepth));
        }
        if (allowedByConfig == 0) {
            return MutationResult.none(requestedLayers);
        }

        int remaining = allowedByConfig;
        int added = 0;
        BlockPos top = resolvedTop;
        BlockState topState = level.getBlockState(top);
        int topLayers = layers(topState);

        // Fill an existing unfinished top layer before growing upward.
        if (topLayers < LAYERS_PER_BLOCK) {
            // Example: a top block with 5 layers and 3 allowed layers takes all 3 here, becomes
            // full, and the upward loop never runs.
            int increment = Math.min(remaining, LAYERS_PER_BLOCK - topLayers);
            BlockState updated = topState.setValue(SnowLayerBlock.LAYERS, topLayers + increment);
            if (!level.setBlock(top, updated, BLOCK_UPDATE_FLAGS)) {
                // Geometry unchanged: nothing was registered for this state
                // (ensureStateRegistered runs only after success).
                return new MutationResult(0, requestedLayers, false);
            }
            SnowPoiIntegrity.ensureStateRegistered(level, top, updated);
            added += increment;
            remaining -= increment;
            topLayers += increment;
        }

        // New blocks are stacked only on a full top block, and each must land on loaded air inside
        // the build height where a snow layer can survive; any failure stops growth with a partial
        // result.
        while (remaining > 0 && topLayers == LAYERS_PER_BLOCK) {
            BlockPos above = top.above();
            if (!inBuildHeight(level, above)
                    || !isLoaded(level, above)
                    || !level.getBlockState(above).isAir()) {
                break;
            }
            BlockState oneLayer = Blocks.SNOW.defaultBlockState();
            if (!oneLayer.canSurvive(level, above)) {
                break;
            }
            // Each new block takes up to eight layers, so 11 remaining layers become one full
            // block and then a block of 3.
            int increment = Math.min(remaining, LAYERS_PER_BLOCK);
            BlockState updated = oneLayer.setValue(SnowLayerBlock.LAYERS, increment);
            if (!level.setBlock(above, updated, BLOCK_UPDATE_FLAGS)) {
                break;
            }
            added += increment;
            remaining -= increment;
            top = above;
            topLayers = increment;
        }

        // remainingLayers counts against the request, so layers withheld by the cap are reported
        // as remaining while completed only asks whether every allowed layer was placed.
        return new MutationResult(added, requestedLayers - added, added == allowedByConfig);
    }

    public static boolean removeTopLayer(ServerLevel level, BlockPos anchor, int maximumSearchBlocks) {
        // A column that reaches the heightmap surface unbroken is preferred; otherwise the bounded
        // inspection is used only when it saw the whole column.
        Optional<BlockPos> surfaceTop = connectedSurfaceSnowTop(level, anchor, maximumSearchBlocks);
        if (surfaceTop.isPresent()) {
            return removeOneAt(level, surfaceTop.get());
        }

        Optional<View> view = inspect(level, anchor, maximumSearchBlocks);
        if (view.isEmpty() || !view.get().complete()) {
            return false;
        }
        return removeOneAt(level, view.get().top());
    }

    /**
     * Removes one layer from the top of the snow column at the anchor. The
     * walk upward is bounded only by the build height.
     */
    public static boolean removeTopLayerForMelt(ServerLevel level, BlockPos anchor) {
        java.util.Objects.requireNonNull(level, "level");
        java.util.Objects.requireNonNull(anchor, "anchor");
        if (!isLoaded(level, anchor) || !inBuildHeight(level, anchor)) {
            return false;
        }

        BlockPos member = anchor.immutable();
        if (!isSnow(level.getBlockState(member))) {
            BlockPos below = member.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                return false;
            }
            member = below;
        }

        BlockPos cursor = member;
        BlockPos top = member;
        // The walk is limited to the level's total height, so it cannot run past the build range.
        int limit = level.getMaxBuildHeight() - level.getMinBuildHeight();
        int searched = 0;
        while (inBuildHeight(level, cursor) && searched < limit && isSnow(level.getBlockState(cursor))) {
            top = cursor;
            cursor = cursor.above();
            searched++;
        }
        if (searched == 0) {
            return false;
        }
        return removeOneAt(level, top);
    }

    public static Optional<Surface> surfaceAt(ServerLevel level, int x, int z, int maximumSearchBlocks) {
        // A probe at the bottom of the column tests whether the chunk is loaded before the
        // heightmap is read.
        BlockPos loadProbe = new BlockPos(x, level.getMinBuildHeight(), z);
        if (!isLoaded(level, loadProbe)) {
            return Optional.empty();
        }
        // The WORLD_SURFACE height is one above the highest non-air block, so topY names that
        // block.
        int topY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (topY < level.getMinBuildHeight()) {
            return Optional.empty();
        }
        BlockPos topPos = new BlockPos(x, topY, z);
        BlockState topState = level.getBlockState(topPos);
        // Example: a snow block with 3 layers at y 64 gives 64 * 8 + 3 = 515, while a solid block
        // at y 64 gives its top face, 65 * 8 = 520.
        if (isSnow(topState)) {
            return Optional.of(new Surface(
                    topPos,
                    topY * LAYERS_PER_BLOCK + layers(topState),
                    true));
        }
        return Optional.of(new Surface(
                topPos,
                (topY + 1) * LAYERS_PER_BLOCK,
                false));
    }

    public static Optional<BlockPos> addOneAtSurface(ServerLevel level, Surface surface, int maximumSearchBlocks) {
        java.util.Objects.requireNonNull(surface, "surface");
        if (surface.snow()) {
            // The target is worked out before the change: the top itself while it is partial,
            // otherwise the block above where a new layer would start.
            Optional<BlockPos> target = resolveTopForUncappedAddition(level, surface.anchor(), maximumSearchBlocks)
                    .map(top -> layers(level.getBlockState(top)) < LAYERS_PER_BLOCK ? top : top.above());
            MutationResult result = addLayers(
                    level,
                    surface.anchor(),
                    1,
                    -1,
                    maximumSearchBlocks);
            // The precomputed target is returned only when the single layer was actually added.
            return result.addedLayers() == 1 ? target : Optional.empty();
        }

        BlockPos ground = surface.anchor();
        BlockState groundState = level.getBlockState(ground);
        // TFC's pile placement is tried on the ground block itself first, and success is judged by
        // whether snow is there afterwards.
        if (SnowPileBlock.canPlaceSnowPile(level, ground, groundState)) {
            SnowPileBlock.placeSnowPile(level, ground, groundState, false);
            BlockState placed = level.getBlockState(ground);
            if (isSnow(placed)) {
                return Optional.of(ground);
            }
            return Optional.empty();
        }

        // Otherwise a single-layer snow block goes on loaded air above the ground, and only where
        // it can survive.
        BlockPos above = ground.above();
        BlockState snow = Blocks.SNOW.defaultBlockState();
        if (!inBuildHeight(level, above)
                || !isLoaded(level, above)
                || !level.getBlockState(above).isAir()
                || !snow.canSurvive(level, above)) {
            return Optional.empty();
        }
        if (level.setBlock(above, snow, BLOCK_UPDATE_FLAGS)) {
            return Optional.of(above);
        }
        return Optional.empty();
    }

    public static int layers(BlockState state) {
        // Snow states without a LAYERS property count as zero layers.
        return state.hasProperty(SnowLayerBlock.LAYERS) ? state.getValue(SnowLayerBlock.LAYERS) : 0;
    }

    public static boolean isSnow(BlockState state) {
        return WeatherHelpers.isSnow(state);
    }

    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        // getChunkNow returns only a chunk that is already loaded, so this never triggers loading;
        // >> 4 turns block coordinates into chunk coordinates.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Walks down, then up, from the anchor's column and stops as soon as the
     * logical depth exceeds the limit. Empty means the anchor is unloaded or
     * neither the anchor nor the block below it is snow.
     */
    public static Optional<DepthView> depthUpTo(ServerLevel level, BlockPos anchor, int logicalLayerLimit) {
        // The limit is restricted to 0 through 2048.
        if (logicalLayerLimit < 0 || logicalLayerLimit > 2048) {
            throw new IllegalArgumentException("logicalLayerLimit must be a finite configured cap");
        }
        if (!isLoaded(level, anchor)) {
            return Optional.empty();
        }

        BlockPos member = anchor.immutable();
        if (!isSnow(level.getBlockState(member))) {
            BlockPos below = member.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                return Optional.empty();
            }
            member = below;
        }

        BlockPos base = member;
        BlockPos top = member;
        int depth = layers(level.getBlockState(member));
        boolean bottomComplete = false;
        boolean topComplete = false;

        // Both walks stop once depth passes the limit. Example: limit 16, an 8-layer member on one
        // full block over ground reaches 16, finds ground and air, and returns a complete view
        // with atOrAboveLimit true, which addLayers refuses.
        while (depth <= logicalLayerLimit) {
            BlockPos below = base.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                bottomComplete = true;
                break;
            }
            base = below;
            depth += layers(level.getBlockState(base));
        }
        if (depth > logicalLayerLimit) {
            // Already clearly over the cap; do not waste the walk above.
            return Optional.of(new DepthView(base, top, depth, false, true));
        }
        while (depth <= logicalLayerLimit) {
            BlockPos above = top.above();
            if (!inBuildHeight(level, above) || !isSnow(level.getBlockState(above))) {
                topComplete = true;
                break;
            }
            top = above;
            depth += layers(level.getBlockState(top));
        }

        BlockPos basePos = base.immutable();
        BlockPos topPos = top.immutable();
        boolean complete = bottomComplete && topComplete;
        return Optional.of(new DepthView(basePos, topPos, depth, complete, depth >= logicalLayerLimit));
    }

    public static Optional<BlockPos> surfaceSnowTop(ServerLevel level, int x, int z) {
        BlockPos loadProbe = new BlockPos(x, level.getMinBuildHeight(), z);
        if (!isLoaded(level, loadProbe)) {
            return Optional.empty();
        }

        int topY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // The heightmap top block is returned only when it is snow; any other surface yields
        // empty.
        if (topY < level.getMinBuildHeight() || topY >= level.getMaxBuildHeight()) {
            return Optional.empty();
        }
        BlockPos top = new BlockPos(x, topY, z);
        return isSnow(level.getBlockState(top)) ? Optional.of(top) : Optional.empty();
    }

    public static Optional<BlockPos> connectedSurfaceSnowTop(ServerLevel level, BlockPos anchor, int maximumSearchBlocks) {
        java.util.Objects.requireNonNull(level, "level");
        java.util.Objects.requireNonNull(anchor, "anchor");
        validateSearchBound(maximumSearchBlocks);
        if (!isLoaded(level, anchor)) {
            return Optional.empty();
        }

        BlockPos member = anchor.immutable();
        if (!isSnow(level.getBlockState(member))) {
            BlockPos below = member.below();
            if (!inBuildHeight(level, below) || !isSnow(level.getBlockState(below))) {
                return Optional.empty();
            }
            member = below;
        }

        Optional<BlockPos> surface = surfaceSnowTop(level, member.getX(), member.getZ());
        if (surface.isEmpty()) {
            return Optional.empty();
        }
        // Counts the blocks from the member up to the surface top inclusive: member at y 60 and
        // surface at y 62 gives 3, so a bound of 2 returns empty.
        int blocksAboveMember = surface.get().getY() - member.getY() + 1;
        if (blocksAboveMember < 1 || blocksAboveMember > maximumSearchBlocks) {
            return Optional.empty();
        }
        BlockPos cursor = member;
        // Every block between member and surface must be snow, so an air gap or other block in the
        // stack means the member's column is not the surface column.
        for (int checked = 0; checked < blocksAboveMember; checked++) {
            if (!inBuildHeight(level, cursor) || !isSnow(level.getBlockState(cursor))) {
                return Optional.empty();
            }
            cursor = cursor.above();
        }
        return Optional.of(surface.get());
    }

    /**
     * Prefers the top of a surface-connected column; otherwise falls back to
     * the top of a column that the bounded search sees completely.
     */
    private static Optional<BlockPos> resolveTopForUncappedAddition(
            ServerLevel level,
            BlockPos anchor,
            int maximumSearchBlocks
    ) {
        // Unlike inspect, this requires the anchor itself to be snow and never steps down to the
        // block below.
        if (!isSnow(level.getBlockState(anchor))) {
            return Optional.empty();
        }
        Optional<BlockPos> surface = connectedSurfaceSnowTop(level, anchor, maximumSearchBlocks);
        if (surface.isPresent()) {
            return surface;
        }
        Optional<View> bounded = inspect(level, anchor, maximumSearchBlocks);
        return bounded.isPresent() && bounded.get().complete()
                ? Optional.of(bounded.get().top())
                : Optional.empty();
    }

    private static boolean removeOneAt(ServerLevel level, BlockPos top) {
        BlockState before = level.getBlockState(top);
        if (!isSnow(before)) {
            return false;
        }
        // Make sure the state is registered before the helper changes it to
        // AIR or to a reduced layer count.
        SnowPoiIntegrity.ensureStateRegistered(level, top, before);
        SnowPileBlock.removePileOrSnow(level, top, before);
        // Success is judged by whether the state at the top changed.
        return !level.getBlockState(top).equals(before);
    }

    private static boolean inBuildHeight(ServerLevel level, BlockPos pos) {
        // The minimum is inclusive and the maximum exclusive.
        return pos.getY() >= level.getMinBuildHeight() && pos.getY() < level.getMaxBuildHeight();
    }

    private static void validateSearchBound(int maximumSearchBlocks) {
        // Search bounds must lie between 1 and 64 inclusive.
        if (maximumSearchBlocks < 1 || maximumSearchBlocks > 64) {
            throw new IllegalArgumentException("maximumSearchBlocks must be in [1, 64]");
        }
    }

    public record View(BlockPos base, BlockPos top, int logicalDepth, boolean complete, int blockCount) {
    }

    /**
     * atOrAboveLimit is true when depth equals the limit as well as when it exceeds it.
     */
    public record DepthView(BlockPos base, BlockPos top, int logicalDepth, boolean complete, boolean atOrAboveLimit) {
    }

    /**
     * surfaceHeightInLayers counts from y 0 in layers: the top of the snow when snow is true,
     * otherwise the top face of the surface block.
     */
    public record Surface(BlockPos anchor, int surfaceHeightInLayers, boolean snow) {
    }

    public record MutationResult(int addedLayers, int remainingLayers, boolean completed) {
        /**
         * A zero remainder counts as completed, so a request for no layers succeeds without
         * touching the level.
         */
        static MutationResult none(int remaining) {
            return new MutationResult(0, remaining, remaining == 0);
        }
    }
}
