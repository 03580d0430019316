/*
 * Runs an opt-in, development-only rendered check that drives the client through a scripted series
 * of camera scenes and saves screenshots of them. tick() is the state machine. From the title
 * screen it creates a fresh flat creative world, then builds test structures on the server thread.
 * After that it steps through SCENES, showing each scene twice: first with fog off, then with fog
 * on. For each half it teleports the player and switches settings and weather, then raises a
 * screenshot flag near the end of the half. capture() consumes that flag, grabs the frame, logs
 * evidence and throws when a scene's measured values miss their thresholds. The two methods share
 * the static scene, ticks, fog, screenshot and built fields.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.fog.FogAirGrid;
import com.norrirex.tfcweathersystems.client.fog.FogGpuProfiler;
import com.norrirex.tfcweathersystems.client.fog.FogShaderBridge;
import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.stream.Stream;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Opt-in rendered proof. It creates its own flat world, steps through fog and
 * cloud scenes and captures a screenshot of each scene with fog off and on.
 */
public final class FogRenderProof {
    /**
     * Requires a non-production environment and the system property. Every public entry point
     * returns early or reports nothing when this is false.
     */
    private static final boolean ENABLED = !FMLEnvironment.production
            && Boolean.getBoolean("tfcweathersystems.fogRenderProof");
    /**
     * Captured once at class load, so the world name and all screenshot file names from one run
     * share the same timestamp suffix.
     */
    private static final String STAMP = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    /**
     * The timestamp makes the save name unique per run, because tick() refuses to open a save that
     * already exists under this name.
     */
    private static final String WORLD = "tfws_fog_proof_" + STAMP;
    /**
     * Length of one half-scene in client ticks: 400 when the cloud FPS property is also set,
     * otherwise 180. Within a half, remainder 1 starts it, SCENE_TICKS - 30 flags the screenshot
     * (150 of 180), and SCENE_TICKS - 1 reports profiling.
     */
    private static final int SCENE_TICKS = ENABLED
            && Boolean.getBoolean("tfcweathersystems.cloudFpsProof") ? 400 : 180;
    /**
     * Set on the first title-screen pass so world creation is attempted only once, even when it is
     * refused.
     */
    private static boolean requested;
    /**
     * Volatile because the server thread writes it inside server.execute while the client thread
     * polls it.
     */
    private static volatile boolean built;
    /**
     * Set on the client before the build is queued; it also marks that the world was entered,
     * which the cloud abort check relies on.
     */
    private static boolean building;
    /**
     * Fog state of the current half-scene, exposed through showFog(); true before any scene
     * starts.
     */
    private static boolean fog = true;
    /**
     * Client ticks counted from the first tick after the scene build finished; all scene timing is
     * taken modulo SCENE_TICKS.
     */
    private static int ticks;
    /**
     * Half-scene index: scene / 2 picks the Scene and odd values are the fog-on half. -1 means not
     * started, and values of SCENES.length * 2 or more mean finished.
     */
    private static int scene = -1;
    /**
     * Raised by tick() at the screenshot tick and cleared by capture(), so one frame is grabbed
     * per half-scene.
     */
    private static boolean screenshot;

    /**
     * Camera placement for one scene: the position, then yaw and pitch in degrees. The name also
     * selects per-scene behaviour through string comparisons in tick(), capture() and
     * installProofWeather().
     */
    private record Scene(String name, double x, double y, double z, float yaw, float pitch) {
        /**
         * Shorthand that keeps the camera level with a pitch of 0.
         */
        Scene(String name, double x, double y, double z, float yaw) {
            this(name, x, y, z, yaw, 0.0F);
        }
    }

    /**
     * Default fog scenes. A y of 161 stands on the stone floor at 160 from buildScene. Yaw 180
     * looks toward negative z, so closed_window at z = 1 faces the glass in the room's z = -7
     * wall, and distant_front at z = -140 with yaw 0 looks back toward the pillars.
     */
    private static final Scene[] BASE_SCENES = {
            new Scene("closed_window", 0, 161, 1, 180),
            new Scene("closed_door", 4, 161, 0, 180),
            new Scene("open_door", 4, 161, -4, 180),
            new Scene("single_roof", -18, 161, 0, 180),
            new Scene("leaf_canopy", 18, 161, 0, 180),
            new Scene("snowy_canopy", 18, 161, 10, 180),
            new Scene("tall_snowy_canopy", 18, 161, 22, 180),
            new Scene("cave_inside", 36, 161, 3, 180),
            new Scene("distant_front", 0, 161, -140, 0),
            new Scene("water_precipitation_entity", -9, 161, -3, 180)
    };
    /**
     * Resolved once at class load, so later changes to the selecting system properties have no
     * effect on the list.
     */
    private static final Scene[] SCENES = scenes();

