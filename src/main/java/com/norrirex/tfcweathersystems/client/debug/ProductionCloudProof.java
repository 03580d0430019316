/*
 * Runs a development-only visual check of the cloud and fog renderer, split between a server half
 * and a client half. On the server, build lays out a fixed test site and installWeather sets a
 * climate model and weather events for each scene, then resyncs players. On the client, configure
 * turns a scene name into cloud, sampling, detail and quality settings, cameraX and cameraHeight
 * place the camera, and capture logs render state and throws IllegalStateException when the frame
 * breaks a scene's expectation. The vertical-motion scenes need a set order: capture for
 * vertical_motion_before must run before capture for vertical_motion_after, which expects the
 * calendar that installWeather moved on.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamily;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamilySettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudMorphology;
import com.norrirex.tfcweathersystems.client.cloud.CloudRaySampling;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudShaderParameters;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.gametest.FogProofClimateModel;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Set;

import net.dries007.tfc.network.UpdateClimateModelPacket;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FogType;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProductionCloudProof {
    /**
     * Server-side one-shot latch, so the six-hour time jump for vertical_motion_after happens at
     * most once per JVM even if installWeather is called for that scene again.
     */
    private static boolean advancedVerticalTime;
    /**
     * Client-side calendar tick recorded by the vertical_motion_before capture; Long.MIN_VALUE
     * means no before frame has been seen yet, and the after capture treats that as a failure.
     */
    private static long verticalBeforeTick = Long.MIN_VALUE;

    private ProductionCloudProof() {
    }

    /**
     * Both conditions are needed: the proof never runs in a production environment, and outside
     * one it runs only when the JVM system property is set to true.
     */
    public static boolean enabled() {
        return !FMLEnvironment.production && Boolean.getBoolean("tfcweathersystems.cloudProductionProof");
    }

    /**
     * Needs the main proof switch as well, so the quality system property alone has no effect.
     */
    public static boolean qualityFirst() {
        return enabled() && Boolean.getBoolean("tfcweathersystems.cloudQualityFirstProof");
    }

    /**
     * Horizon in blocks: 4096 in quality-first mode, 1024 otherwise.
     */
    public static int visualHorizon() {
        return qualityFirst() ? 4096 : 1024;
    }

    /**
     * The order of the rewrites matters: weatherOnly and the classic_renderer sampling flag are
     * read from the raw scene name before it is mapped onto a base scene, so those scenes reuse
     * another scene's cloud setup while keeping their own distinction.
     */
    public static void configure(String scene, boolean on) {
        String parsed = scene;
        boolean weatherOnly = parsed.equals("natural_snow_clouds_off");
        CloudRaySampling.Settings base = ClientVisualSettings.cloudSampling;
        // Copies the current sampling settings and changes only the last flag, which is false only
        // for classic_renderer; every other scene gets true.
        ClientVisualSettings.cloudSampling = new CloudRaySampling.Settings(
                base.lightReuse(), base.lightReuseDistanceBlocks(), base.adaptiveFogSamples(), base.fogOnlySamples(),
                base.skyResolutionScale(), base.surfaceVolumeWidth(),
                !parsed.equals("classic_renderer"));
        if (parsed.equals("classic_renderer") || parsed.equals("continuous_restored")) parsed = "defaults";
        if (weatherOnly) parsed = "natural_snow";
        // Removes the quality_ prefix, so quality_cumulus gets the same cloud families as cumulus;
        // the prefix still affects camera height and capture logging, because those methods
        // receive the raw name.
        if (parsed.startsWith("quality_")) parsed = parsed.substring("quality_".length());
        CloudSettings defaults = CloudSettings.DEFAULTS;
        EnumMap<CloudFamily, CloudFamilySettings> families = new EnumMap<>(defaults.families());
        // Scenes that name a family, or fixtures built around one, force a single cloud family;
        // unnamed scenes return null and keep the default family table.
        CloudFamily forced = switch (parsed) {
            case "cumulus", "cumulus_side", "vertical_motion_before", "vertical_motion_after" -> CloudFamily.CUMULUS;
            case "altocumulus" -> CloudFamily.ALTOCUMULUS;
            case "cirrus" -> CloudFamily.CIRRUS;
            case "nimbostratus", "cloud_inside", "cloud_window", "closed_door", "open_door", "cave_inside", "cloud_accessibility", "snow", "natural_snow", "cloud_mountain", "mountain_disabled" ->
                    CloudFamily.NIMBOSTRATUS;
            case "cumulonimbus" -> CloudFamily.CUMULONIMBUS;
            default -> null;
        };
        if (forced != null) {
            CloudFamily selected = forced;
            // Enables only the forced family. Coverage is 1.0 for precipitating families; other
            // families get 0.65 in continuous-density mode and 0.8 otherwise, while size and
            // density keep their default values.
            families.replaceAll((family, value) -> new CloudFamilySettings(
                    family == selected, value.bottomFraction(), value.topFraction(), value.sizeBlocks(),
                    value.density(), family.precipitation() ? 1.0D : (CloudController.continuousDensity() ? 0.65D : 0.8D), value.internalMotionBlocksPerDay()));
        }
        // The vertical-motion scenes use the longer constructor, which copies each family's
        // altitude and vertical-motion fields but passes zero in the slot where the shorter
        // constructor takes internal motion.
        if (parsed.startsWith("vertical_motion_")) {
            families.replaceAll((family, value) -> new CloudFamilySettings(
                    value.enabled(), value.bottomFraction(), value.topFraction(), value.sizeBlocks(),
                    value.density(), value.coverage(), 0.0D, value.altitudeVariationFraction(),
                    value.verticalMotion(), value.verticalAmplitudeFraction(),
                    value.verticalPeriodDays()));
        }
        // Enclosure scenes pin nimbostratus to a low, fully covered layer from 0.10 to 0.36, so
        // the fixtures at floor height sit inside or under cloud, and the checks in capture can
        // test whether cloud leaks indoors.
        if (Set.of("cloud_window", "closed_door", "open_door", "cave_inside").contains(parsed)) {
            CloudFamilySettings nimbo = families.get(CloudFamily.NIMBOSTRATUS);
            families.put(CloudFamily.NIMBOSTRATUS, new CloudFamilySettings(
                    true, 0.10D, 0.36D, nimbo.sizeBlocks(), nimbo.density(), 1.0D, nimbo.internalMotionBlocksPerDay()));
        }
        // Clouds are enabled only when the caller passes on, the scene is not cloud_disabled and
        // it is not the weather-only snow scene. Fair coverage is raised to 0.60 (continuous) or
        // 0.85 when a family is forced, and short_horizon cuts the horizon to 128 blocks.
        ClientVisualSettings.clouds = new CloudSettings(
                on && !parsed.equals("cloud_disabled") && !weatherOnly,
                !parsed.equals("mountain_disabled"), !parsed.equals("interior_fog_disabled"),
                true, parsed.equals("short_horizon") ? 128 : defaults.horizonBlocks(), forced == null ? defaults.fairCoverage() : (CloudController.continuousDensity() ? 0.60D : 0.85D), defaults.droughtMultiplier(),
                defaults.frontExtensionBlocks(), defaults.mountainSpreadBlocks(), defaults.mountainExpansion(),
                defaults.coreVisibilityBlocks(), families);
        // The accessibility scene raises the minimum fog visibility from 2 to 8 blocks; capture
        // then expects a lower optical depth for that scene.
        ClientVisualSettings.minimumFogVisibility = parsed.equals("cloud_accessibility") ? 8.0F : 2.0F;
        ClientVisualSettings.cloudDetail = CloudDetailSettings.fromConfig(!parsed.equals("cloud_detail_disabled"), 0.75D, 128.0D);
        // Quality is HIGH unless the scene names the low or medium level.
        ClientVisualSettings.visualQuality = parsed.equals("cloud_quality_low") ? ClientConfig.Quality.LOW
                : parsed.equals("cloud_quality_medium") ? ClientConfig.Quality.MEDIUM : ClientConfig.Quality.HIGH;
    }

    /**
     * Builds the test site in the overworld around the origin, at heights taken from the level's
     * sea level and build limit. The day time is fixed at 6000 so lighting matches between runs;
     * flag 2 sends each block change to clients.
     */
    public static void build(ServerLevel level) {
        level.setDayTime(6000L);
        int floor = floor(level);
        for (int x = -128; x <= 128; x++) {
            for (int z = -436; z <= -100; z++) {
                // Gently rolling terrain for the landscape views: the sine and cosine product
                // keeps the grass surface within two blocks of sea level + 2, with three layers of
                // stone beneath.
                int surface = level.getSeaLevel() + 2 + (int) (2.0D * Math.sin(x * 0.03D) * Math.cos(z * 0.02D));
                level.setBlock(new BlockPos(x, surface, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int y = surface - 3; y < surface; y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // Stone pad that all fixtures stand on, raised well above sea level by floor(); its x and
        // z ranges take in the house, canopy, cave and mountain.
        for (int x = -30; x <= 66; x++)
            for (int z = -72; z <= 32; z++)
                level.setBlock(new BlockPos(x, floor, z), Blocks.STONE.defaultBlockState(), 2);
        // House 15 by 15 blocks, with a plank roof at floor + 7 and walls from floor + 1 to floor
        // + 6. The north wall (z = -7) has a glass window where |x| <= 3, covering rows floor + 1
        // to floor + 5.
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                level.setBlock(new BlockPos(x, floor + 7, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
                if (Math.abs(x) == 7 || Math.abs(z) == 7) {
                    for (int y = floor + 1; y < floor + 7; y++) {
                        boolean window = z == -7 && Math.abs(x) <= 3 && y < floor + 6;
                        level.setBlock(new BlockPos(x, y, z), window ? Blocks.GLASS.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState(), 2);
                    }
                }
            }
        }
        level.setBlock(new BlockPos(-18, floor + 4, 0), Blocks.STONE.defaultBlockState(), 2);
        // Leaf canopy at floor + 4 with snow on top; PERSISTENT keeps the leaves from decaying
        // while no logs are near.
        for (int x = 14; x <= 22; x++)
            for (int z = 6; z <= 14; z++) {
                level.setBlock(new BlockPos(x, floor + 4, z), Blocks.OAK_LEAVES.defaultBlockState()
                        .setValue(LeavesBlock.PERSISTENT, true), 2);
                level.setBlock(new BlockPos(x, floor + 5, z), Blocks.SNOW.defaultBlockState(), 2);
            }
        for (int x = 25; x <= 59; x++) {
            for (int z = -61; z <= -27; z++) {
                // Cone-shaped mountain centred on (42, -44): it is 65 blocks high at the centre
                // and loses 3.8 blocks per block of distance. For example, at 10 blocks out it is
                // 65 - 38 = 27 blocks high, and it drops to zero at about 17 blocks; the loop
                // stops one block below the build limit.
                int fixtureHeight = floor + Math.max(0, (int) (65.0D - Math.hypot(x - 42.0D, z + 44.0D) * 3.8D));
                for (int y = floor + 1; y <= Math.min(fixtureHeight, level.getMaxBuildHeight() - 1); y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // A grid of striped pillars, gold on even y and blue concrete on odd y, gives fixed
        // reference points at several distances to judge how far fog and cloud obscure them.
        for (int z : new int[] { -12, -20, -30, -48, -70 })
            for (int x : new int[] { -20, -10, 0, 10, 20, 36 })
                for (int y = floor + 1; y < floor + 6; y++)
                    level.setBlock(new BlockPos(x, y, z), (y % 2) == 0 ? Blocks.GOLD_BLOCK.defaultBlockState()
                            : Blocks.BLUE_CONCRETE.defaultBlockState(), 2);
        // Fluid pools at floor + 1 for the underwater, lava and powder_snow scenes; capture checks
        // that the camera is really inside the matching fluid.
        for (int x = -12; x <= -6; x++)
            for (int z = -16; z <= -10; z++)
                level.setBlock(new BlockPos(x, floor + 1, z), Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(new BlockPos(-20, floor + 1, -14), Blocks.LAVA.defaultBlockState(), 2);
        for (int x = -26; x <= -24; x++)
            for (int z = -15; z <= -13; z++)
                for (int y = floor + 1; y <= floor + 3; y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.POWDER_SNOW.defaultBlockState(), 2);
        Direction facing = Direction.NORTH;
        BlockState doorState = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing);
        // Both halves of the door go into the house's north wall at x = 4; installWeather later
        // opens or closes them by scene.
        level.setBlock(new BlockPos(4, floor + 1, -7), doorState, 2);
        level.setBlock(new BlockPos(4, floor + 2, -7), doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
        // Stone cave with a roof at floor + 5 and walls on every side, except a three-block gap at
        // x 34 to 36 in the z = -7 wall.
        for (int x = 30; x <= 40; x++)
            for (int z = -7; z <= 7; z++)
                for (int y = floor + 1; y <= floor + 5; y++)
                    if (y == floor + 5 || x == 30 || x == 40 || z == 7 || (z == -7 && (x < 34 || x > 36)))
                        level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
        // An invulnerable armor stand just south of the house serves as a fixed marker in captured
        // frames; it is skipped if the entity cannot be created.
        ArmorStand marker = EntityType.ARMOR_STAND.create(level);
        if (marker != null) {
            marker.setPos(0.0D, floor + 1.0D, -15.0D);
            marker.setInvulnerable(true);
            level.addFreshEntity(marker);
        }
        installWeather(level, "defaults");
    }

    /**
     * Pad height is sea level plus 22% of the span up to the build limit, floored. For example,
     * with sea level 63 and limit 320: 63 + 257 * 0.22 = 119.54, which gives 119.
     */
    private static int floor(ServerLevel level) { return (int) Math.floor(level.getSeaLevel() + (level.getMaxBuildHeight() - level.getSeaLevel()) * 0.22D); }

    /**
     * Only the cirrus scene is moved; every other scene gets the fallback back unchanged.
     */
    public static double cameraX(String scene, double fallback) {
        if (!scene.equals("cirrus")) return fallback;
        CloudFamilySettings cirrus = ClientVisualSettings.clouds.family(CloudFamily.CIRRUS);
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        double[] phase = CloudShaderParameters.phase(
                CloudFamily.CIRRUS, cirrus, state.clouds().visualSeed(), state.calendarTick());
        // Puts the camera so the fractional part of the cirrus phase lands mid-tile: the
        // fractional part is measured from 0.5 and scaled by three family sizes, and phase[2] is
        // added. For example, phase[0] = 2.25 gives 0.25 * size * 3 + phase[2].
        return (0.5D - (phase[0] - Math.floor(phase[0]))) * cirrus.sizeBlocks() * 3.0D + phase[2];
    }

    /**
     * The quality_ checks come before the switch, so quality_cumulus sits at sea level + 7 rather
     * than at the cumulus fraction.
     */
    public static double cameraHeight(ServerLevel level, String scene) {
        if (scene.equals("quality_cumulus_side")) return level.getSeaLevel() + (level.getMaxBuildHeight() - level.getSeaLevel()) * 0.30D;
        if (scene.startsWith("quality_")) return level.getSeaLevel() + 7.0D;
        double fraction = switch (scene) {
            case "cumulus", "defaults", "nimbostratus", "cumulonimbus" -> 0.08D;
            case "altocumulus" -> 0.35D;
            case "cirrus" -> 0.65D;
            case "cloud_overview", "cloud_landscape" -> 0.025D;
            case "vertical_motion_before", "vertical_motion_after" -> 0.025D;
            case "cloud_window", "cloud_canopy", "single_roof", "cloud_water", "closed_door", "open_door", "cave_inside", "blindness", "darkness" -> -1.0D;
            case "underwater", "lava", "powder_snow" -> -2.0D;
            case "cloud_mountain", "mountain_disabled" -> 0.25D;
            default -> 0.375D;
        };
        // Negative fractions are markers, not heights: -1 puts the camera one block above the pad,
        // for the indoor fixtures, and -2 puts it at the pad height itself for the fluid scenes.
        if (fraction < 0.0D) return floor(level) + (fraction == -2.0D ? 0.0D : 1.0D);
        // Other scenes sit at a fraction of the span from sea level to the build limit; 0.08, for
        // example, is just above sea level.
        return level.getSeaLevel() + (level.getMaxBuildHeight() - level.getSeaLevel()) * fraction;
    }

    /**
     * Unlike configure, this method does not map classic_renderer or continuous_restored to
     * defaults; both are listed by name among the fair scenes.
     */
    public static void installWeather(ServerLevel level, String scene) {
        String parsed = scene;
        if (parsed.startsWith("quality_")) parsed = parsed.substring("quality_".length());
        if (parsed.equals("natural_snow_clouds_off")) parsed = "natural_snow";
        // Advances the real game calendar with the time command and makes sure it moved at least
        // 4000 ticks, the same threshold capture uses on the client. The latch keeps a repeated
        // call from adding another six hours.
        if (parsed.equals("vertical_motion_after") && !advancedVerticalTime) {
            advancedVerticalTime = true;
            long before = WeatherService.get(level).calendarTick();
            level.getServer().getCommands().performPrefixedCommand(
                    level.getServer().createCommandSourceStack().withSuppressedOutput(), "time add 6h");
            long after = WeatherService.get(level).calendarTick();
            if (after - before < 4_000L) {
                throw new IllegalStateException("Vertical proof did not advance the real TFC calendar");
            }
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_CLOUD_VERTICAL server calendar advanced {} -> {}", before, after);
        }
        int floor = floor(level);
        // Sets each half of the house door open only for open_door and closed otherwise; flag 3
        // also updates neighbours, and the check skips any position that no longer holds a door.
        for (int y = floor + 1; y <= floor + 2; y++) {
            BlockPos position = new BlockPos(4, y, -7);
            BlockState state = level.getBlockState(position);
            if (state.is(Blocks.OAK_DOOR)) {
                level.setBlock(position, state.setValue(DoorBlock.OPEN, parsed.equals("open_door")), 3);
            }
        }
        // Cold scenes get a -17 climate and the rest get 20; only natural_snow passes 1 as the
        // second argument, while all others pass -1.
        boolean coldScene = parsed.equals("snow") || parsed.equals("natural_snow") || parsed.equals("blizzard");
        boolean naturalSnow = parsed.equals("natural_snow");
        WeatherAwareClimateModel model = new WeatherAwareClimateModel(new FogProofClimateModel(
                coldScene ? -17.0F : 20.0F, naturalSnow ? 1.0F : -1.0F));
        WorldTracker.get(level).setClimateModel(model);
        WorldTracker.get(level).setWeatherEnabled(true);
        // Each online player gets the new climate model at once, so the client predicts with the
        // same model the server now holds.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, new UpdateClimateModelPacket(model));
        }
        WeatherService weather = WeatherService.get(level);
        // Clearing overrides first keeps events from an earlier scene out of this one.
        weather.clearAllOverrides();
        boolean fair = parsed.equals("cumulus") || parsed.equals("cumulus_side") || parsed.equals("altocumulus")
                || parsed.equals("cirrus") || parsed.equals("defaults")
                || parsed.equals("classic_renderer") || parsed.equals("continuous_restored")
                || parsed.equals("cloud_overview") || parsed.equals("cloud_landscape")
                || parsed.startsWith("vertical_motion_");
        // Fair and natural-snow scenes get no forced event and only the suppress call centred on
        // (0, 105, 0); all other scenes get one forced front.
        if (fair || naturalSnow) weather.suppress(new BlockPos(0, 105, 0), 2000.0F, 1.0D);
        else {
            long time = weather.calendarTick();
            boolean drought = parsed.equals("drought");
            boolean intermittent = parsed.equals("intermittent_gap");
            boolean blizzard = parsed.equals("blizzard");
            // The event window runs from 6000 ticks before now to 24000 after, so the front is
            // already active when the scene loads.
            long startTick = time - 6000L;
            long endTick = time + 24000L;
            boolean coverage = parsed.equals("nimbostratus") || parsed.startsWith("cloud_") || coldScene
                    || parsed.equals("closed_door") || parsed.equals("open_door") || parsed.equals("cave_inside");
            boolean mountain = parsed.equals("cloud_mountain") || parsed.equals("mountain_disabled");
            // Drought carries no coverage; cloud-coverage scenes use 0.70, except blizzard, which
            // keeps 1.0 like the remaining storm scenes.
            float itemCoverage = drought ? 0.0F : (coverage && !blizzard ? 0.70F : 1.0F);
            // The event type is chosen in priority order drought, then intermittent, then
            // blizzard, else disaster rain. Mountain scenes use the smaller 128 and 96 extents,
            // and only moving_front passes a nonzero 512 value.
            weather.addForcedEvent(new WeatherFrontDescriptor(
                    weather.savedData().allocateAdminEventId(),
                    drought ? BuiltinWeatherEvents.DISASTER_DROUGHT
                            : intermittent ? BuiltinWeatherEvents.INTERMITTENT_EXTREME
                            : blizzard ? BuiltinWeatherEvents.BLIZZARD : BuiltinWeatherEvents.DISASTER_RAIN,
                    110L, new RegionKey(0, 0), 0L, startTick, endTick, 0.0D, 0.0D,
                    parsed.equals("moving_front") ? 512.0D : 0.0D, 0.0D, mountain ? 128.0F : 768.0F,
                    mountain ? 96.0F : 512.0F, 0.0F, 0.20F, itemCoverage, itemCoverage, 0L, 0L,
                    6000L, 18_000L, 0.65F, intermittent ? new IntermittentPattern(new long[] {
                    0L, 1_000L, 29_000L, 30_000L }) : IntermittentPattern.CONTINUOUS,
                    drought ? 0.0F : 0.90F, drought ? 0.0F : 0.90F,
                    drought ? 1 : intermittent ? 4 : blizzard ? 2 : 0, true, null));
        }
        // Forces a fresh weather snapshot for every player, so clients see the new events before
        // capture runs.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) PlayerWeatherSyncTracker.forceSnapshot(player);
    }

    /**
     * Runs its checks in order and throws on the first one that fails. The weather-only snow scene
     * returns early, after its own checks, and skips all the cloud checks below it.
     */
    public static void capture(String scene, boolean on) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientWeatherState weather = ClientWeatherState.INSTANCE;
        if (on && scene.startsWith("vertical_motion_")) {
            long calendarTick = weather.calendarTick();
            // The before frame records the client calendar tick; the after frame fails if no
            // before frame was seen or if the tick moved less than 4000, which shows the server
            // time jump reached the client.
            if (scene.equals("vertical_motion_before")) {
                verticalBeforeTick = calendarTick;
            } else if (verticalBeforeTick == Long.MIN_VALUE
                    || calendarTick - verticalBeforeTick < 4_000L) {
                throw new IllegalStateException(
                        "Vertical proof did not observe the advanced server calendar on the client");
            }
            CloudSettings clouds = ClientVisualSettings.clouds;
            double phase = CloudMorphology.verticalPhase(
                    CloudFamily.CUMULUS, clouds.family(CloudFamily.CUMULUS), weather.clouds().visualSeed(), calendarTick);
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_CLOUD_VERTICAL scene={} calendar={} phase={}", scene, calendarTick, phase);
        }
        boolean packEnabled = ShaderPackCompatibility.activePack();
        // Fluid scenes must really put the camera inside the fixture's fluid, otherwise a
        // special-fog check would pass without testing anything.
        FogType expectedFluid = switch (scene) {
            case "underwater" -> FogType.WATER;
            case "lava" -> FogType.LAVA;
            case "powder_snow" -> FogType.POWDER_SNOW;
            default -> null;
        };
        if (expectedFluid != null && minecraft.gameRenderer.getMainCamera().getFluidInCamera() != expectedFluid) {
            throw new IllegalStateException("Special-fog fixture missed its camera volume: " + scene);
        }
        long textureBytes = SpatialFogRenderer.textureBytes();
        if (on) {
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_CLOUD_RENDER_STATE scene={} continuous={} noiseSize={} surfaceWidth={} sampling={}",
                    scene, CloudController.continuousDensity(),
                    CloudDetailResources.data() == null ? 0 : CloudDetailResources.data().size(),
                    SpatialFogRenderer.volumeWidth(), ClientVisualSettings.cloudSampling);
        }
        if (on && qualityFirst()) {
            TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_QUALITY scene={} sunAngle={} calendar={} noiseSize={}",
                    scene, minecraft.level.getSunAngle(0.0F), weather.calendarTick(),
                    CloudDetailResources.data() == null ? 0 : CloudDetailResources.data().size());
        }
        // The four optical depths are read once and used in both the log line and the checks; the
        // logged work counts and budgets are compared below.
        float[] optical = SpatialFogRenderer.proofOpticalDepths();
        TFCWeatherSystems.LOGGER.info(
                "TFWS_CLOUD_PRODUCTION scene={} on={} ready={} pack={} sea={} seed={} descriptors={} depth={} bytes={} blocks={} climates={} master={}",
                scene, on, CloudController.ready(), packEnabled, weather.clouds().seaLevel(),
                weather.clouds().visualSeed(), weather.descriptorCount(), Arrays.toString(optical),
                textureBytes, SpatialFogRenderer.lastWork().blocks(), SpatialFogRenderer.lastWork().climate(),
                minecraft.options.getSoundSourceVolume(SoundSource.MASTER));
        // The proof requires the master volume to be set to zero and fails otherwise.
        if (minecraft.options.getSoundSourceVolume(SoundSource.MASTER) != 0.0F) {
            throw new IllegalStateException("Production cloud proof is not muted");
        }
        // The non-continuous path may hold at most 32 MiB (33,554,432 bytes) of texture memory.
        if (!CloudController.continuousDensity() && textureBytes > 32L * 1024 * 1024) {
            throw new IllegalStateException("Legacy atmosphere exceeded its retained memory budget");
        }
        if (SpatialFogRenderer.lastWork().blocks() > ClientVisualSettings.fogBlockReadBudget
                || SpatialFogRenderer.lastWork().climate() > ClientVisualSettings.fogClimateSampleBudget) {
            throw new IllegalStateException("Production atmosphere exceeded shared work budget");
        }
        // Fluid fog, blindness or darkness replace the normal fog, so the cloud expectations below
        // do not apply while any of them is active.
        boolean specialFog = minecraft.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE
                || minecraft.player.hasEffect(MobEffects.BLINDNESS)
                || minecraft.player.hasEffect(MobEffects.DARKNESS);
        // Cloud resources must be absent, while the fog texture is still allocated, with
        // optical[0] between 0.2 and 0.9 and optical[2] at least 3.
        if (on && scene.equals("natural_snow_clouds_off") && !packEnabled && !specialFog) {
            if (CloudController.requested() || CloudDetailResources.hasWorkOrData()
                    || textureBytes == 0L || optical.length != 4 || optical[0] < 0.2F
                    || optical[0] > 0.9F || optical[2] < 3.0F) {
                throw new IllegalStateException(
                        "Weather-only fog did not preserve its logarithmic zero-layer format");
            }
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_CLOUD_WEATHER_ONLY natural snow passed without cloud resources; optical={}",
                    Arrays.toString(optical));
            return;
        }
        // Scenes that are not expected to render clouds must hold no cloud work or texture memory
        if (!(on && !packEnabled && !specialFog && !scene.equals("cloud_disabled"))
                && (CloudController.requested() || CloudDetailResources.hasWorkOrData() || textureBytes != 0L)) {
            throw new IllegalStateException("Disabled production clouds retained work/resources");
        }
        // When clouds are expected (on, no shader pack, no special fog, not cloud_disabled), the
        // controller must be ready and the texture must be allocated with four depths.
        if (on && !packEnabled && !specialFog && !scene.equals("cloud_disabled")
                && (!CloudController.ready() || textureBytes == 0L || optical.length != 4)) {
            throw new IllegalStateException("Production cloud atlas did not render");
        }
        // Inside the closed room the near depth must stay at 0.1 or below; the length check throws
        // before optical[3] is read on the next check.
        if (on && !packEnabled && scene.equals("cloud_window") && (optical.length != 4 || optical[0] > 0.1F)) {
            throw new IllegalStateException("Production clouds entered a closed room");
        }
        // At the same time the depth beyond the window must be at least 1.0, so clouds outside are
        // still drawn.
        if (on && !packEnabled && scene.equals("cloud_window") && optical[3] < 1.0F) {
            throw new IllegalStateException("The window cleared exterior clouds");
        }
        // This check runs only when four depths are present.
        if (on && !packEnabled && (scene.equals("closed_door") || scene.equals("cave_inside"))
                && optical.length == 4 && optical[0] > 0.1F) {
            throw new IllegalStateException("Production clouds entered an enclosed fixture");
        }
        // Inside dense cloud the near depth must reach at least 3.0.
        if (on && !packEnabled && scene.equals("cloud_inside") && (optical.length != 4 || optical[0] < 3.0F)) {
            throw new IllegalStateException("Dense production cloud missed two-block visibility");
        }
        // With the raised minimum visibility set in configure, the near depth must not go above
        // 1.4.
        if (on && !packEnabled && scene.equals("cloud_accessibility") && (optical.length != 4 || optical[0] > 1.4F)) {
            throw new IllegalStateException("Production cloud violated accessibility visibility");
        }
    }
}
