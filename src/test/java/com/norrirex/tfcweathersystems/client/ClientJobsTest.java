/*
 * Runs the client side beside the example host's server, so payloads, client weather state,
 * rendering, particles and sound go through the mod's client paths. Each test gets a new host on a
 * fresh world; start joins a client player, takes the Minecraft instance and ticks once, and stop
 * shuts the host down. The helpers start fronts by command and parse their ids, let fronts ramp
 * in, edit configs as a file edit would, and capture System.err, where the host logs sounds, sky
 * flashes and HUD text. Tests compare the client state singleton and client-level queries against
 * server-side WeatherApi results.
 */
package com.norrirex.tfcweathersystems.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.api.client.WindAffectedParticleRegistry;
import com.norrirex.tfcweathersystems.client.particle.TfcPrecipitationVisuals;
import com.norrirex.tfcweathersystems.client.particle.WindParticleController;
import com.norrirex.tfcweathersystems.client.thunder.LightningFlashController;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.config.CloudServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.example.ExampleHost;
import com.norrirex.tfcweathersystems.network.CloudPreferencesPayload;
import com.norrirex.tfcweathersystems.network.NetworkCloudSettings;
import com.norrirex.tfcweathersystems.network.NetworkProtocol;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.network.NetworkWeatherSettings;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.network.WeatherCorrectionPayload;
import com.norrirex.tfcweathersystems.network.WeatherSnapshotPayload;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.dries007.tfc.client.ClimateRenderCache;
import net.dries007.tfc.client.overworld.LevelRendererExtension;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs, run by the example host's client beside its server, as a physical client runs them. */
public class ClientJobsTest {
    /**
     * This is the dimension id put into the payloads built by hand, matching the level the client
     * is in.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * The client state is one shared instance across tests; logging out resets its sequence to -1.
     */
    private static final ClientWeatherState STATE = ClientWeatherState.INSTANCE;

    @TempDir
    Path dir;
    private ExampleHost host;
    private ServerPlayer player;
    private Minecraft client;

