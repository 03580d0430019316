/*
 * Keeps a camera-centered grid of cloud columns up to date a budgeted slice at a time. Each tick
 * it rebuilds or recenters the CloudColumnGrid when needed, then visits columns in the grid's
 * order, mixing front data from the weather view with cached terrain probes and base-climate
 * rainfall into each column's input. Terrain probes live in an access-ordered map keyed by column
 * and expire after 200 calendar ticks. generation rises whenever the grid is replaced, columns
 * change or the field is cleared, letting readers detect new data.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherReadView;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.fog.FogWorkBudget;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;

import java.util.LinkedHashMap;
import java.util.function.BiFunction;

import net.dries007.tfc.common.blocks.wood.ILeavesBlock;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec2;

public final class ClientCloudField {
    private CloudColumnGrid grid;
    /**
     * Held only for identity comparison with the client level, to spot a world change.
     */
    private Object level;
    private CloudSettings settings;
    private long generation, lastTick;
    /**
     * coarseTicks counts ticks spent on a grid coarser than 32 blocks before it is refined.
     */
    private int radius, coarseTicks;
    /**
     * Access order makes the first key the least recently used one, which the size cap evicts.
     */
    private final LinkedHashMap<Long, Terrain> terrain = new LinkedHashMap<>(512, 0.75F, true);

    /**
     * tick is the calendar tick of the probe, used to expire it after 200 ticks.
     */
    private record Terrain(int height, double bank, float rainfall, boolean precipitationAllowed, long tick) { }

    /** Refreshes a budgeted batch of cloud columns around the camera; clears the field when clouds are not requested. */
    public void tick(FogWorkBudget budget) {
        Minecraft client = Minecraft.getInstance();
        if (!CloudController.requested() || client.level == null || client.getCameraEntity() == null) {
            clear();
            return;
        }
        ClientWeatherReadView view = ClientWeatherState.INSTANCE.visualView();
        CloudSettings requested = ClientVisualSettings.clouds;
        BlockPos camera = client.getCameraEntity().blockPosition();
        int desired = Math.min(requested.horizonBlocks(), view.clouds().maximumHorizonBlocks());
        long tick = view.calendarTick();
        // A level change or a calendar jump of more than 2,400 ticks either way drops the probes
        // and the grid.
        boolean disrupted = level != client.level || Math.abs((double)tick - lastTick) > 2_400.0D;
        BaseClimateAccess climate = new BaseClimateAccess(Climate.get(client.level));
        // With a rain-capable base climate the tracker's weather flag gates natural rain and the
        // base global rain is used; otherwise the vanilla raining state and rain level are used.
        // The -1 value is never read, since historical rain needs the flag.
        boolean supplierGlobalOverride = climate.baseSupportsRain() ? WorldTracker.get(client.level).isWeatherEnabled()
                : client.level.isRaining();
        float global = supplierGlobalOverride ? (climate.baseSupportsRain() ? climate.baseGlobalRain(tick) :
                client.level.getRainLevel(1.0F)) : -1.0F;
        // Front-only input with no historical rain, used both to seed new grids and as each
        // column's starting input.
        BiFunction<Integer, Integer, CloudWeatherInput> coarse = (x, z) -> optical(view, requested, x, z, 0.0F);

        if (disrupted) { terrain.clear(); grid = null; }
        // A missing grid or a changed radius starts at a 256-block step seeded from fronts with
        // zero confidence; leaving the center region rebuilds at the same step, copying
        // overlapping columns.
        if (grid == null || radius != desired) {
            grid = new CloudColumnGrid(camera.getX(), camera.getZ(), desired, 256, null, coarse); generation++;
            coarseTicks = 0;
        } else if (!grid.containsCenter(camera.getX(), camera.getZ())) {
            grid = new CloudColumnGrid(camera.getX(), camera.getZ(), desired, grid.step(), grid, coarse); generation++;
        }
        level = client.level;
        radius = desired;
        lastTick = tick;
        if (!requested.equals(settings)) { settings = requested; terrain.clear(); }

        // coarseTicks only increments while the step is above 32, so refinement happens on the
        // third such tick, counting the one that built the grid; the fine grid inherits by
        // interpolating the coarse one.
        if (grid.step() > 32 && ++coarseTicks > 2 && budget.hasTime()) {
            CloudColumnGrid previous = grid;
            grid = new CloudColumnGrid(camera.getX(), camera.getZ(), desired, 32, null, previous::inputAtInteger); generation++;
        }
        int changed = 0;
        // At most 256 columns per tick, taken in the grid's own order, which
        // putChangedWithConfidence enforces.
        for (int visits = 0; visits < 256 && budget.hasTime(); visits++) {
            int index = grid.nextIndex(), x = grid.x(index), z = grid.z(index);
            CloudWeatherInput natural = coarse.apply(x, z);
            Terrain cached = terrain.get(key(x, z));
            // Probing is limited to the first 16 visits, to missing or stale entries, to when at
            // least 256 block reads remain, and to when the budget grants a climate sample.
            if ((cached == null || Math.abs((double)tick - cached.tick()) >= 200.0D) && visits < 16 &&
                    budget.remainingBlocks() >= 256 && budget.sampleClimate()) {
                LevelChunk chunk = client.level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
                // A column whose chunk is not available at full status stays unprobed this visit.
                if (chunk != null) {
                    int height = surface(chunk, x, z, budget);
                    double bank = 0.0D;
                    if (requested.mountainInteraction() && budget.hasTime() && budget.remainingBlocks() >= 128) {
                        Vec2 wind = climate.baseWind(client.level, new BlockPos(x, height, z), tick,
                                Calendars.CLIENT.getCalendarDaysInMonth());
                        double length = Math.hypot(wind.x, wind.y);
                        // Near-zero wind falls back to +X so the windward point is still defined.
                        double wx = length > 1.0E-4D ? wind.x / length : 1.0D, wz = length > 1.0E-4D ? wind.y / length : 0.0D;
                        int windwardX = (int)Math.floor(x - wx * requested.mountainSpreadBlocks());
                        int windwardZ = (int)Math.floor(z - wz * requested.mountainSpreadBlocks());
                        LevelChunk windwardChunk = client.level.getChunkSource().getChunk(windwardX >> 4, windwardZ >> 4,
                                ChunkStatus.FULL, false);
                        // bank is the rise over the upwind surface per spread block, e.g. spread
                        // 64, height 140 and upwind height 108 give 0.5; downhill clamps to 0.
                        if (windwardChunk != null)
                            bank = Math.clamp((double)(height - surface(windwardChunk, windwardX, windwardZ, budget)) /
                                    requested.mountainSpreadBlocks(), 0.0D, 1.0D);
                    }
                    BlockPos columnPos = new BlockPos(x, height, z);
                    cached = new Terrain(height, bank, climate.baseRainfall(client.level, columnPos, tick,
                                    Calendars.CLIENT.getCalendarDaysInMonth()),
                            client.level.getBiome(columnPos).value().getPrecipitationAt(columnPos) != Biome.Precipitation.NONE,
                            tick);
                    terrain.put(key(x, z), cached);
                    // Past 8,192 entries the least recently used probe is removed.
                    if (terrain.size() > 8_192) terrain.remove(terrain.keySet().iterator().next());
                }
            }
            // Each probed visit adds 0.125, so a column seeded at zero reaches full confidence
            // after eight visits.
            float confidence = cached == null ? grid.confidence(index) : Math.min(1.0F, grid.confidence(index) + 0.125F);
            /* An unprobed column contributes no natural precipitation. */
            float historical = cached == null || !supplierGlobalOverride ? 0.0F :
                    (climate.baseSupportsRain() ? (WeatherHelpers.isPrecipitating(global, cached.rainfall()) ?
                            WeatherHelpers.calculateRealRainIntensity(global, cached.rainfall()) : 0.0F) :
                            (cached.precipitationAllowed() ? global : 0.0F));
            // Historical rain is weighted by confidence so freshly seeded columns do not jump to
            // full cover.
            if (historical > 0.0F) natural = optical(view, requested, x, z, historical * confidence);
            CloudWeatherInput previous = grid.inputAt(x, z);
            // Without a probe, height and banking keep the grid's current interpolated values;
            // with one, banking eases an eighth of the way, e.g. 0.4 toward 0.8 gives 0.45.
            double terrainHeight = cached == null ? previous.solidTopHeight() : cached.height;
            double bank = cached == null ? previous.windwardBanking() : previous.windwardBanking() +
                    0.125D * (cached.bank - previous.windwardBanking());
            CloudWeatherInput adjusted = new CloudWeatherInput(natural.precipitationCover(), natural.droughtInfluence(),
                    natural.severeDevelopment(), natural.driftXBlocks(), natural.driftZBlocks(), terrainHeight, bank, 1.0D);
            if (grid.putChangedWithConfidence(index, adjusted, confidence)) changed++;
        }
        // One generation step covers every column changed in this tick.
        if (changed > 0) generation++;
    }

    /**
     * A suppression zone containing the column at the current tick forces fair weather; otherwise
     * historical intensity fills only the cover the fronts leave, reduced by drought, e.g.
     * precipitation 0.5, drought 0.2 and historical 0.5 give 0.5 + 0.5 * 0.8 * 0.5 = 0.7. Terrain
     * fields are left zero for the caller.
     */
    static CloudWeatherInput optical(ClientWeatherReadView view, CloudSettings settings, int x, int z, float historicalIntensity) {
        BlockPos position = new BlockPos(x, 0, z);
        if (view.suppressionZones().stream().anyMatch(zone -> zone.contains(position, view.calendarTick())))
            return CloudWeatherInput.fair(0.0D);
        CloudFrontResolver.Deck deck = CloudFrontResolver.resolve(view.descriptors(), x, z, view.calendarTick(),
                settings.frontExtensionBlocks(), front -> true);
        double historical = Math.clamp(historicalIntensity, 0.0F, 1.0F);
        double cover = deck.precipitation() + historical * (1.0D - deck.drought()) * (1.0D - deck.precipitation());
        return new CloudWeatherInput(Math.clamp(cover, 0, 1), deck.drought(), deck.severe(), deck.driftX(), deck.driftZ(), 0, 0, 1);
    }

    /**
     * Walks down from the motion-blocking heightmap past air, leaves, logs, pillar blocks, dry
     * collision-free blocks and snow resting on leaves, reading at most 64 blocks and stopping
     * early when the budget refuses a read; returns one above the block where the walk stopped.
     */
    private int surface(LevelChunk chunk, int x, int z, FogWorkBudget budget) {
        ClientLevel level = Minecraft.getInstance().level;
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15), examined;
        for (examined = 0; examined < 64 && y >= level.getMinBuildHeight() && budget.readBlock(); examined++, y--) {
            BlockPos position = new BlockPos(x, y, z);
            BlockState state = chunk.getBlockState(position);
            if (state.isAir() || leaves(state) || state.is(BlockTags.LOGS) || state.getBlock() instanceof RotatedPillarBlock ||
                    (state.getFluidState().isEmpty() && state.getCollisionShape(level, position).isEmpty()) ||
                    state.getBlock() instanceof SnowLayerBlock && budget.readBlock() && leaves(chunk.getBlockState(position.below()))) continue;
            break;
        }
        return y + 1;
    }

    private static boolean leaves(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock || state.getBlock() instanceof ILeavesBlock;
    }

    /**
     * x fills the low 32 bits and z the high 32, so each int pair maps to its own key.
     */
    private static long key(int x, int z) { return ((long)x & 0xffff_ffffL) | ((long)z << 32); }
    public CloudColumnGrid grid() { return grid; }
    public long generation() { return generation; }

    /**
     * Snaps to the step like the grid's own columns, drops the probes of the 3x3 surrounding
     * columns and marks the same columns dirty so they refresh first.
     */
    public void invalidate(BlockPos position) {
        if (grid == null) return;
        int originX = Math.floorDiv(position.getX(), grid.step()) * grid.step(),
                originZ = Math.floorDiv(position.getZ(), grid.step()) * grid.step();
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            terrain.remove(key(originX + dx * grid.step(), originZ + dz * grid.step()));
        grid.invalidate(position.getX(), position.getZ());
    }

    public void clear() {
        // An already cleared field returns early so generation does not rise again.
        if (grid == null && level == null) return;
        grid = null; level = null; settings = null; terrain.clear(); generation++;
    }
}
