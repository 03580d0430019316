/*
 * Development-only client harness that moves a singleplayer world through a fixed series of forced
 * snowfall climates and records how the spatial fog field responds. Each client tick calls
 * tick(anchor). The first call schedules server-side setup, later calls wait for the fog grid to
 * warm up, and next() then advances phases on timers. capture() throttles itself, appends one CSV
 * row per sample and takes up to four screenshots per phase. When the phases run out, finish()
 * writes the CSV and either disconnects or hands off to cleanup(), which checks resize, disable
 * and resource reload before disconnecting. All state is static and shared by tick and capture.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.fog.FogColumnGrid;
import com.norrirex.tfcweathersystems.client.fog.FogDensityProfile;
import com.norrirex.tfcweathersystems.client.fog.FogWorkBudget;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.gametest.FogProofClimateModel;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FogVisibilityCurve;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import net.dries007.tfc.network.CalendarUpdatePacket;
import net.dries007.tfc.network.UpdateClimateModelPacket;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ServerCalendar;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SnowFogResponseProof {
    /**
     * The proof runs only outside production and only when the system property is set; every
     * public entry point checks this first.
     */
    private static final boolean ENABLED = !FMLEnvironment.production
            && Boolean.getBoolean("tfcweathersystems.snowFogResponseProof");
    /**
     * Baseline caps the run at four phases, keeps phases 4 and 6 on plain rain instead of forced
     * events, and writes -1 or the expected target in the field-specific CSV columns.
     */
    private static final boolean BASELINE = Boolean.getBoolean("tfcweathersystems.snowFogResponseBaseline");
    /**
     * Lifecycle caps the run at two phases and then runs the resize, disable and reload checks in
     * cleanup().
     */
    private static final boolean LIFECYCLE = Boolean.getBoolean("tfcweathersystems.snowFogResponseLifecycle");
    /**
     * Indexed by phase. setClimate passes the entry to FogProofClimateModel, and next() passes it
     * to FogVisibilityCurve to compute the expected target.
     */
    private static final float[] RAIN = {0.75F, 0.95F, 0.55F, -1.0F, 0.95F, 0.65F, 0.95F, -1.0F};
    /**
     * One row per capture, with columns in the same order as the append chain in capture(); its
     * size is capped at 2,000,000 characters.
     */
    private static final StringBuilder CSV = new StringBuilder(
            "phase,seconds,calendar,target,actualTarget,displayed,generation,weatherAge,blockReads,climateReads,weatherCpuNanos,depth2,depth5,depth15,depth50\n");
    /**
     * -1 means the fog field has not warmed up yet; otherwise it is the index of the running
     * phase.
     */
    private static int phase = -1;
    private static int ticks;
    private static int captures;
    private static long initialized;
    private static long phaseStart;
    private static long lastCapture;
    private static boolean ending;
    private static int cleanupTicks;
    private static CompletableFuture<Void> reload;
    /**
     * Written by the setup task on the server thread and read on the client thread, hence
     * volatile.
     */
    private static volatile Vec3 cameraAnchor;
    /**
     * -1 is the sentinel for "displayed density has not moved from its initial value yet in this
     * phase".
     */
    private static double firstResponse = -1.0;
    private static double previous;
    private static double initial;
    private static double target;

    private SnowFogResponseProof() {}

    public static boolean enabled() {
        return ENABLED;
    }

    public static void tick(BlockPos anchor) {
        if (!ENABLED) {
            return;
        }
        if (ending) {
            if (LIFECYCLE) {
                cleanup();
            }
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // On the first call, record the start time, schedule setup on the integrated server's
        // thread and return; later ticks wait for that setup to land.
        if (initialized == 0L) {
            initialized = System.nanoTime();
            mc.getSingleplayerServer().execute(() -> {
                var server = mc.getSingleplayerServer();
                var level = server.overworld();
                var player = server.getPlayerList().getPlayers().getFirst();
                // Loads the anchor chunk first so the heightmap query below sees real terrain; the
                // camera is placed 5 blocks above the motion-blocking surface.
                level.getChunk(anchor.getX() >> 4, anchor.getZ() >> 4);
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, anchor.getX(), anchor.getZ()) + 5;
                player.setGameMode(GameType.SPECTATOR);
                player.teleportTo(level, anchor.getX() + 0.5D, y,
                        anchor.getZ() + 0.5D, 0.0F, 0.0F);
                cameraAnchor = new Vec3(anchor.getX() + 0.5D, y, anchor.getZ() + 0.5D);
                TFCWeatherSystems.LOGGER.info(
                        "TFWS_SNOW_FOG_CAMERA terrainY={} playerY={} anchor={}",
                        y - 5, y, cameraAnchor);
                // Runs while phase is still -1, so the climate is non-regional and the calendar
                // skips 200 ticks.
                setClimate(0.75F);
            });
            return;
        }
        // Pins the camera to the anchor on every tick; flying and noPhysics keep the player from
        // falling or drifting.
        if (cameraAnchor != null) {
            mc.player.getAbilities().flying = true;
            mc.player.noPhysics = true;
            mc.player.setPos(cameraAnchor);
            mc.player.setYRot(0.0F);
            mc.player.setXRot(0.0F);
        }
        if (phase < 0) {
            // The warm-up deadline is 120 seconds, measured from the first call.
            if (System.nanoTime() - initialized > 120_000_000_000L) {
                throw new IllegalStateException("Snow-fog field did not warm up");
            }
            FogColumnGrid grid = SpatialFogRenderer.field().grid();
            // Phase 0 starts only once the grid holds density and the enclosure has completed.
            if (grid == null || !grid.hasDensity() || SpatialFogRenderer.enclosure().complete() == null) {
                return;
            }
            next();
        }
        // This bound counts ticks across all phases, not per phase.
        if (++ticks > 5_000) {
            throw new IllegalStateException("Snow-fog proof exceeded its tick bound");
        }
        double seconds = (System.nanoTime() - phaseStart) / 1.0E9D;
        // In phases 1 and 2, the fog around the player is invalidated on every tick.
        if (phase == 1 || phase == 2) {
            SpatialFogRenderer.invalidate(mc.player.blockPosition());
        }
        // Phase 5 lasts 1 s, phase 7 lasts 18 s and every other phase lasts 8 s, after which
        // next() starts the following phase.
        if (seconds > (phase == 5 ? 1.0D : phase == 7 ? 18.0D : 8.0D)) {
            next();
        }
    }

    /**
     * Runs on the server thread. It installs a fresh climate model, resets weather overrides,
     * advances the calendar and pushes everything to the client at once.
     */
    private static void setClimate(float rain) {
        Minecraft mc = Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        var level = server.overworld();
        // Phases 4 and 6 are regional unless baseline is set: the base model gets -1 rain, and a
        // forced event around the player supplies the weather instead.
        boolean regional = !BASELINE && (phase == 4 || phase == 6);
        WeatherAwareClimateModel model = new WeatherAwareClimateModel(
                new FogProofClimateModel(-19.0F, regional ? -1.0F : rain));
        WorldTracker.get(level).setClimateModel(model);
        WorldTracker.get(level).setWeatherEnabled(true);
        WeatherClimateProvider.clear(level);
        WeatherService service = WeatherService.get(level);
        service.clearAllOverrides();
        ServerCalendar calendar = Calendars.SERVER;
        // Phase 4 advances a full 24,000-tick day; every other call advances 200 ticks.
        calendar.skipForwardBy(phase == 4 ? 24_000L : 200L);
        var position = server.getPlayerList().getPlayers().getFirst().blockPosition();
        if (regional) {
            // Phase 6 forces a blizzard and phase 4 forces disaster rain, centred on the player,
            // and the calendar then moves forward another 3,000 ticks.
            service.startForcedEvent(phase == 6
                            ? BuiltinWeatherEvents.BLIZZARD : BuiltinWeatherEvents.DISASTER_RAIN,
                    position, 2.0D, 512.0F, 0.0D, null);
            calendar.skipForwardBy(3_000L);
        } else {
            // Non-regional phases suppress events around the player, so only the model's rain
            // value drives the snowfall.
            service.suppress(position, 2048.0F, 5.0D);
        }
        // The climate model and calendar are sent explicitly, and a weather snapshot is forced, so
        // the client sees the change without waiting for normal sync.
        PacketDistributor.sendToAllPlayers(
                new UpdateClimateModelPacket(model));
        PacketDistributor.sendToAllPlayers(
                new CalendarUpdatePacket(calendar));
        PlayerWeatherSyncTracker.forceSnapshot(
                server.getPlayerList().getPlayers().getFirst());
    }

    private static void next() {
        Minecraft mc = Minecraft.getInstance();
        // Logs the phase that just ended; previous holds the last displayed value sampled by
        // capture().
        if (phase >= 0) {
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_SNOW_FOG_RESULT phase={} baseline={} firstResponseSeconds={} "
                            + "initial={} target={} displayed={} captures={}",
                    phase, BASELINE, firstResponse, initial, target, previous, captures);
        }
        phase++;
        // Phase limits: 2 with lifecycle, 4 with baseline, otherwise all 8 entries of RAIN.
        if (phase >= (LIFECYCLE ? 2 : BASELINE ? 4 : RAIN.length)) {
            finish();
            return;
        }
        // Sampled before the climate switch, so firstResponse measures how long the field takes to
        // react.
        initial = displayed();
        previous = initial;
        firstResponse = -1.0D;
        captures = 0;
        // Expected field extinction for this phase's snowfall rate, bounded by the minimum fog visibility.
        float visibility = FogVisibilityCurve.snowfallVisibility(RAIN[phase]);
        target = FogDensityProfile.fieldExtinction(
                visibility, ClientVisualSettings.minimumFogVisibility);
        phaseStart = System.nanoTime();
        lastCapture = 0L;
        // The climate switch is deferred to the server thread; the lambda reads phase when it
        // runs.
        mc.getSingleplayerServer().execute(() -> setClimate(RAIN[phase]));
        TFCWeatherSystems.LOGGER.info(
                "TFWS_SNOW_FOG_BEGIN phase={} rain={} target={} baseline={}",
                phase, RAIN[phase], target, BASELINE);
    }

    /**
     * Converts the camera's x and z into grid cells, clamped to the grid edges, and reads channel
     * 1 of that row-major cell. For example, with origin 0 and step 4, eye.x 10 gives cell 2.
     */
    private static double displayed() {
        FogColumnGrid grid = SpatialFogRenderer.field().grid();
        if (grid == null) {
            return 0.0D;
        }
        Vec3 eye = Minecraft.getInstance().getCameraEntity().getEyePosition();
        int x = Math.clamp((int) Math.floor((eye.x - grid.originX()) / grid.step()), 0, grid.size() - 1);
        int z = Math.clamp((int) Math.floor((eye.z - grid.originZ()) / grid.step()), 0, grid.size() - 1);
        return grid.value(x + z * grid.size(), 1);
    }

    public static void capture() {
        // Captures are throttled to one per 100 ms and are skipped during warm-up and after
        // finish().
        if (!ENABLED || ending || phase < 0 || System.nanoTime() - lastCapture < 100_000_000L) {
            return;
        }
        lastCapture = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        double seconds = (lastCapture - phaseStart) / 1.0E9D;
        double value = displayed();
        // The first change larger than 1e-5 from the initial value records the response latency in
        // seconds.
        if (firstResponse < 0.0D && Math.abs(value - initial) > 1.0E-5D) {
            firstResponse = seconds;
        }
        float[] depths = SpatialFogRenderer.proofOpticalDepths();
        // In regional phases the target tracks the fog visibility the client actually reports at
        // the player, because the forced event varies over space.
        if (!BASELINE && (phase == 4 || phase == 6)) {
            ClientWeatherSample weather = ClientWeatherState.INSTANCE.query(mc.player.blockPosition());
            target = FogDensityProfile.fieldExtinction(
                    weather.fogVisibility(), ClientVisualSettings.minimumFogVisibility);
        }
        FogWorkBudget work = SpatialFogRenderer.lastWork();
        // The run fails if the last fog update read more blocks or climate samples than the client
        // budgets allow.
        if (work.blocks() > ClientVisualSettings.fogBlockReadBudget
                || work.climate() > ClientVisualSettings.fogClimateSampleBudget) {
            throw new IllegalStateException("Snow-fog response exceeded the shared client budgets");
        }
        if (CSV.length() > 2_000_000) {
            throw new IllegalStateException("Snow-fog trace exceeded its bound");
        }
        CSV.append(phase).append(',')
                .append(seconds).append(',')
                .append(ClientWeatherState.INSTANCE.calendarTick()).append(',')
                .append(target).append(',')
                .append(BASELINE ? target : SpatialFogRenderer.field().localTarget()).append(',')
                .append(value).append(',')
                .append(SpatialFogRenderer.field().generation()).append(',')
                .append(BASELINE ? -1L : ClientWeatherState.INSTANCE.calendarTick()
                        - SpatialFogRenderer.field().weatherTick()).append(',')
                .append(work.blocks()).append(',').append(work.climate()).append(',')
                .append(BASELINE ? -1L : SpatialFogRenderer.field().weatherCpuNanos());
        // Always writes four depth columns and pads missing depths with 0, so every row matches
        // the header.
        for (int i = 0; i < 4; i++) {
            CSV.append(',').append(i < depths.length ? depths[i] : 0.0F);
        }
        CSV.append('\n');
        previous = value;
        // Screenshots fall at 0.5, 2.5, 4.5 and 6.5 s; captures increments inside the filename
        // expression. Phase 5 ends after 1 s, so only the 0.5 s shot falls inside it.
        if (captures < 4 && seconds >= 0.5D + captures * 2.0D) {
            // The fourth shot also logs the local weather sample, and phase 6 must report a
            // blizzard.
            if (captures == 3 && !BASELINE) {
                ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(mc.player.blockPosition());
                TFCWeatherSystems.LOGGER.info(
                        "TFWS_SNOW_FOG_TYPE phase={} type={} precipitation={} blizzard={} intensity={} camera={}",
                        phase, sample.eventType(), sample.precipitation(), sample.blizzard(),
                        sample.intensity(), mc.gameRenderer.getMainCamera().getPosition());
                if (phase == 6 && !sample.blizzard()) {
                    throw new IllegalStateException("Expected a real Blizzard descriptor");
                }
            }
            Screenshot.grab(mc.gameDirectory,
                    "snow_fog_phase" + phase + "_" + captures++ + ".png",
                    mc.getMainRenderTarget(), message -> {});
        }
    }

    private static void finish() {
        // Set before exporting so that tick() and capture() stop sampling and, in lifecycle mode,
        // tick() routes to cleanup().
        ending = true;
        Minecraft mc = Minecraft.getInstance();
        try {
            Files.writeString(mc.gameDirectory.toPath().resolve("snow-fog-response.csv"), CSV);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot export snow-fog trace", failure);
        }
        if (LIFECYCLE) {
            return;
        }
        disconnect();
    }

    private static void cleanup() {
        Minecraft mc = Minecraft.getInstance();
        // The first cleanup tick only triggers a resize; the GPU targets get four ticks to rebuild
        // before the checks at tick 5.
        if (cleanupTicks++ == 0) {
            SpatialFogRenderer.resized();
            return;
        }
        if (cleanupTicks == 5) {
            if (SpatialFogRenderer.proofOpticalDepths().length != 4) {
                throw new IllegalStateException("Fog did not rebuild its resized GPU targets");
            }
            // Disabling fog and ticking the renderer once must drop the grid; fog is then
            // re-enabled before the resource reload starts.
            ClientVisualSettings.fogEnabled = false;
            SpatialFogRenderer.tick();
            if (SpatialFogRenderer.field().grid() != null) {
                throw new IllegalStateException("Disabled fog retained weather/terrain");
            }
            ClientVisualSettings.fogEnabled = true;
            reload = mc.reloadResourcePacks();
        }
        // Polled on each following tick. join() rethrows if the reload failed, and clearing reload
        // prevents a second disconnect.
        if (reload != null && reload.isDone()) {
            reload.join();
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_SNOW_FOG_LIFECYCLE resize=passed disable=passed resourceReload=passed");
            reload = null;
            disconnect();
        }
        // The whole cleanup sequence, reload included, must finish within 600 ticks.
        if (cleanupTicks > 600) {
            throw new IllegalStateException("Snow-fog reload exceeded its bounded lifetime");
        }
    }

    private static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        // Runs on the client thread. After disconnecting, the fog grid and weather descriptors
        // must both be empty, and in lifecycle mode fog texture memory must be zero, before the
        // game stops.
        mc.tell(() -> {
            mc.level.disconnect();
            mc.disconnect();
            mc.setScreen(new TitleScreen());
            if (SpatialFogRenderer.field().grid() == null
                    && ClientWeatherState.INSTANCE.descriptorCount() == 0) {
                if (LIFECYCLE && SpatialFogRenderer.textureBytes() != 0L) {
                    throw new IllegalStateException("Private fog GPU resources survived disconnect");
                }
                TFCWeatherSystems.LOGGER.info(
                        "TFWS_SNOW_FOG_COMPLETE baseline={} trace=snow-fog-response.csv cleanup=passed", BASELINE);
                mc.stop();
            } else {
                throw new IllegalStateException("Snow-fog state survived disconnect");
            }
        });
    }
}