    @BeforeEach
    void start() {
        // The world sits in a subfolder of the temp directory, and the thunderstorm test edits the
        // server config file under it.
        host = new ExampleHost(dir.resolve("world"));
        player = host.join("Client", true);
        client = Minecraft.getInstance();
        // One tick lets the join snapshot reach the client before a test reads STATE.
        host.tick();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    /** Starts a front of that type (at the player, or "at x y z days radius speed") and returns its id. */
    private long front(String type, String where) {
        // The feedback's arguments are comma-separated and the id is the second:
        // "…started[weather.tfcweathersystems.blizzard, 1, 1.50]" splits into
        // "…[weather.tfcweathersystems.blizzard", "1" and "1.50]", giving 1.
        String feedback = host.run(player, "tfcweathersystems weather start tfcweathersystems:" + type + where).getFirst();
        return Long.parseLong(feedback.split(", ")[1]);
    }

    /** Lets the started fronts ramp in, then lets the client catch up. */
    private void rampIn() {
        // Skipping the calendar runs no ticks, so the host ticks afterwards are what carry the new
        // state to the client.
        Calendars.SERVER.skipForwardBy(3000);
        ticks(21);
    }

    /** Changes a config value as an edit of its file does: saved, then the file is read again. */
    public static <T> void edit(ModConfigSpec spec, ModConfigSpec.ConfigValue<T> value, T newValue) {
        // set changes the value in memory, save writes it to the file, and the reload below reads
        // the file again, as an edited file would be.
        value.set(newValue);
        value.save();
        // The matching ModConfig is found by comparing specs by identity.
        ExampleHost.loadMod().getConfigs().stream().filter(config -> config.getSpec() == spec).findFirst().orElseThrow()
                .reload();
    }

    /** What the stand-in host logs while the action runs. */
    private static String log(Runnable action) {
        // The original stream is kept so finally restores it even when the action throws an
        // assertion error.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The capture prints with autoflush and UTF-8, the same charset used to decode it below.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private Set<Long> clientFronts() {
        return STATE.visualDescriptors().stream().map(NetworkWeatherDescriptor::id).collect(Collectors.toSet());
    }

    @Test
    void weatherReachesTheClientAndQueriesThereAgreeWithTheServer() {
        // A sequence of zero or more shows a snapshot arrived on joining; an empty client holds
        // -1.
        long joined = STATE.sequence();
        assertTrue(joined >= 0, "snapshot on joining");
        // An empty place string starts the front at the player's position.
        long blizzard = front("blizzard", "");
        rampIn();
        assertTrue(STATE.sequence() > joined, "deltas and corrections follow");
        assertTrue(clientFronts().contains(blizzard));
        // Far enough ahead that the client's tile correction does not apply: both sides predict from the fronts.
        long later = Calendars.SERVER.getCalendarTicks() + 1000;
        BlockPos pos = player.blockPosition();
        WeatherSnapshot server = WeatherApi.query(host.overworld, pos, later);
        WeatherSnapshot onClient = WeatherApi.query(client.level, pos, later);
        // The plain ground is too warm for a blizzard: it rains.
        assertEquals(PrecipitationMode.RAIN, server.precipitation());
        // The client sees the blizzard's event id even though the weather there is rain.
        assertEquals(blizzard, onClient.eventId());
        assertEquals(server.precipitation(), onClient.precipitation());
        // The tolerances allow for float differences between the two sides' calculations.
        assertEquals(server.intensity(), onClient.intensity(), 1.0E-5F);
        assertEquals(server.temperatureOffset(), onClient.temperatureOffset(), 1.0E-5F);
    }

    @Test
    void staleConnectionsAreIgnoredAndAChecksumMismatchWaitsForTheNextSnapshot() {
        long sequence = STATE.sequence();
        // The sequence is far ahead and the payload carries no descriptors; if it were accepted,
        // the sequence would change.
        WeatherSnapshotPayload empty = new WeatherSnapshotPayload(NetworkProtocol.PROTOCOL_VERSION, OVERWORLD, sequence + 100, 0L, 1L, 0L,
                NetworkWeatherSettings.DEFAULT, NetworkCloudSettings.DISABLED, true, List.of(), List.of());
        // A new Connection is not the client's live one, so the handler must drop the payload by
        // connection alone.
        ClientWeatherPayloadHandler.handle(new Connection(PacketFlow.CLIENTBOUND), empty);
        assertEquals(sequence, STATE.sequence());

        front("heavy_rain", "");
        rampIn();
        Connection current = client.getConnection().getConnection();
        // This is a correction for the next sequence whose checksum does not match the client's
        // descriptors; the client must mark itself desynchronized and drop them.
        ClientWeatherPayloadHandler.handle(current, new WeatherCorrectionPayload(OVERWORLD, STATE.sequence() + 1,
                STATE.calendarTick(), 0, 0, 64, 42L, 0L, ResourceLocation.parse("tfcweathersystems:none"), 0L, 0F, 0F, 1F, 0F, 0F, 0F, 0F, 0));
        assertTrue(STATE.visualView().descriptorDesynchronized());
        assertEquals(0, STATE.descriptorCount());
        // Ordinary deltas and corrections keep flowing for 25 ticks but must not clear the flag.
        ticks(25);
        assertTrue(STATE.visualView().descriptorDesynchronized(), "deltas and corrections do not resynchronize");
        // The forged correction took the server's next sequence number, so its first forced snapshot is stale.
        PlayerWeatherSyncTracker.forceSnapshot(player);
        host.tick();
        PlayerWeatherSyncTracker.forceSnapshot(player);
        // The second forced snapshot carries a fresh sequence number and is the one accepted.
        host.tick();
        assertFalse(STATE.visualView().descriptorDesynchronized());
        // After the accepted snapshot the client holds descriptors again.
        assertTrue(STATE.descriptorCount() > 0);
    }

    @Test
    void loggingOutClearsTheClientWeather() {
        front("heavy_rain", "");
        rampIn();
        assertTrue(STATE.descriptorCount() > 0);
        // Disconnecting runs the client's logout path.
        host.disconnectClient();
        assertEquals(-1L, STATE.sequence());
        assertEquals(0, STATE.descriptorCount());
        // With no state held, a query falls back to PASS_THROUGH.
        assertEquals(PrecipitationMode.PASS_THROUGH, STATE.query(player.blockPosition()).precipitation());
    }

    @Test
    void cloudPreferencesWidenTheInterestRadiusWithinTheServersCap() {
        // The server's cloud horizon, the cap on what a client may ask for, is set to 700.
        edit(CloudServerConfig.SPEC, CloudServerConfig.HORIZON, 700);
        // The two fronts sit at x = 800 and x = 1150 with radius 50 and speed 0, so they stay put.
        long near = front("heavy_rain", " at 800 65 0 2 50 0");
        long farther = front("heavy_rain", " at 1150 65 0 2 50 0");
        // Replaces the client's own preference before the server reads it; the server reads one each 100 ticks.
        PacketDistributor.sendToServer(new CloudPreferencesPayload(false, 1024));
        // Twenty ticks with clouds off leave the interest radius at the view distance.
        ticks(20);
        assertFalse(clientFronts().contains(near), "no clouds: the view distance only");
        PacketDistributor.sendToServer(new CloudPreferencesPayload(true, 1024));
        // One hundred ticks cover at least one server read of the new preference.
        ticks(100);
        assertTrue(clientFronts().contains(near));
        // The client asked for 1024, but the server's cap keeps the farther front out while the
        // nearer one is in.
        assertFalse(clientFronts().contains(farther), "the server's cap");
    }

    @Test
    void aChangedClientConfigReachesTheVisualSettingsAndTheWindParticleTypes() {
        ResourceLocation snowflake = ResourceLocation.withDefaultNamespace("snowflake");
        // The reload pushes the density into ClientVisualSettings.
        edit(ClientConfig.SPEC, ClientConfig.PARTICLE_DENSITY, 0.5D);
        edit(ClientConfig.SPEC, ClientConfig.ADDITIONAL_WIND_PARTICLES, List.of("minecraft:snowflake", "example:unknown"));
        assertEquals(0.5F, ClientVisualSettings.particleDensity);
        // The vanilla snowflake is listed, so it gets coefficient 1; the unknown id is accepted in
        // the config but has coefficient 0.
        assertEquals(1.0F, WindAffectedParticleRegistry.coefficient(snowflake));
        assertEquals(0.0F, WindAffectedParticleRegistry.coefficient(ResourceLocation.parse("example:unknown")));
        edit(ClientConfig.SPEC, ClientConfig.ADDITIONAL_WIND_PARTICLES, List.of());
        // Emptying the list removes the snowflake again, so the registry follows the config on
        // each reload.
        assertEquals(0.0F, WindAffectedParticleRegistry.coefficient(snowflake));
    }

    @Test
    void theClientClimateModelCarriesTheFrontsTemperatureOffset() {
        front("heavy_rain", "");
        rampIn();
        BlockPos pos = player.blockPosition();
        // The client calendar's tick and month length are used, so the comparison runs at the
        // client's time.
        long tick = Calendars.CLIENT.getCalendarTicks();
        int days = Calendars.CLIENT.getCalendarDaysInMonth();
        var model = Climate.get(client.level);
        // The wrapped model minus the unwrapped model on the client is the weather offset alone.
        float offset = model.getInstantTemperature(client.level, pos, tick, days)
                - WeatherAwareClimateModel.unwrap(model).getInstantTemperature(client.level, pos, tick, days);
        assertNotEquals(0.0F, offset);
        // The server's offset at the same position and tick must agree within 1.0E-4.
        assertEquals(WeatherApi.query(host.overworld, pos, tick).temperatureOffset(), offset, 1.0E-4F);
    }

    @Test
    void morningFogClosesTheFogInAndLessSoUnderARoof() {
        // The mod's own fog, not the shader path: spatial fog, shader-safe mode and clouds off.
        edit(ClientConfig.SPEC, ClientConfig.SPATIAL_FOG_ENABLED, false);
        edit(ClientConfig.SPEC, ClientConfig.SHADER_SAFE_MODE, ClientConfig.ShaderSafeMode.OFF);
        edit(CloudServerConfig.SPEC, CloudServerConfig.ENABLED, false);
        // host.frame renders a frame and returns the fog it used; clear is taken before any front
        // exists.
        ExampleHost.Fog clear = host.frame();
        front("morning_fog", "");
        rampIn();
        ticks(30);
        ExampleHost.Fog open = host.frame();
        // The far plane must close to under half its clear distance, and the colour must change.
        assertTrue(open.far() < clear.far() / 2, open + " against " + clear);
        assertNotEquals(clear.blue(), open.blue());
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                // This puts a 17 by 17 stone layer at y = 68 over x and z from -8 to 8.
                host.overworld.setBlock(new BlockPos(x, 68, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        ticks(40);
        ExampleHost.Fog roofed = host.frame();
        // Under the roof the fog opens again, with its far plane beyond the open-air one.
        assertTrue(roofed.far() > open.far(), roofed + " against " + open);
    }

    @Test
    void rainTiltsWithTheWindAndRegisteredParticlesDrift() {
        front("disaster_wind", "");
        rampIn();
        float wind = STATE.query(player.blockPosition()).windMagnitude();
        assertTrue(wind > 0.35F, "wind " + wind);
        // A strong wind must widen the angle beyond the 0.1 base, while a 0.3 wind returns the
        // base unchanged.
        assertTrue(TfcPrecipitationVisuals.angleLimit(0.1F, wind, false) > 0.1F);
        assertEquals(0.1F, TfcPrecipitationVisuals.angleLimit(0.1F, 0.3F, false), "no tilt below a light wind");

        ResourceLocation snowflake = ResourceLocation.withDefaultNamespace("snowflake");
        // This particle is created before the type is registered, so it must not move.
        Particle still = client.particleEngine.createParticle(ParticleTypes.SNOWFLAKE, 0.5, 70, 0.5, 0, 0, 0);
        WindAffectedParticleRegistry.register(snowflake, 1.0F);
        try {
            Particle marked = client.particleEngine.createParticle(ParticleTypes.SNOWFLAKE, 0.5, 70, 0.5, 0, 0, 0);
            // Two particle ticks give the marked particle time to drift.
            client.particleEngine.tick();
            client.particleEngine.tick();
            assertEquals(0.5, still.getX(), "a type created unregistered keeps still");
            // The drift's sign on x must match the sign of the wind's x direction at the player.
            assertEquals(Math.signum(STATE.query(player.blockPosition()).windDirectionX()), Math.signum(marked.getX() - 0.5));
            WindAffectedParticleRegistry.unregister(snowflake);
            // Unregistering switches off the impulse of a particle that already exists.
            assertFalse(WindParticleController.impulse(marked).active());
        } finally {
            // The registry persists across tests, so a failed assertion must not leave the
            // snowflake registered.
            WindAffectedParticleRegistry.unregister(snowflake);
        }
    }

    @Test
    void tfcsRainIntensityAndRainLevelAreTheRegionalSample() {
        // A new instance of TFC's renderer extension is queried directly, without a render pass.
        LevelRendererExtension tfc = new LevelRendererExtension();
        front("heavy_rain", "");
        rampIn();
        float intensity = STATE.query(player.blockPosition()).intensity();
        assertTrue(intensity > 0.0F);
        // TFC's rain intensity at the player, and its cached rain level at partial tick 0.5, must
        // both equal the mod's sample.
        assertEquals(intensity, tfc.calculateRainIntensity(client.level, player.blockPosition()));
        assertEquals(intensity, ClimateRenderCache.INSTANCE.getRainLevel(0.5F));
        // The rain front is stopped before the drought starts, so only the drought applies.
        host.run(player, "tfcweathersystems weather stop");
        front("normal_drought", "");
        rampIn();
        assertEquals(0.0F, tfc.calculateRainIntensity(client.level, player.blockPosition()));
        assertEquals(0.0F, ClimateRenderCache.INSTANCE.getRainLevel(0.5F));
    }

    @Test
    void severeWeatherParticlesSpawnUpToTheirLimits() {
        // Custom particles are on, with at most 5 spawns per tick and 7 in total.
        edit(ClientConfig.SPEC, ClientConfig.CUSTOM_PRECIPITATION_PARTICLES, true);
        edit(ClientConfig.SPEC, ClientConfig.MAXIMUM_SPAWNS_PER_TICK, 5);
        edit(ClientConfig.SPEC, ClientConfig.MAXIMUM_WEATHER_PARTICLES, 7);
        // Before any front the particle engine must be empty.
        assertEquals(0, client.particleEngine.countParticles(), "none in fair weather");
        front("disaster_rain", "");
        rampIn();
        // The total cap was reached on the ticks of the ramp-in: 5, then 2.
        assertEquals(7, client.particleEngine.countParticles());
        host.tick();
        // One more tick adds nothing beyond the total cap.
        assertEquals(7, client.particleEngine.countParticles());
    }

    @Test
    void aSevereThunderstormFlashesTheSkyAndPlaysThunder() throws IOException {
        // The server admin lowers the rain a storm needs, so these fronts make one at the spawn.
        Path file = dir.resolve("world/serverconfig/tfcweathersystems-server.toml");
        // replace changes nothing if these exact lines are not in the generated file, and the
        // storm may then fail to form.
        Files.writeString(file, Files.readString(file).replace("activationPrecipitation = 0.85", "activationPrecipitation = 0.5")
                .replace("deactivationPrecipitation = 0.8", "deactivationPrecipitation = 0.45"));
        // The server config is read again from the file, so the lowered thresholds apply to the
        // fronts started below.
        ExampleHost.loadMod().getConfigs().stream().filter(config -> config.getSpec() == ServerConfig.SPEC).findFirst()
                .orElseThrow().reload();
        front("disaster_rain", "");
        front("disaster_wind", "");
        rampIn();
        // The failure message prints the whole client snapshot.
        assertTrue(STATE.query(player.blockPosition()).severeThunderstorm(), STATE.query(player.blockPosition()).toString());
        String played = log(() -> {
            // A strike is rolled once per 200 calendar ticks.
            for (int slot = 0; slot < 40 && LightningFlashController.skyFlashScale() == 0.0F; slot++) {
                Calendars.SERVER.skipForwardBy(200);
                host.tick();
            }
            assertTrue(LightningFlashController.skyFlashScale() > 0.0F);
            assertEquals(1, client.level.getSkyFlashTime());
            // These ticks run inside the capture, so the thunder sound that follows the flash is
            // logged.
            ticks(120);
        });
        // Any sound whose id begins with thunder_ passes.
        assertTrue(played.contains("Sound played: tfcweathersystems:thunder_"), played);
        assertTrue(played.contains("Sky flash for 1 tick(s)"));
    }

    @Test
    void theWindLoopPlaysOnlyWithAudioOn() {
        edit(ClientConfig.SPEC, ClientConfig.AUDIO_ENABLED, false);
        // With audio off, sixty ticks must log that the wind loop stopped.
        String stopped = log(() -> ticks(60));
        assertTrue(stopped.contains("Sound stopped: tfcweathersystems:wind_loop"), stopped);
        front("disaster_wind", "");
        // The calendar is skipped here without rampIn's ticks, so the two captures below cover the
        // client catching up.
        Calendars.SERVER.skipForwardBy(3000);
        // With audio still off, the strong wind must not start the loop.
        assertFalse(log(() -> ticks(12)).contains("Sound played: tfcweathersystems:wind_loop"));
        edit(ClientConfig.SPEC, ClientConfig.AUDIO_ENABLED, true);
        // Turning audio on must start the loop within twelve ticks.
        assertTrue(log(() -> ticks(12)).contains("Sound played: tfcweathersystems:wind_loop"));
    }

    @Test
    void aNewTemperatureOffsetRefreshesTheTints() {
        // This clear count is the baseline for both checks below.
        int clears = client.level.getTintCacheClears();
        ticks(3);
        // No clears occur while the climate holds.
        assertEquals(clears, client.level.getTintCacheClears(), "no refresh while the climate holds");
        client.levelRenderer.renderLevel();
        front("heavy_rain", "");
        rampIn();
        assertTrue(client.level.getTintCacheClears() > clears);
        // A section's y is the block y divided by 16, so this is the section holding the ground at
        // x = 0, z = 0.
        assertTrue(client.levelRenderer.isSectionDirty(0, ExampleHost.GROUND_Y >> 4, 0));
    }

    @Test
    void theDebugOverlayDrawsTheFrontsOnceAskedOnBothSides() {
        // This switches on the server side of the debug overlay.
        host.run(player, "tfcweathersystems weather debug on");
        ticks(41);
        // The server flag alone draws nothing while the client's renderFronts option is off.
        assertFalse(log(host::frame).contains("HUD text"), "renderFronts is off by default");
        edit(ClientConfig.SPEC, ClientConfig.DEBUG_RENDER_FRONTS, true);
        String drawn = log(host::frame);
        // Both the header and the region line must appear in the HUD text.
        assertTrue(drawn.contains("HUD text at (8, 8): TFC Weather Systems"), drawn);
        assertTrue(drawn.contains("debug.region: 0, 0"), drawn);
        // Turning the server side off removes the overlay even though the client option stays on.
        host.run(player, "tfcweathersystems weather debug off");
        ticks(2);
        assertFalse(log(host::frame).contains("HUD text"));
    }
}
