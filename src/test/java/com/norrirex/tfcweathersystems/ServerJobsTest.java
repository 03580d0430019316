/*
 * Runs the mod inside ExampleHost and checks the server side end to end. The tests cover
 * construction-time registrations, the TFC version guard, weather queries before and after a
 * command-started blizzard, front lists by radius, and saved data across a restart. They also
 * cover config profile scheduling, the climate-model wrapper and its stream codec, terrain wind
 * sampling and level-unload cleanup. A test that needs a server builds a host on the @TempDir
 * world folder, joins a player, issues commands through host.run and stops the host in finally. A
 * test that needs only registrations calls ExampleHost.loadMod and builds no server.
 */
package com.norrirex.tfcweathersystems;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.DelegateClimateModelCodec;
import com.norrirex.tfcweathersystems.climate.ModClimateModels;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.compat.CompatibilityGuard;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.config.CloudServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.example.ExampleHost;
import com.norrirex.tfcweathersystems.network.CloudPreferencesPayload;
import com.norrirex.tfcweathersystems.network.WeatherSnapshotPayload;
import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;
import com.norrirex.tfcweathersystems.wind.TerrainWindClassifier;
import com.norrirex.tfcweathersystems.wind.TerrainWindProfile;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModelType;
import net.dries007.tfc.util.climate.ClimateModels;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.events.SelectClimateModelEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs as the example host runs them: construction, weather, saved data, climate, reset. */
class ServerJobsTest {
    /** Far enough from the equator (z = 0) to be below freezing. */
    private static final BlockPos COLD = new BlockPos(0, 65, 16_000);
    /**
     * The command places the blizzard at COLD's coordinates rather than at the player's position;
     * its feedback is asserted in the weather API test.
     */
    private static final String START_COLD_BLIZZARD = "/tfcweathersystems weather start tfcweathersystems:blizzard at 0 65 16000";

    /**
     * JUnit supplies a new empty directory per test method for this instance field; it is the
     * world folder, and the front-radius test writes a server config into it before the host
     * starts.
     */
    @TempDir
    Path world;