    /**
     * Picks the scene list from system properties, checked in this priority order: production
     * cloud proof, cloud render proof, fog weather proof, reload-only, lifecycle, and finally the
     * base list.
     */
    private static Scene[] scenes() {
        // In this mode the y of 0 is not used: tick() takes the height from
        // ProductionCloudProof.cameraHeight and may replace x with ProductionCloudProof.cameraX.
        if (ProductionCloudProof.enabled()) {
            // The index-based subsets below depend on this order. For example, index 6 is
            // cloud_inside, 29 is cloud_disabled and 30 to 37 run from closed_door to darkness.
            Scene[] all = {
                new Scene("defaults", 0, 0, -180, 0, -12),
                new Scene("cumulus", 0, 0, -180, 0),
                new Scene("altocumulus", 0, 0, -180, 0, -15),
                new Scene("cirrus", 0, 0, -180, 0, -15),
                new Scene("nimbostratus", 0, 0, -1000, 0, -15),
                new Scene("cumulonimbus", 0, 0, -1000, 0, -15),
                new Scene("cloud_inside", 0, 0, -36, 0),
                new Scene("cloud_window", 0, 0, 1, 180),
                new Scene("cloud_mountain", 82, 0, -300, 10, -5),
                new Scene("cloud_canopy", 18, 0, 10, 180),
                new Scene("single_roof", -18, 0, 0, 180),
                new Scene("cloud_water", -9, 0, -3, 180, -8),
                new Scene("snow", 0, 0, -180, 0),
                new Scene("natural_snow", 0, 0, -180, 0),
                new Scene("blizzard", 0, 0, -180, 0),
                new Scene("drought", 0, 0, -180, 0),
                new Scene("intermittent_gap", 0, 0, -180, 0),
                new Scene("moving_front", 0, 0, -180, 0),
                new Scene("cloud_accessibility", 0, 0, -36, 0),
                new Scene("cloud_detail_disabled", 0, 0, -180, 0),
                new Scene("cloud_quality_low", 0, 0, -180, 0),
                new Scene("cloud_quality_medium", 0, 0, -180, 0),
                new Scene("fast", 0, 0, -180, 0),
                new Scene("fabulous", 0, 0, -180, 0),
                new Scene("fog_disabled", 0, 0, -180, 0),
                new Scene("interior_fog_disabled", 0, 0, -36, 0),
                new Scene("mountain_disabled", 82, 0, -300, 10, -5),
                new Scene("resource_reload", 0, 0, -180, 0),
                new Scene("resize", 0, 0, -180, 0),
                new Scene("cloud_disabled", 0, 0, -180, 0),
                new Scene("closed_door", 4, 0, 0, 180),
                new Scene("open_door", 4, 0, -4, 180),
                new Scene("cave_inside", 35, 0, 3, 180),
                new Scene("underwater", -9, 0, -13, 180),
                new Scene("lava", -20, 0, -14, 180),
                new Scene("powder_snow", -25, 0, -14, 180),
                new Scene("blindness", 0, 0, 1, 180),
                new Scene("darkness", 0, 0, 1, 180),
                new Scene("cloud_overview", 0, 0, -180, 0, -18),
                new Scene("cloud_landscape", 0, 0, -180, 90, -18),
                new Scene("vertical_motion_before", 0, 0, -180, 0, -18),
                new Scene("vertical_motion_after", 0, 0, -180, 0, -18),
                new Scene("quality_cumulus", 0, 0, -180, 90, -20),
                new Scene("quality_defaults", 0, 0, -180, 90, -20),
                new Scene("quality_altocumulus", 0, 0, -180, 90, -20),
                new Scene("quality_cirrus", 0, 0, -180, 90, -20),
                new Scene("quality_nimbostratus", 0, 0, -1000, 0, -15),
                new Scene("quality_cumulonimbus", 0, 0, -1000, 0, -15),
                new Scene("quality_cumulus_side", 0, 0, -800, 0, -4),
                new Scene("classic_renderer", 0, 0, -180, 90, -20),
                new Scene("continuous_restored", 0, 0, -180, 90, -20),
                new Scene("natural_snow_clouds_off", 0, 0, -180, 90, -10),
                new Scene("short_horizon", 0, 0, -180, 90, -10)
            };
            // A comma-separated list of scene names; an unset or blank value falls through to the
            // flag-based subsets.
            String selectedScenes = System.getProperty("tfcweathersystems.cloudProofScenes", "");
            if (!selectedScenes.isBlank()) {
                // Indexes the full list by name so requested names can be looked up while keeping
                // the declared order available.
                var byName = new java.util.LinkedHashMap<String, Scene>();
                for (Scene value : all) {
                    byName.put(value.name, value);
                }
                // Repeated names are dropped. An unknown name throws during class initialisation,
                // so the class fails to load. The stable sort moves vertical_motion_ scenes after
                // the rest while keeping the requested order otherwise; for example,
                // "vertical_motion_before,cumulus" runs cumulus first.
                return java.util.Arrays.stream(selectedScenes.split(",")).distinct().map(name -> {
                    if (!byName.containsKey(name)) {
                        throw new IllegalArgumentException("Unknown owned cloud proof scene: " + name);
                    }
                    return byName.get(name);
                }).sorted(java.util.Comparator.comparingInt(
                        candidate -> candidate.name.startsWith("vertical_motion_") ? 1 : 0)).toArray(Scene[]::new);
            }
            // Interior and hazard subset: cloud_inside and cloud_window, then closed_door through
            // darkness (indices 30 to 37).
            if (Boolean.getBoolean("tfcweathersystems.cloudSpecialOnly")) {
                return new Scene[] {all[6], all[7], all[30], all[31], all[32], all[33], all[34],
                        all[35], all[36], all[37]};
            }
            // The first eight scenes, defaults through cloud_window.
            if (Boolean.getBoolean("tfcweathersystems.cloudFamilyOnly")) {
                return java.util.Arrays.copyOf(all, 8);
            }
            if (Boolean.getBoolean("tfcweathersystems.cloudSmokeOnly")) {
                // Quick subset of four scenes: defaults, cloud_inside, cloud_window and
                // cloud_disabled.
                return new Scene[] {all[0], all[6], all[7], all[29]};
            }
            return all;
        }
        // Cloud render scenes use absolute camera heights. The cloud_mountain scene looks at the
        // stone cone that buildScene raises only in this mode.
        if (CloudRenderProof.enabled()) {
            return new Scene[] {
                new Scene("cloud_exterior", 0, 188, -180, 0, 4),
                new Scene("cloud_inside", 0, 184, -36, 0),
                new Scene("cloud_mountain", 82, 178, -118, 30, -5),
                new Scene("cloud_window", 0, 161, 1, 180, -10),
                new Scene("cloud_water", -9, 161, -3, 180, -8),
                new Scene("cloud_canopy", 18, 161, 10, 180, -12),
                new Scene("cloud_detail_disabled", 0, 188, -180, 0, 4),
                new Scene("cloud_quality_low", 0, 188, -180, 0, 4),
                new Scene("cloud_quality_medium", 0, 188, -180, 0, 4),
                new Scene("cloud_detail_reenabled", 0, 188, -180, 0, 4),
                new Scene("cloud_accessibility", 0, 184, -36, 0),
                new Scene("resource_reload", 0, 188, -180, 0, 4),
                new Scene("resize", 0, 188, -180, 0, 4),
                new Scene("cloud_disabled", 0, 188, -180, 0, 4)
            };
        }
        // Weather scenes reuse the glass room and canopy camera spots. The snow and rain
        // conditions come from installProofWeather, which is keyed on these names.
        if (Boolean.getBoolean("tfcweathersystems.fogWeatherProof")) {
            var weather = new Scene[] {
                    new Scene("natural_snow_window", 0, 161, 1, 180),
                    new Scene("natural_snow_canopy", 18, 161, 22, 180),
                    new Scene("regional_snow", 18, 161, 0, 180),
                    new Scene("blizzard", 18, 161, 0, 180),
                    new Scene("warm_rain", 18, 161, 0, 180),
                    new Scene("expired_snow", 18, 161, 0, 180)
            };
            // With the lifecycle property set, reload and resize scenes are appended after the
            // weather scenes.
            if (!Boolean.getBoolean("tfcweathersystems.fogLifecycleProof")) {
                return weather;
            }
            return Stream.concat(Arrays.stream(weather), Stream.of(
                    new Scene("resource_reload", 0, 161, 1, 180),
                    new Scene("resize", 0, 161, 1, 180))).toArray(Scene[]::new);
        }
        // Only the resource reload and window resize checks, both taken from inside the glass
        // room.
        if (Boolean.getBoolean("tfcweathersystems.fogReloadProofOnly")) {
            return new Scene[] {
                    new Scene("resource_reload", 0, 161, 1, 180),
                    new Scene("resize", 0, 161, 1, 180)
            };
        }
        // Without the lifecycle property, the base scenes are used unchanged.
        if (!Boolean.getBoolean("tfcweathersystems.fogLifecycleProof")) {
            return BASE_SCENES;
        }
        // Lifecycle extras. The fluid scenes use half-block coordinates to put the camera at block
        // centres inside the 3x3 pools built only under this property. For example, the water pool
        // centred on block x -10, z -14 has its centre at -9.5, -13.5.
        return Stream.concat(Arrays.stream(BASE_SCENES), Stream.of(
                new Scene("fast", 0, 161, 1, 180),
                new Scene("fabulous", 0, 161, 1, 180),
                new Scene("underwater", -9.5, 161, -13.5, 180),
                new Scene("lava", -20.5, 161, -13.5, 180),
                new Scene("powder_snow", -25.5, 161, -13.5, 180),
                new Scene("blindness", 0, 161, 1, 180),
                new Scene("darkness", 0, 161, 1, 180),
                new Scene("fog_disabled", 0, 161, 1, 180),
                new Scene("enclosure_disabled", 0, 161, 1, 180),
                new Scene("resource_reload", 0, 161, 1, 180),
                new Scene("resize", 0, 161, 1, 180)
        )).toArray(Scene[]::new);
    }

