// Stand-in for the host's net.dries007.tfc.util.tracker.WeatherHelpers: precipitation from the climate model, and snow
// that falls, spreads and melts on chunk ticks. The private helpers carry the names and signatures the mod's
// WeatherHelpers mixins target.
package net.dries007.tfc.util.tracker;

import net.dries007.tfc.common.blocks.IcePileBlock;
import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class WeatherHelpers {
    /** Rainfall (mm) at and above which any positive global rain precipitates. */
    public static final float FULL_RAINFALL = 500f;
    /** On a chunk tick with snowfall, one chance in this many to add a layer (or to melt one when warm). */
    public static final int SNOW_CHANCE = 80;
    /** Where snow settles on a block that overhangs air, one chance in this many that an icicle hangs beneath it. */
    public static final int ICICLE_CHANCE = 10;
    /** A chunk whose last random tick lies this many ticks back or more is caught up, one sample per this many ticks. */
    public static final long TICKS_PER_CATCH_UP_SAMPLE = 1_000L;
    public static final int MAX_CATCH_UP_SAMPLES = 64;
    /** Layers one precipitating catch-up sample adds when cold, or one dry sample melts when warm. */
    public static final float LAYERS_PER_CATCH_UP_SAMPLE = 4f;
    /** Catch-up never grows a chunk's snow beyond this many layers. */
    public static final int MAX_CATCH_UP_SNOW_LAYERS = 256;

    private static int surfaceSequence;

    /** The global rain level above which a place with this rainfall precipitates: 1 (never) when dry, 0 when wet. */
    private static float rainThreshold(float rainfall) {
        return Math.clamp(1f - rainfall / FULL_RAINFALL, 0f, 1f);
    }

    public static boolean isPrecipitating(float rain, float rainfall) {
        return rain > rainThreshold(rainfall);
    }

    /** 0 at the threshold, rising to 1 at full global rain. */
    public static float calculateRealRainIntensity(float rain, float rainfall) {
        final float threshold = rainThreshold(rainfall);
        if (threshold >= 1f || rain <= threshold) {
            return 0f;
        }
        return Math.clamp((rain - threshold) / (1f - threshold), 0f, 1f);
    }

    /** What falls at a position now: nothing, rain or snow; the given (biome) value where the model has no rain. */
    public static Biome.Precipitation getPrecipitationAt(Level level, BlockPos pos, Biome.Precipitation original) {
        final ClimateModel model = Climate.get(level);
        if (!model.supportsRain()) {
            return original;
        }
        if (!WorldTracker.get(level).isWeatherEnabled()) {
            return Biome.Precipitation.NONE;
        }
        final ICalendar calendar = Calendars.get(level);
        final long calendarTick = calendar.getCalendarTicks();
        final int daysInMonth = calendar.getCalendarDaysInMonth();
        if (!isPrecipitating(model.getRain(calendarTick), model.getInstantRainfall(level, pos, calendarTick, daysInMonth))) {
            return Biome.Precipitation.NONE;
        }
        return model.getInstantTemperature(level, pos, calendarTick, daysInMonth) > 0f
                ? Biome.Precipitation.RAIN
                : Biome.Precipitation.SNOW;
    }

    public static boolean isSnow(BlockState state) {
        return state.is(Blocks.SNOW) || state.is(TFCBlocks.SNOW_PILE.get());
    }

    /**
     * Host side: called for each ticking chunk on each server tick. Picks one column; where it snows adds a layer
     * (or freezes water) by chance, where it is warm melts a layer by chance.
     */
    public static void onTickChunk(ServerLevel level, ChunkAccess chunk) {
        final ClimateModel model = Climate.get(level);
        if (!model.supportsRain()) {
            return;
        }
        final RandomSource random = level.getRandom();
        final long calendarTick = Calendars.SERVER.getCalendarTicks();
        final int daysInMonth = Calendars.SERVER.getCalendarDaysInMonth();
        final BlockPos snowPlacementSurfacePos = getSequentialSurfacePos(level, chunk.getPos(), chunk, ChunkData.get(chunk), false);
        final float temperature = model.getInstantTemperature(level, snowPlacementSurfacePos, calendarTick, daysInMonth);
        final float rain = model.getRain(calendarTick);
        final float rainfall = model.getInstantRainfall(level, snowPlacementSurfacePos, calendarTick, daysInMonth);
        final boolean precipitating = WorldTracker.get(level).isWeatherEnabled() && isPrecipitating(rain, rainfall);
        if (temperature <= 0f) {
            if (precipitating && random.nextInt(SNOW_CHANCE) == 0) {
                handleSnowAccumulation(level, snowPlacementSurfacePos);
            }
        } else if (random.nextInt(SNOW_CHANCE) == 0) {
            removeSnowAt(level, snowPlacementSurfacePos.below());
        }
    }

    /**
     * Host side: replays the weather a loaded chunk missed since its last random tick (sampled from the climate
     * model), then marks the chunk as caught up. A chunk never ticked before is only marked.
     */
    public static void tickCatchUp(ServerLevel level) {
        final ClimateModel model = Climate.get(level);
        final long now = Calendars.SERVER.getTicks();
        final long calendarNow = Calendars.SERVER.getCalendarTicks();
        final int daysInMonth = Calendars.SERVER.getCalendarDaysInMonth();
        for (ChunkHolder holder : level.getChunkSource().chunkMap.getChunks()) {
            final LevelChunk chunk = holder.getTickingChunk();
            if (chunk == null) {
                continue;
            }
            final ChunkData data = ChunkData.get(chunk);
            final long lastRandomTick = data.getLastRandomTick();
            final long elapsed = now - lastRandomTick;
            final boolean neverTicked = lastRandomTick == Integer.MIN_VALUE;
            if (!neverTicked && (elapsed < TICKS_PER_CATCH_UP_SAMPLE || !model.supportsRain())) {
                continue;
            }
            // Each chunk taken in starts at its first surface position and ends with its last random tick set.
            final ChunkPos chunkPos = chunk.getPos();
            final BlockPos snowPlacementSurfacePos = getSequentialSurfacePos(level, chunkPos, chunk, data, true);
            if (neverTicked) {
                data.setLastRandomTick(chunk, now);
                continue;
            }
            final int samples = (int) Math.min(elapsed / TICKS_PER_CATCH_UP_SAMPLE, MAX_CATCH_UP_SAMPLES);
            float layers = 0f;
            for (int sample = 0; sample < samples; sample++) {
                final long calendarTick = calendarNow - elapsed + elapsed * sample / samples;
                final float estimatedTemperature = model.getInstantTemperature(level, snowPlacementSurfacePos, calendarTick, daysInMonth);
                final float rain = model.getRain(calendarTick);
                final float rainfall = model.getInstantRainfall(level, snowPlacementSurfacePos, calendarTick, daysInMonth);
                if (WorldTracker.get(level).isWeatherEnabled() && isPrecipitating(rain, rainfall)) {
                    layers += LAYERS_PER_CATCH_UP_SAMPLE * Mth.clampedMap(estimatedTemperature, 0f, -5f, 0f, 1f);
                } else {
                    layers -= LAYERS_PER_CATCH_UP_SAMPLE * Mth.clampedMap(estimatedTemperature, 0f, 10f, 0f, 1f);
                }
            }
            final int existing = countExistingSnowInChunk(level, chunkPos);
            final int netChangeInSnow = Math.max(Math.min(Math.round(layers), MAX_CATCH_UP_SNOW_LAYERS - existing), -existing);
            for (int i = 0; i < netChangeInSnow; i++) {
                handleSnowAccumulation(level, getSequentialSurfacePos(level, chunkPos, chunk, data, true));
            }
            for (int i = 0; i < -netChangeInSnow; i++) {
                removeSnowAt(level, getSequentialSurfacePos(level, chunkPos, chunk, data, true).below());
            }
            data.setLastRandomTick(chunk, now);
        }
    }

    /**
     * The next column of the chunk in a fixed order that visits all 256 columns, as the position just above its
     * highest non-air block.
     */
    private static BlockPos getSequentialSurfacePos(ServerLevel level, ChunkPos chunkPos, ChunkAccess chunk, ChunkData data, boolean immortal) {
        surfaceSequence = (surfaceSequence + 149) & 255;
        final int x = chunkPos.getMinBlockX() + (surfaceSequence & 15);
        final int z = chunkPos.getMinBlockZ() + (surfaceSequence >> 4);
        return new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
    }

    /** Snow layers lying on top of the chunk's columns. */
    private static int countExistingSnowInChunk(ServerLevel level, ChunkPos chunkPos) {
        int count = 0;
        for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
            for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                final BlockState top = level.getBlockState(new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z));
                if (isSnow(top)) {
                    count += top.getValue(SnowLayerBlock.LAYERS);
                }
            }
        }
        return count;
    }

    /**
     * Snow falling on the surface position: water below freezes, anything else gets snow, and an icicle may hang under
     * the block it lies on.
     */
    private static void handleSnowAccumulation(ServerLevel level, BlockPos pos) {
        final BlockPos below = pos.below();
        final BlockState belowState = level.getBlockState(below);
        if (belowState.is(Blocks.WATER)) {
            IcePileBlock.placeIcePileOrIce(level, below, belowState, false);
            return;
        }
        placeSnowOrSnowPile(level, pos);
        final BlockPos hanging = below.below();
        if (level.getRandom().nextInt(ICICLE_CHANCE) == 0 && level.getBlockState(hanging).isAir()) {
            level.setBlock(hanging, TFCBlocks.ICICLE.get().defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean placeSnowOrSnowPile(ServerLevel level, BlockPos pos) {
        final BlockPos target = findOptimalSnowLocation(level, pos, level.getBlockState(pos));
        return placeSnowOrSnowPileAt(level, target, level.getBlockState(target));
    }

    /**
     * Where snow falling at the surface position settles: on the snow or the pileable block it lands on, or moved
     * to a horizontal neighbour whose snow lies lower, so that snow evens out.
     */
    private static BlockPos findOptimalSnowLocation(ServerLevel level, BlockPos pos, BlockState state) {
        BlockPos best = snowTarget(level, pos, state);
        if (best == null) {
            return pos;
        }
        int bestHeight = snowHeight(best, level.getBlockState(best));
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            final BlockPos neighbour = pos.relative(direction);
            final BlockPos target = snowTarget(level, neighbour, level.getBlockState(neighbour));
            if (target != null) {
                final int height = snowHeight(target, level.getBlockState(target));
                if (height < bestHeight) {
                    best = target;
                    bestHeight = height;
                }
            }
        }
        return best;
    }

    /** The block snow would go into for a column around this position, or null when snow cannot lie there. */
    private static BlockPos snowTarget(ServerLevel level, BlockPos pos, BlockState state) {
        if (isSnow(state) || SnowPileBlock.canPlaceSnowPile(level, pos, state)) {
            return pos;
        }
        if (!state.isAir()) {
            return null;
        }
        final BlockPos below = pos.below();
        final BlockState belowState = level.getBlockState(below);
        if (isSnow(belowState) || SnowPileBlock.canPlaceSnowPile(level, below, belowState)) {
            return below;
        }
        return Blocks.SNOW.defaultBlockState().canSurvive(level, pos) ? pos : null;
    }

    /** Height of the snow surface in eighths of a block. */
    private static int snowHeight(BlockPos pos, BlockState state) {
        return pos.getY() * 8 + (isSnow(state) ? state.getValue(SnowLayerBlock.LAYERS) : 0);
    }

    /** Adds a layer to snow, piles snow onto a pileable block, or starts a snow layer on air. */
    private static boolean placeSnowOrSnowPileAt(ServerLevel level, BlockPos pos, BlockState state) {
        if (isSnow(state)) {
            final int layers = state.getValue(SnowLayerBlock.LAYERS);
            if (layers >= SnowLayerBlock.MAX_HEIGHT) {
                return false;
            }
            level.setBlock(pos, state.setValue(SnowLayerBlock.LAYERS, layers + 1), Block.UPDATE_ALL);
            return true;
        }
        if (SnowPileBlock.canPlaceSnowPile(level, pos, state)) {
            SnowPileBlock.placeSnowPile(level, pos, state, false);
            return true;
        }
        final BlockState snow = Blocks.SNOW.defaultBlockState();
        if (state.isAir() && snow.canSurvive(level, pos)) {
            level.setBlock(pos, snow, Block.UPDATE_ALL);
            return true;
        }
        return false;
    }

    /** Melts one layer of the snow (or snow pile) at the position. */
    private static void removeSnowAt(ServerLevel level, BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        if (isSnow(state)) {
            SnowPileBlock.removePileOrSnow(level, pos, state);
        }
    }

    private WeatherHelpers() {
    }
}
