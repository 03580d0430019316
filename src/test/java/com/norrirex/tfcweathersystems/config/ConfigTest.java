/*
 * Checks how the server and cloud config files in the world's serverconfig folder are applied. A
 * running host loads them, and edits to the TOML text are reloaded through the mod's ModConfig.
 * Each edit either activates a new validated profile or is rejected while the last good settings
 * stay active. After the host stops, each checked value is back at its starting value, the profile
 * id reads 1 and the last validation is valid.
 */
package com.norrirex.tfcweathersystems.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.example.ExampleHost;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server and cloud configs as the host loads them from the world's serverconfig folder, and their reset on stop. */
class ConfigTest {
    /**
     * edit reads the config files from this world's serverconfig folder, so the host must have
     * loaded them there first.
     */
    @TempDir
    Path world;

    /** Edits one line of a loaded config file, then reloads it as the host does when the file changes. */
    private void edit(ModConfigSpec spec, String file, String from, String to) throws IOException {
        Path path = world.resolve("serverconfig").resolve(file);
        // A plain text replace: if from does not occur, the file is rewritten unchanged and the
        // reload changes nothing.
        Files.writeString(path, Files.readString(path).replace(from, to));
        // The loaded mod's config with the given spec is reloaded; orElseThrow fails the test if
        // the mod registers no such config.
        ExampleHost.loadMod().getConfigs().stream().filter(config -> config.getSpec() == spec)
                .findFirst().orElseThrow().reload();
    }

    @Test
    void loadingActivatesValidatedProfilesAndStopResetsThem() throws IOException {
        ExampleHost host = new ExampleHost(world);
        try {
            ServerPlayer player = host.join("Alex");
            // Profile ids count up with each accepted change: 2 after loading, 3 after the
            // accepted edit, and 1 again once the host stops.
            assertEquals(2L, ServerConfig.current().profileId());
            assertEquals(16, SnowRuntimeSettings.current().maxVerticalSearchBlocks());

            String server = "tfcweathersystems-server.toml";
            edit(ServerConfig.SPEC, server, "maxVerticalSearchBlocks = 16", "maxVerticalSearchBlocks = 8");
            assertEquals(3L, ServerConfig.current().profileId());
            assertEquals(8, SnowRuntimeSettings.current().maxVerticalSearchBlocks());
            assertEquals(List.of("commands.tfcweathersystems.config.valid[3]"), host.run(player, "/tfcweathersystems config validate"));

            // A valid change of a structural setting waits for a restart.
            edit(ServerConfig.SPEC, server, "maxPayloadBytes = 4096", "maxPayloadBytes = 8192");
            // The rejected change leaves profile 3 and the payload limit of 4096 in force; only
            // validate reports it.
            assertEquals(3L, ServerConfig.current().profileId());
            assertEquals(4096, ServerConfig.current().network().maxPayloadBytes());
            assertEquals(List.of("Error: error.config_invalid[Structural weather settings changed and require a server restart]"),
                    host.run(player, "/tfcweathersystems config validate"));

            // 24 blocks need 25 * (24 + 2) + 32 = 682 reads, more than the 512 allowed.
            edit(ServerConfig.SPEC, server, "maxVerticalSearchBlocks = 8", "maxVerticalSearchBlocks = 24");
            // The rejected depth keeps profile 3 and the earlier depth of 8.
            assertEquals(3L, ServerConfig.current().profileId());
            assertEquals(8, SnowRuntimeSettings.current().maxVerticalSearchBlocks());
            assertEquals(List.of("Error: error.config_invalid[snow.settlingReadsPerTick must cover 25*(maxVerticalSearchBlocks+2)+32 complete reads]"),
                    host.run(player, "/tfcweathersystems config validate"));

            edit(CloudServerConfig.SPEC, "tfcweathersystems-clouds-server.toml", "maximumHorizonBlocks = 1024", "maximumHorizonBlocks = 512");
            // Settings is compared as a whole, so the enabled flag must stay true and the horizon
            // read 512.
            assertEquals(new CloudServerConfig.Settings(true, 512), CloudServerConfig.current());
        } finally {
            host.stop();
        }
        // After stop, every value checked here is back as it was before the edits.
        assertEquals(1L, ServerConfig.current().profileId());
        assertTrue(ServerConfig.lastValidation().valid());
        assertEquals(16, SnowRuntimeSettings.current().maxVerticalSearchBlocks());
        assertEquals(new CloudServerConfig.Settings(true, 1024), CloudServerConfig.current());
    }
}
