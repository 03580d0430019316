/*
 * Builds, over several ticks, a grid of per-cell open-face masks for the air around the camera's
 * eye block, using a limited number of block reads per tick. tick decides whether to start a new
 * scan: on a level or settings change, when the camera moves, when the radius can grow, or when
 * blocks were invalidated. It then advances the pending FogAirGrid with sample as its cell reader,
 * and a finished scan replaces complete and bumps generation. invalidate and invalidateChunk only
 * record dirty columns, which the next scan snapshots. Per-column roof state in skyBlocked and
 * columnStarted is reallocated with each new scan.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.dries007.tfc.common.blocks.wood.ILeavesBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Gradually scans the air enclosure around the camera and rescans after movement or block invalidation. */
public final class FogEnclosureCache {
    /**
     * The order fixes each face's bit in an open mask: EAST 1, WEST 2, UP 4, DOWN 8, SOUTH 16,
     * NORTH 32; sample adds bit 64 for cells open to the sky.
     */
    private static final Direction[] FACES = {
        Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN, Direction.SOUTH, Direction.NORTH
    };
    /**
     * Cap on cell visits handed to each advance call, separate from the block-read budget.
     */
    private static final int VISITS_PER_TICK = 32768;

    /**
     * Scan in progress, or null when none is running; complete holds the last finished grid, which
     * callers read.
     */
    private FogAirGrid pending;
    private FogAirGrid complete;
    private ClientLevel level;
    private BlockPos center;
    private boolean dirty;
    /**
     * Bumped when complete is dropped or replaced and on clear, so readers can compare it to spot
     * new data.
     */
    private long generation;
    private int lastReads;
    /**
     * Radius of the current scan, which stays below configuredRadius while the first small scan
     * runs.
     */
    private int radius;
    private int configuredRadius;
    private int penetration;
    /**
     * Per-column arrays of (2*radius+1)^2 entries, indexed as in sample; columnStarted marks
     * columns whose roof scan has already run.
     */
    private boolean[] skyBlocked;
    private boolean[] columnStarted;
    private int blockReads;
    /**
     * Packed columnKey values that the next replacement grid is told not to reuse.
     */
    private final Set<Long> dirtyColumns = new HashSet<>();
    /**
     * Open-face masks keyed by BlockState identity, kept only for blocks without a dynamic shape.
     */
    private final IdentityHashMap<BlockState, Integer> faceCache = new IdentityHashMap<>();

    public void tick() {
        tick(new FogWorkBudget(ClientVisualSettings.fogBlockReadBudget, 0));
    }