    private FogRenderProof() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Fog state of the current half-scene, for code that renders fog during the proof.
     */
    public static boolean showFog() {
        return fog;
    }

    /**
     * The production fog field is used when the proof is enabled together with either the field
     * property or the production cloud proof.
     */
    public static boolean useProductionField() {
        return ENABLED && (Boolean.getBoolean("tfcweathersystems.fogFieldProof")
                || ProductionCloudProof.enabled());
    }

    /** Label of the current scene and its fog state, or null while no scene is being measured. */
    public static String profileLabel() {
        // In cloud modes, the first 60 ticks of a half-scene (120 under the production proof)
        // return null so that settling frames after a teleport are not measured.
        if ((CloudRenderProof.enabled() || ProductionCloudProof.enabled())
                && ticks % SCENE_TICKS < (ProductionCloudProof.enabled() ? 120 : 60)) {
            return null;
        }
        // Returns null before the first scene, after the last one, or when the proof is disabled;
        // otherwise the name plus "on" or "off".
        return !ENABLED || scene < 0 || scene >= SCENES.length * 2 ? null
                : SCENES[scene / 2].name + (fog ? " on" : " off");
    }

    public static String performanceLabel() {
        // Also returns null for the last 30 ticks of a half-scene, from the screenshot tick
        // onward; with 180-tick scenes that is remainders 150 to 179.
        return ticks % SCENE_TICKS >= SCENE_TICKS - 30 ? null : profileLabel();
    }

