/*
 * Integration tests, one per plugin job, driving the plugin jar through the server that
 * ParkourServer.shared() gives: enable, starting, landing, falling, quitting, the commands, the
 * placeholders, the backend's HTTP answers and disable. JUnit's OrderAnnotation orderer puts
 * methods without @Order at its default position. So the disable test, ordered at
 * Integer.MAX_VALUE, runs after the rest, which it must because it stops the shared server. Each
 * test joins its own named player, so received lines do not mix between tests.
 */
package org.meltevan.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltevan.parkour.ParkourServer.await;
import static org.meltevan.parkour.ParkourServer.storedScore;
import static org.meltevan.parkour.ParkourServer.until;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInPlayer;

/** One test a job of ../shared/JOBS.md, each through the plugin jar as the stand-in server loads it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ParkourJobsIT {
    /**
     * Blocks the default config is expected to place. The set holds concrete where powder may be
     * configured, since powder is placed as concrete.
     */
    private static final Set<Material> PLACED = Set.of(Material.LIME_WOOL, Material.LIGHT_BLUE_WOOL,
            Material.ORANGE_CONCRETE, Material.MAGENTA_CONCRETE);
    private static ParkourServer parkour;

    @BeforeAll
    static void startServer() throws Exception {
        parkour = ParkourServer.shared();
    }

    @Test
    void enableUnpacksInstallsAndStartsEverything() throws Exception {
        Path data = parkour.folder.resolve("plugins/Parkour");
        // Enable is expected to have unpacked the config and backend files, written the port into
        // api/.env, installed express under node_modules and registered the parkour placeholders.
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("api/server.js")));
        assertTrue(Files.readString(data.resolve("api/.env")).contains("PORT=" + parkour.apiPort));
        assertTrue(Files.readString(data.resolve("api/package.json")).contains("\"version\": \"1.0.0\""));
        assertTrue(Files.isDirectory(data.resolve("api/node_modules/express")));
        assertTrue(PlaceholderAPIPlugin.isRegistered("parkour"));
        // storedScore answering -1 for a random UUID, rather than failing, shows that the score
        // table exists.
        assertEquals(-1, storedScore(java.util.UUID.randomUUID()), "the score table exists");
        assertEquals(200, parkour.api("GET", "/leaderboard", null).statusCode());
    }

    @Test
    void startPlacesPlatformAndTargetAndRefusesASecondStart() {
        StandInPlayer player = parkour.join("Starter");
        Location platform = parkour.startRun(player);
        await(player, "You haven't set a highscore yet!");
        Location at = player.getLocation();
        assertTrue(at.getX() >= 94 && at.getX() <= 179 && at.getZ() >= 267 && at.getZ() <= 368 && at.getY() >= 209, at.toString());
        assertTrue(PLACED.contains(platform.getBlock().getType()), "the concrete powder is placed as concrete");
        Location target = parkour.target(player, Set.of(platform));
        assertTrue(PLACED.contains(target.getBlock().getType()));
        // Waits for the target's particles before the second start is tried.
        until(player::getLastParticles, "particles", 5);
        parkour.say(player, "/parkour");
        await(player, "You are already in a parkour game!");
        parkour.say(player, "/parkour quit");
    }

    @Test
    void landingScoresAndPlacesTheNextTarget() {
        StandInPlayer player = parkour.join("Lander");
        Location platform = parkour.startRun(player);
        Location first = parkour.target(player, Set.of(platform));
        parkour.land(player, first);
        await(player, "[sound] ENTITY_EXPERIENCE_ORB_PICKUP");
        await(player, "[action bar] Score: 1");
        Location second = parkour.target(player, Set.of(platform, first));
        // After one landing the start platform is still there; after the second landing below, it
        // is expected to turn to air.
        assertTrue(PLACED.contains(platform.getBlock().getType()), "the start platform stays after one landing");
        int dx = second.getBlockX() - first.getBlockX();
        int dz = second.getBlockZ() - first.getBlockZ();
        int dy = second.getBlockY() - first.getBlockY();
        // The horizontal distance must be 2 to 4 on a flat step, and 2 to 3 when the height
        // changes by one. For example, dx 3 and dz 1 give about 3.16, which is allowed only when
        // dy is 0.
        double distance = Math.sqrt(dx * dx + dz * dz);
        assertTrue(distance >= 2 && distance <= (dy == 0 ? 4 : 3) && Math.abs(dy) <= 1, dx + " " + dy + " " + dz);

        parkour.land(player, second);
        await(player, "[action bar] Score: 2");
        parkour.target(player, Set.of(platform, first, second));
        until(() -> platform.getBlock().getType() == Material.AIR ? true : null, "the platform to be trimmed", 5);
        parkour.say(player, "/parkour quit");
    }

    @Test
    void fallEndsTheRunAndSendsTheScore() throws Exception {
        StandInPlayer player = parkour.join("Faller");
        Location platform = parkour.startRun(player);
        Location first = parkour.target(player, Set.of(platform));
        parkour.land(player, first);
        Location second = parkour.target(player, Set.of(platform, first));
        player.getReceived().clear();
        // Drops 3.5 below the block just landed on, past the default fall_threshold of 3 that
        // GameRulesIT edits.
        parkour.server.move(player, first.getX() + 0.5, first.getY() - 3.5, first.getZ() + 0.5);

        await(player, "[title] Fallen! | Score 1 - best 1");
        await(player, "You fell! Score: 1");
        until(() -> second.getBlock().getType() == Material.AIR && first.getBlock().getType() == Material.AIR ? true : null,
                "the run's blocks to be removed", 5);
        // The fall returns the player to the fetched spawn, the same (10.50, 150.00, -3.50) that
        // reloadcoordsFetchesTheCoordinates restores.
        assertEquals(new Location(player.getWorld(), 10.5, 150, -3.5), player.getLocation());
        // The score reaches the database asynchronously, hence the polling.
        until(() -> storedScore(player.getUniqueId()) == 1 ? true : null, "the score in the database", 10);
    }

    @Test
    void quitEndsTheRunOrSaysThereIsNone() {
        StandInPlayer player = parkour.join("Quitter");
        Location platform = parkour.startRun(player);
        parkour.say(player, "/parkour quit");
        await(player, "You left the parkour. Score: 0");
        await(player, "A score of 0 is not saved.");
        until(() -> platform.getBlock().getType() == Material.AIR ? true : null, "the platform to be removed", 5);
        parkour.say(player, "/parkour quit");
        await(player, "You are not in a parkour game.");
    }

    @Test
    void topListsTheBestScores() {
        StandInPlayer player = parkour.join("Topper");
        // Submitted straight to the backend, so /parkour top must read it back from there.
        parkour.submit(player.getUniqueId(), 900, "Topper");
        parkour.say(player, "/parkour top");
        await(player, "--- Parkour Top 10 ---");
        await(player, " Topper - 900");
    }

    @Test
    void mybestShowsTheStoredBest() {
        StandInPlayer player = parkour.join("Bester");
        parkour.say(player, "/parkour mybest");
        await(player, "You haven't set a highscore yet!");
        parkour.submit(player.getUniqueId(), 7, "Bester");
        parkour.say(player, "/parkour mybest");
        await(player, "Your best: 7");
    }

    @Test
    void disconnectDuringARunSendsTheScore() throws Exception {
        StandInPlayer player = parkour.join("Leaver");
        Location platform = parkour.startRun(player);
        parkour.land(player, parkour.target(player, Set.of(platform)));
        await(player, "[action bar] Score: 1");
        // Disconnecting mid-run submits the score of 1 together with the player's name, which the
        // backend's highscore answer carries.
        parkour.server.quit(player);
        until(() -> storedScore(player.getUniqueId()) == 1 ? true : null, "the score in the database", 10);
        assertTrue(parkour.api("GET", "/highscore/" + player.getUniqueId(), null).body().contains("\"playerName\":\"Leaver\""));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        // The file is written back and reloaded in finally, because this test changes the shared
        // server's config on disk.
        String original = Files.readString(parkour.config());
        try {
            int otherPort = ParkourServer.freePort();
            // One reload changes both a message and the backend port; the message change takes
            // effect at once.
            assertEquals(List.of("Reloading the configuration...", "Configuration reloaded."),
                    parkour.reloadWith(config -> config.replace("You are not in a parkour game.", "Nothing to quit.")
                            .replace("port: " + parkour.apiPort, "port: " + otherPort)));
            StandInPlayer player = parkour.join("Reloaded");
            parkour.say(player, "/parkour quit");
            await(player, "Nothing to quit.");
            // The running backend keeps its port until it is restarted.
            parkour.say(player, "/parkour mybest");
            await(player, "You haven't set a highscore yet!");
            // Turning on block groups while allowed_blocks is still set is refused, and the lines
            // reloadWith returns carry the failure.
            assertTrue(parkour.reloadWith(config -> config.replace("  use_block_groups: false", "  use_block_groups: true"))
                    .contains("The configuration could not be reloaded; see the console."));
        } finally {
            Files.writeString(parkour.config(), original);
            parkour.reloadWith(config -> config);
        }
    }

    @Test
    void reloadcoordsFetchesTheCoordinates() {
        StandInPlayer player = parkour.join("Coorder");
        // The parkour_spawn key is the fourth JSON form the plugin accepts, besides the three in
        // GameRulesIT.
        ParkourServer.coordsBody = "{\"parkour_spawn\":{\"x\":1.5,\"y\":200,\"z\":3.5}}";
        try {
            parkour.say(player, "/parkour reloadcoords");
            await(player, "Reloading spawn coordinates...");
            await(player, "Spawn coordinates updated: (1.50, 200.00, 3.50)");
        } finally {
            // Restoring the normal body and fetching again leaves the shared server at its usual
            // spawn for later tests.
            ParkourServer.coordsBody = ParkourServer.SPAWN;
            parkour.say(player, "/parkour reloadcoords");
            await(player, "Spawn coordinates updated: (10.50, 150.00, -3.50)");
        }
    }

    @Test
    void apistatusReportsTheBackend() {
        StandInPlayer player = parkour.join("Statuser");
        parkour.say(player, "/parkour apistatus");
        await(player, "✓ Backend is running");
        await(player, "Endpoint: http://localhost:" + parkour.apiPort + "/api/parkour");
        await(player, "✓ Backend reachable (HTTP 200)");
    }

    @Test
    void restartapiStartsTheBackendAgain() throws Exception {
        StandInPlayer player = parkour.join("Restarter");
        // Another program's node server.js holds the new port: the restart fails and leaves it running.
        int taken = ParkourServer.freePort();
        // node -e runs the inline listener; the trailing server.js is only passed along as an
        // argument.
        Process other = new ProcessBuilder("node", "-e", "require('http').createServer().listen(" + taken
                + ", () => console.log('up'))", "server.js").start();
        try {
            // Reading one byte waits for the 'up' line, so the port is bound before the restart is
            // tried.
            other.getInputStream().read();
            parkour.withConfig(config -> config.replace("port: " + parkour.apiPort, "port: " + taken), () -> {
                parkour.say(player, "/parkour restartapi");
                await(player, "✗ Backend could not be started!");
                assertTrue(other.isAlive());
            });
        } finally {
            other.destroy();
        }
        // Back on the original port once withConfig has returned, a restart succeeds.
        parkour.say(player, "/parkour restartapi");
        await(player, "Restarting backend...");
        await(player, "✓ Backend restarted successfully!");
        until(() -> parkour.api("GET", "/leaderboard", null).statusCode() == 200 ? true : null, "the backend to answer", 20);
        // apistatus is asked again on each poll until the restarted backend counts as running.
        until(() -> {
            parkour.say(player, "/parkour apistatus");
            return ParkourServer.plainReceived(player).contains("✓ Backend is running") ? true : null;
        }, "the backend to count as running", 20);
    }

    @Test
    void selftestRunsTheEightChecks() throws Exception {
        StandInPlayer player = parkour.join("Tester");
        parkour.say(player, "/parkour test");
        for (int check = 1; check <= 8; check++) {
            await(player, "[" + check + "/8]");
        }
        await(player, "✓ Config values are valid");
        await(player, "✓ Block spawned successfully");
        await(player, "✓ All API tests passed (3/3)");
        await(player, "✓ PlaceholderAPI working correctly");
        await(player, "✓ Database write successful");
        await(player, "✓ Database read matches write!");
        await(player, "✓ Temporary selftest user was deleted again");
        await(player, "Integration Test Complete!");
        // The self-test's temporary user must be gone from the database afterwards.
        assertEquals(-1, storedScore(java.util.UUID.fromString("00000000-0000-0000-0000-000000000001")));
    }

    @Test
    void debugphShowsThePlaceholdersAndRefreshesThem() {
        StandInPlayer player = parkour.join("Debugger");
        parkour.submit(player.getUniqueId(), 5, "Debugger");
        parkour.say(player, "/parkour debugph");
        await(player, "- player_name: Debugger");
        await(player, "Your UUID: " + player.getUniqueId());
        await(player, "- API returned score: 5");
        await(player, "Cache refreshed! Test again:");
        // Only the label is checked after the refresh, since the top score depends on what earlier
        // tests stored.
        await(player, "- top_1_score: ");
    }

    @Test
    void tabCompletesBySenderAndPrefix() {
        StandInPlayer admin = parkour.join("Tabber");
        // Admin completions keep this order, and the 'RE' prefix matches regardless of case.
        assertEquals(List.of("top", "quit", "mybest", "reloadcoords", "reload", "apistatus", "restartapi", "test", "selftest", "debugph"),
                parkour.server.tabComplete(admin, "/parkour "));
        assertEquals(List.of("reloadcoords", "reload", "restartapi"), parkour.server.tabComplete(admin, "/parkour RE"));
        StandInPlayer player = parkour.server.join("Tabbed", false);
        // A player joined with false gets only the three play subcommands.
        assertEquals(List.of("top", "quit", "mybest"), parkour.server.tabComplete(player, "/parkour "));
    }

    @Test
    void placeholdersShowTheBoardAndThePlayer() {
        StandInPlayer player = parkour.join("Holder");
        parkour.submit(player.getUniqueId(), 9999, "Holder");
        parkour.say(player, "/parkour top");
        await(player, "#1 Holder - 9999");
        String board = "%parkour_top_1_name% %parkour_top_1_score% %parkour_top_1_rank% %parkour_player_name%";
        until(() -> PlaceholderAPIPlugin.setPlaceholders(player, board).equals("Holder 9999 1 Holder") ? true : null,
                "the board placeholders", 20);
        // The score placeholder takes the UUID with dashes, and the name placeholder takes it
        // without them.
        String own = "%parkour_player_score% %parkour_player_score_" + player.getUniqueId() + "% %parkour_player_name_"
                + player.getUniqueId().toString().replace("-", "") + "%";
        until(() -> PlaceholderAPIPlugin.setPlaceholders(player, own).equals("9999 9999 Holder") ? true : null,
                "the player placeholders", 20);
        // plain drops the colour codes, so only the text of the first board line is compared.
        assertTrue(StandInPlayer.plain(PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_leaderboard_1%")).equals("#1 Holder - 9999"));
        // lb is expected to answer exactly like leaderboard, with and without a position.
        assertEquals(PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_lb_1%"), PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_leaderboard_1%"));
        assertEquals(PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_lb%"), PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_leaderboard%"));
    }

    @Test
    void consoleAndPlayersWithoutPermissionAreTurnedAway() {
        // The console's earlier lines are cleared so that the assertion sees only this reply.
        parkour.server.getConsoleSender().getReceived().clear();
        parkour.server.dispatch(parkour.server.getConsoleSender(), "/parkour");
        assertEquals(List.of("§cOnly players can use this command."), parkour.server.getConsoleSender().getReceived());
        StandInPlayer player = parkour.server.join("Guest", false);
        // Each admin subcommand is refused for a player joined with false, while top stays open to
        // that player.
        for (String admin : List.of("reload", "reloadcoords", "apistatus", "restartapi", "test", "debugph")) {
            parkour.say(player, "/parkour " + admin);
            assertEquals(List.of("§cYou don't have permission to do that."), player.getReceived(), admin);
        }
        parkour.say(player, "/parkour top");
        await(player, "Loading the leaderboard...");
    }

    @Test
    void backendKeepsTheBestScoreAndAnswersItsErrors() {
        java.util.UUID uuid = java.util.UUID.randomUUID();
        java.util.UUID second = java.util.UUID.randomUUID();
        // Unknown UUIDs give 404 for both reading and deleting.
        assertEquals(404, parkour.api("GET", "/highscore/" + uuid, null).statusCode());
        assertEquals(404, parkour.api("DELETE", "/score/" + uuid, null).statusCode());
        // A lower later score does not replace the best of 50000, but its name does replace the
        // stored name.
        parkour.submit(uuid, 50000, "Old");
        parkour.submit(uuid, 3, "New");
        parkour.submit(second, 49999, "Next");
        assertEquals("{\"uuid\":\"" + uuid + "\",\"playerName\":\"New\",\"score\":50000}",
                parkour.api("GET", "/highscore/" + uuid, null).body());
        // limit=2 returns the two best scores in rank order, each with its rank, name, UUID and
        // score.
        assertEquals("[{\"rank\":1,\"playerName\":\"New\",\"uuid\":\"" + uuid + "\",\"score\":50000},"
                        + "{\"rank\":2,\"playerName\":\"Next\",\"uuid\":\"" + second + "\",\"score\":49999}]",
                parkour.api("GET", "/leaderboard?limit=2", null).body());
        // Both rows are deleted, so the leaderboard is left as before. The last call shows that a
        // body without fields is answered with 500.
        assertEquals(200, parkour.api("DELETE", "/score/" + uuid, null).statusCode());
        assertEquals(200, parkour.api("DELETE", "/score/" + second, null).statusCode());
        assertEquals(404, parkour.api("GET", "/highscore/" + uuid, null).statusCode());
        assertEquals(500, parkour.api("POST", "/submit-score", "{}").statusCode());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableEndsRunsSendsScoresAndStopsTheBackend() throws Exception {
        StandInPlayer player = parkour.join("Stopper");
        Location platform = parkour.startRun(player);
        Location first = parkour.target(player, Set.of(platform));
        parkour.land(player, first);
        await(player, "[action bar] Score: 1");
        Location second = parkour.target(player, Set.of(platform, first));

        ParkourServer.stopShared();
        // Checked without polling, so by the time stopShared returns, disable is expected to have
        // ended the run, stored its score and removed the run's blocks.
        assertEquals(1, storedScore(player.getUniqueId()));
        for (Location block : List.of(platform, first, second)) {
            assertEquals(Material.AIR, block.getBlock().getType());
        }
        // Disable also unregisters the placeholders and stops the backend, after which api calls
        // are expected to throw IllegalStateException.
        assertFalse(PlaceholderAPIPlugin.isRegistered("parkour"));
        assertThrows(IllegalStateException.class, () -> parkour.api("GET", "/leaderboard", null));
    }
}
