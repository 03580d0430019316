/*
 * Measures snow animation phase in development runs through four timed phases: tick drives the
 * run, while observe, capture and renderCall collect data into shared static state. The first tick
 * requires a muted 1280x720 window and turns off clouds flags, fog, audio and the GUI. On the
 * server thread, it then places the first player above the anchor under a fixed snow climate. Once
 * ready is set and 100 more ticks pass, next starts phase 0. observe compares each rendered phase
 * with the phase expected from elapsed ticks and speed and appends throttled CSV rows, while tick
 * moves the player, varies the wind and advances phases by wall-clock time. next validates each
 * finished phase; after the last one, finish writes snow-motion.csv, disconnects, checks cleanup
 * and stops the game.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.particle.TfcPrecipitationAnimation;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.gametest.SnowMotionClimateModel;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;

import java.io.IOException;
import java.nio.file.Files;

import net.dries007.tfc.client.ClimateRenderCache;
import net.dries007.tfc.network.UpdateClimateModelPacket;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrecipitationMotionProof {
    /**
     * Read once at class load: requires a non-production environment and the system property
     * tfcweathersystems.precipitationMotionProof.
     */
    private static final boolean ENABLED = !FMLEnvironment.production
        && Boolean.getBoolean("tfcweathersystems.precipitationMotionProof");
    /**
     * Parallel to SECONDS; phase 0 runs the native animation, the rest run continuous animation,
     * and phase 3 also runs the server at 200 TPS.
     */
    private static final String[] LABELS = {"native", "continuous", "changing_wind", "accelerated"};
    /**
     * Wall-clock length of each phase in seconds, compared in tick with the nanoTime age.
     */
    private static final long[] SECONDS = {65, 65, 25, 20};
    /**
     * Trace shared by every phase; observe caps it near four million characters and finish writes
     * it out.
     */
    private static final StringBuilder CSV = new StringBuilder(
        "phase,seconds,renderTick,partial,speed,nativePhase,renderedPhase,circularStep,phaseError,paused\n");

    /**
     * -1 until warm-up ends; next raises it until it reaches LABELS.length, which triggers finish.
     */
    private static int phase = -1;
    private static int warmTicks;
    private static int rows;
    private static int lastTick;
    private static int wraps;
    private static int burst;
    private static int capturedWrap = -1;
    private static int captures;
    private static long start;
    private static long lastRow;
    private static long lastWind;
    private static float previousPhase;
    private static float previousPartial;
    private static float previousSpeed;
    private static double maximumStep;
    private static double maximumError;
    /**
     * Written by the server-thread task and read by tick on the client side, hence volatile.
     */
    private static volatile boolean ready;
    private static boolean started;
    /**
     * Once true, tick, observe and capture return at once.
     */
    private static boolean stopping;
    private static long renderCalls;
    private static Vec3 origin;

    private PrecipitationMotionProof() {}

    public static boolean enabled() { return ENABLED; }

    public static void tick(BlockPos anchor) {
        if (!ENABLED || stopping) return;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (!started) {
            // The run refuses to start unless the window is exactly 1280x720, not fullscreen, and
            // master volume is zero.
            if (mc.getWindow().isFullscreen()
                || mc.getMainRenderTarget().viewWidth != 1280
                || mc.getMainRenderTarget().viewHeight != 720
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) != 0.0F) {
                throw new IllegalStateException("Snow motion proof must be muted and windowed720p");
            }
            started = true;
            CloudSettings c = ClientVisualSettings.clouds;
            // Rebuilds the cloud settings with the first, third and fourth flags off and every
            // other value kept.
            ClientVisualSettings.clouds = new CloudSettings(false, c.mountainInteraction(), false, false,
                c.horizonBlocks(), c.fairCoverage(), c.droughtMultiplier(), c.frontExtensionBlocks(),
                c.mountainSpreadBlocks(), c.mountainExpansion(), c.coreVisibilityBlocks(), c.families(),
                c.fairWeather());
            ClientVisualSettings.fogEnabled = false;
            ClientVisualSettings.audioEnabled = false;
            mc.options.hideGui = true;
            // World and player changes run on the integrated server thread; ready is set last, so
            // measurement waits for all of them.
            server.execute(() -> {
                ServerLevel level = server.overworld();
                TfcCloudWorldProof.generatedHeight(level, anchor);
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, anchor.getX(), anchor.getZ());
                ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
                // Eight blocks above the motion-blocking surface, centred on the block, at yaw 0
                // and pitched 15 degrees upward.
                player.teleportTo(level, anchor.getX() + 0.5, y + 8.0, anchor.getZ() + 0.5, 0.0F, -15.0F);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                climate(0.20F);
                server.tickRateManager().setTickRate(20.0F);
                ready = true;
            });
            return;
        }
        // warmTicks counts only once ready is set, because the || stops before the increment;
        // measurement begins on the 100th tick after that.
        if (!ready || ++warmTicks < 100) return;

        if (phase < 0) {
            ClimateModel model = Climate.get(mc.level);
            ClimateRenderCache cache = ClimateRenderCache.INSTANCE;
            TFCWeatherSystems.LOGGER.info(
                "TFWS_SNOW_MOTION_STATE effects={} climate={} rain={} cachedRain={} cachedTemperature={} rainfall={} pos={} renderCalls={}",
                mc.level.effects().getClass().getName(),
                model.getClass().getName(),
                model.getRain(0L), cache.getRainLevel(1f), cache.getInstantTemperature(), cache.getInstantRainfall(),
                mc.player.position(), renderCalls);
            Screenshot.grab(mc.gameDirectory, "snow_fixture.png", mc.getMainRenderTarget(), message -> {});
            origin = mc.player.position();
            next();
        }
        long age = System.nanoTime() - start;
        // Five seconds into a phase with no CSV row means observe was never reached.
        if (age > 5_000_000_000L && rows == 0) {
            throw new IllegalStateException("No native TFC snow UVs observed; renderCalls=" + renderCalls);
        }
        // After 40 s in phases 0 and 1, the player sways up to 2 blocks along x with a period of
        // about 21 s and bobs up to 1.2 blocks.
        if (age > 40_000_000_000L && phase < 2) {
            double seconds = age / 1_000_000_000.0;
            mc.player.setPos(origin.x + Math.sin(seconds * 0.30) * 2.0,
                origin.y + Math.max(0.0, Math.sin(seconds * 5.0)) * 1.2, origin.z);
        }
        // In phase 2, the wind is resent at most every half second as 0.38 + 0.27·sin(seconds),
        // which ranges from 0.11 to 0.65.
        if (phase == 2 && System.nanoTime() - lastWind > 500_000_000L) {
            lastWind = System.nanoTime();
            float wind = (float) (0.38 + 0.27 * Math.sin(age / 1_000_000_000.0));
            server.execute(() -> climate(wind));
        }
        // For example, phase 0 ends on the first tick after its age passes 65 s.
        if (age > SECONDS[phase] * 1_000_000_000L) next();
    }

    /**
     * Must run on the server thread, so both callers submit it through server.execute. It installs
     * a new model for the given wind, enables weather, clears provider data and overrides, and
     * sends the model to every player.
     */
    private static void climate(float wind) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ServerLevel level = server.overworld();
        WeatherAwareClimateModel model = new WeatherAwareClimateModel(new SnowMotionClimateModel(wind));
        WorldTracker.get(level).setClimateModel(model);
        WorldTracker.get(level).setWeatherEnabled(true);
        WeatherClimateProvider.clear(level);
        WeatherService service = WeatherService.get(level);
        service.clearAllOverrides();
        service.suppress(server.getPlayerList().getPlayers().getFirst().blockPosition(), 256.0F, 5.0);
        PacketDistributor.sendToAllPlayers(new UpdateClimateModelPacket(model));
    }

    private static void next() {
        if (phase >= 0) {
            TFCWeatherSystems.LOGGER.info(
                "TFWS_SNOW_MOTION_PHASE phase={} wraps={} maxCircularStep={} maxPhaseError={} rows={} captures={}",
                LABELS[phase], wraps, maximumStep, maximumError, rows, captures);
            // Phases 0 and 1 last 65 s, about 1300 ticks at 20 TPS, which must cross two multiples
            // of 512; the shorter phases are exempt.
            if (phase < 2 && wraps < 2) {
                throw new IllegalStateException("Snow motion fixture missed two native512-tick wraps");
            }
            // The native phase must show an error of at least 0.150 cycles, while every corrected
            // phase must stay within 0.001.
            if (phase == 0 && maximumError < 0.150) {
                throw new IllegalStateException("Native rewind was not reproduced; do not claim the diagnosis");
            }
            if (phase > 0 && maximumError > 0.001) {
                throw new IllegalStateException("Corrected snow phase departed from continuous motion");
            }
        }
        phase++;
        maximumStep = 0;
        maximumError = 0;
        wraps = 0;
        rows = 0;
        burst = 0;
        capturedWrap = -1;
        captures = 0;
        if (phase == LABELS.length) {
            finish();
            return;
        }
        // Only phase 0 uses native animation; the animation is reset at each phase start so that
        // phases do not share state.
        ClientVisualSettings.continuousSnowAnimation = phase != 0;
        TfcPrecipitationAnimation.reset();
        start = System.nanoTime();
        lastRow = 0;
        lastWind = 0;
        // Phase 3 raises the server to ten times the normal tick rate; finish sets it back to 20.
        if (phase == 3) Minecraft.getInstance().getSingleplayerServer().execute(() ->
            Minecraft.getInstance().getSingleplayerServer().tickRateManager().setTickRate(200.0F));
        TFCWeatherSystems.LOGGER.info(
            "TFWS_SNOW_MOTION_BEGIN phase={} durationSeconds={} serverTPS={} window=1280x720 fullscreen=false muted=true",
            LABELS[phase], SECONDS[phase], phase == 3 ? 200 : 20);
    }

    public static void observe(int tick, float partial, float speed, float raw, float result) {
        if (!ENABLED || phase < 0 || phase >= LABELS.length || stopping) return;
        // Phase values are in cycles; a step from 0.98 to 0.01 counts as 0.03, not 0.97, because
        // circular measures distance to the nearest whole number.
        double step = rows == 0 ? 0 : circular(result - previousPhase);
        boolean paused = Minecraft.getInstance().isPaused();
        // Ticks between observations, including the partial-tick fraction, clamped at zero.
        double elapsed = rows == 0 ? 0 : Math.max(0, (double) (tick - lastTick) + partial - previousPartial);
        // The expected change runs backwards at the mean of the two speeds per 512 ticks: 1.5
        // ticks at speeds 1.0 and 1.0 gives -1.5/512 ≈ -0.00293 cycles, and while paused no change
        // is expected.
        double expected = paused ? 0 : -elapsed * (previousSpeed + speed) * 0.5 / 512.0;
        double error = rows == 0 ? 0 : circular(result - previousPhase - expected);
        // The first observation of a phase, with rows still 0, only seeds the previous values.
        if (rows > 0) {
            maximumStep = Math.max(maximumStep, step);
            maximumError = Math.max(maximumError, error);
            // A wrap is counted when tick modulo 512 drops, for example from 511 at tick 1023 to 0
            // at tick 1024; it arms eight screenshots for capture.
            if ((tick & 511) < (lastTick & 511)) {
                wraps++;
                burst = 8;
            }
        }
        // Updated on every call, even ones that write no row, so step and error always compare
        // consecutive observations.
        previousPhase = result;
        lastTick = tick;
        previousPartial = partial;
        previousSpeed = speed;

        long now = System.nanoTime();
        // Rows are written at most once per 20 ms, about 50 per second.
        if (now - lastRow < 20_000_000L) return;
        if (CSV.length() > 4_000_000) throw new IllegalStateException("Snow trace exceeded its bounded buffer");
        CSV.append(LABELS[phase]).append(',')
            .append((now - start) / 1_000_000_000.0).append(',').append(tick).append(',').append(partial).append(',')
            .append(speed).append(',').append(raw).append(',').append(result).append(',')
            .append(step).append(',').append(error).append(',').append(paused).append('\n');
        rows++;
        lastRow = now;
    }

    public static void renderCall() { if (ENABLED) renderCalls++; }

    /**
     * Distance to the nearest integer, from 0 to 0.5: 1.3 gives 0.3 and -0.7 gives 0.3.
     */
    private static double circular(double value) {
        return Math.abs(value - Math.rint(value));
    }

    public static void capture() {
        if (!ENABLED || phase < 0 || phase >= LABELS.length || stopping) return;
        if (burst <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        // While armed, each call takes one shot named _0 through _7, for example
        // snow_native_wrap2_0.png as the first frame after the second wrap.
        String file = "snow_" + LABELS[phase] + "_wrap" + wraps + "_" + (8 - burst) + ".png";
        Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), message -> {});
        burst--;
        captures++;
        capturedWrap = wraps;
    }

    private static void finish() {
        // Set first, so that no later tick, observe or capture call records anything.
        stopping = true;
        Minecraft mc = Minecraft.getInstance();
        try {
            Files.writeString(mc.gameDirectory.toPath().resolve("snow-motion.csv"), CSV);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot export precipitation trace", failure);
        }
        mc.getSingleplayerServer().execute(() ->
            mc.getSingleplayerServer().tickRateManager().setTickRate(20.0F));
        // Disconnection and the cleanup check run later on the client thread; any animation state
        // or weather descriptor left after reaching the title screen fails the run before the game
        // stops.
        mc.tell(() -> {
            mc.level.disconnect();
            mc.disconnect();
            mc.setScreen(new TitleScreen());
            if (TfcPrecipitationAnimation.initialized()
                || ClientWeatherState.INSTANCE.descriptorCount() != 0) {
                throw new IllegalStateException("Snow animation/weather survived disconnect");
            }
            TFCWeatherSystems.LOGGER.info(
                "TFWS_SNOW_MOTION_COMPLETE phases=4 trace=snow-motion.csv window=1280x720 fullscreen=false muted=true cleanup=passed");
            mc.stop();
        });
    }
}
