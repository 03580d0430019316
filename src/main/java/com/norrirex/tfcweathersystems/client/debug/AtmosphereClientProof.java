/*
 * Drives an automated, development-only client run that loads a copied TFC world, builds a small
 * test house and cycles through atmosphere modes while it records timings, screenshots and a JFR
 * profile. tick() is a state machine advanced on the client: it opens the world from the title
 * screen, starts profiling and server-side setup, then steps through MODES, rewriting
 * ClientVisualSettings and teleporting the player along a route for each mode. beginTick and
 * endTick bracket each client tick to sample CPU time and the fog renderer's work counters, and
 * capture() is called per frame to gather frame intervals and screenshots. Server work is handed
 * over with server.execute, and errors raised there pass back through the volatile failure field
 * and are rethrown on the client thread. After the last mode it can run cleanup(), then logs
 * summaries and stops the client.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ServerCalendar;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.world.TFCChunkGenerator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Production-absent owner-world weather A/B proof. */
public final class AtmosphereClientProof {

  /**
   * Both the development environment and the system property are required; otherwise every public
   * entry point returns early and no tick listeners are registered.
   */
  private static final boolean ENABLED = !FMLEnvironment.production
    && Boolean.getBoolean("tfcweathersystems.ownerAtmosphereProof");
  private static final String WORLD = "tfws_owner_atmosphere_copy";
  /**
   * Modes run in this order and are separated by commas or whitespace; tick() rejects any name
   * outside its fixed set when that phase begins.
   */
  private static final String[] MODES = System.getProperty(
    "tfcweathersystems.ownerAtmosphereModes", "full,no_fog,no_enclosure,off"
  ).split("[,\\s]+");
  /**
   * Measured span per phase, clamped: 120 gives 90 and 10 gives 30. Each phase lasts 15 seconds
   * longer than this.
   */
  private static final int SECONDS = Math.clamp(
    Integer.getInteger("tfcweathersystems.ownerAtmosphereSeconds", 90), 30, 90
  );
  /**
   * Start of the route, just west of the house's doorway at block x 16564, z -5842.
   */
  private static final double X = 16560.5, Z = -5841.5, Y = 80.0;
  // Static proof state; declared before the ENABLED-gated tick listeners registered below.
  private static boolean requested, initialized, complete, closing;
  private static volatile boolean serverReady;
  private static volatile Throwable failure;
  /**
   * phase starts at -1 so the first tick after setup enters phase 0; routeStep and lastCaptureStep
   * hold the last 50 ms step handled, so each step acts only once.
   */
  private static int phase = -1, frameCaptures, routeStep, lastCaptureStep;
  private static long started, phaseStarted, tickStarted, lastFrame;
  /**
   * -1 means no allocation count has been seen yet in the current phase.
   */
  private static long warmAllocations = -1L;
  private static int allocationViolations, workOverruns;
  private static int cleanupStage, cleanupTicks;
  private static long maximumResources, maximumBlockReads, maximumClimateSamples;
  /**
   * Keeps only the first 64 overruns, while workOverruns keeps counting past that.
   */
  private static final List<String> OVERRUNS = new ArrayList<>();
  private static CompletableFuture<Void> reload;
  /**
   * Settings captured at initialization; every mode and the cleanup build from it, and cleanup
   * stage 0 restores it.
   */
  private static CloudSettings clouds;
  private static Recording recording;
  /**
   * Per-mode samples, in the order modes first record data: client tick CPU time, the fog
   * renderer's own work time, and frame intervals.
   */
  private static final Map<String, FrameTimeSamples> CPU = new LinkedHashMap<>(), OWN_CPU = new LinkedHashMap<>(), FRAMES = new LinkedHashMap<>();

