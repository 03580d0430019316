/*
 * Drives the mod's command tree through the example host. Each test starts a fresh host on a
 * temporary world with one player, Alex, and one tick. Typed lines go through host.run and come
 * back as a list of feedback strings. Failures come back prefixed "Error: ", and translatable
 * messages appear as their key with arguments in brackets, so tests compare keys rather than
 * rendered text. Completions and console runs go straight to the server's Brigadier dispatcher
 * with a hand-built command source.
 */
package com.norrirex.tfcweathersystems.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.example.ExampleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /tfcweathersystems tree and its /tfws alias, each run from a typed line as the example host runs it. */
class CommandsTest {
    /**
     * The refusal a dimension-wide clear gives the first time it is asked for. As the tests below
     * show, the same line typed again then goes through.
     */
    private static final String CONFIRM = "Error: commands.tfcweathersystems.weather.confirm";

    /**
     * JUnit gives each test a new temporary directory, so every host starts on an empty world.
     */
    @TempDir
    Path world;
    private ExampleHost host;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        host = new ExampleHost(world);
        player = host.join("Alex");
        host.tick();
    }

    @AfterEach
    void stop() {
        // host is null when serverStopDropsAPendingConfirmation has already stopped it itself, so
        // it is not stopped twice.
        if (host != null) {
            host.stop();
        }
    }

    private List<String> run(String line) {
        return host.run(player, line);
    }

    @Test
    void eachSubcommandRunsFromATypedLine() {
        // The first query line names the region at (0, 0) and the last the seed, whose value
        // varies, so only its prefix is checked.
        List<String> query = run("/tfcweathersystems weather query");
        assertEquals("debug.region: 0, 0", query.getFirst());
        assertTrue(query.getLast().startsWith("debug.seed: "), query.getLast());
        assertEquals("status.tfcweathersystems.header[0, 65, 0]", run("/tfcweathersystems weather status").getFirst());
        assertEquals(List.of("commands.tfcweathersystems.weather.started[weather.tfcweathersystems.blizzard, 1, 1.50]"),
                run("/tfcweathersystems weather start tfcweathersystems:blizzard"));
        assertTrue(run("/tfcweathersystems weather query").contains("debug.event: weather.tfcweathersystems.blizzard"));
        assertEquals(List.of("commands.tfcweathersystems.weather.stopped[1]"), run("/tfcweathersystems weather stop"));
        // Once the blizzard is stopped a local clear finds nothing to remove, so its count is 0.
        assertEquals(List.of("commands.tfcweathersystems.weather.cleared[0]"), run("/tfcweathersystems weather clear local 64 1"));
        // The first dimension clear only asks for confirmation; the identical second line performs
        // it.
        assertEquals(List.of(CONFIRM), run("/tfcweathersystems weather clear dimension"));
        assertEquals(List.of("commands.tfcweathersystems.weather.cleared[1]"), run("/tfcweathersystems weather clear dimension"));
        assertEquals(List.of("debug.region: 0, 0"), run("/tfcweathersystems weather region"));
        assertEquals(List.of("commands.tfcweathersystems.weather.debug_enabled"), run("/tfcweathersystems weather debug on"));
        assertEquals(List.of("commands.tfcweathersystems.weather.debug_disabled"), run("/tfcweathersystems weather debug off"));
        assertEquals(List.of("debug.snow_depth: 0"), run("/tfcweathersystems snowdepth"));
        assertTrue(run("/tfcweathersystems wind").getFirst().startsWith("debug.wind_base: "));
        assertEquals(List.of("commands.tfcweathersystems.config.valid[2]"), run("/tfcweathersystems config validate"));
        List<String> status = run("/tfcweathersystems data status");
        assertEquals("commands.tfcweathersystems.data.status[3, 1, 0, 0]", status.getFirst());
        // The /tfws alias reaches the same node, so its output equals the full name's.
        assertEquals(status, run("/tfws data status"));
    }

    @Test
    void weatherStartCompletesTheBuiltInTypes() {
        List<String> all = completions("tfcweathersystems weather start ");
        assertTrue(all.containsAll(List.of("tfcweathersystems:heavy_rain", "tfcweathersystems:blizzard",
                "tfcweathersystems:strong_wind", "tfcweathersystems:morning_fog")), all.toString());
    }

    private List<String> completions(String line) {
        // Permission level 4 at the player's position with no feedback consumer, since only
        // suggestions are read; the line has no slash because it goes to Brigadier directly.
        CommandSourceStack source = new CommandSourceStack(host.server, host.overworld, player.position(), player, 4,
                "Alex", null);
        CommandDispatcher<CommandSourceStack> dispatcher = host.server.getCommands().getDispatcher();
        // join() waits for the suggestion future, and only each suggestion's text is kept.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, source)).join().getList().stream()
                .map(Suggestion::getText).toList();
    }

    @Test
    void clearLocalStopsFrontsWithinItsRadiusAndAClearMustBeConfirmedEachTime() {
        run("/tfcweathersystems weather start tfcweathersystems:blizzard at 100 65 0");
        run("/tfcweathersystems weather start tfcweathersystems:blizzard at 300 65 0");
        // The first front's center is (100.5, 0.5): inside a radius of 101 around (0, 0), the second is not.
        assertEquals(List.of("commands.tfcweathersystems.weather.cleared[1]"), run("/tfcweathersystems weather clear local 101 1 at 0 65 0"));
        // The two starts and the local clear change the last two numbers of the data status from 0
        // to 1.
        assertEquals("commands.tfcweathersystems.data.status[3, 1, 1, 1]", run("/tfcweathersystems data status").getFirst());

        assertEquals(List.of(CONFIRM), run("/tfcweathersystems weather clear dimension"));
        assertEquals(List.of("commands.tfcweathersystems.weather.cleared[2]"), run("/tfcweathersystems weather clear dimension"));
        // The repeat used the confirmation up; the next clear asks again.
        assertEquals(List.of(CONFIRM), run("/tfcweathersystems weather clear dimension"));
    }

    @Test
    void errorsForBadEventsPositionsSourcesAndPermissions() {
        assertEquals(List.of("Error: error.invalid_event[tfcweathersystems:nope]"),
                run("/tfcweathersystems weather start tfcweathersystems:nope"));
        // A position 5000 blocks out lies in a chunk the host has not loaded.
        assertEquals(List.of("Error: argument.pos.unloaded"), run("/tfcweathersystems weather query 5000 64 5000"));
        // With no front running, a bare stop fails; an explicit id that matches no front fails
        // with the id echoed back.
        assertEquals(List.of("Error: commands.tfcweathersystems.weather.no_event"), run("/tfcweathersystems weather stop"));
        assertEquals(List.of("Error: error.event_not_found[99]"), run("/tfcweathersystems weather stop 99"));

        // The console has no position of its own and cannot subscribe to debug output.
        List<String> console = new ArrayList<>();
        // No entity and level 4: the consumer records each message and prefixes failures as
        // host.run does, so the expected strings take the same form.
        CommandSourceStack source = new CommandSourceStack(host.server, host.overworld, Vec3.ZERO, null, 4, "Server",
                (message, success) -> console.add((success ? "" : "Error: ") + message.getString()));
        host.server.getCommands().performPrefixedCommand(source, "tfcweathersystems weather query");
        assertEquals(List.of("Error: error.no_level"), console);
        console.clear();
        host.server.getCommands().performPrefixedCommand(source, "tfcweathersystems weather debug on");
        assertEquals(List.of("Error: permissions.requires.player"), console);

        ServerPlayer guest = host.join("Guest");
        // A second player is dropped to permission level 0, and both names of the data subcommand
        // refuse him with exactly one error.
        host.server.setProfilePermissions(guest.getGameProfile(), 0);
        for (String line : List.of("/tfcweathersystems data status", "/tfws data status")) {
            List<String> refused = host.run(guest, line);
            assertEquals(1, refused.size());
            assertTrue(refused.getFirst().startsWith("Error: "), refused.getFirst());
        }
    }

    @Test
    void serverStopDropsAPendingConfirmation() {
        assertEquals(List.of(CONFIRM), run("/tfcweathersystems weather clear dimension"));
        host.stop();
        // host is nulled so that stop() after the test does not stop it a second time.
        ExampleHost stopped = host;
        host = null;
        // Run on the stopped host, the same line asks again, so the confirmation pending before
        // the stop was dropped.
        assertEquals(List.of(CONFIRM), stopped.run(player, "/tfcweathersystems weather clear dimension"));
    }
}
