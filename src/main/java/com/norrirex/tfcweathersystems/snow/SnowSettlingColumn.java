/*
 * Describes a vertical run of stacked snow (vanilla snow layers, TFC snow piles and full snow
 * blocks) and builds one by scanning blocks through a caller-supplied Reader. scan picks an anchor
 * at the start position or, if that is air, one block below it. It then grows the run downward and
 * then upward. It gives up with null on any unreadable block, unrecognised snow-like neighbour or
 * run longer than the limit. The result records the edge positions, the floor height, the summed
 * layer count and whether the column may be edited layer by layer.
 */
package com.norrirex.tfcweathersystems.snow;

import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public record SnowSettlingColumn(
	BlockPos bottom,
	BlockPos top,
	int baseY,
	int totalLayers,
	BlockState topState,
	boolean editable
)
{
	/**
	 * Counts only blocks with a LAYERS property that are vanilla snow or the TFC snow pile; other
	 * blocks with layers are not layer snow here.
	 */
	public static boolean isLayerSnow(@Nullable BlockState state)
	{
		return state != null
			&& state.hasProperty(SnowLayerBlock.LAYERS)
			&& (state.is(net.minecraft.world.level.block.Blocks.SNOW) || state.is(TFCBlocks.SNOW_PILE.get()));
	}

	/**
	 * Snow blocks count as segments but are not layer snow, so a column containing one is never
	 * reported as editable.
	 */
	public static boolean isSnowSegment(@Nullable BlockState state)
	{
		return isLayerSnow(state)
			|| (state != null && state.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK));
	}

	@FunctionalInterface
	public interface Reader
	{
		/**
		 * Returning null means the position could not be read; scan treats that as a reason to
		 * give up rather than as a boundary.
		 */
		@Nullable BlockState read(BlockPos position);
	}

	@SuppressWarnings("deprecation")
	@Nullable
	public static BlockState readLoaded(ServerLevel level, BlockPos position)
	{
		// A position is readable only inside build height and in a chunk already loaded; shifting
		// right by 4 turns block coordinates into chunk coordinates, so x = 37 lies in chunk 2.
		return level.isOutsideBuildHeight(position)
			|| level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) == null
				? null : level.getBlockState(position);
	}

	public static boolean hasLoadedHorizontalNeighbors(ServerLevel level, BlockPos position)
	{
		if (level.isOutsideBuildHeight(position))
		{
			return false;
		}
		// Covers the chunks touched by the 3x3 block square around the position; x = 15 needs
		// chunks 0 and 1, and the arithmetic shift floors negatives, so x = 0 needs chunks -1 and
		// 0.
		for (int chunkX = (position.getX() - 1) >> 4; chunkX <= (position.getX() + 1) >> 4; chunkX++)
		{
			for (int chunkZ = (position.getZ() - 1) >> 4; chunkZ <= (position.getZ() + 1) >> 4; chunkZ++)
			{
				if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
				{
					return false;
				}
			}
		}
		return true;
	}

	@Nullable
	public static SnowSettlingColumn scan(ServerLevel level, BlockPos start, int maximumSegments, Reader reader)
	{
		if (maximumSegments < 1 || level.isOutsideBuildHeight(start))
		{
			return null;
		}
		BlockPos anchor = start.immutable();
		BlockState anchorState = reader.read(anchor);
		if (anchorState == null)
		{
			return null;
		}

		// A start in the air just above a snow surface is accepted by stepping one block down; any
		// other non-snow start is rejected.
		if (!isSnowSegment(anchorState))
		{
			if (!anchorState.isAir())
			{
				return null;
			}
			anchor = anchor.below();
			if (level.isOutsideBuildHeight(anchor))
			{
				return null;
			}
			anchorState = reader.read(anchor);
			if (!isSnowSegment(anchorState))
			{
				return null;
			}
		}

		int segments = 1;
		int layers = layers(anchorState);
		boolean editable = editableSegment(level, anchor, anchorState);
		BlockPos bottom = anchor;
		BlockPos top = anchor;
		BlockState topState = anchorState;

		// Expand downward from the first snow segment until the contiguous run ends.
		while (true)
		{
			// Reaching the bottom of the world means no floor exists, so the whole scan fails
			// instead of ending the column.
			BlockPos next = bottom.below();
			if (level.isOutsideBuildHeight(next))
			{
				return null;
			}
			BlockState state = reader.read(next);
			if (state == null)
			{
				return null;
			}
			if (!isSnowSegment(state))
			{
				// A snow-like block that is not one of the three known segment types aborts the
				// scan instead of ending the column there.
				if (isUnknownSnowAdjacent(state))
				{
					return null;
				}
				break;
			}
			if (segments >= maximumSegments)
			{
				return null;
			}
			segments++;
			layers += layers(state);
			editable &= editableSegment(level, next, state);
			// Segments below the anchor stay under the top, so each must be a full 8-layer stack
			// for the column to be editable.
			editable &= !isLayerSnow(state) || state.getValue(SnowLayerBlock.LAYERS) == 8;
			bottom = next;
		}

		// Expand upward from the first snow segment; every segment below the top must be full.
		while (true)
		{
			BlockPos above = top.above();
			if (level.isOutsideBuildHeight(above))
			{
				break;
			}
			BlockState state = reader.read(above);
			if (state == null)
			{
				return null;
			}
			if (!isSnowSegment(state))
			{
				if (isUnknownSnowAdjacent(state))
				{
					return null;
				}
				break;
			}
			if (segments >= maximumSegments)
			{
				return null;
			}
			segments++;
			layers += layers(state);
			editable &= editableSegment(level, above, state);
			// Adding a segment above turns the previous top into an inner segment, which must then
			// be full; the anchor is checked here only when something sits on it.
			editable &= !isLayerSnow(topState) || topState.getValue(SnowLayerBlock.LAYERS) == 8;
			top = above;
			topState = state;
		}

		// baseY is the height of the floor block under the column; totalLayers counts 8 per snow
		// block plus the layers of the rest, e.g. snow block, full layer and 3 layers give 19.
		return new SnowSettlingColumn(bottom, top, bottom.getY() - 1, layers, topState, editable);
	}

	private static int layers(BlockState state)
	{
		return state.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK) ? 8
			: state.getValue(SnowLayerBlock.LAYERS);
	}

	private static boolean isUnknownSnowAdjacent(BlockState state)
	{
		return state.getBlock() instanceof SnowLayerBlock || state.is(BlockTags.SNOW);
	}

	private static boolean editableSegment(ServerLevel level, BlockPos position, BlockState state)
	{
		if (!isLayerSnow(state))
		{
			return false;
		}
		// Snow piles need a TFC pile block entity with an internal state. Plain snow must not have one.
		if (state.is(TFCBlocks.SNOW_PILE.get()))
		{
			return level.getBlockEntity(position) instanceof PileBlockEntity pile && pile.getInternalState() != null;
		}
		// Vanilla snow is editable only if neither its state nor the level reports a block entity
		// at the position.
		return !state.hasBlockEntity() && level.getBlockEntity(position) == null;
	}

	/** Whether the state is a snow layer that may be edited in place. */
	public static boolean isEditableLayer(ServerLevel level, BlockPos position, BlockState state)
	{
		return isLayerSnow(state) && editableSegment(level, position, state);
	}
}