  static {
    if (ENABLED) {
      // HIGHEST and LOWEST priority put beginTick and endTick before and after the other post-tick
      // listeners, so the timed span covers them.
      NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
        ClientTickEvent.Post.class, event -> beginTick());
      NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
        ClientTickEvent.Post.class, event -> endTick());
    }
  }

  private AtmosphereClientProof() {}

  public static boolean enabled() { return ENABLED; }

  public static String performanceLabel() {
    if (!ENABLED || phase < 0 || phase >= MODES.length || closing || phaseStarted == 0L) return null;
    // Skip the first fifteen seconds of each phase, then label thirty-second windows.
    long age = System.nanoTime() - phaseStarted;
    // With SECONDS at 90 a phase is labeled from 15 s to 105 s; at 47 s the age past warm-up is 32
    // s, giving window 2, so labels run from window1 to window3.
    return age < 15_000_000_000L || age >= (15L + SECONDS) * 1_000_000_000L ? null :
      "owner_house_" + MODES[phase] + "_window" + (1 + (age - 15_000_000_000L) / 30_000_000_000L) + " on";
  }

  /**
   * Advances the proof by one client tick; each branch returns, so at most one stage transition
   * happens per call, and any exception thrown here ends the run.
   */
  public static void tick() {
    if (!ENABLED || complete) return;
    Minecraft mc = Minecraft.getInstance();
    if (started == 0L) started = System.nanoTime();
    if (System.nanoTime() - started > 1_200_000_000_000L) throw new IllegalStateException("Owned atmosphere proof exceeded20 minutes");
    // The fixture is opened only from an idle title screen, and only when the game directory's
    // path contains the project name and holds the marker file.
    if (!requested && mc.screen instanceof TitleScreen && mc.getOverlay() == null) {
      Path directory = mc.gameDirectory.toPath().toAbsolutePath().normalize();
      if (!directory.toString().contains("TFC_Weather_Systems_1.21.1")
        || !Files.isRegularFile(directory.resolve(".owned-atmosphere-fixture")))
        throw new IllegalStateException("Refusing unmarked owner-world fixture");
      if (mc.options.getSoundSourceVolume(SoundSource.MASTER) != 0f || mc.getWindow().isFullscreen())
        throw new IllegalStateException("Owner proof requires muted/windowed client");
      requested = true;
      // requested is set before opening, so later ticks skip this branch and wait for the level
      // instead.
      mc.createWorldOpenFlows().openWorld(WORLD, () -> { throw new IllegalStateException("Cannot load copied TFC world"); });
      return;
    }
    if (failure != null) throw new IllegalStateException("Owned atmosphere fixture failed", failure);
    IntegratedServer server = mc.getSingleplayerServer();
    // Waits here while the world loads.
    if (mc.level == null || mc.player == null || server == null) return;
    if (closing) {
      // Optional lifecycle check: reload, resize and feature-off before leaving the world.
      if (Boolean.getBoolean("tfcweathersystems.ownerAtmosphereLifecycle")) {
        if (!cleanup()) return;
      }
      // complete is set right after leaving the world so later ticks return at the top; the JFR
      // recording is then written to atmosphere.jfr in the game directory.
      mc.level.disconnect(); mc.disconnect(); mc.setScreen(new TitleScreen());
      complete = true;
      try { recording.stop(); recording.dump(mc.gameDirectory.toPath().resolve("atmosphere.jfr")); recording.close(); }
      catch (IOException exception) { throw new IllegalStateException(exception); }
      TFCWeatherSystems.LOGGER.info("TFWS_OWNER_ATMOSPHERE_COMPLETE modes={} frames={} cpu={} ownCpu={} allocationsDuringWarmRoute={} workOver5ms={} resources={}",
        MODES.length, summaries(FRAMES), summaries(CPU), summaries(OWN_CPU), allocationViolations, workOverruns,
        SpatialFogRenderer.textureBytes());
      TFCWeatherSystems.LOGGER.info("TFWS_OWNER_WORK_LIMITS peakResourceBytes={} peakBlockReads={} peakClimateSamples={} overrunTrace={}",
        maximumResources, maximumBlockReads, maximumClimateSamples, OVERRUNS);
      mc.stop();
      return;
    }
    if (!initialized) {
      initialized = true;
      clouds = ClientVisualSettings.clouds;
      try {
        recording = new Recording(Configuration.getConfiguration("profile"));
        // Drop the CPU load and CPU information events from the profile before starting.
        recording.disable("jdk.CPULoad"); recording.disable("jdk.CPUInformation");
        // Caps the recording at 128 MiB and 15 minutes of data so a long run cannot grow it
        // without limit.
        recording.setMaxSize(128L * 1024 * 1024); recording.setMaxAge(Duration.ofMinutes(15));
        recording.start();
      } catch (Exception exception) { throw new IllegalStateException("Cannot start bounded JFR", exception); }
      // World edits and teleports must run on the server thread; serverReady and failure are
      // volatile because they are written there and read on the client thread.
      server.execute(() -> {
        try {
          ServerLevel level = server.overworld();
          if (!(level.getChunkSource().getGenerator() instanceof TFCChunkGenerator)) throw new IllegalStateException("Copied world is not TFC");
          // Assumes a single connected player; getFirst throws on an empty list, and that lands in
          // failure.
          ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
          player.setGameMode(GameType.CREATIVE); player.setInvulnerable(true);
          // Freeze the calendar so the fixture's time stays fixed.
          Calendars.SERVER.setCalendarTickRate(0f);
          buildHouse(level);
          player.teleportTo(level, X, Y, Z, -90f, -10f);
          TFCWeatherSystems.LOGGER.info("TFWS_OWNER_HOUSE generator={} floor=tfc:wood/planks/oak windows=minecraft:glass doorway=16564,80,-5842 roofY=84 calendar={}",
            level.getChunkSource().getGenerator().getClass().getName(), Calendars.SERVER.getCalendarTicks());
          serverReady = true;
        } catch (Throwable exception) { failure = exception; }
      });
      return;
    }
    // Phase timing waits until setup has finished and no screen or overlay is open, so loading
    // screens do not count toward the first phase.
    if (!serverReady || mc.getOverlay() != null || mc.screen != null) return;
    // A new phase starts on the first pass and then every 15 + SECONDS seconds.
    if (phase < 0 || System.nanoTime() - phaseStarted >= (15L + SECONDS) * 1_000_000_000L) {
      if (++phase == MODES.length) {
        // All modes done: export the GPU frame data before closing.
        RenderPerformanceProof.exportOwned(mc.gameDirectory.toPath().resolve("gpu-frames.json"));
        closing = true; return;
      }
      String mode = MODES[phase];
      if (!Set.of("full", "no_fog", "no_enclosure", "off", "fog", "fogonly", "skyday", "skynight", "jump", "teleport").contains(mode))
        throw new IllegalArgumentException("Unknown atmosphere mode:" + mode);
      // Only the first field, which switches clouds, differs from the saved settings; off and
      // fogonly turn it off.
      ClientVisualSettings.clouds = new CloudSettings(
        !mode.equals("off") && !mode.equals("fogonly"), clouds.mountainInteraction(), clouds.interiorFog(),
        clouds.lightning(), clouds.horizonBlocks(), clouds.fairCoverage(), clouds.droughtMultiplier(),
        clouds.frontExtensionBlocks(), clouds.mountainSpreadBlocks(), clouds.mountainExpansion(),
        clouds.coreVisibilityBlocks(), clouds.families(), clouds.fairWeather());
      // full keeps everything on, no_fog and off disable both fog flags, no_enclosure disables
      // only enclosure, and all other modes keep fog and enclosure on.
      ClientVisualSettings.fogEnabled = !mode.equals("no_fog") && !mode.equals("off");
      ClientVisualSettings.spatialFogEnabled = ClientVisualSettings.fogEnabled;
      ClientVisualSettings.fogEnclosureEnabled = !mode.equals("no_enclosure");
      mc.options.hideGui = true;
      // Resetting the capture counters and allocation baseline keeps each mode's screenshots and
      // allocation check independent of the previous mode.
      phaseStarted = System.nanoTime(); frameCaptures = 0; routeStep = 0; lastCaptureStep = -1;
      warmAllocations = -1L;
      // Only fog, fogonly and the four visual modes change the calendar and forced weather;
      // fogonly reuses the fog setup.
      if (mode.equals("fog") || mode.equals("fogonly") || visualMode()) server.execute(() -> {
        try { configureWeather(server.overworld(), mode.equals("fogonly") ? "fog" : mode); } catch (Throwable exception) { failure = exception; }
      });
      TFCWeatherSystems.LOGGER.info("TFWS_OWNER_MODE {} view={} framebuffer={}x{}", mode,
        mc.options.renderDistance().get(), mc.getMainRenderTarget().viewWidth, mc.getMainRenderTarget().viewHeight);
    }
    // Move the player along the route at 20 steps per second.
    double seconds = (System.nanoTime() - phaseStarted) / 1_000_000_000.0; int step = (int) (seconds * 20);
    if (step != routeStep) { routeStep = step;
      // Non-visual route: walks east from X to X + 11 and back every four seconds, passing the
      // doorway into the house; at 1 s it is at X + 5.5.
      double x = X + 5.5 * (1 - Math.cos(seconds * Math.PI / 2));
      String mode = MODES[phase];
      // Visual routes: teleport alternates between X and X + 600 every four seconds (at 5 s, 5 / 4
      // = 1 is odd, giving X + 600); the others sweep out to X + 360 and back over 30 seconds.
      double px = visualMode()
        ? (mode.equals("teleport") ? X + ((int) seconds / 4 % 2 == 0 ? 0.0 : 600.0) : X + 180.0 * (1 - Math.cos(seconds * Math.PI / 15)))
        : x;
      // Jump mode lifts the player up to 1.25 blocks once per second.
      double py = Y + (mode.equals("jump") ? Math.max(0, Math.sin(seconds * Math.PI * 2)) * 1.25 : 0);
      boolean visual = visualMode();
      // Visual modes also stand 15 blocks south and pitch up to -65 degrees; all modes face east,
      // toward the forced event.
      server.execute(() -> server.getPlayerList().getPlayers().getFirst()
        .teleportTo(server.overworld(), px, py, Z + (visual ? 15.0 : 0.0), -90f, visual ? -65f : -15f)); }
  }

  /**
   * Runs one tick of the lifecycle check and returns true once it has passed. Stages go 0, 1, 4,
   * 2, 3, each resetting cleanupTicks so its wait counts from its own start; more than 1200 ticks
   * in one stage fails the run.
   */
  private static boolean cleanup() {
    Minecraft mc = Minecraft.getInstance();
    if (++cleanupTicks > 1200) throw new IllegalStateException("Owned atmosphere cleanup timed out");
    switch (cleanupStage) {
      // Restores the saved clouds and turns fog back on before the resource reload, so the reload
      // happens with the features active.
      case 0 -> { ClientVisualSettings.clouds = clouds; ClientVisualSettings.fogEnabled = true; ClientVisualSettings.spatialFogEnabled = true;
        reload = mc.reloadResourcePacks(); cleanupStage = 1; cleanupTicks = 0; }
      case 1 -> {
        if (!reload.isDone() || mc.getOverlay() != null) return false;
        reload.join();
        // After the reload, turn sky skipping off and check the depth snapshot next.
        ClientVisualSettings.occludedSkySkipping = false;
        cleanupStage = 4; cleanupTicks = 0; }
      case 2 -> {
        // 100 ticks after the shrink to 960x540, fog resources must exist unless a shader pack is
        // active; then the target returns to window size and clouds and fog are turned off.
        if (cleanupTicks < 100) return false;
        if (!ShaderPackCompatibility.activePack() && SpatialFogRenderer.textureBytes() == 0L)
          throw new IllegalStateException("No resources after reload/resize");
        mc.getMainRenderTarget().resize(mc.getWindow().getWidth(), mc.getWindow().getHeight(), Minecraft.ON_OSX);
        SpatialFogRenderer.resized();
        ClientVisualSettings.clouds = new CloudSettings(false, clouds.mountainInteraction(), clouds.interiorFog(),
          clouds.lightning(), clouds.horizonBlocks(), clouds.fairCoverage(), clouds.droughtMultiplier(),
          clouds.frontExtensionBlocks(), clouds.mountainSpreadBlocks(), clouds.mountainExpansion(),
          clouds.coreVisibilityBlocks(), clouds.families(), clouds.fairWeather());
        ClientVisualSettings.fogEnabled = false; ClientVisualSettings.spatialFogEnabled = false;
        cleanupStage = 3; cleanupTicks = 0; }
      case 3 -> {
        // 20 ticks after feature-off, the fog texture and clouds must both be gone.
        if (cleanupTicks < 20) return false;
        if (SpatialFogRenderer.textureBytes() != 0L || CloudController.ready())
          throw new IllegalStateException("Atmosphere resources survived feature-off");
        TFCWeatherSystems.LOGGER.info("TFWS_OWNER_LIFECYCLE reload/resize/disable passed"); return true; }
      case 4 -> {
        if (cleanupTicks < 40) return false;
        try {
          // proofPreparation is looked up reflectively; when SpatialFogRenderer has no such
          // method, this check is skipped.
          long[] values = (long[]) SpatialFogRenderer.class.getMethod("proofPreparation").invoke(null);
          // Index 6 must be zero once the depth snapshot is released.
          if (values.length > 6 && values[6] != 0L)
            throw new IllegalStateException("Depth snapshot survived its feature toggle");
        } catch (NoSuchMethodException ignored) { }
        catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
        // Turns sky skipping back on and shrinks the render target, so stage 2 checks that
        // resources come back after a reload and resize.
        ClientVisualSettings.occludedSkySkipping = true;
        mc.getMainRenderTarget().resize(960, 540, Minecraft.ON_OSX);
        SpatialFogRenderer.resized(); cleanupStage = 2; cleanupTicks = 0;
      }
      default -> throw new IllegalStateException("Unknown owned cleanup stage");
    }
    return false;
  }

  /**
   * Visual modes follow the long or teleport route, take up to 120 screenshots, and skip the
   * allocation and opaque-sky checks.
   */
  private static boolean visualMode() {
    return phase >= 0 && Set.of("skyday", "skynight", "jump", "teleport").contains(MODES[phase]);
  }

  /**
   * Runs on the server thread. Only ever moves the calendar forward, then replaces all overrides
   * with one forced event.
   */
  private static void configureWeather(ServerLevel level, String mode) {
    ServerCalendar calendar = Calendars.SERVER;
    if (mode.equals("fog")) {
      // Find the coldest mid-month noon of the year at the house and skip to it.
      var climate = new BaseClimateAccess(Climate.get(level));
      // month is in ticks: with 8 days per month it is 192000, and each sample lands at noon on
      // the middle day, e.g. month 0 at 96000 + 12000.
      long month = calendar.getCalendarDaysInMonth() * 24000L, best = 0;
      float cold = Float.POSITIVE_INFINITY;
      for (int m = 0; m < 12; m++) {
        long time = m * month + month / 2 + 12000L;
        float t = climate.baseTemperature(level, new BlockPos((int) X, (int) Y, (int) Z),
          time, calendar.getCalendarDaysInMonth());
        if (t < cold) { cold = t; best = time; }
      }
      // Fails when even the coldest sampled noon is above -2.
      if (cold > -2.0f) throw new IllegalStateException("House has no Blizzard season:" + cold);
      // floorMod keeps the skip non-negative, so a target earlier in the year wraps into the next
      // year.
      calendar.skipForwardBy(Math.floorMod(best - calendar.getCalendarTicks(), month * 12L));
    } else calendar.skipForwardBy(Math.floorMod((mode.equals("skynight") ? 0L : 12000L) - calendar.getCalendarTicks(), 24000L));
    long now = calendar.getCalendarTicks();
    // Clearing all overrides first leaves the event added below as the only forced one.
    WeatherService service = WeatherService.get(level); service.clearAllOverrides();
    // Force a single event 400 blocks east of the house for this mode.
    service.addForcedEvent(new WeatherFrontDescriptor(service.savedData().allocateAdminEventId(),
      mode.equals("fog") ? BuiltinWeatherEvents.BLIZZARD : BuiltinWeatherEvents.INTERMITTENT_EXTREME, 110L,
      new RegionKey(0, 0), 0L, now - 6000L, now + 48000L,
      16560.5 + 400, Z, 0, 0, 512, 384, 0, .3f, .95f, .95f,
      0L, 0L, 6000L, 18000L, .65f,
      mode.equals("fog") ? IntermittentPattern.CONTINUOUS : new IntermittentPattern(new long[] { 0, 1000L, 20000L, 54000L }),
      .9f, .9f, mode.equals("fog") ? 2 : 0, true, null));
  }

  /**
   * The block registry yields air for an unknown id, so air is treated as absent and fails the
   * fixture.
   */
  private static Block block(String id) {
    var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    if (block == Blocks.AIR) throw new IllegalStateException("Missing TFC fixture block:" + id);
    return block;
  }

  private static void buildHouse(ServerLevel level) {
    BlockState wood = block("tfc:wood/planks/oak").defaultBlockState(), glass = Blocks.GLASS.defaultBlockState();
    // Covers a 20 by 12 footprint; each column gets an oak floor at y 79 and is rewritten from y
    // 80 to 84, so the strip west of the house is cleared to air.
    for (int x = 16557; x <= 16576; x++)
      for (int z = -5847; z <= -5836; z++) {
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(new BlockPos(x, 79, z), wood, 3);
        for (int y = 80; y <= 84; y++) {
          // The interior spans x 16564 to 16575 and z -5846 to -5837 with a roof at y 84; walls
          // take glass at y 81 and 82, and a three-wide, three-high doorway opens in the west
          // wall.
          boolean inside = x >= 16564 && x <= 16575 && z >= -5846 && z <= -5837;
          boolean wall = inside && (x == 16564 || x == 16575 || z == -5846 || z == -5837);
          boolean door = x == 16564 && z >= -5843 && z <= -5841 && y <= 82;
          BlockState state = inside && y == 84 ? wood : wall && !door ?
            (y == 81 || y == 82 ? glass : wood) : Blocks.AIR.defaultBlockState();
          level.setBlock(new BlockPos(x, y, z), state, 3);
        }
      }
  }

  public static void beginTick() { if (ENABLED) tickStarted = System.nanoTime(); }

  /**
   * Records one sample per labeled tick; ticks outside the measured window, or before beginTick
   * has run, are ignored.
   */
  public static void endTick() {
    if (!ENABLED || performanceLabel() == null || tickStarted == 0L) return;
    // Math.max keeps each sample at least 1 ns.
    CPU.computeIfAbsent(MODES[phase], ignored -> new FrameTimeSamples(8192)).add(Math.max(1L, System.nanoTime() - tickStarted));
    try {
      // As used below, index 0 is the renderer's work in nanoseconds, 1 an allocation counter, 2
      // block reads, 3 climate samples and 5 resource bytes.
      long[] values = (long[]) SpatialFogRenderer.class.getMethod("proofPreparation").invoke(null);
      OWN_CPU.computeIfAbsent(MODES[phase], ignored -> new FrameTimeSamples(8192)).add(Math.max(1L, values[0]));
      // Work above 5 ms in one tick counts as an overrun.
      if (values[0] > 5_000_000L) { workOverruns++; if (OVERRUNS.size() < 64)
        OVERRUNS.add(Instant.now() + " mode=" + MODES[phase] + " durationNanos=" + values[0] + " position=" + Minecraft.getInstance().player.position()); }
      maximumResources = Math.max(maximumResources, values[5]); maximumBlockReads = Math.max(maximumBlockReads, values[2]);
      maximumClimateSamples = Math.max(maximumClimateSamples, values[3]);
      // Going over either configured budget in a single tick fails the run at once.
      if (values[2] > ClientVisualSettings.fogBlockReadBudget || values[3] > ClientVisualSettings.fogClimateSampleBudget)
        throw new IllegalStateException("Atmosphere exceeded its shared world-read budget");
      // In non-visual modes the counter must not change between consecutive measured ticks; the
      // first sample after a phase starts only sets the baseline.
      if (!visualMode() && warmAllocations >= 0 && values[1] != warmAllocations) allocationViolations++;
      warmAllocations = values[1];
    } catch (NoSuchMethodException ignored) { } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
  }

  /**
   * Called per rendered frame. lastFrame is updated on every call, so each recorded value is the
   * interval between two consecutive frames.
   */
  public static void capture() {
    if (!ENABLED || phase < 0 || phase >= MODES.length || closing) return;
    long now = System.nanoTime();
    if (performanceLabel() != null && lastFrame != 0) FRAMES.computeIfAbsent(MODES[phase], ignored -> new FrameTimeSamples(8192)).add(now - lastFrame);
    lastFrame = now;
    // The six-second window holds 120 steps of 50 ms, so visual modes can shoot on every step
    // while the others stop at 16.
    if (now - phaseStarted <= 5_000_000_000L || now - phaseStarted >= 11_000_000_000L
      || frameCaptures >= (visualMode() ? 120 : 16)
      || (int) ((now - phaseStarted) / 50_000_000L) == lastCaptureStep) return;
    // At most one screenshot per 50 ms step, between five and eleven seconds into the phase.
    lastCaptureStep = (int) ((now - phaseStarted) / 50_000_000L);
    Minecraft mc = Minecraft.getInstance();
    // Non-visual modes also log the sky occlusion array on their eleventh screenshot.
    if (frameCaptures == 10 && !visualMode()) try {
      TFCWeatherSystems.LOGGER.info("TFWS_OPAQUE_SKY mode={} fullImage={}", MODES[phase],
        Arrays.toString((int[]) SpatialFogRenderer.class.getMethod("proofSkyOcclusion").invoke(null)));
    } catch (NoSuchMethodException ignored) { } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
    // Dump the cloud buffers once per visual mode, at the sixtieth capture.
    if (visualMode() && frameCaptures == 60) SpatialFogRenderer.proofCloudBuffers("owner_" + MODES[phase] + "_buffers");
    // frameCaptures is post-incremented, so file numbering starts at 0.
    Screenshot.grab(mc.gameDirectory, "owner_" + MODES[phase] + "_" + frameCaptures++ + ".png", mc.getMainRenderTarget(), ignored -> { });
  }

  /**
   * Joins each mode's summary as mode=summary into one bracketed list, in insertion order.
   */
  private static String summaries(Map<String, FrameTimeSamples> values) {
    return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().summary()).toList().toString();
  }
}