    @Test
    void constructionRegistersConfigsPayloadsCommandsAndTypes() {
        ModContainer container = ExampleHost.loadMod();
        // The configs are compared in registration order: server, cloud server, then client.
        assertEquals(List.of(ServerConfig.SPEC, CloudServerConfig.SPEC, ClientConfig.SPEC),
                container.getConfigs().stream().map(ModConfig::getSpec).toList());
        // The weather-aware model type must be registered in TFC's climate model registry under
        // this id.
        assertEquals(ResourceLocation.parse("tfcweathersystems:weather_aware"),
                ClimateModels.REGISTRY.getKey(ModClimateModels.WEATHER_AWARE.get()));
        assertNotNull(SnowAttachments.INITIAL_COVER.get());
        // Payload types are looked up by id in the direction they travel: snapshots go to the
        // client, and cloud preferences come from it.
        assertNotNull(NetworkRegistry.clientbound(WeatherSnapshotPayload.TYPE.id()));
        assertNotNull(NetworkRegistry.serverbound(CloudPreferencesPayload.TYPE.id()));
        // Commands exist only once a server is built, which is why this test creates a host after
        // checking the registrations.
        ExampleHost host = new ExampleHost(world);
        try {
            // Both the full name and the short form must be root literals in the dispatcher.
            assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("tfcweathersystems"));
            assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("tfws"));
        } finally {
            host.stop();
        }
    }

    @Test
    void compatibilityGuardRefusesAHostWithoutTfcOrWithAnOlderTfc() throws ReflectiveOperationException {
        // loadMod registers the TFC container before it is fetched below.
        ExampleHost.loadMod();
        // The real container is kept so that finally can put it back for the rest of the tests in
        // this JVM.
        ModContainer tfc = ModList.get().getModContainerById("tfc").orElseThrow();
        try {
            tfcVersion("4.2.8");
            // A fresh container with its own bus lets the test check that a refused construction
            // registered nothing, without touching the loaded mod's container.
            ModContainer refused = new ModContainer(new ModInfo(TFCWeatherSystems.MOD_ID, "1.0.0"), BusBuilder.builder().build());
            // The constructor must throw with the found and minimum versions in the message.
            assertEquals("Unsupported TerraFirmaCraft version 4.2.8; minimum is 4.2.9", assertThrows(IllegalStateException.class,
                    () -> new TFCWeatherSystems(refused.getEventBus(), refused)).getMessage());
            assertTrue(refused.getConfigs().isEmpty(), "a refused mod registers nothing");
            // Versions compare numerically: 4.2.10 is newer than 4.2.9.
            tfcVersion("4.2.10");
            assertDoesNotThrow(CompatibilityGuard::verify);
            // The host offers no way to remove a mod, so take TFC out of its list directly.
            java.lang.reflect.Field mods = ModList.class.getDeclaredField("mods");
            // The list is private to ModList, so it is opened by reflection before it is edited.
            mods.setAccessible(true);
            ((List<?>) mods.get(ModList.get())).removeIf(mod -> ((ModContainer) mod).getModId().equals("tfc"));
            assertEquals("TerraFirmaCraft is required",
                    assertThrows(IllegalStateException.class, CompatibilityGuard::verify).getMessage());
        } finally {
            // This runs whether or not an assertion failed, undoing both the version overrides and
            // the removal.
            ModList.get().register(tfc);
        }
    }

    private static void tfcVersion(String version) {
        // Only the id and the version of this container matter to the guard.
        ModList.get().register(new ModContainer(new ModInfo("tfc", version), BusBuilder.builder().build()));
    }

    @Test
    void weatherApiGivesTheProceduralWeatherThenTheStartedBlizzard() {
        ExampleHost host = new ExampleHost(world);
        try {
            ServerPlayer player = host.join("Alex");
            ServerLevel level = host.overworld;
            // One tenth of a day on, past the default one-minute ramp-in.
            long later = Calendars.get(level).getCalendarTicks() + 2_400L;
            // Before any command the query at COLD carries event id 0 and no blizzard.
            WeatherSnapshot procedural = WeatherApi.query(level, COLD, later);
            assertEquals(0L, procedural.eventId());
            assertFalse(procedural.blizzard());

            // host.run returns feedback as a translation key with its arguments; the id 1 in it is
            // the id the query below must return.
            assertEquals(List.of("commands.tfcweathersystems.weather.started[weather.tfcweathersystems.blizzard, 1, 1.50]"),
                    host.run(player, START_COLD_BLIZZARD));
            // The tick and position are the same as the first query, so any difference comes only
            // from the started event.
            WeatherSnapshot blizzard = WeatherApi.query(level, COLD, later);
            assertEquals(BuiltinWeatherEvents.BLIZZARD, blizzard.eventType());
            assertEquals(1L, blizzard.eventId());
            assertTrue(blizzard.blizzard());
            assertEquals(PrecipitationMode.SNOW, blizzard.precipitation());
        } finally {
            host.stop();
        }
    }

    @Test
    void visualFrontsOutToTheCloudHorizonIncludeTheNearerOnes() throws IOException {
        // The file is written before the host is built, so the server starts with these simulation
        // values.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/tfcweathersystems-server.toml"),
                "[simulation]\nregionSizeBlocks = 512\nmaxCandidateNeighborRadius = 1\nmajorRadiusBlocks = 256\n"
                        + "minorRadiusBlocks = 128\nmovementMinBlocksPerDay = 0.0\nmovementMaxBlocksPerDay = 64.0\n");
        ExampleHost host = new ExampleHost(world);
        try {
            WeatherService service = WeatherService.get(host.overworld);
            int near = 0;
            // The test samples thirty days, one every 24 000 ticks, from the service's current
            // calendar tick.
            for (long day = 0; day < 30; day++) {
                long tick = service.calendarTick() + day * 24_000L;
                List<Long> close = service.visualDescriptorsNear(BlockPos.ZERO, tick, 256).stream().map(WeatherFrontDescriptor::id).toList();
                // Every front found within 256 blocks of the origin must also be in the 1024-block
                // list; the message names the day and the close ids.
                assertTrue(service.visualDescriptorsNear(BlockPos.ZERO, tick, 1024).stream().map(WeatherFrontDescriptor::id)
                        .toList().containsAll(close), day + ": " + close);
                near += close.size();
            }
            // Without this, the containment check could pass with no front ever near.
            assertTrue(near > 0);
        } finally {
            host.stop();
        }
    }

    @Test
    void forcedEventAndSuppressionZoneSurviveARestart() {
        // Both hosts use the same world folder, so the second loads what the first saved when it
        // stopped.
        ExampleHost first = new ExampleHost(world);
        WeatherSavedData saved;
        try {
            ServerPlayer player = first.join("Alex");
            // This is the first event started in a fresh world, so it gets id 1, which
            // forcedEvent(1L) reads below.
            first.run(player, START_COLD_BLIZZARD);
            // This adds one suppression zone, which must be the only zone in the loaded data.
            first.run(player, "/tfcweathersystems weather clear local 64 1 at 3000 65 3000");
            // The reference is kept past stop so it can be compared with the freshly loaded data.
            saved = WeatherService.get(first.overworld).savedData();
        } finally {
            first.stop();
        }
        ExampleHost second = new ExampleHost(world);
        try {
            ServerPlayer player = second.join("Alex");
            WeatherSavedData loaded = WeatherService.get(second.overworld).savedData();
            // A different instance shows the data was read back from disk and not reused.
            assertNotSame(saved, loaded);
            assertEquals(saved.forcedEvent(1L).orElseThrow(), loaded.forcedEvent(1L).orElseThrow());
            // Copying to lists makes the comparison order-sensitive and independent of the
            // collection types.
            assertEquals(List.copyOf(saved.suppressionZones()), List.copyOf(loaded.suppressionZones()));
            assertEquals(1, loaded.suppressionZones().size());
            // The status command reads the loaded data; only its first feedback line is checked.
            assertEquals("commands.tfcweathersystems.data.status[3, 1, 1, 1]",
                    second.run(player, "/tfcweathersystems data status").getFirst());
        } finally {
            second.stop();
        }
    }

    /** Config A, then B in effect, C scheduled, then A again before C's epoch: A governs from that epoch, not B. */
    @Test
    void aConfigRevertedBeforeItsEpochReplacesTheScheduledProfile() {
        ExampleHost host = new ExampleHost(world);
        try {
            WeatherService service = WeatherService.get(host.overworld);
            WeatherSavedData saved = service.savedData();
            ServerConfigSnapshot a = service.config();
            // The one-event variant plays B, in effect from tick 240 000; subList needs the config
            // to have at least two primary events.
            saved.ensureProfile(withPrimaryEvents(a, a.primaryEvents().subList(0, 1)), 240_000L);
            // The two-event variant plays C, scheduled for epoch 480 000.
            saved.ensureProfile(withPrimaryEvents(a, a.primaryEvents().subList(0, 2)), 480_000L);
            // The unmodified config plays A, ensured again at the same epoch as C.
            saved.ensureProfile(a, 480_000L);
            // profileHash identifies a profile; the profile at C's epoch must be A's, not C's and
            // not B's.
            assertEquals(a.profileHash(), saved.profileAt(480_000L).orElseThrow().profileHash());
        } finally {
            host.stop();
        }
    }

    private static ServerConfigSnapshot withPrimaryEvents(ServerConfigSnapshot s, List<WeatherEventDefinition> events) {
        // Every section of s is copied except the primary events, so the argument order must match
        // create's parameters.
        return ServerConfigSnapshot.create(s.profileId(), s.general(), s.simulation(), events, s.intensity(), s.climate(),
                s.temperature(), s.fog(), s.windEvents(), s.terrain(), s.thunderstorm(), s.blizzard(), s.snow(),
                s.performance(), s.network(), s.logging());
    }

    @Test
    void overworldClimateIsWrappedAndABlizzardLowersItsInstantTemperature() {
        ExampleHost host = new ExampleHost(world);
        try {
            ServerPlayer player = host.join("Alex");
            ServerLevel level = host.overworld;
            ClimateModel model = Climate.get(level);
            // assertInstanceOf returns the cast value, so one call both asserts the wrapper and
            // gives access to it.
            WeatherAwareClimateModel wrapped = assertInstanceOf(WeatherAwareClimateModel.class, model);
            // The wrapped delegate must be TFC's overworld model built with the host's seed.
            assertEquals(ExampleHost.SEED, assertInstanceOf(OverworldClimateModel.class, wrapped.delegate()).seed());

            long later = Calendars.get(level).getCalendarTicks() + 2_400L;
            // The month length is the model's last argument, taken from the same calendar as the
            // tick.
            int days = Calendars.get(level).getCalendarDaysInMonth();
            // The temperature is taken before the blizzard starts, so it carries no event offset.
            float clear = model.getInstantTemperature(level, COLD, later, days);
            host.run(player, START_COLD_BLIZZARD);
            float offset = WeatherApi.query(level, COLD, later).temperatureOffset();
            assertTrue(offset < -1.0F, "blizzard offset " + offset);
            // The wrapped model must add the weather offset to the delegate's temperature; 1.0E-4
            // allows for float rounding.
            assertEquals(clear + offset, model.getInstantTemperature(level, COLD, later, days), 1.0E-4F);
        } finally {
            host.stop();
        }
    }

    @Test
    void climateCodecRoundTripsTheWrappedModelAndSelectionSkipsWhatItCannotWrap() {
        // Only registrations are needed here, so no server is built.
        ExampleHost.loadMod();
        ByteBuf buffer = Unpooled.buffer();
        // The delegate codec writes the wrapped model, and the registered type's codec must read
        // the same layout back.
        DelegateClimateModelCodec.CODEC.encode(buffer, new WeatherAwareClimateModel(new OverworldClimateModel(42L)));
        WeatherAwareClimateModel decoded = ModClimateModels.WEATHER_AWARE.get().codec().decode(buffer);
        assertEquals(42L, assertInstanceOf(OverworldClimateModel.class, decoded.delegate()).seed());
        // Nothing left unread shows decode consumed exactly what encode wrote.
        assertFalse(buffer.isReadable());

        // Each buffer holds an id and a long seed; an id naming the wrapper type itself or an
        // unknown id must make decoding throw, and the id is passed as the failure message.
        for (String id : List.of("tfcweathersystems:weather_aware", "tfc:unknown")) {
            ByteBuf wrongId = Unpooled.buffer();
            ResourceLocation.STREAM_CODEC.encode(wrongId, ResourceLocation.parse(id));
            wrongId.writeLong(42L);
            assertThrows(DecoderException.class, () -> DelegateClimateModelCodec.CODEC.decode(wrongId), id);
        }

        // This model has a fresh ClimateModelType that is not in the registry.
        ClimateModel unregistered = new ClimateModel() {
            private final ClimateModelType<OverworldClimateModel> type = new ClimateModelType<>(OverworldClimateModel.CODEC);

            @Override
            public ClimateModelType<?> type() {
                return type;
            }

            @Override
            public float getAverageTemperature(LevelReader level, BlockPos pos) {
                return 10.0F;
            }

            @Override
            public float getAverageRainfall(LevelReader level, BlockPos pos) {
                return 100.0F;
            }
        };
        // Selection must leave the model as it is, both for an unregistered type and for an
        // already wrapped model, so nothing is wrapped twice.
        for (ClimateModel kept : List.of(unregistered, decoded)) {
            SelectClimateModelEvent event = new SelectClimateModelEvent(null, kept);
            NeoForge.EVENT_BUS.post(event);
            assertSame(kept, event.getModel());
        }
    }

    /** A canopy one block thick over every sample point of a sector shelters it fully. */
    @Test
    void terrainWindClassifierSamplesTheTopBlockOfEachColumn() {
        ExampleHost host = new ExampleHost(world);
        try {
            host.join("Alex");
            ServerLevel level = host.overworld;
            ServerConfigSnapshot.Terrain terrain = ServerConfig.current().terrain();
            // A quarter-sector spacing makes the loops visit 5 × 5 = 25 points from 0 to the
            // sector size inclusive, which is the sample count asserted below.
            int spacing = terrain.sectorSizeBlocks() / 4;
            for (int x = 0; x <= 4 * spacing; x += spacing) {
                for (int z = 0; z <= 4 * spacing; z += spacing) {
                    // WORLD_SURFACE gives the first position above each column's top block, so the
                    // leaves become the new top block there; flag 3 updates neighbours and sends
                    // the change to clients.
                    level.setBlock(level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)),
                            Blocks.OAK_LEAVES.defaultBlockState(), 3);
                }
            }
            TerrainWindProfile profile = TerrainWindClassifier.classify(level, 0, 0, terrain).profile();
            assertEquals(25, profile.samples());
            // Every sampled top block is leaves, so the shelter is exactly 1.0.
            assertEquals(1.0F, profile.vegetationShelter());
        } finally {
            host.stop();
        }
    }

    @Test
    void levelUnloadDropsThatLevelsServiceClimateCacheAndSnowCoverWork() {
        ExampleHost host = new ExampleHost(world);
        try {
            ServerPlayer player = host.join("Alex");
            ServerLevel level = host.overworld;
            // The tick and the wind command come before the assertions, which expect both the
            // climate cache and the snow cover queue to be non-empty before the unload.
            host.tick();
            host.run(player, "/tfcweathersystems wind");
            WeatherService service = WeatherService.get(level);
            assertNotEquals(0, WeatherClimateProvider.statistics(level).entries());
            assertNotEquals(0, InitialSnowCover.statistics(level).waitingChunks());
            // The unload event is posted straight to the NeoForge bus.
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            assertEquals(0, WeatherClimateProvider.statistics(level).entries());
            assertEquals(0, InitialSnowCover.statistics(level).waitingChunks());
            // A different instance shows the unload dropped the old service, so get built a new
            // one.
            assertNotSame(service, WeatherService.get(level));
        } finally {
            host.stop();
        }
    }
}
