/*
 * Entry point that wires the mod into the NeoForge mod and game event buses. The constructor
 * checks compatibility first, then registers one client and two server config specs and the
 * listeners for config load, config reload and game-test registration. After that it registers
 * climate models, snow attachments, network payloads, snow maintenance, player sync, commands and
 * climate-model selection. Config events are routed by spec, and only a validated server config is
 * pushed into the snow runtime settings. Level unloads drop per-level weather state, and server
 * stop resets the static runtime state so a later server in the same JVM starts without leftovers.
 */
package com.norrirex.tfcweathersystems;

import com.norrirex.tfcweathersystems.climate.ClimateModelSelectionHandler;
import com.norrirex.tfcweathersystems.climate.ModClimateModels;
import com.norrirex.tfcweathersystems.command.WeatherCommands;
import com.norrirex.tfcweathersystems.compat.CompatibilityGuard;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.config.CloudServerConfig;
import com.norrirex.tfcweathersystems.config.ConfigValidator;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.gametest.DrySnowGameTests;
import com.norrirex.tfcweathersystems.gametest.FastInitialSnowGameTests;
import com.norrirex.tfcweathersystems.gametest.InitialSnowCompletionGameTests;
import com.norrirex.tfcweathersystems.gametest.InitialSnowPerformanceGameTests;
import com.norrirex.tfcweathersystems.gametest.RegionalRainBarrelGameTests;
import com.norrirex.tfcweathersystems.gametest.SnowStartupGameTests;
import com.norrirex.tfcweathersystems.gametest.TfcSnowCompatibilityGameTests;
import com.norrirex.tfcweathersystems.network.ModPayloads;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.snow.SnowMaintenanceEvents;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

@Mod(TFCWeatherSystems.MOD_ID)
public final class TFCWeatherSystems {
    public static final String MOD_ID = "tfcweathersystems";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TFCWeatherSystems(IEventBus modBus, ModContainer container) {
        // Runs before any config or registration, so if it throws, nothing below has been
        // registered.
        CompatibilityGuard.verify();
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        // A second SERVER-type config with its own file name; reloadServerConfig tells it apart
        // from ServerConfig by comparing spec identity, not by type.
        container.registerConfig(ModConfig.Type.SERVER, CloudServerConfig.SPEC, "tfcweathersystems-clouds-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Loading and Reloading both go through reloadServerConfig, so the first load is validated
        // the same way as a later edit.
        modBus.addListener(TFCWeatherSystems::onServerConfigLoading);
        modBus.addListener(TFCWeatherSystems::onServerConfigReloading);
        modBus.addListener(TFCWeatherSystems::registerGameTests);

        ModClimateModels.register(modBus);
        SnowAttachments.register(modBus);
        ModPayloads.register(modBus);
        // Both methods are called unconditionally here; what each sets up is not shown.
        WeatherClimateProvider.install();
        SnowMaintenanceEvents.register(NeoForge.EVENT_BUS);
        PlayerWeatherSyncTracker.register();
        NeoForge.EVENT_BUS.addListener(WeatherCommands::register);
        NeoForge.EVENT_BUS.addListener(TFCWeatherSystems::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(TFCWeatherSystems::onServerStopped);
        // LOWEST priority means this listener runs after every higher-priority listener for the
        // same climate-model selection event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClimateModelSelectionHandler::onSelectClimateModel);

        LOGGER.info("Initializing TFC Weather Systems {} for TerraFirmaCraft", container.getModInfo().getVersion());
    }

    /**
     * The chain is first-match-wins: only the first property set to "true" (compared ignoring
     * case, via Boolean.getBoolean) picks the tests. For example, with both
     * tfcweathersystems.drySnowGameTests and tfcweathersystems.snowStartupGameTests set, only
     * DrySnowGameTests is registered. In production every guard is false, so only the final else
     * branch runs and RegionalRainBarrelGameTests is registered. The same happens in development
     * when no property is set.
     */
    private static void registerGameTests(RegisterGameTestsEvent event) {
        if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.tfcSnowCompatibilityGameTests"
        )) {
            event.register(TfcSnowCompatibilityGameTests.class);
            event.register(DrySnowGameTests.class);
            event.register(InitialSnowPerformanceGameTests.class);
            // Each branch that registers LatencyProof calls installTimings before registering it.
            InitialSnowPerformanceGameTests.installTimings();
            event.register(InitialSnowPerformanceGameTests.LatencyProof.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowPerformanceSpeedProof"
        )) {
            event.register(InitialSnowPerformanceGameTests.SpeedProof.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowPerformanceStarvationProof"
        )) {
            event.register(InitialSnowPerformanceGameTests.StarvationProof.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowPerformanceLatencyProof"
        )) {
            InitialSnowPerformanceGameTests.installTimings();
            event.register(InitialSnowPerformanceGameTests.LatencyProof.class);
            event.register(InitialSnowCompletionGameTests.LateFullProof.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowPerformanceGameTests"
        )) {
            InitialSnowPerformanceGameTests.installTimings();
            event.register(InitialSnowPerformanceGameTests.class);
            event.register(InitialSnowPerformanceGameTests.LatencyProof.class);
            event.register(InitialSnowCompletionGameTests.class);
            event.register(FastInitialSnowGameTests.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowCompletionUnloadProof"
        )) {
            event.register(InitialSnowCompletionGameTests.UnloadProof.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.initialSnowCompletionGameTests"
        )) {
            event.register(InitialSnowCompletionGameTests.class);
            // This flag is read only inside this branch, so on its own, without
            // initialSnowCompletionGameTests, it adds nothing.
            if (Boolean.getBoolean("tfcweathersystems.initialSnowCompletionRegression")) {
                event.register(FastInitialSnowGameTests.class);
            }
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.fastInitialSnowGameTests"
        )) {
            event.register(FastInitialSnowGameTests.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean(
                "tfcweathersystems.drySnowGameTests"
        )) {
            event.register(DrySnowGameTests.class);
        } else if (!FMLEnvironment.production && Boolean.getBoolean("tfcweathersystems.snowStartupGameTests")) {
            event.register(SnowStartupGameTests.class);
        } else {
            event.register(RegionalRainBarrelGameTests.class);
        }
    }