    /** Advances the proof world and its scene sequence by one client tick. */
    public static void tick() {
        // Waits for SettingsScreenProof and stays idle while that proof holds the world fixture.
        if (!ENABLED || !SettingsScreenProof.ready() || SettingsScreenProof.holdsWorldFixture()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // World creation starts only from the title screen with no level loaded, and only once per
        // run.
        if (!requested && minecraft.screen instanceof TitleScreen && minecraft.level == null) {
            // Cloud modes demand a muted master volume before any world is created, and throw
            // otherwise.
            if ((CloudRenderProof.enabled() || ProductionCloudProof.enabled())
                    && minecraft.options.getSoundSourceVolume(SoundSource.MASTER) != 0.0F) {
                throw new IllegalStateException("Cloud proof refuses an unmuted Minecraft client; seed the owned options before launch");
            }
            requested = true;
            // Runs before world creation, so a failed DSS check throws before any save is written.
            verifyCooperativeDss();
            // Keeps the unattended run from pausing when the window loses focus.
            minecraft.options.pauseOnLostFocus = false;
            // An existing save with this name is left untouched. Because requested is already
            // true, the run then stays on the title screen.
            if (Files.exists(minecraft.gameDirectory.toPath().resolve("saves").resolve(WORLD))) {
                TFCWeatherSystems.LOGGER.error("Fog proof refuses to reuse existing world {}", WORLD);
                return;
            }
            // Mob spawning is off, and the daylight cycle is frozen so the fixed time set in
            // buildScene holds for all scenes.
            var rules = new net.minecraft.world.level.GameRules();
            rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
            rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
            // Creates a creative, non-hardcore, peaceful save with commands allowed, using seed
            // 110 with no structures or bonus chest and the flat world preset.
            minecraft.createWorldOpenFlows().createFreshLevel(
                    WORLD,
                    new net.minecraft.world.level.LevelSettings(
                            WORLD,
                            net.minecraft.world.level.GameType.CREATIVE,
                            false,
                            net.minecraft.world.Difficulty.PEACEFUL,
                            true,
                            rules,
                            net.minecraft.world.level.WorldDataConfiguration.DEFAULT
                    ),
                    new WorldOptions(110, false, false),
                    registryAccess -> registryAccess.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT)
                            .value()
                            .createWorldDimensions(),
                    minecraft.screen
            );
            // The world loads over the following ticks; later calls reach the server checks below.
            return;
        }

        IntegratedServer server = minecraft.getSingleplayerServer();
        // In cloud modes, losing the level or server after the build has started ends the run by
        // stopping the client instead of leaving it waiting.
        if ((CloudRenderProof.enabled() || ProductionCloudProof.enabled())
                && building && (minecraft.level == null || server == null)) {
            TFCWeatherSystems.LOGGER.error("TFWS_CLOUD_PROOF aborted before completing its owned scene world");
            minecraft.stop();
            return;
        }
        // Still loading the world, or not in one.
        if (minecraft.level == null || minecraft.player == null || server == null) {
            return;
        }
        // Only the proof's own save is driven, so other worlds opened in the same session are left
        // alone.
        if (!server.getWorldData().getLevelName().equals(WORLD)) {
            return;
        }

        // Queues the build on the server thread once; built flips only after it finishes, and the
        // client waits for that.
        if (!building) {
            building = true;
            server.execute(() -> {
                buildScene(server.overworld());
                built = true;
            });
        }
        if (!built) {
            return;
        }

        // The first counted tick is 1, which meets the remainder-1 check below and starts scene 0.
        ticks++;
        // After the last half-scene, the client stops once the remainder reaches 40. With 10 base
        // scenes, scene 20 starts at tick 3601 and the stop happens at tick 3640.
        if (scene >= SCENES.length * 2) {
            if (ticks % SCENE_TICKS == 40) {
                minecraft.stop();
            }
            return;
        }

        // A new half-scene starts at remainder 1: tick 1 starts scene 0 with fog off, and tick 181
        // starts scene 1 with fog on when SCENE_TICKS is 180.
        if (ticks % SCENE_TICKS == 1) {
            scene++;
            if (scene >= SCENES.length * 2) {
                // After the end, fog stays on for fog runs and off for cloud runs.
                fog = !CloudRenderProof.enabled() && !ProductionCloudProof.enabled();
                // The summary is logged only on the first index past the end.
                if (scene == SCENES.length * 2) {
                    TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF scenes captured in {}; {} shader bindings; {} GPU bytes",
                            WORLD, FogShaderBridge.patchedPrograms(), SpatialFogRenderer.textureBytes());
                }
                return;
            }
            Scene current = SCENES[scene / 2];
            // Even indices show fog off and odd indices show fog on.
            fog = scene % 2 == 1;
            // Both halves of cloud_disabled run with fog off.
            if (current.name.equals("cloud_disabled")) {
                fog = false;
            }
            if (ProductionCloudProof.enabled()) {
                ProductionCloudProof.configure(current.name, fog);
            }
            if (CloudRenderProof.enabled()) {
                // The accessibility scene raises the minimum fog visibility to 8 (2 otherwise).
                // Detail is off only for cloud_detail_disabled, and quality is LOW or MEDIUM only
                // for their named scenes, otherwise HIGH.
                ClientVisualSettings.minimumFogVisibility = current.name.equals("cloud_accessibility") ? 8 : 2;
                ClientVisualSettings.cloudDetail = com.norrirex.tfcweathersystems.client.cloud.CloudDetailSettings
                        .fromConfig(!current.name.equals("cloud_detail_disabled"), 0.75D, 128.0D);
                ClientVisualSettings.visualQuality = current.name.equals("cloud_quality_low") ? com.norrirex.tfcweathersystems.config.ClientConfig.Quality.LOW
                        : current.name.equals("cloud_quality_medium") ? com.norrirex.tfcweathersystems.config.ClientConfig.Quality.MEDIUM
                        : com.norrirex.tfcweathersystems.config.ClientConfig.Quality.HIGH;
            }
            // Clears the enclosure data so nothing computed for the previous camera position
            // carries into this scene.
            SpatialFogRenderer.enclosure().clear();
            // Setting toggles apply only in lifecycle and cloud modes. Every scene there resets
            // fog, enclosure and graphics mode, so one scene's change does not leak into the next.
            if (Boolean.getBoolean("tfcweathersystems.fogLifecycleProof") || CloudRenderProof.enabled() || ProductionCloudProof.enabled()) {
                ClientVisualSettings.fogEnabled = !current.name.equals("fog_disabled");
                ClientVisualSettings.fogEnclosureEnabled = !current.name.equals("enclosure_disabled");
                net.minecraft.client.GraphicsStatus graphics = current.name.equals("fast")
                        ? net.minecraft.client.GraphicsStatus.FAST
                        : current.name.equals("fabulous")
                        ? net.minecraft.client.GraphicsStatus.FABULOUS
                        : net.minecraft.client.GraphicsStatus.FANCY;
                // The graphics mode is changed only when it differs, because allChanged() makes
                // the level renderer rebuild everything.
                if (minecraft.options.graphicsMode().get() != graphics) {
                    minecraft.options.graphicsMode().set(graphics);
                    minecraft.levelRenderer.allChanged();
                }
                // The reload and the resize happen only in the fog-on half, so the fog-off half
                // serves as the baseline capture.
                if (current.name.equals("resource_reload") && fog) {
                    minecraft.reloadResourcePacks();
                }
                if (current.name.equals("resize") && fog) {
                    // Resizes the main target, the game renderer and the level renderer together
                    // to 1280x720.
                    minecraft.getMainRenderTarget().resize(1280, 720, Minecraft.ON_OSX);
                    minecraft.gameRenderer.resize(1280, 720);
                    minecraft.levelRenderer.resize(1280, 720);
                }
            }
            // The UUID and camera x are taken on the client thread; the queued task below runs on
            // the server thread and looks the player up by UUID.
            java.util.UUID uuid = minecraft.player.getUUID();
            double cameraX = ProductionCloudProof.enabled()
                    ? ProductionCloudProof.cameraX(current.name, current.x) : current.x;
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    // Fluid scenes use spectator mode so the camera can sit inside the water, lava
                    // or powder snow pool.
                    boolean fluid = current.name.equals("underwater")
                            || current.name.equals("lava")
                            || current.name.equals("powder_snow");
                    player.setGameMode(fluid
                            ? net.minecraft.world.level.GameType.SPECTATOR
                            : net.minecraft.world.level.GameType.CREATIVE);
                    // Both effects are cleared before the scene's effect is added, so they appear
                    // only in their own scenes.
                    player.removeEffect(MobEffects.BLINDNESS);
                    player.removeEffect(MobEffects.DARKNESS);
                    if (current.name.equals("blindness")) {
                        // SCENE_TICKS + 40 ticks outlasts the screenshot 30 ticks before the scene ends.
                        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, SCENE_TICKS + 40));
                    }
                    if (current.name.equals("darkness")) {
                        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, SCENE_TICKS + 40));
                    }
                    // The empty relative set makes all coordinates and angles absolute. Under the
                    // production proof the height comes from ProductionCloudProof instead of the
                    // scene's y.
                    player.teleportTo(server.overworld(), cameraX,
                            ProductionCloudProof.enabled()
                                    ? ProductionCloudProof.cameraHeight(server.overworld(), current.name)
                                    : current.y, current.z,
                            java.util.Set.of(), current.yaw, current.pitch);
                    // Flying keeps the player from falling away from the camera spot;
                    // onUpdateAbilities sends the change to the client.
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                }
                // Outside the production proof, the door is rewritten in every scene, open only
                // for open_door.
                if (ProductionCloudProof.enabled()) {
                    ProductionCloudProof.installWeather(server.overworld(), current.name);
                } else {
                    setDoor(server.overworld(), current.name.equals("open_door"));
                }
                if (Boolean.getBoolean("tfcweathersystems.fogWeatherProof")) {
                    installProofWeather(server.overworld(), current.name);
                }
            });
            // Also set on the client so the local player holds position before the server update
            // arrives.
            minecraft.player.getAbilities().flying = true;
            // Closes any open screen and shows the HUD so the captured frame matches normal play.
            minecraft.options.hideGui = false;
            minecraft.setScreen(null);
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF {} {}", current.name, fog ? "on" : "off");
        }

        // Flags the screenshot 30 ticks before the half-scene ends, giving the scene 149 ticks to
        // settle when SCENE_TICKS is 180.
        if (scene >= 0 && scene < SCENES.length * 2 && ticks % SCENE_TICKS == SCENE_TICKS - 30) {
            screenshot = true;
        }
        // Profiling is reported on the last tick of fog-on halves only.
        if (scene >= 0 && scene < SCENES.length * 2 && fog && ticks % SCENE_TICKS == SCENE_TICKS - 1) {
            FogGpuProfiler.report(SCENES[scene / 2].name);
            RenderPerformanceProof.report(SCENES[scene / 2].name);
        }
    }

    /** Verifies that the cooperative DSS mod is loaded and registered no runtime work. */
    private static void verifyCooperativeDss() {
        // Skipped unless the DSS passive check is requested.
        if (!Boolean.getBoolean("tfcweathersystems.requireDssPassiveProof")) return;
        try {
            if (!net.neoforged.fml.ModList.get().isLoaded("deepsnowstack")) {
                throw new IllegalStateException("The cooperative DSS client fixture is missing");
            }
            for (String type : new String[] {
                    "com.fatsan.deepsnowstack.DeepSnowStackMod",
                    "com.fatsan.deepsnowstack.client.DeepSnowClientMod"
            }) {
                // Calls the static runtimeRegistered method on each class by reflection. Any
                // result other than Boolean.FALSE, including null, fails the run.
                if (!Boolean.FALSE.equals(Class.forName(type).getMethod("runtimeRegistered").invoke(null))) {
                    throw new IllegalStateException("Passive DSS registered client/common work: " + type);
                }
            }
            TFCWeatherSystems.LOGGER.info("TFWS_DSS_CLIENT_PROOF passive common/client registration verified");
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Unable to verify the cooperative DSS client", failure);
        }
    }

    /** Grabs the pending scene screenshot, then logs and checks the scene's evidence. */
    public static void capture() {
        // Does nothing unless tick() has flagged a screenshot for a scene in range.
        if (!ENABLED || !screenshot || scene < 0 || scene >= SCENES.length * 2) {
            return;
        }
        // The flag is cleared before grabbing, so a flagged half-scene is captured only once.
        screenshot = false;
        Minecraft minecraft = Minecraft.getInstance();
        // For example, tfws_fog_<STAMP>_closed_door_on.png for the fog-on half of closed_door.
        String name = "tfws_fog_" + STAMP + "_" + SCENES[scene / 2].name + "_" + (fog ? "on" : "off") + ".png";
        // Screenshot.grab reads the main render target and writes the file under the game
        // directory. The callback only logs the file name.
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                message -> TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF screenshot {}", name));
        // complete() can return null; the exposure log then is skipped.
        FogAirGrid grid = SpatialFogRenderer.enclosure().complete();
        if (grid != null && minecraft.player != null) {
            // Uses the block containing the player's eye, so the logged exposure matches what the
            // camera sees.
            var eye = net.minecraft.core.BlockPos.containing(minecraft.player.getEyePosition());
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF air exposure at camera {}; block reads last tick {}; GPU bytes {}",
                    grid.exposureAt(eye.getX(), eye.getY(), eye.getZ()), SpatialFogRenderer.enclosure().lastReads(), SpatialFogRenderer.textureBytes());
        }
        if (ProductionCloudProof.enabled()) {
            ProductionCloudProof.capture(SCENES[scene / 2].name, fog);
        }
        // Field diagnostics are logged only when the production field is in use; a missing grid is
        // reported as 0 columns.
        if (useProductionField()) {
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_FIELD columns={} blockReads={} climateSamples={} viewport={}x{}",
                    SpatialFogRenderer.field().grid() == null ? 0 : SpatialFogRenderer.field().grid().samples(),
                    SpatialFogRenderer.lastWork().blocks(), SpatialFogRenderer.lastWork().climate(),
                    minecraft.getMainRenderTarget().viewWidth, minecraft.getMainRenderTarget().viewHeight);
        }
        // These two lines are logged for every captured half-scene, whatever the mode.
        TFCWeatherSystems.LOGGER.info("TFWS_FOG_EXCLUSION camera={} eye={} blindness={} darkness={} gpuBytes={}",
                minecraft.gameRenderer.getMainCamera().getFluidInCamera(), minecraft.gameRenderer.getMainCamera().getPosition(),
                minecraft.player != null && minecraft.player.hasEffect(MobEffects.BLINDNESS),
                minecraft.player != null && minecraft.player.hasEffect(MobEffects.DARKNESS),
                SpatialFogRenderer.textureBytes());
        TFCWeatherSystems.LOGGER.info("TFWS_FOG_PIPELINE activePack={} spatialRequested={} includeCompatible={}",
                ShaderPackCompatibility.activePack(), SpatialFogRenderer.requested(), FogShaderSource.compatible());
        // The weather proof compares regional weather against TFC's natural precipitation at the
        // player's block.
        if (Boolean.getBoolean("tfcweathersystems.fogWeatherProof")) {
            var base = new com.norrirex.tfcweathersystems.climate.BaseClimateAccess(Climate.get(minecraft.level));
            var position = minecraft.player.blockPosition();
            long calendarTick = ClientWeatherState.INSTANCE.calendarTick();
            int days = Calendars.CLIENT.getCalendarDaysInMonth();
            // The regional sample comes from the synced client weather state, while the natural
            // values are recomputed here from the base climate.
            var sample = ClientWeatherState.INSTANCE.queryVisual(position);
            float temperature = base.baseTemperature(minecraft.level, position, calendarTick, days);
            var natural = com.norrirex.tfcweathersystems.precipitation.TfcPrecipitationState.resolve(
                    minecraft.level, position, calendarTick, days, base, temperature);
            // snowRho reads grid.value at index size * size / 2 with argument 1, or 0 without a
            // grid; for example, a size of 16 gives index 128.
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_SNOW regional={} intensity={} natural={} intensity={} base={} globalRain={} snowRho={}",
                    sample.precipitation(), sample.intensity(),
                    natural.precipitation(), natural.intensity(),
                    temperature, base.baseGlobalRain(calendarTick),
                    SpatialFogRenderer.field().grid() == null ? 0F
                            : SpatialFogRenderer.field().grid().value(
                            SpatialFogRenderer.field().grid().size()
                                    * SpatialFogRenderer.field().grid().size() / 2, 1));
            // Optical-depth acceptance runs only in fog-on halves. The four samples are at 2, 5,
            // 15 and 50 blocks.
            if (fog) {
                float[] optical = SpatialFogRenderer.proofOpticalDepths();
                TFCWeatherSystems.LOGGER.info("TFWS_FOG_OPTICAL depth at 2/5/15/50 blocks: {}",
                        java.util.Arrays.toString(optical));
                String proofScene = SCENES[scene / 2].name;
                boolean valid;
                // Warm rain and expired snow must produce no optical samples and leave no
                // enclosure work or data.
                if (proofScene.equals("expired_snow") || proofScene.equals("warm_rain")) {
                    valid = optical.length == 0
                            && !SpatialFogRenderer.enclosure().hasWorkOrData();
                } else if (optical.length != 4) {
                    valid = false;
                } else {
                    // The window-type scenes need near samples below 0.05 and the 50-block sample
                    // above 3.5. The canopy and regional scenes need more than 3.5 at 15 blocks.
                    // Blizzard needs more than 3.5 at 2 blocks and more than 7.5 at 5 blocks. Any
                    // other name fails.
                    valid = switch (proofScene) {
                        case "natural_snow_window", "resource_reload", "resize" ->
                                optical[0] < 0.05F && optical[1] < 0.05F && optical[3] > 3.5F;
                        case "natural_snow_canopy", "regional_snow" -> optical[2] > 3.5F;
                        case "blizzard" -> optical[0] > 3.5F && optical[1] > 7.5F;
                        default -> false;
                    };
                }
                // The thrown exception ends the run on the first failing scene.
                if (!valid) {
                    throw new IllegalStateException("Fog GPU optical-depth proof failed: " + proofScene);
                }
                TFCWeatherSystems.LOGGER.info("TFWS_FOG_OPTICAL_ACCEPT {} passed", proofScene);
            }
        }
        // Cloud checks run in both halves, and each throw stops the run at the first failing
        // scene.
        if (CloudRenderProof.enabled()) {
            float[] optical = SpatialFogRenderer.proofOpticalDepths();
            boolean pack = ShaderPackCompatibility.activePack();
            String cloudScene = SCENES[scene / 2].name;
            TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_PROOF scene={} shown={} pack={} optical={} masterVolume={}",
                    cloudScene, CloudRenderProof.shown(), pack, java.util.Arrays.toString(optical),
                    minecraft.options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MASTER));
            TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_LOD width={}", SpatialFogRenderer.volumeWidth());
            var detail = ClientVisualSettings.cloudDetail;
            TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_DETAIL enabled={} strength={} scale={} quality={} bytes={} work={}",
                    detail.enabled(), detail.strength(), detail.scaleBlocks(), ClientVisualSettings.visualQuality,
                    com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.bytes(),
                    com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.hasWorkOrData());
            // 33554432 bytes is 32 * 1024 * 1024, the 32 MiB limit named in the message.
            if (SpatialFogRenderer.textureBytes() > 33554432L) {
                throw new IllegalStateException("Cloud/fog resources exceeded the shared 32 MiB budget");
            }
            // With a shader pack active, the proof must show nothing of its own and hold zero
            // texture bytes and no detail work.
            if (pack && (CloudRenderProof.shown() || CloudRenderProof.ownsNativeCloudPass()
                    || SpatialFogRenderer.textureBytes() != 0L
                    || com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.hasWorkOrData())) {
                throw new IllegalStateException("Active shader pack retained custom cloud work or resources");
            }
            if (pack) {
                TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_SHADER_DISABLED native pass preserved; private bytes=0 work=false");
            }
            // Inside the cloud, the 2-block depth must reach at least 3.0.
            if (fog && !pack && cloudScene.equals("cloud_inside")
                    && (optical.length != 4 || optical[0] < 3.0F)) {
                throw new IllegalStateException("Cloud interior did not reach dense GPU optical depth");
            }
            // The accessibility scene must stay thin near the camera (no more than 1.2 at 2 blocks
            // and 3.0 at 5 blocks) but still reach 3.5 at 15 blocks.
            if (fog && !pack && cloudScene.equals("cloud_accessibility")
                    && (optical.length != 4 || optical[0] > 1.2F || optical[1] > 3.0F || optical[2] < 3.5F)) {
                throw new IllegalStateException("Cloud core ignored its eight-block accessibility minimum");
            }
            // The volume width is expected to be 128 inside the cloud, and 192 for the exterior
            // and window scenes below.
            if (fog && !pack && cloudScene.equals("cloud_inside")
                    && SpatialFogRenderer.volumeWidth() != 128) {
                throw new IllegalStateException("Dense cloud core did not select its bounded angular LOD");
            }
            if (fog && !pack && (cloudScene.equals("cloud_exterior") || cloudScene.equals("cloud_window"))
                    && SpatialFogRenderer.volumeWidth() != 192) {
                throw new IllegalStateException("Dense cloud LOD reduced exterior or indoor-window detail");
            }
            // The closed room must read at most 0.1 at 2 blocks.
            if (fog && !pack && cloudScene.equals("cloud_window")
                    && (optical.length != 4 || optical[0] > 0.1F)) {
                throw new IllegalStateException("Closed room contains cloud density");
            }
            // Fog-off halves must release all GPU textures and all detail work.
            if (!fog && SpatialFogRenderer.textureBytes() != 0L) {
                throw new IllegalStateException("Disabled cloud proof retained GPU resources");
            }
            if (!fog && com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.hasWorkOrData()) {
                throw new IllegalStateException("Disabled cloud detail retained work or data");
            }
            // With detail disabled, detail resources must be gone even while fog is on.
            if (fog && cloudScene.equals("cloud_detail_disabled")
                    && com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.hasWorkOrData()) {
                throw new IllegalStateException("Disabled cloud texture feature retained resources");
            }
            // LOW quality must skip detail texture work when no shader pack is active.
            if (fog && !pack && cloudScene.equals("cloud_quality_low")
                    && com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources.hasWorkOrData()) {
                throw new IllegalStateException("LOW volumetric detail still performed texture work");
            }
        }
    }

    /**
     * Runs on the server thread through server.execute in tick(). Under the production cloud proof
     * the scene building is delegated entirely.
     */
    private static void buildScene(ServerLevel level) {
        if (ProductionCloudProof.enabled()) {
            ProductionCloudProof.build(level);
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF new production scene prepared in {}", WORLD);
            return;
        }
        // Noon; the frozen daylight rule keeps it there.
        level.setDayTime(6000);
        // Stone cone for cloud_mountain centred at x 42, z -44, with top = 160 + max(0, int(47 -
        // distance * 2.8)). At the centre that gives 207, at distance 10 it gives 179, and from
        // about 16.8 blocks out it gives 160. Flag 2 sends these changes to clients without
        // neighbour updates.
        if (CloudRenderProof.enabled()) {
            for (int x = 25; x <= 59; x++) {
                for (int z = -61; z <= -27; z++) {
                    int top = 160 + Math.max(0, (int) (47.0D - Math.hypot(x - 42.0D, z + 44.0D) * 2.8D));
                    for (int y = 160; y <= top; y++) {
                        level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                    }
                }
            }
        }
        // Stone floor at y 160 across x -28..46 and z -32..28, under all base camera spots.
        for (int x = -28; x <= 46; x++) {
            for (int z = -32; z <= 28; z++) {
                level.setBlock(new BlockPos(x, 160, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // A 15x15 plank room: a roof at y 167 and walls where |x| or |z| equals 7.
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                level.setBlock(new BlockPos(x, 167, z), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
                // Interior columns get only the roof.
                if (Math.abs(x) != 7 && Math.abs(z) != 7) {
                    continue;
                }
                for (int y = 161; y < 167; y++) {
                    // The north wall at z = -7 gets a 5-wide glass window at x -2..2 from y 161 to
                    // 165 for closed_window.
                    level.setBlock(new BlockPos(x, y, z),
                            z == -7 && Math.abs(x) <= 2 && y <= 165
                                    ? Blocks.GLASS.defaultBlockState()
                                    : Blocks.OAK_PLANKS.defaultBlockState(),
                            Block.UPDATE_ALL);
                }
            }
        }
        // The door at x 4 replaces the plank wall blocks at y 161 and 162 in that wall.
        setDoor(level, false);
        // A single stone block hangs 3 blocks above the single_roof camera at x -18, z 0.
        level.setBlock(new BlockPos(-18, 164, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A bare leaf layer covers z -4..4 for leaf_canopy, and a leaf layer with snow covers z
        // 6..14 for snowy_canopy, both at y 164. Persistent leaves keep the canopy from decaying.
        for (int x = 14; x <= 22; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlock(new BlockPos(x, 164, z),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
                        Block.UPDATE_ALL);
            }
            for (int z = 6; z <= 14; z++) {
                level.setBlock(new BlockPos(x, 164, z),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
                        Block.UPDATE_ALL);
                level.setBlock(new BlockPos(x, 165, z), Blocks.SNOW.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The tall canopy at y 198 sits 37 blocks above the tall_snowy_canopy camera.
        for (int x = 14; x <= 22; x++) {
            for (int z = 18; z <= 26; z++) {
                level.setBlock(new BlockPos(x, 198, z),
                        Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
                        Block.UPDATE_ALL);
                level.setBlock(new BlockPos(x, 199, z), Blocks.SNOW.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Stone box x 32..40, z -4..12, y 161..166, hollowed where x is 34..38, y is below 165 and
        // z is not 12. That leaves a tunnel open at z = -4 and closed at z = 12.
        for (int x = 32; x <= 40; x++) {
            for (int z = -4; z <= 12; z++) {
                for (int y = 161; y <= 166; y++) {
                    if (Math.abs(x - 36) < 3 && y < 165 && z != 12) {
                        continue;
                    }
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Depth-marker pillars at fixed z distances. y alternates between blue concrete on odd
        // heights and gold on even ones, so distance is readable in the screenshots.
        for (int z : new int[] {-12, -20, -30, -48, -70}) {
            for (int x : new int[] {-20, -10, 0, 10, 20, 36}) {
                for (int y = 161; y < 166; y++) {
                    level.setBlock(new BlockPos(x, y, z), y % 2 == 0 ? Blocks.GOLD_BLOCK.defaultBlockState() : Blocks.BLUE_CONCRETE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Shallow water pool near the water_precipitation_entity camera.
        for (int x = -12; x <= -9; x++) {
            for (int z = -16; z <= -12; z++) {
                level.setBlock(new BlockPos(x, 161, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // 3x3x3 pools of water, lava and powder snow centred at x -10, -21 and -26 with z -14,
        // matching the lifecycle fluid scenes.
        if (Boolean.getBoolean("tfcweathersystems.fogLifecycleProof")) {
            for (int y = 161; y <= 163; y++) {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        level.setBlock(new BlockPos(-10 + x, y, -14 + z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(new BlockPos(-21 + x, y, -14 + z), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(new BlockPos(-26 + x, y, -14 + z), Blocks.POWDER_SNOW.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }

        // A pig with no AI stays in place near the water pool as a fixed entity in the frame.
        net.minecraft.world.entity.animal.Pig pig = EntityType.PIG.create(level);
        if (pig != null) {
            pig.moveTo(-7, 161, -12, 0, 0);
            pig.setNoAi(true);
            level.addFreshEntity(pig);
        }
        // The initial weather depends on the mode: warm rain for cloud render, natural snow for
        // the weather proof, drought plus morning fog for the production field, and disaster rain
        // otherwise.
        var service = WeatherService.get(level);
        if (CloudRenderProof.enabled()) {
            installProofWeather(level, "warm_rain");
        } else if (Boolean.getBoolean("tfcweathersystems.fogWeatherProof")) {
            installProofWeather(level, "natural_snow_window");
        } else if (useProductionField()) {
            service.startForcedEvent(BuiltinWeatherEvents.DISASTER_DROUGHT,
                    new net.minecraft.core.BlockPos(0, 161, 0), 1.0D, 512.0F, 0.0D, null);
            long now = service.calendarTick();
            service.addForcedEvent(new com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor(
                    service.savedData().allocateAdminEventId(), BuiltinWeatherEvents.MORNING_FOG, 110L,
                    new com.norrirex.tfcweathersystems.weather.RegionKey(0, 0), 0L,
                    now - 6000L, now + 24000L, 0D, 0D, 0D, 0D, 96F, 96F, 0F,
                    0.20F, 0.83F, 0.83F, 0L, 0L, 6000L, 18000L, 0.65F,
                    com.norrirex.tfcweathersystems.weather.IntermittentPattern.CONTINUOUS, 0F, 0F, 8, true,
                    null));
        } else {
            // A forced disaster rain over a 512-block radius around the origin covers all base
            // scenes.
            service.startForcedEvent(
                    ResourceLocation.fromNamespaceAndPath("tfcweathersystems", "disaster_rain"),
                    new net.minecraft.core.BlockPos(0, 161, 0), 1.0D, 512.0F, 0.0D, null);
        }
        TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF new scene prepared in {}", WORLD);
    }

    /**
     * Installs a TFC climate model at 20 for warm rain or -17 otherwise, then pushes it to
     * connected players so the client uses the same model.
     */
    private static void installProofWeather(net.minecraft.server.level.ServerLevel level, String scene) {
        boolean natural = scene.startsWith("natural_snow");
        boolean liquid = scene.equals("warm_rain");
        var model = new com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel(
                new com.norrirex.tfcweathersystems.gametest.FogProofClimateModel(
                        liquid ? 20F : -17F, natural ? 1F : -1F));
        var tracker = net.dries007.tfc.util.tracker.WorldTracker.get(level);
        tracker.setClimateModel(model);
        tracker.setWeatherEnabled(true);
        level.getServer().getPlayerList().getPlayers().forEach(player ->
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                        new net.dries007.tfc.network.UpdateClimateModelPacket(model)));
        var service = WeatherService.get(level);
        // Overrides from the previous scene are cleared first so only this scene's weather
        // applies.
        service.clearAllOverrides();
        // Natural and expired snow suppress forced weather within 512 blocks, leaving TFC's
        // natural precipitation in place.
        if (natural || scene.equals("expired_snow")) {
            service.suppress(new net.minecraft.core.BlockPos(0, 161, 0), 512F, 1D);
        } else {
            // Other scenes get a continuous forced front running from 6000 ticks before now to
            // 24000 after; blizzard also sets the two 1F values and count 2.
            boolean blizzard = scene.equals("blizzard");
            long now = service.calendarTick();
            service.addForcedEvent(new com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor(
                    service.savedData().allocateAdminEventId(),
                    blizzard ? BuiltinWeatherEvents.BLIZZARD : BuiltinWeatherEvents.DISASTER_RAIN, 110L,
                    new com.norrirex.tfcweathersystems.weather.RegionKey(0, 0), 0L,
                    now - 6000L, now + 24000L, 0D, 0D, 0D, 0D, 96F, 96F, 0F,
                    0.20F, 1F, 1F, 0L, 0L, 6000L, 18000L, 0.65F,
                    com.norrirex.tfcweathersystems.weather.IntermittentPattern.CONTINUOUS,
                    blizzard ? 1F : 0F, blizzard ? 1F : 0F, blizzard ? 2 : 0, true, null));
        }
        // Forces a weather snapshot to connected players so the change reaches the client before
        // the scene's screenshot.
        level.getServer().getPlayerList().getPlayers()
                .forEach(com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker::forceSnapshot);
    }

    /**
     * Writes both door halves with the same OPEN value, so the door stays a matched pair; called
     * at build time and for non-production scenes.
     */
    private static void setDoor(ServerLevel level, boolean open) {
        var door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, open);
        level.setBlock(new BlockPos(4, 161, -7), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(4, 162, -7), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }
}