    public void tick(FogWorkBudget budget) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or camera every cached grid is dropped.
        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            clear();
            return;
        }

        BlockPos requested = BlockPos.containing(minecraft.getCameraEntity().getEyePosition());
        int requestedRadius = ClientVisualSettings.fogEnclosureRadius;
        int requestedPenetration = ClientVisualSettings.fogEntrancePenetration;
        // A reset rebuilds the state tied to the level or settings; far means the eye has left the
        // scanned cube.
        boolean reset = level != minecraft.level
            || center == null
            || configuredRadius != requestedRadius
            || penetration != requestedPenetration;
        boolean far = center != null && (Math.abs((long) requested.getX() - center.getX()) > radius
            || Math.abs((long) requested.getY() - center.getY()) > radius
            || Math.abs((long) requested.getZ() - center.getZ()) > radius);
        // The first scan uses at most radius 8, and once it completes a second scan at the
        // configured radius starts with it as the previous grid; a configured 24 gives an 8 scan,
        // then a 24 scan.
        boolean grow = !reset && pending == null && complete != null && radius < requestedRadius;
        // With no scan pending, a move of more than 4 blocks on any axis also restarts the scan
        // around the new eye; while a scan is pending, only a reset or a far move restarts it.
        if (reset || far || grow || (pending == null && (Math.abs(requested.getX() - center.getX()) > 4
            || Math.abs(requested.getY() - center.getY()) > 4
            || Math.abs(requested.getZ() - center.getZ()) > 4))) {
            // The old grid survives a settings change or a short move, and is dropped when the
            // level changes or the eye leaves its cube.
            if (level != minecraft.level || center == null
                || Math.abs(requested.getX() - center.getX()) > radius
                || Math.abs(requested.getY() - center.getY()) > radius
                || Math.abs(requested.getZ() - center.getZ()) > radius) {
                complete = null;
                generation++;
            }
            level = minecraft.level;
            center = requested;
            configuredRadius = requestedRadius;
            radius = complete == null ? Math.min(8, requestedRadius) : requestedRadius;
            penetration = requestedPenetration;
            // Dirty columns are discarded only on reset; otherwise replacement consumes them.
            if (reset) {
                faceCache.clear();
                dirtyColumns.clear();
            }
            pending = replacement();
            // The column arrays must be sized after radius is set, because sample indexes them by
            // it.
            resetColumns();
            dirty = false;
        } else if (pending == null && dirty) {
            pending = replacement();
            resetColumns();
            dirty = false;
        }

        lastReads = 0;
        blockReads = 0;
        if (pending != null) {
            // A separate budget counts this tick's reads, so exactly those are charged to the
            // caller's budget afterwards.
            FogWorkBudget reads = new FogWorkBudget(budget.remainingBlocks(), 0);
            FogAirGrid.Work work = pending.advance((x, y, z) -> sample(x, y, z, reads),
                reads.remainingBlocks(), VISITS_PER_TICK, budget::hasTime);
            budget.accountBlocks(reads.blocks());
            lastReads = blockReads;
            if (work.ready()) {
                complete = pending;
                pending = null;
                generation++;
            }
        }
    }

    /**
     * Acts only when the block lies within radius+1 of the center on every axis, marking its
     * column and the eight horizontal neighbours; the rescan is flagged, not started.
     */
    public void invalidate(BlockPos position) {
        if (center != null && Math.abs(position.getX() - center.getX()) <= radius + 1
            && Math.abs(position.getY() - center.getY()) <= radius + 1
            && Math.abs(position.getZ() - center.getZ()) <= radius + 1) {
            dirty = true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    dirtyColumns.add(columnKey(position.getX() + dx, position.getZ() + dz));
                }
            }
        }
    }

    /**
     * Acts when the chunk's 16-block span overlaps the scanned square on both axes, then marks its
     * columns plus a one-block border, 18 by 18 keys; chunkX 2 covers x 31 to 48.
     */
    public void invalidateChunk(int chunkX, int chunkZ) {
        if (center != null
            && (chunkX << 4) <= center.getX() + radius
            && ((chunkX << 4) + 15) >= center.getX() - radius
            && (chunkZ << 4) <= center.getZ() + radius
            && ((chunkZ << 4) + 15) >= center.getZ() - radius) {
            dirty = true;
            for (int dx = -1; dx <= 16; dx++) {
                for (int dz = -1; dz <= 16; dz++) {
                    dirtyColumns.add(columnKey((chunkX << 4) + dx, (chunkZ << 4) + dz));
                }
            }
        }
    }

    public FogAirGrid complete() {
        return complete;
    }

    public long generation() {
        return generation;
    }

    public int lastReads() {
        return lastReads;
    }

    public void clear() {
        pending = null;
        complete = null;
        level = null;
        center = null;
        dirty = false;
        lastReads = 0;
        skyBlocked = null;
        columnStarted = null;
        dirtyColumns.clear();
        faceCache.clear();
        generation++;
    }

    /**
     * Returns a cell's open mask, or 0 when y is outside build height or the chunk is not already
     * loaded as full; it returns -1 without reading when the budget cannot cover this cell's worst
     * case.
     */
    private int sample(int x, int y, int z, FogWorkBudget budget) {
        if (level == null || level.isOutsideBuildHeight(y)) {
            return 0;
        }

        LevelChunk chunk = level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return 0;
        }
        int size = radius * 2 + 1;
        // x and z must lie within center±radius; with radius 8 (size 17) and center x 100, z 50,
        // the cell x 95, z 52 gives 3 + 17*10 = 173.
        int column = (x - (center.getX() - radius)) + size * (z - (center.getZ() - radius));
        // 132 covers a first cell's worst case: its own read, a snow check below it, and up to 64
        // roof reads each with a snow check, 130 in all; later cells need at most 2. This keeps
        // read from throwing.
        if (budget.remainingBlocks() < (columnStarted[column] ? 2 : 132)) {
            return -1;
        }
        BlockPos position = new BlockPos(x, y, z);
        BlockState state = read(chunk, position, budget);
        if (!columnStarted[column]) {
            columnStarted[column] = true;
            skyBlocked[column] = opaqueRoofAbove(chunk, x, y, z, budget);
        }
        boolean snowOnCanopy = false;
        if (state.getBlock() instanceof SnowLayerBlock) {
            snowOnCanopy = leaves(read(chunk, position.below(), budget));
        }
        // Air, leaves, snow resting on leaves, and open doors or trapdoors count as open on all
        // six faces (0x3F); closed doors and trapdoors count as fully closed, whatever their
        // shape.
        int open = state.isAir() || leaves(state) || snowOnCanopy || (state.getBlock() instanceof DoorBlock
            && state.getValue(DoorBlock.OPEN)) || (state.getBlock() instanceof TrapDoorBlock
            && state.getValue(TrapDoorBlock.OPEN)) ? 0x3F
            : state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock ? 0 : openFaces(state, position);
        // Once a column has a block with a closed UP or DOWN face, that cell and every cell below
        // it in that column count as sky-blocked. This relies on cells of a column being visited
        // top-down.
        skyBlocked[column] |= (open & 4) == 0 || (open & 8) == 0;
        // Bit 64 marks an open cell with no roof above it, and a fully closed cell never gets it;
        // an air cell in an unroofed column returns 127.
        return open | (open != 0 && !skyBlocked[column] ? 64 : 0);
    }

    /**
     * Every block lookup goes through here, so each one is charged to the budget and counted in
     * blockReads.
     */
    private BlockState read(LevelChunk chunk, BlockPos position, FogWorkBudget budget) {
        if (!budget.readBlock()) {
            throw new IllegalStateException("Fog roof classification exceeded reserved reads");
        }
        blockReads++;
        return chunk.getBlockState(position);
    }

    /**
     * Walks down from the column's MOTION_BLOCKING heightmap value toward y, skipping air, leaves
     * and snow resting on leaves, and reports a roof at the first block whose collision shape has
     * a full top or bottom face.
     */
    private boolean opaqueRoofAbove(LevelChunk chunk, int x, int y, int z, FogWorkBudget budget) {
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        int scanned = 0;
        while (top > y && scanned++ < 64) {
            BlockPos position = new BlockPos(x, top, z);
            BlockState state = read(chunk, position, budget);
            if (!state.isAir() && !leaves(state)
                && (!(state.getBlock() instanceof SnowLayerBlock) || !leaves(read(chunk, position.below(), budget)))) {
                VoxelShape shape = state.getCollisionShape(level, position);
                if (Block.isFaceFull(shape, Direction.UP) || Block.isFaceFull(shape, Direction.DOWN)) {
                    return true;
                }
            }
            top--;
        }
        // The result is also true when the 64-block limit runs out above y: with y 60 and a
        // heightmap of 200, rows 200 to 137 are read, and 136 > 60 counts as roofed.
        return top > y;
    }

    private void resetColumns() {
        int size = radius * 2 + 1;
        skyBlocked = new boolean[size * size];
        columnStarted = new boolean[size * size];
    }

    private FogAirGrid replacement() {
        // The dirty set is snapshotted and emptied, so invalidations that arrive during this scan
        // go to the next one.
        Set<Long> invalid = Set.copyOf(dirtyColumns);
        dirtyColumns.clear();
        // The grid's minimum corner is center minus radius; it also gets the previous complete
        // grid, which may be null, and a predicate that is false for each snapshotted dirty
        // column.
        return new FogAirGrid(radius, center.getX() - radius, center.getY() - radius,
            center.getZ() - radius, penetration, complete, (x, z) -> !invalid.contains(columnKey(x, z)));
    }

    private static long columnKey(int x, int z) {
        // x is masked to its low 32 bits so that a negative x cannot sign-extend over z; x -1, z 2
        // gives 0x00000002FFFFFFFF.
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    private int openFaces(BlockState state, BlockPos position) {
        boolean stable = !state.getBlock().hasDynamicShape();
        Integer cached = stable ? faceCache.get(state) : null;
        if (cached != null) {
            return cached;
        }
        VoxelShape shape = state.getCollisionShape(level, position);
        int open = 0;
        // A face bit is set when the collision shape does not fully cover that face; a bottom slab
        // gives 0x37, every bit except DOWN.
        for (int face = 0; face < FACES.length; face++) {
            if (!Block.isFaceFull(shape, FACES[face])) {
                open |= 1 << face;
            }
        }
        // The cache stops growing at 4096 states, and later states are computed on every call.
        if (stable && faceCache.size() < 4096) {
            faceCache.put(state, open);
        }
        return open;
    }

    /**
     * A block counts as leaves by tag, by the TFC leaves interface, or by the vanilla leaves
     * class.
     */
    private static boolean leaves(BlockState state) {
        return state.is(BlockTags.LEAVES)
            || state.getBlock() instanceof ILeavesBlock
            || state.getBlock() instanceof LeavesBlock;
    }

    public boolean hasWorkOrData() {
        return pending != null || complete != null;
    }
}
