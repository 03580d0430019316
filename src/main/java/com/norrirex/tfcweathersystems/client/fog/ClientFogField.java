/*
 * Keeps a grid of fog columns around the camera on the client, with terrain heights and a cached
 * base climate for each cell, and turns the current weather into two per-cell fog values: one
 * named "morning" and one for snow. tick drives everything: it resets when the level, radius,
 * quality step, minimum visibility or pool settings change, then advances weather and nearby
 * climate on the live grid within time slices of the budget. It then fills a pending grid a few
 * cells per tick and swaps it in once every cell is done. invalidate and invalidateChunk mark
 * cells dirty so that a fresh pending grid gets built. generation is bumped whenever the visible
 * state changes, and any runtime failure clears everything and latches failed until reset.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherReadView;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.network.NetworkWeatherSettings;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;
import com.norrirex.tfcweathersystems.weather.FogVisibilityCurve;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import java.util.Arrays;
import java.util.BitSet;

import net.dries007.tfc.common.blocks.wood.ILeavesBlock;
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

public final class ClientFogField {
    /**
     * Caps the iterations of each downward height scan per column; together with the extra
     * snow-over-leaves reads this bounds a cell to roughly 192 block reads.
     */
    private static final int MAX_VERTICAL_PROBE = 64;
    /**
     * grid is the live grid read by callers; pending is built incrementally across ticks and
     * replaces grid only after every one of its cells is filled.
     */
    private FogColumnGrid grid, pending;
    /**
     * Indexed in parallel with grid and pending respectively; a null entry means the cell's chunk
     * was not loaded when sampled.
     */
    private CachedClimate[] climates, pendingClimates;
    /**
     * Indices of pending cells invalidated while pending was still building; after the swap they
     * are handed to the new grid and keep invalidated set so another rebuild follows.
     */
    private final BitSet deferredTerrain = new BitSet();
    private FogPoolSettings pools;
    private boolean invalidated, failed;
    private ClientLevel level;
    private int radius, preferredStep, climateCursor, weatherCursor;
    /**
     * Animation clock in seconds that only advances while unpaused; each entry of
     * cellWeatherSeconds records when that cell last got a weather update, so transitions advance
     * by the real gap for cells visited round-robin.
     */
    private double weatherSeconds;
    private double[] cellWeatherSeconds;
    private long animationNanos;
    /**
     * Long.MIN_VALUE means no weather pass has run since the last clear.
     */
    private long weatherTick = Long.MIN_VALUE;
    private long weatherCpuNanos;
    private float localTarget;
    private float minimum;
    /**
     * Bumped on every swap, weather change and clear so callers can detect that grid contents
     * changed by comparing values.
     */
    private long generation;

    /**
     * Only true when the live grid still holds density or a weather source is active, so fog can
     * keep fading out after weather stops.
     */
    public boolean active() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null || failed
                || !ClientWeatherState.INSTANCE.settings().weatherMechanicsEnabled()) return false;
        return grid != null && grid.hasDensity() || sourceActive();
    }

    /**
     * Visual weather overrides everything; otherwise a climate whose base supports rain counts as
     * active when the world tracker enables weather and the base global rain is at least 0, and
     * any other climate falls back to the level's raining flag.
     */
    private boolean sourceActive() {
        var minecraft = Minecraft.getInstance();
        if (ClientWeatherState.INSTANCE.hasVisualWeather()) return true;
        try {
            var base = new BaseClimateAccess(Climate.get(minecraft.level));
            return base.baseSupportsRain()
                    ? WorldTracker.get(minecraft.level).isWeatherEnabled()
                            && base.baseGlobalRain(ClientWeatherState.INSTANCE.calendarTick()) >= 0.0F
                    : minecraft.level.isRaining();
        } catch (RuntimeException exception) {
            // The failure latches, so later ticks skip all sampling until reset clears it.
            failed = true;
            TFCWeatherSystems.LOGGER.warn("Cannot select a fog climate source; using simple fog until world reload", exception);
            return false;
        }
    }

    public void tick(FogWorkBudget budget) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null || failed
                || !ClientWeatherState.INSTANCE.settings().weatherMechanicsEnabled()) {
            if (grid != null || pending != null) clear();
            return;
        }
        var state = ClientWeatherState.INSTANCE;
        var view = state.visualView();
        var camera = BlockPos.containing(minecraft.getCameraEntity().getEyePosition());
        // Render distance in chunks becomes blocks, e.g. 12 chunks give 192 blocks and 40 chunks
        // give 640, which clamps to 512.
        var requestedRadius = Math.clamp(minecraft.options.getEffectiveRenderDistance() * 16, 16, 512);
        var step = ClientVisualSettings.visualQuality == ClientConfig.Quality.LOW ? 32
                : ClientVisualSettings.visualQuality == ClientConfig.Quality.MEDIUM ? 16 : 8;
        // Any change in these inputs forces a rebuild; only a level change drops the live grid, so
        // other changes keep drawing the old grid until the replacement completes.
        var replace = level != minecraft.level || radius != requestedRadius || preferredStep != step
                || minimum != ClientVisualSettings.minimumFogVisibility
                || !ClientVisualSettings.fogPools.equals(pools);
        if (replace) {
            if (level != minecraft.level) clear();
            pending = null;
            pendingClimates = null;
            deferredTerrain.clear();
            level = minecraft.level;
            radius = requestedRadius;
            preferredStep = step;
            minimum = ClientVisualSettings.minimumFogVisibility;
            pools = ClientVisualSettings.fogPools;
            invalidated = true;
        }

        try {
            var liveWeather = sourceActive();
            // With no live weather and no remaining density, pending work is abandoned and the
            // animation clock restarts, so the first elapsed time after resuming stays small.
            if (!liveWeather && (grid == null || !grid.hasDensity())) {
                pending = null;
                pendingClimates = null;
                deferredTerrain.clear();
                animationNanos = System.nanoTime();
                weatherCpuNanos = 0L;
                return;
            }
            var base = new BaseClimateAccess(Climate.get(level));
            var now = System.nanoTime();
            // A paused game contributes 0 seconds, the first tick after a clear contributes 0.05,
            // and otherwise real time is clamped, so a 1 second hitch counts as 0.25.
            var elapsed = minecraft.isPaused() ? 0.0 : animationNanos == 0L ? 0.05
                    : Math.clamp((now - animationNanos) / 1_000_000_000.0, 0.0, 0.25);
            animationNanos = now;
            weatherSeconds += elapsed;
            if (grid != null) {
                // The weather pass gets 20% of the per-tick milliseconds in its own fork, separate
                // from the block and climate allowances used by the pending build below.
                var weatherWork = budget.fork(0, 0,
                        ClientVisualSettings.atmosphereWork.millisecondsPerTick() * 0.20);
                updateWeather(view, base, liveWeather, camera, weatherWork);
                if (liveWeather && budget.hasTime()) {
                    // Climate refresh borrows the remaining block and climate allowance plus 10%
                    // of the time, and what it spends is charged back to the parent so the pending
                    // build sees the reduced allowance.
                    var climateWork = budget.fork(budget.remainingBlocks(), budget.remainingClimate(),
                            ClientVisualSettings.atmosphereWork.millisecondsPerTick() * 0.10);
                    refreshClimate(view, camera, climateWork);
                    budget.accountBlocks(climateWork.blocks());
                    budget.accountClimate(climateWork.climate());
                }
            }
            // Without live weather the existing grid is kept, and updateWeather with live false
            // drives its targets toward zero so fog fades rather than vanishing, but no new grid
            // is started.
            if (!liveWeather) {
                pending = null;
                pendingClimates = null;
                deferredTerrain.clear();
                return;
            }

            // A rebuild starts when there is no grid, the camera has left the grid's center area,
            // or some cell was invalidated.
            if (pending == null && (grid == null || !grid.containsCenter(camera.getX(), camera.getZ()) || invalidated)) {
                pending = new FogColumnGrid(camera.getX(), camera.getZ(), radius, preferredStep, null);
                pending.reuseTerrain(grid);
                pendingClimates = new CachedClimate[pending.size() * pending.size()];
                // Cells overlapping the old grid at the same world coordinates inherit its climate
                // sample, so they have data before being resampled.
                if (grid != null) {
                    for (int i = 0; i < pendingClimates.length; i++) {
                        int old = grid.indexAt(pending.x(i), pending.z(i));
                        if (old >= 0) pendingClimates[i] = climates[old];
                    }
                    grid.consumeInvalidations();
                }
                deferredTerrain.clear();
                invalidated = false;
            }

            // Keeps a quarter of the remaining block reads in reserve, e.g. 1000 remaining gives a
            // stop at 750. The floor of 192 covers the worst case of one cell (128 exterior reads
            // with snow checks plus 64 ground reads), so a cell is only started when it can
            // finish.
            int blockStop = Math.max(0, budget.remainingBlocks() - budget.remainingBlocks() / 4);
            while (pending != null && !pending.refreshComplete() && budget.remainingClimate() > 0
                    && budget.remainingBlocks() >= Math.max(192, blockStop)) {
                int index = pending.nextIndex();
                int x = pending.x(index), z = pending.z(index);
                // Passing false means the chunk is not loaded on demand; such cells are stored as
                // missing with no climate but still use one climate sample, so the build keeps
                // moving.
                var chunk = level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
                if (chunk == null) {
                    pending.putMissing(index);
                    pendingClimates[index] = null;
                    budget.sampleClimate();
                    continue;
                }
                // Ground scanning starts just below the exterior height, so the exterior height
                // must be found first.
                int surface = exteriorHeight(chunk, x, z, budget);
                int ground = groundHeight(chunk, x, z, surface, budget);
                var position = surfacePosition(x, z, surface);
                budget.sampleClimate();
                pendingClimates[index] = captureClimate(view, position);
                pending.putChanged(index, 0.0F, 0.0F, ground, surface);
            }

            // After finish, missing cells take the climate of the source cell reported by pending,
            // and the snow value at slot 1 is seeded from the old grid at the same position so the
            // swap does not make snow fog jump.
            if (pending != null && pending.refreshComplete()) {
                pending.finish(pools, view.clouds().visualSeed(), view.settings().fogDenseHeightBlocks(),
                        view.clouds().seaLevel());
                for (int i = 0; i < pendingClimates.length; i++) {
                    int source = pending.source(i);
                    if (source >= 0 && pendingClimates[i] == null) pendingClimates[i] = pendingClimates[source];
                    int old = grid == null ? -1 : grid.indexAt(pending.x(i), pending.z(i));
                    pending.updateWeather(i, 0.0F, old < 0 ? 0.0F : grid.value(old, 1));
                }
                grid = pending;
                climates = pendingClimates;
                // Every cell clock restarts at the current time, so the new grid's first
                // transition step sees no elapsed gap.
                cellWeatherSeconds = new double[climates.length];
                Arrays.fill(cellWeatherSeconds, weatherSeconds);
                weatherCursor = 0;
                // Invalidations recorded during the build are replayed on the new grid; if any
                // exist, invalidated stays set and another pending grid is built.
                grid.invalidate(deferredTerrain);
                invalidated = !deferredTerrain.isEmpty();
                pending = null;
                pendingClimates = null;
                deferredTerrain.clear();
                generation++;
                // Runs a full weather pass on the parent budget right away, so the new grid shows
                // weather before the next tick.
                updateWeather(view, base, true, camera, budget);
            }
        } catch (RuntimeException exception) {
            // Clearing first bumps generation, so callers drop the partial grid while failed keeps
            // later ticks idle.
            clear();
            failed = true;
            TFCWeatherSystems.LOGGER.warn("Loaded spatial fog sampling failed; using simple fog until world reload", exception);
        }
    }

    /**
     * Samples two blocks above the surface, clamped into the build range, e.g. a surface of 63.0
     * gives y 65.
     */
    private BlockPos surfacePosition(int x, int z, float surface) {
        return new BlockPos(x, Math.clamp((int) surface + 2, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1), z);
    }

    private CachedClimate captureClimate(ClientWeatherReadView view, BlockPos position) {
        return new CachedClimate(ClientWeatherState.INSTANCE.visualBaseClimate(view, position),
                level.getBiome(position).value().getPrecipitationAt(position), view.calendarTick());
    }

    /**
     * Resamples the camera's 3x3 cells first, then continues round-robin from climateCursor; at
     * most 16 cells are visited per call, and cells outside the grid near an edge do not count
     * against that limit.
     */
    private void refreshClimate(ClientWeatherReadView view, BlockPos camera, FogWorkBudget budget) {
        int limit = Math.min(budget.remainingClimate(), 16);
        int cx = Math.floorDiv(camera.getX() - grid.originX(), grid.step());
        int cz = Math.floorDiv(camera.getZ() - grid.originZ(), grid.step());
        for (int dz = -1; dz <= 1 && limit > 0; dz++)
            for (int dx = -1; dx <= 1 && limit > 0; dx++) {
                int x = cx + dx, z = cz + dz;
                if (x < 0 || z < 0 || x >= grid.size() || z >= grid.size()) continue;
                refreshClimate(x + z * grid.size(), view, budget);
                limit--;
            }
        while (limit-- > 0 && budget.hasTime()) refreshClimate(Math.floorMod(climateCursor++, climates.length), view, budget);
    }

    /**
     * Returns early once the climate allowance is spent; cells in unloaded chunks keep their
     * previous sample, which is taken at the height stored in slot 3.
     */
    private void refreshClimate(int index, ClientWeatherReadView view, FogWorkBudget budget) {
        if (!budget.sampleClimate()) return;
        int x = grid.x(index), z = grid.z(index);
        if (level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) != null)
            climates[index] = captureClimate(view, surfacePosition(x, z, grid.value(index, 3)));
    }

    /**
     * Visits the camera cell first and records its snow target in localTarget, then its eight
     * neighbours, then up to 256 more cells round-robin, stopping whenever the time budget runs
     * out.
     */
    private void updateWeather(ClientWeatherReadView view, BaseClimateAccess base, boolean live,
            BlockPos camera, FogWorkBudget budget) {
        long started = System.nanoTime();
        boolean natural = base.baseSupportsRain();
        boolean weatherEnabled = natural ? WorldTracker.get(level).isWeatherEnabled() : level.isRaining();
        // A global rain of -1 marks weather as disabled; non-natural climates use the level's rain
        // level instead of the climate's global rain.
        float globalRain = weatherEnabled ? natural ? base.baseGlobalRain(view.calendarTick()) : level.getRainLevel(1.0F) : -1.0F;
        // Rebuilds the per-cell clocks if they are missing or sized for a different grid.
        if (cellWeatherSeconds == null || cellWeatherSeconds.length != climates.length) {
            cellWeatherSeconds = new double[climates.length];
            Arrays.fill(cellWeatherSeconds, weatherSeconds);
        }
        int cx = Math.floorDiv(camera.getX() - grid.originX(), grid.step());
        int cz = Math.floorDiv(camera.getZ() - grid.originZ(), grid.step());
        boolean changed = false;
        if (cx >= 0 && cz >= 0 && cx < grid.size() && cz < grid.size() && budget.hasTime()) {
            var value = updateWeatherCell(cx + cz * grid.size(), view, live, natural, weatherEnabled, globalRain);
            changed = value.changed();
            localTarget = value.target();
        }
        for (int dz = -1; dz <= 1 && budget.hasTime(); dz++) for (int dx = -1; dx <= 1 && budget.hasTime(); dx++) {
            if (dx == 0 && dz == 0) continue;
            int x = cx + dx, z = cz + dz;
            if (x < 0 || z < 0 || x >= grid.size() || z >= grid.size()) continue;
            changed |= updateWeatherCell(x + z * grid.size(), view, live, natural, weatherEnabled, globalRain).changed();
        }
        for (int n = 0; n < 256 && budget.hasTime(); n++) {
            int i = Math.floorMod(weatherCursor++, climates.length);
            // Index i maps to column i % size and row i / size, the inverse of x + z * size, so
            // the 3x3 cells already handled above are skipped.
            if (Math.abs(i % grid.size() - cx) <= 1 && Math.abs(i / grid.size() - cz) <= 1) continue;
            changed |= updateWeatherCell(i, view, live, natural, weatherEnabled, globalRain).changed();
        }
        weatherTick = view.calendarTick();
        weatherCpuNanos = System.nanoTime() - started;
        if (changed) generation++;
    }

    private record WeatherCell(boolean changed, float target) {
    }

    /**
     * Derives two channels for one cell: a resolved sample in snow or blizzard mode moves its fog
     * visibility from "morning" to snow. In pass-through mode, active precipitation clears
     * "morning", and at or below 0 degrees after the precipitation temperature offset, snow
     * visibility comes from the snowfall curve for the rain intensity.
     */
    private WeatherCell updateWeatherCell(int i, ClientWeatherReadView view, boolean live, boolean natural,
            boolean weatherEnabled, float globalRain) {
        var config = view.settings();
        var pass = ClientWeatherSample.passThrough(view.calendarTick());
        double elapsed = Math.max(0.0, weatherSeconds - cellWeatherSeconds[i]);
        var cached = climates[i];
        float morning = 0.0F, snow = 0.0F;
        if (live && cached != null) {
            var climate = cached.sample();
            // Without weather descriptors every cell uses the pass-through sample for the current
            // tick.
            var sample = view.descriptors().isEmpty() ? pass
                    : view.resolve(surfacePosition(grid.x(i), grid.z(i), grid.value(i, 3)),
                    view.calendarTick(), climate);
            morning = sample.fogVisibility();
            if (sample.blizzard() || sample.precipitation() == PrecipitationMode.SNOW) {
                snow = morning;
                morning = 0.0F;
            } else if (sample.precipitation() == PrecipitationMode.PASS_THROUGH) {
                // Natural climates use TFC's real rain intensity from global rain and the cell's
                // instant rainfall; otherwise the global rain applies unless the biome has no
                // precipitation.
                float intensity = natural ? WeatherHelpers.calculateRealRainIntensity(globalRain, climate.instantRainfall())
                        : weatherEnabled && cached.biome() != Biome.Precipitation.NONE ? globalRain : 0.0F;
                boolean precipitating = natural
                        ? weatherEnabled && WeatherHelpers.isPrecipitating(globalRain, climate.instantRainfall())
                        : intensity > 0.0F;
                float temperature = climate.temperature() + WeatherTemperatureResolver.offset(climate.temperature(),
                        intensity, false, config.warmTemperatureThreshold(), config.coldTemperatureThreshold(),
                        config.warmPrecipitationOffset(), config.coldPrecipitationOffset(),
                        config.blizzardAdditionalOffset());
                if (precipitating) {
                    morning = 0.0F;
                    if (temperature <= 0.0F) snow = FogVisibilityCurve.snowfallVisibility(intensity);
                }
            }
        }
        // The snow channel eases from its current displayed value toward the target over the time
        // since this cell's last update, while the "morning" channel is scaled by pool weight and
        // set directly without easing.
        float target = FogDensityProfile.fieldExtinction(snow, minimum);
        float displayed = ClientVisualSettings.snowFogTransition.advance(grid.value(i, 1),
                target, elapsed);
        boolean changed = grid.updateWeather(i,
                FogDensityProfile.fieldExtinction(morning, minimum) * grid.poolWeight(i), displayed);
        // Stamps the cell so its next visit only advances by time passed from now.
        cellWeatherSeconds[i] = weatherSeconds;
        return new WeatherCell(changed, target);
    }

    public long weatherTick() { return weatherTick; }
    public long weatherCpuNanos() { return weatherCpuNanos; }
    public float localTarget() { return localTarget; }

    /**
     * Starts at the motion-blocking heightmap and walks down past air, leaves, logs, pillars, dry
     * blocks without collision, and snow layers lying on leaves; it returns one above the first
     * block that stops the scan.
     */
    private int exteriorHeight(LevelChunk chunk, int x, int z, FogWorkBudget budget) {
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        // If the probe limit or the read budget ends the scan, y has already stepped one below the
        // last block read, so the result is that last block's height.
        for (int scanned = 0; scanned < MAX_VERTICAL_PROBE && y >= level.getMinBuildHeight() && budget.readBlock();
             scanned++, y--) {
            var position = new BlockPos(x, y, z);
            var state = chunk.getBlockState(position);
            if (state.isAir() || leaves(state) || state.is(BlockTags.LOGS)
                    || state.getBlock() instanceof RotatedPillarBlock
                    || state.getFluidState().isEmpty() && state.getCollisionShape(level, position).isEmpty()
                    || state.getBlock() instanceof SnowLayerBlock && budget.readBlock()
                        && leaves(chunk.getBlockState(position.below())))
                continue;
            break;
        }
        return y + 1;
    }

    public FogColumnGrid grid() { return grid; }
    public long generation() { return generation; }
    public boolean failed() { return failed; }

    /**
     * Searches below the exterior height for the first stone, dirt, sand, fluid, or full collision
     * block that is not leaves, snow layer or pillar. It returns one above that block, or the
     * exterior height when none is found within the probe limit or the budget.
     */
    private int groundHeight(LevelChunk chunk, int x, int z, int exterior, FogWorkBudget budget) {
        int scanned = 0;
        for (int y = exterior - 1; scanned < MAX_VERTICAL_PROBE && y >= level.getMinBuildHeight()
                && budget.readBlock(); y--, scanned++) {
            var pos = new BlockPos(x, y, z);
            var block = chunk.getBlockState(pos);
            if (block.is(BlockTags.BASE_STONE_OVERWORLD) || block.is(BlockTags.BASE_STONE_NETHER)
                    || block.is(BlockTags.DIRT) || block.is(BlockTags.SAND)
                    || !block.getFluidState().isEmpty()
                    || !leaves(block) && !(block.getBlock() instanceof SnowLayerBlock)
                        && !(block.getBlock() instanceof RotatedPillarBlock)
                        && block.isCollisionShapeFullBlock(level, pos))
                return y + 1;
        }
        return exterior;
    }

    public void invalidate(BlockPos position) {
        invalidateBounds(position.getX(), position.getZ(), position.getX(), position.getZ());
    }

    /**
     * Converts chunk coordinates to block bounds, e.g. chunk x 2 covers blocks 32 to 47.
     */
    public void invalidateChunk(int x, int z) {
        invalidateBounds(x << 4, z << 4, (x << 4) + 15, (z << 4) + 15);
    }

    /**
     * Both grids are checked; the pending grid records its affected cells in deferredTerrain so
     * they can be replayed after the swap.
     */
    private void invalidateBounds(int minX, int minZ, int maxX, int maxZ) {
        if (grid != null && grid.touches(minX, minZ, maxX, maxZ)) {
            invalidated = true;
            grid.invalidate(minX, minZ, maxX, maxZ);
        }
        if (pending != null && pending.touches(minX, minZ, maxX, maxZ)) {
            invalidated = true;
            pending.invalidate(minX, minZ, maxX, maxZ, deferredTerrain);
        }
    }

    /**
     * Leaves failed untouched, so a failure survives clearing; reset is needed to lift it.
     */
    public void clear() {
        cellWeatherSeconds = null;
        weatherCursor = 0;
        weatherSeconds = 0.0;
        grid = null; pending = null; climates = null; pendingClimates = null; deferredTerrain.clear();
        pools = null; invalidated = false; level = null; climateCursor = 0; animationNanos = 0L;
        weatherTick = Long.MIN_VALUE; weatherCpuNanos = 0L; localTarget = 0.0F; generation++;
    }

    public void reset() { clear(); failed = false; }

    /**
     * Holds the base climate sample, the biome precipitation at the sampled position, and the
     * calendar tick at capture.
     */
    private record CachedClimate(ClientWeatherReadView.BaseClimate sample,
                                 Biome.Precipitation biome, long tick) {
    }

    /**
     * Counts as leaves when the block carries the vanilla leaves tag or is a vanilla or TFC leaves
     * block.
     */
    private static boolean leaves(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof ILeavesBlock
                || state.getBlock() instanceof LeavesBlock;
    }
}