    private static void onServerConfigLoading(ModConfigEvent.Loading event) {
        reloadServerConfig(event);
    }

    private static void onServerConfigReloading(ModConfigEvent.Reloading event) {
        reloadServerConfig(event);
    }

    /**
     * Dispatches on the config spec instance, and events for any other spec, such as the client
     * config, fall through both checks and do nothing. The cloud config is reloaded directly. The
     * main server config goes through validation: if it is valid, the snow settings are rebuilt
     * from it and any warnings are logged. If it is invalid, the errors are joined with "; " and
     * logged. Because SnowRuntimeSettings is not reinstalled in that case, the snow settings from
     * the last valid load stay active.
     */
    private static void reloadServerConfig(ModConfigEvent event) {
        if (event.getConfig().getSpec() == CloudServerConfig.SPEC) {
            CloudServerConfig.reload();
            return;
        }
        if (event.getConfig().getSpec() != ServerConfig.SPEC) {
            return;
        }

        ConfigValidator.ValidationResult result = ServerConfig.reload();
        if (result.valid()) {
            // The snow settings are installed from ServerConfig.current() only after validation
            // passes.
            SnowRuntimeSettings.installFrom(ServerConfig.current());
            result.warnings().forEach(warning -> LOGGER.warn("Weather config: {}", warning));
            LOGGER.info("Activated validated weather config profile {}", ServerConfig.current().profileId());
        } else {
            LOGGER.error(
                    "Rejected invalid weather configuration; retaining profile {}: {}",
                    ServerConfig.current().profileId(),
                    String.join("; ", result.errors())
            );
        }
    }

    /**
     * Only server levels carry weather state here. Client-side level unloads fail the instanceof
     * check and are ignored.
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WeatherService.remove(level);
            WeatherClimateProvider.clear(level);
        }
    }

    /**
     * Static state outlives a single server when the JVM keeps running, for example after leaving
     * one world and opening another. Clearing command state, both server configs, snow settings
     * and initial snow cover here means the next server starts from defaults.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        WeatherCommands.clearRuntimeState(event.getServer());
        ServerConfig.resetRuntimeState();
        CloudServerConfig.reset();
        SnowRuntimeSettings.reset();
        InitialSnowCover.clearAll();
    }
}
