/*
 * A development-only client fixture, switched on by system properties, that creates a fresh TFC
 * world from the title screen, freezes its calendar and runs each configured scene as an off half
 * and an on half, capturing screenshots, FPS and GPU metrics and throwing on failed checks apart
 * from the FPS gate. tick() drives the run once per client tick, queuing world setup and every
 * teleport onto the integrated server thread and waiting on the volatile serverReady flag those
 * lambdas set. capture() grabs frames, validates the finished half and calls nextPhase() to
 * prepare the next one. After the last half, tick() hands over to cleanup(), which steps through
 * resource reload, resize, feature shutdown and disconnect before stopping the client. When
 * another proof in this package is enabled, tick(), capture() and performanceLabel() delegate to
 * it instead.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import com.norrirex.tfcweathersystems.client.cloud.CloudFairWeather;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamily;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamilySettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudHeightDomain;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.cloud.QualityCloudFieldEvaluator;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.world.TFCChunkGenerator;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWFramebufferSizeCallback;

public final class TfcCloudWorldProof {
	/**
	 * Every mode flag below is ANDed with this one, so in a production environment this class does
	 * nothing of its own and its entry points only return or delegate.
	 */
	private static final boolean ENABLED = !FMLEnvironment.production
		&& Boolean.getBoolean("tfcweathersystems.tfcCloudWorldProof");
	private static final boolean STABILITY = ENABLED
		&& Boolean.getBoolean("tfcweathersystems.cloudStabilityRegression");
	private static final boolean WINDOWED_BENCH = ENABLED
		&& Boolean.getBoolean("tfcweathersystems.windowedAtmosphereBenchmark");
	private static boolean benchmarkFramebuffer;
	/**
	 * Parsed as STABILITY || (ENABLED && property), so the stability flag alone switches snow-fog
	 * mode on, with its shorter timings, 1280x720 target and scripted walk.
	 */
	private static final boolean SNOW_FOG = STABILITY || ENABLED
		&& Boolean.getBoolean("tfcweathersystems.snowFogRegression");
	/**
	 * Only read in the final-screenshot deadline in tick, and there only when neither stability
	 * nor snow-fog mode is on, so in practice the 15 s value is the one used.
	 */
	private static final long WARMUP = SNOW_FOG ? 3_000_000_000L : 15_000_000_000L;
	/**
	 * Taken once at class load; it names the fresh save and prefixes every screenshot, so each run
	 * gets a new save name (tick refuses an existing one) and its files group together.
	 */
	private static final String STAMP = Long.toString(System.currentTimeMillis());
	private static final String WORLD = "tfws_tfc_cloud_" + STAMP;
	/**
	 * Whitelist for scenes(); because SCENES is built during static initialization, an unknown
	 * name in the property fails as soon as this class is first loaded.
	 */
	private static final Set<String> ALLOWED = Set.of("tfc_landscape", "tfc_coast", "tfc_storm",
		"tfc_storm_deck", "tfc_overhead", "tfc_mountain", "tfc_cloud_core", "tfc_fast", "tfc_fabulous", "tfc_live", "tfc_boundary",
		"tfc_blizzard", "tfc_fog_ceiling", "tfc_fog_fade", "tfc_fair_edges");
	/**
	 * Each scene owns two consecutive phases: even phase 2k is the off half and odd phase 2k+1 the
	 * on half of SCENES[k].
	 */
	private static final String[] SCENES = scenes();
	/**
	 * Number of measurement windows, clamped to 1..3; WINDOW_NANOS clamps its seconds to 10..30,
	 * so a property of 45 becomes 30 s, i.e. 30_000_000_000 ns.
	 */
	private static final int WINDOWS = Math.clamp(Integer.getInteger("tfcweathersystems.tfcProofWindows", 3), 1, 3);
	private static final long WINDOW_NANOS = Math.clamp(
		Integer.getInteger("tfcweathersystems.tfcProofMeasureSeconds", 30), 10, 30) * 1_000_000_000L;
	private static boolean requested;
	private static boolean initializing;
	private static boolean screenshot;
	private static boolean closing;
	private static boolean disconnected;
	/**
	 * Written by lambdas on the server thread and polled by the client tick, hence volatile; false
	 * means the current setup or teleport has not finished.
	 */
	private static volatile boolean serverReady;
	/**
	 * Any throwable from a server-side lambda is parked here and rethrown from the next client
	 * tick, so fixture failures end the run on the client.
	 */
	private static volatile Throwable serverFailure;
	/**
	 * Chosen once on the server thread during initialization: origin is the player spawn or the
	 * anchor property, coast and mountain the nearest matching biomes, each falling back to
	 * origin.
	 */
	private static volatile BlockPos origin;
	private static volatile BlockPos coast;
	private static volatile BlockPos mountain;
	/**
	 * Snapshot of the cloud settings taken at initialization; enabledClouds builds every phase's
	 * settings from it and fogCeiling reads the nimbostratus top from it.
	 */
	private static CloudSettings originalClouds;
	/**
	 * -1 before the first scene; tick calls nextPhase to reach 0, and reaching 2 * SCENES.length
	 * sets closing.
	 */
	private static int phase = -1;
	private static int ticks;
	/**
	 * Consecutive settled ticks for the current phase; cleanup reuses it as its per-stage delay
	 * counter.
	 */
	private static int stableTicks;
	/**
	 * Number of FPS gate windows that failed; only reported in the completion log, never thrown.
	 */
	private static int failures;
	/**
	 * 0 while the current phase is still settling; tick sets it to System.nanoTime() once the
	 * phase has been stable long enough, and all phase timing is measured from it.
	 */
	private static long phaseStart;
	private static long startupNanos;
	private static int startupTicks;
	/**
	 * Seed for the fresh world, replaced by the seed in the metadata file when
	 * loadWorldgenMetadata reads one.
	 */
	private static long worldSeed = 110;
	/**
	 * Server calendar tick at which the calendar was frozen; capture requires the client calendar
	 * tick to equal it for every scene except tfc_live.
	 */
	private static long frozenTick;
	/**
	 * Client calendar tick recorded at the off capture; the on capture of the same scene must read
	 * the same value.
	 */
	private static long offCalendar;
	private static CompoundTag sourceWorldgen;
	/**
	 * Counts climate queries seen off the render thread; cleanup stage 5 requires at least one
	 * when Sodium is loaded.
	 */
	private static final AtomicLong MESH_QUERIES = new AtomicLong();
	private static Thread startupObserver;
	/**
	 * Highest scripted route step already sent to the server, so each teleport is issued once even
	 * though tick runs several times per step.
	 */
	private static int flightStep;
	private static int cleanupStage;
	private static int cleanupTicks;
	/**
	 * Overhead route screenshots in the current half; the final capture of the overhead on half
	 * requires exactly three.
	 */
	private static int warmCaptures;
	private static int lastWarmCaptureStep;
	/**
	 * Last boundary diagnostic value captured, so each value 1..3 produces a single mask
	 * screenshot.
	 */
	private static int capturedDiagnostic;
	/**
	 * Stability sequence counters, each capped at 32 in capture and each required to be exactly 32
	 * at the final snow-fog capture.
	 */
	private static int motionCaptures;
	private static int burstCaptures;
	private static int weatherWarmupTicks;
	/**
	 * Fog-fade baseline from atlasStatus(0): the history allocation count, plus the running
	 * minimum and maximum atlas width seen during the on half.
	 */
	private static long fadeHistoryAllocations;
	private static int fadeMinimumWidth;
	private static int fadeMaximumWidth;
	/**
	 * Player position when the phase settled; both scripted routes are offsets from it.
	 */
	private static Vec3 phaseOrigin;
	/**
	 * Player position at the off capture; the on capture must end within 0.01 blocks of it.
	 */
	private static Vec3 offPosition;
	/**
	 * Player position when the latest off half settled; nextPhase uses its Y as the eye height of
	 * the following on half so both halves fly at the same altitude.
	 */
	private static volatile Vec3 offPairStart;
	/**
	 * Dense cloud point found by findDenseCore; once set, both halves of tfc_cloud_core teleport
	 * to it instead of the scene's computed target.
	 */
	private static volatile Vec3 corePosition;
	private static CompletableFuture<Void> reload;

	private TfcCloudWorldProof() {
	}

	public static boolean enabled() {
		return ENABLED;
	}

	/**
	 * Only calls off the render thread count; the first one logs its thread name and later ones
	 * just bump the counter, keeping the log short.
	 */
	public static void climateQuery() {
		if (!ENABLED) {
			return;
		}
		if (!Minecraft.getInstance().isSameThread()) {
			long count = MESH_QUERIES.incrementAndGet();
			if (count == 1) {
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_WORKER_QUERY thread={}", Thread.currentThread().getName());
			}
		}
	}

	/**
	 * Parses the comma list, defaulting to six scenes. An empty property splits to one empty name,
	 * which fails the whitelist, and more than eight names are rejected. tfc_live may only run
	 * alone, e.g. "tfc_live,tfc_coast" throws, because nextPhase unfreezes the calendar for it and
	 * nothing sets the rate back to zero.
	 */
	private static String[] scenes() {
		if (!ENABLED) {
			return new String[0];
		}
		String[] values = System.getProperty("tfcweathersystems.tfcProofScenes",
			"tfc_landscape,tfc_coast,tfc_storm,tfc_overhead,tfc_mountain,tfc_cloud_core").split(",");
		if (values.length == 0 || values.length > 8 || Arrays.stream(values).anyMatch(s -> !ALLOWED.contains(s))) {
			throw new IllegalArgumentException("Unknown or excessive real-TFC proof scenes");
		}
		if (values.length != 1 && Arrays.asList(values).contains("tfc_live")) {
			throw new IllegalArgumentException("Live-time diagnostic must not contaminate frozen reference scenes");
		}
		return values;
	}

	/**
	 * Returns a label only while a settled, in-range phase is inside its measurement windows,
	 * which begin 15 s after phaseStart. Example with 30 s windows: age 47 s gives 1 + (47 - 15) /
	 * 30 = 2, so phase 3 yields SCENES[1] + "_window2 on". Before 15 s, after the last window, or
	 * once the final screenshot is armed it returns null.
	 */
	public static String performanceLabel() {
		if (IndoorTransitionProof.enabled()) {
			return IndoorTransitionProof.label();
		}
		if (AtmosphereClientProof.enabled()) {
			return AtmosphereClientProof.performanceLabel();
		}
		if (!ENABLED || closing || phase < 0 || phase >= SCENES.length * 2 || !serverReady || phaseStart == 0) {
			return null;
		}
		long age = System.nanoTime() - phaseStart;
		return age >= 15_000_000_000L && age < 15_000_000_000L + WINDOWS * WINDOW_NANOS && !screenshot
			? SCENES[phase / 2] + "_window" + (1 + (age - 15_000_000_000L) / WINDOW_NANOS) + (phase % 2 == 1 ? " on" : " off") : null;
	}

	/**
	 * Nonzero only in the settled on half of tfc_boundary: whole seconds 3–4 give 1, 5–6 give 2,
	 * 7–8 give 3, and all other times 0. capture takes one mask screenshot each time the value
	 * changes to a new nonzero value.
	 */
	public static int cloudDiagnostic() {
		if (ENABLED && phase >= 0 && phase % 2 == 1 && phaseStart != 0
			&& SCENES[phase / 2].equals("tfc_boundary")) {
			long seconds = (System.nanoTime() - phaseStart) / 1_000_000_000L;
			return seconds >= 3 && seconds < 9 ? 1 + (int) ((seconds - 3) / 2) : 0;
		}
		return 0;
	}

	/**
	 * Runs in layers: delegation to other proofs, cleanup when closing, world creation from the
	 * title screen, one-shot server setup, hand-over to other world fixtures, phase settling, then
	 * the scripted camera routes of a running phase. Every wait is a plain return, so the next
	 * tick resumes at the same point.
	 */
	public static void tick() {
		if (IndoorTransitionProof.enabled()) {
			IndoorTransitionProof.tick();
			return;
		}
		if (AtmosphereClientProof.enabled()) {
			AtmosphereClientProof.tick();
			return;
		}
		if (!ENABLED) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (closing) {
			cleanup();
			return;
		}
		if (startupNanos == 0L) {
			startupNanos = System.nanoTime();
		}
		// Startup limit of 240_000_000_000 ns, four minutes from the first tick, checked only
		// while no level is loaded; the status log fires on every 200th such tick.
		if (mc.level == null) {
			if (startupTicks++ % 200 == 0) {
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_STARTUP requested={} screen={} overlay={}",
					requested,
					mc.screen == null ? "none" : mc.screen.getClass().getName(),
					mc.getOverlay() == null ? "none" : mc.getOverlay().getClass().getName());
			}
			if (System.nanoTime() - startupNanos > 240_000_000_000L) {
				throw new IllegalStateException("Real TFC proof did not enter its fresh world within four minutes");
			}
		}
		// World creation happens once, only from an idle title screen; the run aborts instead if
		// master volume is not zero or a save with this run's name already exists.
		if (!requested && mc.screen instanceof TitleScreen && mc.getOverlay() == null && mc.level == null) {
			if (mc.options.getSoundSourceVolume(SoundSource.MASTER) != 0.0f) {
				throw new IllegalStateException("Real TFC proof refuses an unmuted client");
			}
			if (java.nio.file.Files.exists(mc.gameDirectory.toPath().resolve("saves").resolve(WORLD))) {
				throw new IllegalStateException("Real TFC proof refuses to reuse a save");
			}
			requested = true;
			// Must come before createFreshLevel, because it may set sourceWorldgen and worldSeed,
			// both read in that call.
			loadWorldgenMetadata();
			if (Boolean.getBoolean("tfcweathersystems.tfcStartupDiagnostic")) {
				// Optional watchdog: a daemon thread that wakes every 60 s up to four times and,
				// while the server is not ready, logs at most 24 stack frames of the render and
				// server threads. Initialization interrupts it, which ends the loop through the
				// catch.
				startupObserver = Thread.ofPlatform().daemon().name("TFWS-owned-startup-observer").start(() -> {
					try {
						for (int round = 0; round < 4; round++) {
							Thread.sleep(60_000L);
							if (serverReady) {
								return;
							}
							Thread.getAllStackTraces().entrySet().stream()
								.filter(entry -> entry.getKey().getName().equals("Render thread") || entry.getKey().getName().equals("Server thread"))
								.forEach(entry -> TFCWeatherSystems.LOGGER.info("TFWS_TFC_STARTUP_STACK thread={} state={} stack={}",
									entry.getKey().getName(),
									entry.getKey().getState(),
									Arrays.toString(Arrays.copyOf(entry.getValue(), Math.min(24, entry.getValue().length)))));
						}
					} catch (InterruptedException expected) {
						Thread.currentThread().interrupt();
					}
				});
			}
			// Daylight cycle and mob spawning are turned off so lighting and scene content stay
			// the same between the off and on halves.
			GameRules rules = new GameRules();
			rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
			rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
			// Without metadata the dimensions come from the tfc:overworld world preset; otherwise
			// they are decoded from the copied WorldGenSettings tag with registry-aware NBT ops,
			// and a parse failure throws.
			mc.createWorldOpenFlows().createFreshLevel(WORLD,
				new LevelSettings(WORLD, GameType.CREATIVE, false,
					Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT),
				new WorldOptions(worldSeed, false, false),
				registry -> sourceWorldgen == null
					? registry.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(
						ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.parse("tfc:overworld"))).value()
						.createWorldDimensions()
					: WorldDimensions.CODEC.codec().parse(
						RegistryOps.create(NbtOps.INSTANCE, registry), sourceWorldgen).getOrThrow(),
				mc.screen);
			return;
		}
		var server = mc.getSingleplayerServer();
		if (mc.level == null || mc.player == null || server == null) {
			return;
		}
		if (!server.getWorldData().getLevelName().equals(WORLD)) {
			throw new IllegalStateException("Unexpected proof world");
		}
		// One-time benchmark setup: it requires VSync off and a frame limit of 260, then fakes a
		// 2560x1440 framebuffer resize and checks that the main target took that size without
		// going fullscreen.
		if (WINDOWED_BENCH && !benchmarkFramebuffer) {
			if (mc.options.enableVsync().get() || mc.options.framerateLimit().get() != 260) {
				throw new IllegalStateException("Atmosphere benchmark requires VSync off and the unlimited frame slider");
			}
			framebufferCallback(2560, 1440);
			if (mc.getMainRenderTarget().viewWidth != 2560
				|| mc.getMainRenderTarget().viewHeight != 1440
				|| mc.getWindow().isFullscreen()) {
				throw new IllegalStateException("Offscreen1440p benchmark did not establish its windowed target");
			}
			benchmarkFramebuffer = true;
			TFCWeatherSystems.LOGGER.info(
				"TFWS_TFC_OFFSCREEN window=1280x720 render=2560x1440 fullscreen=false; identical reference/candidate path");
		}
		if (serverFailure != null) {
			throw new IllegalStateException("Real TFC server fixture failed", serverFailure);
		}
		// Counted only once the world is loaded; at the client's 20 ticks per second, 48_000 ticks
		// is 40 minutes.
		if (++ticks > 48_000) {
			throw new IllegalStateException("Real TFC proof exceeded its bounded lifetime");
		}
		// Runs once: stops the startup watchdog, snapshots the cloud settings and queues the
		// server-side setup; serverReady stays false until that lambda finishes, so later ticks
		// wait at the check below it.
		if (!initializing) {
			initializing = true;
			if (startupObserver != null) {
				startupObserver.interrupt();
				startupObserver = null;
			}
			originalClouds = ClientVisualSettings.clouds;
			server.execute(() -> {
				try {
					var level = server.overworld();
					if (!(level.getChunkSource().getGenerator() instanceof TFCChunkGenerator)) {
						throw new IllegalStateException("Real TFC proof is not using the TFC generator");
					}
					var calendar = Calendars.SERVER;
					// Moves forward to the next tick congruent to 12_000 modulo 24_000 and then
					// stops the calendar. Example: at 30_000, floorMod(12_000 - 30_000, 24_000) =
					// 6_000, landing on 36_000.
					calendar.skipForwardBy(Math.floorMod(12_000 - calendar.getCalendarTicks(), 24_000));
					calendar.setCalendarTickRate(0.0f);
					frozenTick = calendar.getCalendarTicks();
					ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
					origin = player.blockPosition();
					// An optional "X,Z" anchor replaces the spawn as origin at sea level; values
					// beyond 30_000_000 on either axis are rejected, and parse errors reach the
					// client through serverFailure.
					String anchor = System.getProperty("tfcweathersystems.tfcProofAnchor");
					if (anchor != null) {
						String[] coordinates = anchor.split(",");
						if (coordinates.length != 2) {
							throw new IllegalArgumentException("Proof anchor must beX,Z");
						}
						int ax = Integer.parseInt(coordinates[0]);
						int az = Integer.parseInt(coordinates[1]);
						if (Math.abs((long) ax) > 30_000_000L || Math.abs((long) az) > 30_000_000L) {
							throw new IllegalArgumentException("Proof anchor outside world bounds");
						}
						origin = new BlockPos(ax, level.getSeaLevel(), az);
					}
					// Nearest biome whose id path contains "ocean" within 2048 blocks, and
					// "mountain" within 4096; a null result falls back to origin below.
					var ocean = level.findClosestBiome3d(h -> h.unwrapKey().orElseThrow()
						.location().getPath().contains("ocean"), origin, 2048, 32, 64);
					var peaks = level.findClosestBiome3d(h -> h.unwrapKey().orElseThrow()
						.location().getPath().contains("mountain"), origin, 4096, 64, 64);
					coast = ocean == null ? origin : ocean.getFirst();
					mountain = peaks == null ? origin : peaks.getFirst();
					// Precipitation scenes need a cold season: the coldest of the monthly samples
					// must be at most -3, and the calendar then skips ahead to that sample's point
					// in the year.
					if (Arrays.stream(SCENES).anyMatch(TfcCloudWorldProof::precipitationScene)) {
						// A year is 12 months of daysInMonth days of 24_000 ticks; with 8-day
						// months that is 2_304_000 ticks, so month m is sampled at m * 192_000 +
						// 96_000 + 12_000.
						long year = calendar.getCalendarDaysInMonth() * 24_000L * 12;
						BlockPos position = new BlockPos(origin.getX(), generatedHeight(level, origin) + 2, origin.getZ());
						var climate = new BaseClimateAccess(Climate.get(level));
						float coldest = Float.POSITIVE_INFINITY;
						long coldTick = calendar.getCalendarTicks();
						// Sample the middle of each month at noon to find the coldest season
						for (int m = 0; m < 12; m++) {
							long sampleTick = m * (year / 12) + year / 24 + 12_000;
							float temperature = climate.baseTemperature(level, position, sampleTick, calendar.getCalendarDaysInMonth());
							if (temperature < coldest) {
								coldest = temperature;
								coldTick = sampleTick;
							}
						}
						if (coldest > -3.0f) {
							throw new IllegalStateException("This native TFC anchor has no cold Blizzard season: " + coldest);
						}
						// coldTick is measured from the start of a year, so floorMod against the
						// current tick gives the forward distance to the next occurrence of that
						// point in the yearly cycle; frozenTick then follows the move.
						calendar.skipForwardBy(Math.floorMod(coldTick - calendar.getCalendarTicks(), year));
						frozenTick = calendar.getCalendarTicks();
						TFCWeatherSystems.LOGGER.info("TFWS_TFC_COLD seasonalBase={} calendar={} position={}",
							coldest, frozenTick, position);
					}
					TFCWeatherSystems.LOGGER.info(
						"TFWS_TFC_GENERATOR verified={} seed={} minY={} maxY={} sea={} origin={} coast={} mountain={}",
						level.getChunkSource().getGenerator().getClass().getName(),
						level.getSeed(), level.getMinBuildHeight(),
						level.getMaxBuildHeight(), level.getSeaLevel(), origin, coast, mountain);
					// Set last, after every position field, so the client never sees serverReady
					// while positions are still unset.
					serverReady = true;
				} catch (Throwable failure) {
					serverFailure = failure;
				}
			});
			return;
		}
		if (!serverReady) {
			return;
		}
		// Once the world is ready these fixtures take over the per-tick loop entirely, receiving
		// origin as their anchor.
		if (SnowFogResponseProof.enabled()) {
			SnowFogResponseProof.tick(origin);
			return;
		}
		if (PrecipitationMotionProof.enabled()) {
			PrecipitationMotionProof.tick(origin);
			return;
		}
		if (SettingsScreenProof.holdsWorldFixture()) {
			return;
		}
		if (phase < 0) {
			nextPhase();
			return;
		}
		// Settling gate for a new phase. Each condition returns and retries next tick; only an
		// unrendered section resets stableTicks, so the other waits merely pause the count.
		if (phaseStart == 0) {
			// In snow-fog on halves without a shader pack, wait until the spatial fog grid exists.
			if (SNOW_FOG && phase % 2 == 1 && !ShaderPackCompatibility.activePack()
				&& SpatialFogRenderer.field().grid() == null) {
				return;
			}
			// Benchmark precipitation scenes also wait for measurable fog density, for at most 600
			// ticks.
			if (WINDOWED_BENCH && precipitationScene(SCENES[phase / 2])
				&& (SpatialFogRenderer.field().grid() == null
					|| !SpatialFogRenderer.field().grid().hasDensity())) {
				if (++weatherWarmupTicks > 600) {
					throw new IllegalStateException("Benchmark precipitation fog never became active");
				}
				return;
			}
			if (mc.screen != null || mc.getOverlay() != null
				|| !mc.level.hasChunkAt(mc.player.blockPosition())
				|| phase % 2 == 1 && !ShaderPackCompatibility.activePack() && !CloudController.ready()) {
				return;
			}
			if (!mc.levelRenderer.hasRenderedAllSections()) {
				stableTicks = 0;
				return;
			}
			// First arrival at the tfc_cloud_core on half with no core yet: find one, drop the
			// gathered performance data and replay the scene from its off half. Example: phase 11
			// becomes 9 and nextPhase makes it 10, so both halves then use corePosition.
			if (phase % 2 == 1 && SCENES[phase / 2].equals("tfc_cloud_core")
				&& !ShaderPackCompatibility.activePack()
				&& corePosition == null) {
				corePosition = findDenseCore();
				RenderPerformanceProof.clear();
				phase -= 2;
				nextPhase();
				return;
			}
			// 100 settled ticks are required, or 30 in snow-fog mode; after that the phase clock
			// starts and the per-phase counters reset.
			if (++stableTicks < (SNOW_FOG ? 30 : 100)) return;
			stableTicks = 0;
			phaseStart = System.nanoTime();
			phaseOrigin = mc.player.position();
			flightStep = 0;
			warmCaptures = 0;
			lastWarmCaptureStep = 0;
			// Only the off half records offPairStart; nextPhase reuses it for the matching on
			// half.
			if (phase % 2 == 0) {
				offPairStart = phaseOrigin;
			}
			capturedDiagnostic = 0;
			motionCaptures = 0;
			burstCaptures = 0;
			if (SCENES[phase / 2].equals("tfc_fog_fade")) {
				long[] atlas = atlasStatus(0);
				fadeHistoryAllocations = atlas[0];
				fadeMinimumWidth = (int) atlas[1];
				fadeMaximumWidth = (int) atlas[1];
			}
			// Reads the live GL viewport to confirm the 2560x1440 target is really in use.
			if (WINDOWED_BENCH) {
				var viewport = new int[4];
				org.lwjgl.opengl.GL11.glGetIntegerv(org.lwjgl.opengl.GL11.GL_VIEWPORT, viewport);
				if (viewport[2] != 2560 || viewport[3] != 1440) {
					throw new IllegalStateException("Native1440p viewport was not active");
				}
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_BENCH_VIEWPORT {}", Arrays.toString(viewport));
			}
			// The chosen core must still read a density of at least 0.55 at the camera, the same
			// threshold findDenseCore enforces.
			if (phase % 2 == 1 && SCENES[phase / 2].equals("tfc_cloud_core")
				&& !ShaderPackCompatibility.activePack()) {
				float density = densityAt(mc.gameRenderer.getMainCamera().getPosition());
				if (density < 0.55f) {
					throw new IllegalStateException("Real TFC cloud-core camera is not in dense cloud");
				}
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_CORE_VERIFIED density={} camera={}",
					density, mc.player.position());
			}
			TFCWeatherSystems.LOGGER.info("TFWS_TFC_WINDOW {} on={} camera={} calendar={} tfcSurface={} gpuBytes={}",
				SCENES[phase / 2], phase % 2 == 1, mc.player.position(),
				ClientWeatherState.INSTANCE.calendarTick(), BuiltInRegistries.BLOCK.getKey(
					mc.level.getBlockState(mc.player.blockPosition().below(3)).getBlock()),
				SpatialFogRenderer.textureBytes());
		}
		// routeStep is whole seconds since phaseStart, capped at 12. In the overhead scene each
		// new step teleports the player 32 blocks along +x from phaseOrigin on the server thread,
		// so at 5.3 s the player goes to phaseOrigin.x + 160, pitched to -88.
		long age = System.nanoTime() - phaseStart;
		int routeStep = (int) Math.min(12, age / 1_000_000_000L);
		if (!SNOW_FOG && SCENES[phase / 2].equals("tfc_overhead") && routeStep > flightStep) {
			flightStep = routeStep;
			double x = phaseOrigin.x + routeStep * 32.0;
			double y = phaseOrigin.y;
			double z = phaseOrigin.z;
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
				player.teleportTo(server.overworld(), x, y, z, 0.0f, -88.0f);
				PlayerWeatherSyncTracker.forceSnapshot(player);
			});
		}
		// Snow-fog walk: one step every 150 ms, capped at 40 (64 in stability mode), moving 0.5
		// block in x per step. The bump max(0, sin(step * pi / 8)) * 1.2 peaks at 1.2 blocks on
		// step 4 and is 0 for steps 8 to 16 of each 16-step cycle. Stability mode turns yaw to 90
		// for steps 40–43 and jumps 96 blocks further from step 56.
		if (SNOW_FOG) {
			int step = Math.min(STABILITY ? 64 : 40, (int) (age / 150_000_000L));
			if (step > flightStep) {
				flightStep = step;
				double jump = Math.max(0.0, Math.sin(step * Math.PI / 8.0)) * 1.2;
				server.execute(() -> server.getPlayerList().getPlayers().getFirst().teleportTo(
					server.overworld(), phaseOrigin.x + step * 0.5 + (STABILITY && step >= 56 ? 96.0 : 0.0),
					phaseOrigin.y + jump, phaseOrigin.z,
					STABILITY && step >= 40 && step < 44 ? 90.0f : 0.0f,
					SCENES[phase / 2].equals("tfc_fog_ceiling") ? 45.0f
						: SCENES[phase / 2].equals("tfc_overhead") ? -88.0f : -10.0f));
			}
		}
		// Deadline that arms the final screenshot: 12 s in stability mode, 7 s in snow-fog mode,
		// otherwise WARMUP plus all windows, e.g. 15 s + 3 * 30 s = 105 s; capture clears the flag
		// and advances the phase.
		if (age >= (STABILITY ? 12_000_000_000L : (SNOW_FOG ? 7_000_000_000L : WARMUP + WINDOWS * WINDOW_NANOS))) {
			screenshot = true;
		}
	}

	/**
	 * Client-side graphics, cloud and fog settings change at once, while time, weather and
	 * teleport go through server.execute. serverReady is cleared before queuing, so tick's
	 * settling gate waits until the server lambda completes.
	 */
	private static void nextPhase() {
		Minecraft mc = Minecraft.getInstance();
		var server = mc.getSingleplayerServer();
		phase++;
		phaseStart = 0;
		stableTicks = 0;
		weatherWarmupTicks = 0;
		if (phase >= SCENES.length * 2) {
			closing = true;
			return;
		}
		String scene = SCENES[phase / 2];
		atlasStatus(scene.equals("tfc_fog_fade") ? 1 : -1);
		// tfc_fast and tfc_fabulous select their graphics mode and every other scene uses fancy;
		// renderer chunks are rebuilt only when the mode actually changes.
		GraphicsStatus graphics = scene.equals("tfc_fast") ? GraphicsStatus.FAST
			: scene.equals("tfc_fabulous") ? GraphicsStatus.FABULOUS : GraphicsStatus.FANCY;
		if (mc.options.graphicsMode().get() != graphics) {
			mc.options.graphicsMode().set(graphics);
			mc.levelRenderer.allChanged();
		}
		// Clouds are on in every on half and, in snow-fog mode, in off halves too, where fog
		// becomes the switched feature instead.
		ClientVisualSettings.clouds = enabledClouds(SNOW_FOG || phase % 2 == 1);
		if (SNOW_FOG) {
			ClientVisualSettings.fogEnabled = phase % 2 == 1;
		} else if (precipitationScene(scene)) {
			ClientVisualSettings.fogEnabled = true;
			ClientVisualSettings.spatialFogEnabled = true;
		}
		mc.options.hideGui = true;
		serverReady = false;
		server.execute(() -> {
			try {
				var level = server.overworld();
				ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
				if (scene.equals("tfc_live")) {
					Calendars.SERVER.setCalendarTickRate(1.0f);
				}
				// Off halves do the full setup of time of day, teleport and forced weather; on
				// halves only teleport, keeping the overrides the off half added.
				if (phase % 2 == 0) {
					if (SNOW_FOG) {
						var calendar = Calendars.SERVER;
						// In snow-fog mode tfc_storm moves to tick 0 of the day and every other
						// scene to 12_000, and frozenTick follows the move.
						long hour = scene.equals("tfc_storm") ? 0 : 12_000;
						calendar.skipForwardBy(Math.floorMod(hour - calendar.getCalendarTicks(), 24_000));
						frozenTick = calendar.getCalendarTicks();
					}
					BlockPos target = target(scene);
					int y = generatedHeight(level, target);
					Vec3 core = scene.equals("tfc_cloud_core") ? corePosition : null;
					// Eye height: the core's Y when a core exists; 2.37 below the nimbostratus top
					// for fog fade; 32 above it for fog ceiling; 30% of the way from sea level to
					// build height for the core scene without a core (sea 63, max 320 gives
					// 140.1); otherwise 8 above the ground or sea level, whichever is higher.
					double eyeY = core != null ? core.y : scene.equals("tfc_fog_fade") ? fogCeiling(level) - 2.37
						: scene.equals("tfc_fog_ceiling") ? fogCeiling(level) + 32.0
						: scene.equals("tfc_cloud_core")
						? level.getSeaLevel() + (level.getMaxBuildHeight() - level.getSeaLevel()) * 0.30
						: Math.max(y + 8.0, level.getSeaLevel() + 8.0);
					// Pitch 45 looks down on the fog ceiling, -88 looks almost straight up for the
					// overhead scene, and -18 is used otherwise.
					player.teleportTo(level, core == null ? target.getX() + 0.5 : core.x, eyeY,
						core == null ? target.getZ() + 0.5 : core.z, 0.0f,
						scene.equals("tfc_fog_ceiling") ? 45.0f
						: scene.equals("tfc_overhead") ? -88.0f : -18.0f);
					WeatherService service = WeatherService.get(level);
					// Overrides are cleared before each off half so weather forced for one scene
					// does not carry into the next.
					service.clearAllOverrides();
					// Snow-fog scenes that are neither precipitation nor fair edges get a forced
					// morning-fog front centred on the target.
					if (SNOW_FOG && !precipitationScene(scene) && !scene.equals("tfc_fair_edges")) {
						long now = service.calendarTick();
						service.addForcedEvent(new WeatherFrontDescriptor(
							service.savedData().allocateAdminEventId(), BuiltinWeatherEvents.MORNING_FOG,
							110, new RegionKey(0, 0), 0, now - 6_000, now + 48_000,
							target.getX(), target.getZ(), 0, 0, 1_280, 960, 0, 0.30f, 0.85f, 0.85f,
							0, 0, 6_000, 18_000, 0.65f, IntermittentPattern.CONTINUOUS, 0, 0,
							8, true, null));
					}
					// Fair edges get a drought front centred on the target, paired with the
					// fair-weather-only cloud settings from enabledClouds.
					if (scene.equals("tfc_fair_edges")) {
						long now = service.calendarTick();
						service.addForcedEvent(new WeatherFrontDescriptor(
							service.savedData().allocateAdminEventId(), BuiltinWeatherEvents.NORMAL_DROUGHT,
							110, new RegionKey(0, 0), 0, now - 6_000, now + 48_000,
							target.getX(), target.getZ(), 0, 0, 1_280, 960, 0, 0.30f, 0, 0,
							0, 0, 6_000, 18_000, 0.65f, IntermittentPattern.CONTINUOUS, 0, 0,
							1, true, null));
					}
					// Landscape, coast and fair edges keep natural weather; every other scene gets
					// a front: blizzard for precipitation scenes, the intermittent extreme event
					// when gap holds, disaster rain otherwise. tfc_boundary shifts it 600 blocks
					// in z and uses 512 and 384 instead of 1_280 and 960, and tfc_live passes the
					// 320 and 96 that capture logs as velocity.
					if (!scene.equals("tfc_landscape") && !scene.equals("tfc_coast")
						&& !scene.equals("tfc_fair_edges")) {
						long now = service.calendarTick();
						boolean gap = !precipitationScene(scene) && (SNOW_FOG || scene.equals("tfc_storm_deck")
							|| scene.equals("tfc_overhead") || scene.equals("tfc_fast")
							|| scene.equals("tfc_fabulous"));
						service.addForcedEvent(new WeatherFrontDescriptor(
						service.savedData().allocateAdminEventId(), precipitationScene(scene) ? BuiltinWeatherEvents.BLIZZARD
							: gap ? BuiltinWeatherEvents.INTERMITTENT_EXTREME : BuiltinWeatherEvents.DISASTER_RAIN, 110, new RegionKey(0, 0),
						0, now - 6_000, now + 48_000, target.getX(), target.getZ() + (scene.equals("tfc_boundary") ? 600 : 0),
						scene.equals("tfc_live") ? 320.0 : 0.0, scene.equals("tfc_live") ? 96.0 : 0.0, scene.equals("tfc_boundary") ? 512 : 1_280,
						scene.equals("tfc_boundary") ? 384 : 960, 0,
						scene.equals("tfc_boundary") ? 0.3f : 0.2f, 0.95f, 0.95f,
						0, 0, 6_000, 18_000, 0.65f,
						gap ? new IntermittentPattern(new long[]{0, 1_000, 20_000, 54_000}) : IntermittentPattern.CONTINUOUS,
						0.9f, 0.9f, precipitationScene(scene) ? 2 : 0,
						true, null));
					}
					TFCWeatherSystems.LOGGER.info(
						"TFWS_TFC_TERRAIN scene={} block={} biome={} generator={}", scene,
						BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(
							target.getX(), y - 1, target.getZ())).getBlock()),
						level.getBiome(new BlockPos(target.getX(), y, target.getZ())).unwrapKey()
							.orElseThrow().location(), level.getChunkSource().getGenerator().getClass().getName());
				} else {
					// On half: same target, but the eye height comes from offPairStart when it is
					// set, so both halves start at the same altitude.
					BlockPos target = target(scene);
					int y = generatedHeight(level, target);
					Vec3 core = scene.equals("tfc_cloud_core") ? corePosition : null;
					double eyeY = offPairStart != null ? offPairStart.y
						: core != null ? core.y
						: scene.equals("tfc_fog_ceiling")
						? fogCeiling(level) + 32.0
						: scene.equals("tfc_cloud_core")
						? level.getSeaLevel() + (level.getMaxBuildHeight() - level.getSeaLevel()) * 0.30
						: Math.max(y + 8.0, level.getSeaLevel() + 8.0);
					player.teleportTo(level, core == null ? target.getX() + 0.5 : core.x, eyeY,
						core == null ? target.getZ() + 0.5 : core.z, 0.0f,
						scene.equals("tfc_fog_ceiling") ? 45.0f
						: scene.equals("tfc_overhead") ? -88.0f : -18.0f);
				}
				// Flying keeps the player at the chosen height; serverReady is set last, as in
				// initialization.
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
				PlayerWeatherSyncTracker.forceSnapshot(player);
				serverReady = true;
			} catch (Throwable failure) {
				serverFailure = failure;
			}
		});
	}

	/**
	 * Builds the current half's cloud settings from originalClouds. For tfc_fair_edges it disables
	 * precipitation families and cirrus, turns lightning off, sets fair coverage 0.35 and drought
	 * multiplier 1.0 and disables fair-weather settings; otherwise it copies every field and only
	 * the on flag differs. Outside the phase range, as in cleanup, the copy branch is used.
	 */
	private static CloudSettings enabledClouds(boolean on) {
		CloudSettings c = originalClouds;
		if (phase >= 0 && phase < SCENES.length * 2 && SCENES[phase / 2].equals("tfc_fair_edges")) {
			EnumMap<CloudFamily, CloudFamilySettings> families = new EnumMap<>(CloudFamily.class);
			c.families().forEach((family, f) -> families.put(family, new CloudFamilySettings(
				!family.precipitation() && family != CloudFamily.CIRRUS && f.enabled(), f.bottomFraction(),
				f.topFraction(), f.sizeBlocks(), f.density(), f.coverage(),
				f.internalMotionBlocksPerDay(), f.altitudeVariationFraction(), f.verticalMotion(),
				f.verticalAmplitudeFraction(), f.verticalPeriodDays())));
			return new CloudSettings(on, c.mountainInteraction(), c.interiorFog(), false, c.horizonBlocks(), 0.35, 1.0,
				c.frontExtensionBlocks(), c.mountainSpreadBlocks(), c.mountainExpansion(), c.coreVisibilityBlocks(),
				families, CloudFairWeather.Settings.DISABLED);
		}
		return new CloudSettings(on, c.mountainInteraction(), c.interiorFog(), c.lightning(),
			c.horizonBlocks(), c.fairCoverage(), c.droughtMultiplier(), c.frontExtensionBlocks(),
			c.mountainSpreadBlocks(), c.mountainExpansion(), c.coreVisibilityBlocks(), c.families(), c.fairWeather());
	}

	/**
	 * These three scenes get the cold-season check at setup, origin as target, a forced blizzard
	 * and fog switched on.
	 */
	private static boolean precipitationScene(String scene) {
		return scene.equals("tfc_blizzard") || scene.equals("tfc_fog_ceiling")
			|| scene.equals("tfc_fog_fade");
	}

	// Invokes the window's native framebuffer callback directly to fake a resize, then restores it
	private static void framebufferCallback(int width, int height) {
		Minecraft mc = Minecraft.getInstance();
		long window = mc.getWindow().getWindow();
		// Installing null returns the callback that was set, which is the only handle to it here;
		// without one there is nothing to invoke.
		GLFWFramebufferSizeCallback callback = GLFW.glfwSetFramebufferSizeCallback(window, null);
		if (callback == null) {
			throw new IllegalStateException("Missing native framebuffer callback");
		}
		try {
			callback.invoke(window, width, height);
		} finally {
			GLFW.glfwSetFramebufferSizeCallback(window, callback);
		}
	}

	/**
	 * The mountain scene uses the mountain biome position; landscape, fair edges and precipitation
	 * scenes use origin; every other scene uses the coast.
	 */
	private static BlockPos target(String scene) {
		return scene.equals("tfc_mountain") ? mountain : scene.equals("tfc_landscape")
			|| scene.equals("tfc_fair_edges") || precipitationScene(scene) ? origin : coast;
	}

	/**
	 * Top of the nimbostratus family in this level's height domain, read from the snapshot so
	 * per-phase cloud changes do not move it.
	 */
	private static double fogCeiling(ServerLevel level) {
		return originalClouds.family(CloudFamily.NIMBOSTRATUS).top(new CloudHeightDomain(
			level.getMinBuildHeight(), level.getMaxBuildHeight(), level.getSeaLevel()));
	}

	/**
	 * Interim captures run on every call: fog-fade tracking, stability sequences, boundary masks
	 * and overhead route shots. Once tick has armed the final screenshot, it validates the half,
	 * writes its capture and metrics, and calls nextPhase.
	 */
	public static void capture() {
		if (IndoorTransitionProof.enabled()) {
			IndoorTransitionProof.capture();
			return;
		}
		if (AtmosphereClientProof.enabled()) {
			AtmosphereClientProof.capture();
			return;
		}
		if (SnowFogResponseProof.enabled()) {
			SnowFogResponseProof.capture();
			return;
		}
		if (PrecipitationMotionProof.enabled()) {
			PrecipitationMotionProof.capture();
			return;
		}
		if (!ENABLED || closing || phase < 0) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		String scene = SCENES[phase / 2];
		boolean on = phase % 2 == 1;
		// During the fog-fade on half the history allocation count must stay at its baseline while
		// atlas widths are tracked; the final capture requires the width to have changed.
		if (phaseStart != 0 && on && scene.equals("tfc_fog_fade")) {
			long[] atlas = atlasStatus(0);
			if (atlas[0] != fadeHistoryAllocations) {
				throw new IllegalStateException("Fog LOD reallocated unrelated cloud history");
			}
			fadeMinimumWidth = Math.min(fadeMinimumWidth, (int) atlas[1]);
			fadeMaximumWidth = Math.max(fadeMaximumWidth, (int) atlas[1]);
		}
		// After 8.25 s each call grabs one frame until 32, so the files cover consecutive frames
		// around the 96-block jump at step 56, i.e. 8.4 s.
		if (STABILITY && phaseStart != 0 && burstCaptures < 32
			&& System.nanoTime() - phaseStart > 8_250_000_000L) {
			String burstFile = "tfws_tfc_" + STAMP + "_" + scene + (on ? "_on_burst_" : "_off_burst_")
				+ String.format(Locale.ROOT, "%02d", burstCaptures++) + ".png";
			Screenshot.grab(mc.gameDirectory, burstFile, mc.getMainRenderTarget(), message -> {});
		}
		// Shot n is due once elapsed time exceeds 1.5 s + n * 0.2 s, e.g. shot 3 after 2.1 s, so
		// 32 shots span about 1.5 to 7.7 s. On halves also dump cloud buffers at shots 8, 16 and
		// 24 when the renderer has proofCloudBuffers.
		if (STABILITY && phaseStart != 0 && motionCaptures < 32
			&& System.nanoTime() - phaseStart > 1_500_000_000L + motionCaptures * 200_000_000L) {
			String motionFile = "tfws_tfc_" + STAMP + "_" + scene + (on ? "_on_motion_" : "_off_motion_")
				+ String.format(Locale.ROOT, "%02d", motionCaptures++) + ".png";
			Screenshot.grab(mc.gameDirectory, motionFile, mc.getMainRenderTarget(), message ->
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_MOTION {}", motionFile));
			if (on && (motionCaptures == 8 || motionCaptures == 16 || motionCaptures == 24)) {
				try {
					SpatialFogRenderer.class.getMethod("proofCloudBuffers", String.class)
						.invoke(null, motionFile.substring(0, motionFile.length() - 4));
				} catch (NoSuchMethodException ignored) {
				} catch (ReflectiveOperationException failure) {
					throw new IllegalStateException("Cloud buffer inspection failed", failure);
				}
			}
		}
		int diagnostic = cloudDiagnostic();
		if (diagnostic > 0 && diagnostic != capturedDiagnostic) {
			capturedDiagnostic = diagnostic;
			String debugFile = "tfws_tfc_" + STAMP + "_boundary_mask_" + diagnostic + ".png";
			Screenshot.grab(mc.gameDirectory, debugFile, mc.getMainRenderTarget(), message ->
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_BOUNDARY_MASK {}", debugFile));
		}
		// Route shots on the overhead on half at steps 4, 8 and 12, once each, and only after the
		// player's x has reached that step within 0.01, since the teleport runs later on the
		// server thread.
		if (on && scene.equals("tfc_overhead") && phaseStart != 0 && flightStep > 0
			&& flightStep % 4 == 0 && lastWarmCaptureStep != flightStep
			&& Math.abs(mc.player.getX() - phaseOrigin.x - flightStep * 32.0) < 0.01) {
			lastWarmCaptureStep = flightStep;
			warmCaptures++;
			String flightFile = "tfws_tfc_" + STAMP + "_overhead_route_" + flightStep + ".png";
			Screenshot.grab(mc.gameDirectory, flightFile, mc.getMainRenderTarget(), message ->
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_FLIGHT_CAPTURE {}", flightFile));
		}
		// Everything below runs once per half, after tick has armed the final screenshot.
		if (!screenshot) {
			return;
		}
		screenshot = false;
		if (!SNOW_FOG && on && scene.equals("tfc_overhead") && warmCaptures != 3) {
			throw new IllegalStateException("Missing frozen-calendar overhead movement captures");
		}
		// Snow-fog runs expect 1280x720 and others the 2560x1440 target, never fullscreen.
		if (mc.getMainRenderTarget().viewWidth != (SNOW_FOG ? 1_280 : 2_560)
			|| mc.getMainRenderTarget().viewHeight != (SNOW_FOG ? 720 : 1_440)
			|| mc.getWindow().isFullscreen()) {
			throw new IllegalStateException("Real TFC proof did not use its required window/framebuffer bounds");
		}
		// The client calendar must equal frozenTick, the off value is stored and the on value must
		// match it; tfc_live instead must show the calendar past the off value.
		if (!scene.equals("tfc_live")
			&& ClientWeatherState.INSTANCE.calendarTick() != frozenTick) {
			throw new IllegalStateException("Real TFC calendar advanced during a frozen paired measurement");
		}
		if (!on) {
			offCalendar = ClientWeatherState.INSTANCE.calendarTick();
		} else if (!scene.equals("tfc_live")
			&& offCalendar != ClientWeatherState.INSTANCE.calendarTick()) {
			throw new IllegalStateException("Off/on calendars differ");
		}
		if (on && scene.equals("tfc_live")) {
			if (ClientWeatherState.INSTANCE.calendarTick() <= offCalendar) {
				throw new IllegalStateException("Live diagnostic calendar did not advance");
			}
			TFCWeatherSystems.LOGGER.info(
				"TFWS_TFC_LIVE_DIAGNOSTIC offCalendar={} onCalendar={} velocity=320,96 rate=1; not a frozen-calendar A/B",
				offCalendar, ClientWeatherState.INSTANCE.calendarTick());
		}
		// A squared distance of 1.0e-4 means both halves must end within 0.01 blocks of each
		// other.
		if (!on) {
			offPosition = mc.player.position();
		} else if (offPosition.distanceToSqr(mc.player.position()) > 1.0e-4) {
			throw new IllegalStateException("Off/on camera routes did not end at the same world position");
		}
		String file = "tfws_tfc_" + STAMP + "_" + scene + (on ? "_on.png" : "_off.png");
		if (on && scene.equals("tfc_fog_fade")) {
			if (fadeMinimumWidth >= fadeMaximumWidth) {
				throw new IllegalStateException("Fog fade never crossed angular LODs");
			}
			TFCWeatherSystems.LOGGER.info(
				"TFWS_FOG_LOD_CONTINUITY minWidth={} maxWidth={} historyAllocations={} unchanged=true",
				fadeMinimumWidth, fadeMaximumWidth, fadeHistoryAllocations);
		}
		if (SNOW_FOG) {
			TFCWeatherSystems.LOGGER.info(
				"TFWS_SNOW_FOG_CAPTURE scene={} enabled={} fogColumns={} fogDensity={} history={} window={}x{} fullscreen={}",
				scene, ClientVisualSettings.fogEnabled,
				SpatialFogRenderer.field().grid() == null ? 0
					: SpatialFogRenderer.field().grid().samples(),
				SpatialFogRenderer.field().grid() != null
					&& SpatialFogRenderer.field().grid().hasDensity(),
				Arrays.toString(SpatialFogRenderer.proofHistoryStatus()),
				mc.getMainRenderTarget().viewWidth, mc.getMainRenderTarget().viewHeight,
				mc.getWindow().isFullscreen());
		}
		// maximum scans channel 0 of every cell, and at is the cell under the player, clamped into
		// the grid. Example: originX 100, step 4, player x 137 gives column (int) 37 / 4 = 9; z is
		// found the same way and adds size times its row.
		if (SNOW_FOG && !ShaderPackCompatibility.activePack()) {
			var field = SpatialFogRenderer.field().grid();
			float maximum = 0.0f;
			if (field != null) {
				for (int i = 0; i < field.size() * field.size(); i++) {
					maximum = Math.max(maximum, field.value(i, 0));
				}
			}
			int at = field == null ? 0 : Math.clamp((int) (mc.player.getX() - field.originX()) / field.step(),
				0, field.size() - 1) + field.size() * Math.clamp(
					(int) (mc.player.getZ() - field.originZ()) / field.step(), 0, field.size() - 1);
			var sample = ClientWeatherState.INSTANCE.query(mc.player.blockPosition());
			TFCWeatherSystems.LOGGER.info(
				"TFWS_SNOW_FOG_DETAILS dayTime={} clientFog={} precipitation={} fieldMax={} center={} ground={} exterior={}",
				mc.level.getDayTime(), sample.fogVisibility(), sample.precipitation(),
				maximum, field == null ? 0 : field.value(at, 0), field == null ? 0 : field.value(at, 2),
				field == null ? 0 : field.value(at, 3));
			// Forced morning fog must exceed 0.001 somewhere, and precipitation scenes must sample
			// as blizzard at the player.
			if (on && !precipitationScene(scene) && !scene.equals("tfc_fair_edges") && maximum < 0.001f) {
				throw new IllegalStateException("Forced fog fixture did not contain measurable morning fog");
			}
			if (precipitationScene(scene) && !sample.blizzard()) {
				throw new IllegalStateException("Cold native TFC Blizzard fixture did not qualify: " + sample);
			}
			if (STABILITY && motionCaptures != 32) {
				throw new IllegalStateException("Missing native motion sequence");
			}
			if (STABILITY && burstCaptures != 32) {
				throw new IllegalStateException("Missing consecutive-frame teleport sequence");
			}
			// Runs only when proofCloudBuffers exists; the getMethod call is just that probe, and
			// the first three near optical depths must be at most 0.01.
			if (on && scene.equals("tfc_fog_ceiling")) {
				try {
					SpatialFogRenderer.class.getMethod("proofCloudBuffers", String.class);
					float[] depths = SpatialFogRenderer.proofOpticalDepths();
					TFCWeatherSystems.LOGGER.info(
						"TFWS_FOG_CEILING height={} camera={} nearDepths={}",
						fogCeiling(mc.getSingleplayerServer().overworld()),
						mc.player.position(), Arrays.toString(depths));
					if (depths.length != 4 || depths[0] > 0.01f || depths[1] > 0.01f || depths[2] > 0.01f) {
						throw new IllegalStateException("Precipitation fog escaped above its finite cloud ceiling");
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
			// On halves, channel 3 under the player must lie above the minimum build height.
			if (on && field.value(at, 3) <= mc.level.getMinBuildHeight()) {
				throw new IllegalStateException("Real TFC fog sampled a void/unmaintained client heightmap");
			}
			// tfc_storm must show a day time of at least 13_000 modulo 24_000, set up by the move
			// to tick 0 in nextPhase.
			if (scene.equals("tfc_storm")
				&& Math.floorMod(mc.level.getDayTime(), 24_000L) < 13_000L) {
				throw new IllegalStateException("Night fog fixture did not reach native night lighting");
			}
		}
		Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(),
			message -> TFCWeatherSystems.LOGGER.info("TFWS_TFC_CAPTURE {}", file));
		// With an active shader pack the custom clouds must not be requested and the fog textures
		// must hold no bytes.
		if (ShaderPackCompatibility.activePack()
			&& (CloudController.requested() || SpatialFogRenderer.textureBytes() != 0)) {
			throw new IllegalStateException("Active shader pack retained custom clouds or cloud fog");
		}
		// A window fails only when the off half reached 60 FPS and the on half did not, e.g. off
		// 72 and on 58 fails while off 55 and on 40 is not applicable. Failures are counted for
		// the completion log, not thrown; in benchmark mode each window's GPU rings are exported
		// after its report.
		if (on && RenderPerformanceProof.enabled()) {
			for (int window = 1; window <= WINDOWS; window++) {
				String label = scene + "_window" + window;
				RenderPerformanceProof.report(label);
				if (WINDOWED_BENCH) {
					exportGpuWindow(label);
				}
				double offFps = RenderPerformanceProof.averageFps(label, false);
				double onFps = RenderPerformanceProof.averageFps(label, true);
				boolean failed = offFps >= 60.0 && onFps < 60.0;
				if (failed) failures++;
				TFCWeatherSystems.LOGGER.info(
					"TFWS_TFC_FPS_GATE scene={} window={} off={} on={} target=60 applicable={} passed={}; GPU50percent gate evaluated against matched reference separately",
					scene, window, offFps, onFps, offFps >= 60.0, !failed);
			}
		}
		// Status entry 4 marks the renderer's failure fallback, and history with cloud pixels but
		// no accumulated pixels throws; a renderer without proofHistoryStatus is logged as having
		// no temporal history.
		if (on && !ShaderPackCompatibility.activePack()) {
			int[] status = prefixStatus(false);
			if (status.length > 4 && status[4] != 0) {
				throw new IllegalStateException("Native renderer entered its failure fallback");
			}
			try {
				int[] history = (int[]) SpatialFogRenderer.class.getMethod("proofHistoryStatus").invoke(null);
				TFCWeatherSystems.LOGGER.info(
					"TFWS_TFC_HISTORY cloudPixels={} accumulatedPixels={}", history[0], history[1]);
				if (history[0] > 0 && history[1] == 0) {
					throw new IllegalStateException("Cloud history never accepted a native sample");
				}
				try {
					int[] coverage = (int[]) SpatialFogRenderer.class.getMethod(
						"proofHistoryCoverage").invoke(null);
					TFCWeatherSystems.LOGGER.info(
						"TFWS_TFC_HISTORY_COVERAGE total={} cloud={} refined={}",
						coverage[0], coverage[1], coverage[2]);
				} catch (NoSuchMethodException ignored) {
				}
			} catch (NoSuchMethodException reference) {
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_HISTORY reference renderer has no temporal history");
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Cloud history readback failed", failure);
			}
		}
		// When the next scene is tfc_cloud_core and this on half was storm deck or overhead, the
		// core is searched now, while this scene's forced weather is still in place, so the core
		// scene's off half can teleport straight to it.
		if (on && phase / 2 + 1 < SCENES.length && SCENES[phase / 2 + 1].equals("tfc_cloud_core")
			&& (scene.equals("tfc_storm_deck") || scene.equals("tfc_overhead"))
			&& !ShaderPackCompatibility.activePack()) {
			corePosition = findDenseCore();
		}
		nextPhase();
	}

	/**
	 * Returns the densest of up to 8_092 samples, stopping early at 0.85. Points are 8 blocks
	 * apart within ±64 of the coast; layer k = i / 289 uses height fraction 0.20 + 0.45 * k / 28,
	 * from 0.20 to about 0.63. Example: i = 300 is layer 1 with x offset 24 and z offset -64.
	 * Throws when the best is below 0.55.
	 */
	private static Vec3 findDenseCore() {
		Vec3 best = null;
		float maximum = 0;
		var domain = CloudController.domain();
		// Scans a 17x17 horizontal grid around the coast at 28 height layers
		for (int i = 0; i < 8_092; i++) {
			Vec3 point = new Vec3(coast.getX() + 0.5 + (i % 17 - 8) * 8.0,
				domain.atFraction(0.20 + 0.45 * (i / 289) / 28.0),
				coast.getZ() + 0.5 + ((i / 17) % 17 - 8) * 8.0);
			float density = densityAt(point);
			if (density > maximum) {
				maximum = density;
				best = point;
			}
			if (maximum >= 0.85f) {
				break;
			}
		}
		if (best == null || maximum < 0.55f) {
			throw new IllegalStateException("No verified dense cloud core in the bounded real-TFC fixture");
		}
		TFCWeatherSystems.LOGGER.info("TFWS_TFC_CORE_SELECTED density={} camera={}", maximum, best);
		return best;
	}

	/**
	 * Samples the quality cloud field with the client's current calendar tick, visual seed, domain
	 * and cloud settings plus the column input from the controller's grid, so the result follows
	 * whatever settings enabledClouds installed last.
	 */
	private static float densityAt(Vec3 point) {
		return QualityCloudFieldEvaluator.sample(point.x, point.y, point.z,
			ClientWeatherState.INSTANCE.calendarTick(), ClientWeatherState.INSTANCE.clouds().visualSeed(),
			CloudController.domain(), ClientVisualSettings.clouds,
			CloudController.FIELD.grid().inputAt(point.x, point.z), CloudDetailResources.data(),
			ClientVisualSettings.cloudDetail.strength()).density();
	}

	/**
	 * Writes one CSV per window from the "label on" GPU samples of RenderPerformanceProof, read by
	 * reflection. The label must be 1–64 characters of [a-z_0-9], which keeps it a plain file name
	 * under metrics; every stage ring must report the same size between 1 and 8_192, and only that
	 * many leading entries are copied.
	 */
	private static void exportGpuWindow(String label) {
		if (!WINDOWED_BENCH || !label.matches("[a-z_0-9]{1,64}")) {
			throw new IllegalStateException("Invalid metric export");
		}
		try {
			var gpuField = RenderPerformanceProof.class.getDeclaredField("GPU");
			gpuField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, Object> gpu = (Map<String, Object>) gpuField.get(null);
			Object samples = gpu.get(label + " on");
			if (samples == null) {
				throw new IllegalStateException("Missing GPU samples for " + label);
			}
			String[] stages = {"density", "prefix", "sky", "total"};
			long[][] values = new long[stages.length][];
			int count = -1;
			for (int i = 0; i < stages.length; i++) {
				var field = samples.getClass().getDeclaredField(stages[i]);
				field.setAccessible(true);
				Object ring = field.get(samples);
				var dataField = ring.getClass().getDeclaredField("nanos");
				dataField.setAccessible(true);
				var sizeField = ring.getClass().getDeclaredField("size");
				sizeField.setAccessible(true);
				int size = sizeField.getInt(ring);
				if (size < 1 || size > 8_192 || count >= 0 && size != count) {
					throw new IllegalStateException("Invalid GPU ring size");
				}
				count = size;
				values[i] = Arrays.copyOf((long[]) dataField.get(ring), count);
			}
			StringBuilder csv = new StringBuilder(count * 48)
				.append("density_ns,prefix_ns,sky_ns,total_ns\n");
			for (int row = 0; row < count; row++) {
				// Each row needs positive density, prefix and sky times summing exactly to total,
				// e.g. 120 + 300 + 80 requires a total of 500.
				if (values[0][row] <= 0 || values[1][row] <= 0 || values[2][row] <= 0
					|| values[0][row] + values[1][row] + values[2][row] != values[3][row]) {
					throw new IllegalStateException("GPU stage sums do not match their frame");
				}
				csv.append(values[0][row]).append(',').append(values[1][row]).append(',')
					.append(values[2][row]).append(',').append(values[3][row]).append('\n');
			}
			var directory = Minecraft.getInstance().gameDirectory.toPath().resolve("metrics");
			Files.createDirectories(directory);
			Files.writeString(directory.resolve(label + ".csv"), csv, StandardCharsets.UTF_8);
			TFCWeatherSystems.LOGGER.info("TFWS_TFC_GPU_EXPORT {} samples={} bounded=true afterWindow=true",
				label, count);
		} catch (ReflectiveOperationException | IOException failure) {
			throw new IllegalStateException("Cannot export owned GPU metric rings", failure);
		}
	}

	/**
	 * Advances one stage per tick condition, with a 2_400-tick limit overall: reload resources,
	 * shrink and restore the render target, switch clouds and then fog off while checking GPU
	 * resources are released, disconnect, confirm the client weather state reset, then stop the
	 * client.
	 */
	private static void cleanup() {
		Minecraft mc = Minecraft.getInstance();
		if (++cleanupTicks > 2_400) {
			throw new IllegalStateException("Real TFC render lifecycle cleanup timed out");
		}
		switch (cleanupStage) {
			case 0 -> {
				// Stage 0 resets the atlas probe and starts a resource reload.
				atlasStatus(-1);
				reload = mc.reloadResourcePacks();
				cleanupStage = 1;
			}
			case 1 -> {
				// Stage 1 waits for the reload and for clouds to be ready again, then resizes the
				// main target to 1280x720.
				if (!reload.isDone() || mc.getOverlay() != null) return;
				reload.join();
				if (!ShaderPackCompatibility.activePack() && !CloudController.ready()) return;
				mc.getMainRenderTarget().resize(1_280, 720, Minecraft.ON_OSX);
				stableTicks = 0;
				cleanupStage = 2;
			}
			case 2 -> {
				// After 40 ticks the fog textures must exist again; the target returns to the
				// proof size and the player goes 8 blocks above origin's ground with clouds off
				// and fog on.
				if (++stableTicks < 40) return;
				if (!ShaderPackCompatibility.activePack() && SpatialFogRenderer.textureBytes() == 0) {
					throw new IllegalStateException("Cloud renderer did not recreate resources after reload/resize");
				}
				mc.getMainRenderTarget().resize(SNOW_FOG ? 1_280 : 2_560, SNOW_FOG ? 720 : 1_440, Minecraft.ON_OSX);
				ClientVisualSettings.clouds = enabledClouds(false);
				ClientVisualSettings.fogEnabled = true;
				ClientVisualSettings.fogEnclosureEnabled = false;
				var server = mc.getSingleplayerServer();
				server.execute(() -> server.getPlayerList().getPlayers().getFirst().teleportTo(
					server.overworld(), origin.getX() + 0.5, generatedHeight(server.overworld(), origin) + 8.0,
					origin.getZ() + 0.5, 0.0f, -10.0f));
				stableTicks = 0;
				cleanupStage = 3;
			}
			case 3 -> {
				// Stage 3: with a supported prefix program whose entry 3 is 1, it waits up to 200
				// ticks while resources (entry 1) are 0; in every other case, including a shader
				// pack or the {0, 0} fallback, it passes true to the prefix probe and moves on.
				if (++stableTicks < 30) return;
				int[] currentPrefix = prefixStatus(false);
				if (currentPrefix.length > 4 && currentPrefix[4] != 0) {
					throw new IllegalStateException("Renderer failed during fog-only cleanup");
				}
				if (currentPrefix[0] != 1 || currentPrefix.length <= 3 || currentPrefix[3] != 1
					|| currentPrefix[1] != 0 || ShaderPackCompatibility.activePack()) {
					prefixStatus(true);
					stableTicks = 0;
					cleanupStage = 4;
				} else if (stableTicks >= 200) {
					throw new IllegalStateException("Fog-only renderer never recreated its prefix program");
				}
			}
			case 4 -> {
				if (++stableTicks < 30) return;
				// Stage 4: resources must be gone after the disable call, then fog is switched
				// off.
				int[] prefix = prefixStatus(false);
				if (prefix[1] != 0) {
					throw new IllegalStateException("Prefix compute program survived disabling its feature");
				}
				ClientVisualSettings.fogEnabled = false;
				stableTicks = 0;
				cleanupStage = 5;
			}
			case 5 -> {
				// Stage 5: no fog texture bytes may remain, and with Sodium loaded at least one
				// off-thread climate query must have been seen. The disconnect is queued on the
				// client executor and sets disconnected when done.
				if (++stableTicks < 30) return;
				if (SpatialFogRenderer.textureBytes() != 0) {
					throw new IllegalStateException("Cloud/fog GPU resources survived disable");
				}
				if (ModList.get().isLoaded("sodium") && MESH_QUERIES.get() == 0) {
					throw new IllegalStateException("Real TFC/Sodium proof never exercised worker climate/color queries");
				}
				TFCWeatherSystems.LOGGER.info("TFWS_TFC_LIFECYCLE reload/resize/feature-off passed; disconnecting fresh fixture");
				stableTicks = 0;
				cleanupStage = 6;
				mc.tell(() -> {
					mc.level.disconnect();
					mc.disconnect();
					mc.setScreen(new TitleScreen());
					disconnected = true;
				});
			}
			case 6 -> {
				// Stage 6: ten ticks after the disconnect the client weather state must be back to
				// sequence -1, no descriptors and calendar 0, with no GPU resources and clouds not
				// ready. The benchmark framebuffer is reset from GLFW's real framebuffer size
				// before the client stops.
				if (!disconnected) return;
				if (++stableTicks < 10) return;
				if (ClientWeatherState.INSTANCE.sequence() != -1
					|| ClientWeatherState.INSTANCE.descriptorCount() != 0
					|| ClientWeatherState.INSTANCE.calendarTick() != 0
					|| SpatialFogRenderer.textureBytes() != 0 || CloudController.ready()) {
					throw new IllegalStateException("Weather state/resources survived real disconnect");
				}
				if (prefixStatus(false)[1] != 0) {
					throw new IllegalStateException("Prefix program survived disconnect");
				}
				TFCWeatherSystems.LOGGER.info(
					"TFWS_TFC_COMPLETE world={} scenes={} fpsFailures={} gpuBytes=0 meshQueries={}",
					WORLD, SCENES.length, failures, MESH_QUERIES.get());
				if (benchmarkFramebuffer) {
					int[] width = new int[1];
					int[] height = new int[1];
					GLFW.glfwGetFramebufferSize(mc.getWindow().getWindow(), width, height);
					framebufferCallback(width[0], height[0]);
					benchmarkFramebuffer = false;
				}
				RenderPerformanceProof.clear();
				mc.stop();
			}
			default -> throw new IllegalStateException("Unknown TFC fixture cleanup stage");
		}
	}

	/**
	 * Calls the renderer's proofPrefixStatus by reflection, passing disable through; the log reads
	 * entry 0 as support and entry 1 as resources. Without the method it returns {0, 0}, which the
	 * callers read as unsupported with nothing allocated.
	 */
	private static int[] prefixStatus(boolean disable) {
		try {
			int[] value = (int[]) SpatialFogRenderer.class
				.getMethod("proofPrefixStatus", boolean.class).invoke(null, disable);
			TFCWeatherSystems.LOGGER.info(
				"TFWS_PREFIX_STATUS disable={} supported={} resources={} details={}",
				disable, value[0], value[1], Arrays.toString(value));
			return value;
		} catch (NoSuchMethodException reference) {
			return new int[] {0, 0};
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Prefix lifecycle observer failed", failure);
		}
	}

	/**
	 * Calls proofAtlasContinuity by reflection; callers read entry 0 as history allocations and
	 * entry 1 as atlas width. nextPhase passes 1 for fog-fade halves and -1 otherwise, cleanup
	 * passes -1, and readings pass 0; without the method it returns {0, 0}.
	 */
	private static long[] atlasStatus(int upperFeather) {
		try {
			return (long[]) SpatialFogRenderer.class.getMethod("proofAtlasContinuity", int.class)
				.invoke(null, upperFeather);
		} catch (NoSuchMethodException reference) {
			return new long[] {0, 0};
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Atlas continuity observer failed", failure);
		}
	}

	/**
	 * Reads an optional compressed NBT file named by a property, capped at 4 MiB on disk and 16
	 * MiB by the NBT accounter, and keeps a copy of Data/WorldGenSettings. Its seed replaces
	 * worldSeed, and its overworld generator type must start with "tfc:".
	 */
	private static void loadWorldgenMetadata() {
		String path = System.getProperty("tfcweathersystems.tfcOwnerWorldMetadata");
		if (path == null) {
			return;
		}
		try {
			var file = java.nio.file.Path.of(path);
			if (java.nio.file.Files.size(file) > 4 * 1024 * 1024) {
				throw new IllegalStateException("Worldgen metadata file exceeds proof limit");
			}
			sourceWorldgen = NbtIo.readCompressed(file, NbtAccounter.create(16 * 1024 * 1024))
				.getCompound("Data").getCompound("WorldGenSettings").copy();
			worldSeed = sourceWorldgen.getLong("seed");
			var overworld = sourceWorldgen.getCompound("dimensions").getCompound("minecraft:overworld");
			if (!overworld.getCompound("generator").getString("type").startsWith("tfc:")) {
				throw new IllegalStateException("Owner metadata does not select a TFC generator");
			}
			TFCWeatherSystems.LOGGER.info("TFWS_TFC_METADATA seed={} dimensionType={}",
				worldSeed, overworld.get("type"));
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot read bounded worldgen metadata", exception);
		}
	}

	/**
	 * Returns the first block above the column's motion-blocking-without-leaves heightmap, then
	 * requires a tfc-namespace block among up to 16 blocks below it, not going under the minimum
	 * build height. Example: heightmap 69 gives 70, and blocks 69 down to 54 are checked. getChunk
	 * may load or generate the chunk, and every caller here runs on the server thread.
	 */
	static int generatedHeight(ServerLevel level, BlockPos target) {
		var chunk = level.getChunk(target.getX() >> 4, target.getZ() >> 4);
		int height = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			target.getX() & 15, target.getZ() & 15) + 1;
		boolean nativeBlock = false;
		for (int d = 1; d <= 16 && height - d >= level.getMinBuildHeight(); d++) {
			var state = chunk.getBlockState(new BlockPos(target.getX(), height - d, target.getZ()));
			if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("tfc")) {
				nativeBlock = true;
				break;
			}
		}
		if (!nativeBlock) {
			throw new IllegalStateException("Real TFC proof did not find native terrain/fluid under its scene");
		}
		return height;
	}
}
