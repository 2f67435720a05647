/*
 * Integration tests for the rules and error paths of the plugin jar, run in the server that
 * ParkourServer sets up: scoring and fall detection, block groups, coordinate loading and its
 * fallback, placeholder answers to bad input, cache expiry, message colours, permissions, an
 * unreachable backend and a refused block configuration. Most tests share one server and change
 * its config through withConfig or reloadWith. The unreachable-backend test and the refused helper
 * start their own servers and stop them afterwards. Each test joins players under its own names,
 * so their received lines stay apart.
 */
package org.meltevan.parkour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltevan.parkour.ParkourServer.await;
import static org.meltevan.parkour.ParkourServer.plainReceived;
import static org.meltevan.parkour.ParkourServer.until;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules and error paths the jobs rest on, through the plugin jar in the stand-in server. */
class GameRulesIT {
    private static ParkourServer parkour;

    @BeforeAll
    static void startServer() throws Exception {
        parkour = ParkourServer.shared();
    }

    @Test
    void onlyALandingOnTheTargetScoresAndOnlyAFallEndsTheRun() throws Exception {
        StandInPlayer player = parkour.join("Hopper");
        Location platform = parkour.startRun(player);
        Location target = parkour.target(player, Set.of(platform));
        // Cleared so that any reply to the three moves below would show up in the empty-list
        // assertion.
        player.getReceived().clear();
        // Hovering 1.5 above the target is not a landing, landing on the start platform again
        // scores nothing, and a drop of 2.5 stays under the default fall_threshold of 3.
        parkour.server.move(player, target.getX() + 0.5, target.getY() + 1.5, target.getZ() + 0.5);
        parkour.land(player, platform);
        parkour.server.move(player, platform.getX() + 0.5, platform.getY() - 2.5, platform.getZ() + 0.5);
        ParkourServer.sleep(500);
        assertEquals(List.of(), player.getReceived(), "in the air above the target, back on the platform, a short drop");
        parkour.say(player, "/parkour quit");

        // In ParkourJobsIT a started player stands at y 209 or higher, so y 194.5 is far less than
        // 100 below the start; the expected fall message shows that the run still ends at this
        // height with the threshold raised.
        parkour.withConfig(config -> config.replace("fall_threshold: 3", "fall_threshold: 100"), () -> {
            StandInPlayer diver = parkour.join("Diver");
            parkour.startRun(diver);
            parkour.server.move(diver, diver.getLocation().getX(), 194.5, diver.getLocation().getZ());
            await(diver, "You fell! Score: 0");
        });
    }

    @Test
    void blockGroupsCycleTheirBlocksAndShowTheirParticles() throws Exception {
        // Turns on groups and deletes the allowed_blocks heading with every '    - ' line under
        // it, since both modes at once are refused. It then puts one fire group with three blocks
        // and FLAME particles where the commented block_groups key was.
        parkour.withConfig(config -> config
                .replace("  use_block_groups: false", "  use_block_groups: true")
                .replaceAll("  allowed_blocks:\\n(    - .*\\n)+", "")
                .replace("#block_groups:", "block_groups:\n  fire:\n    blocks: [YELLOW_CONCRETE, ORANGE_CONCRETE_POWDER, RED_WOOL]\n"
                        + "    particle:\n      type: FLAME\n"), () -> {
            StandInPlayer player = parkour.join("Grouper");
            Location platform = parkour.startRun(player);
            // Collects the platform and three targets in order. The expected list shows the
            // group's blocks used in config order and wrapping back to the first, with the powder
            // placed as ORANGE_CONCRETE.
            List<Material> placed = new ArrayList<>(List.of(platform.getBlock().getType()));
            Location first = parkour.target(player, Set.of(platform));
            placed.add(first.getBlock().getType());
            parkour.land(player, first);
            Location second = parkour.target(player, Set.of(platform, first));
            placed.add(second.getBlock().getType());
            parkour.land(player, second);
            placed.add(parkour.target(player, Set.of(platform, first, second)).getBlock().getType());
            assertEquals(List.of(Material.YELLOW_CONCRETE, Material.ORANGE_CONCRETE, Material.RED_WOOL, Material.YELLOW_CONCRETE), placed);
            // Waits until a particle record appears, then checks that it begins with the group's
            // FLAME type.
            assertTrue(until(player::getLastParticles, "particles", 5).startsWith("FLAME"), player.getLastParticles());
            parkour.say(player, "/parkour quit");
        });
    }

    @Test
    void coordinatesComeInFourFormsAndFallBackWhenTheServerFails() throws Exception {
        StandInPlayer player = parkour.join("Mapper");
        try {
            // Three JSON shapes give (1, 2, 3): a spawn object, bare x, y and z, and a coordinates
            // array whose fourth entry goes unused. The fourth shape, parkour_spawn, is covered in
            // ParkourJobsIT.
            for (String form : List.of("{\"spawn\":{\"x\":1,\"y\":2,\"z\":3}}", "{\"x\":1,\"y\":2,\"z\":3}", "{\"coordinates\":[1,2,3,4]}")) {
                ParkourServer.coordsBody = form;
                parkour.say(player, "/parkour reloadcoords");
                await(player, "Spawn coordinates updated: (1.00, 2.00, 3.00)");
            }
            // An array with only two numbers, a spawn object without y and z, and an unknown key
            // each fail.
            for (String broken : List.of("{\"coordinates\":[1,2]}", "{\"spawn\":{\"x\":1}}", "{\"where\":1}")) {
                ParkourServer.coordsBody = broken;
                parkour.say(player, "/parkour reloadcoords");
                await(player, "Spawn coordinates could not be loaded.");
            }
            ParkourServer.coordsStatus = 500;
            parkour.say(player, "/parkour reloadcoords");
            await(player, "Spawn coordinates could not be loaded.");

            // Reloads while the coordinate service still answers 500, so the fall sends the player
            // to (0.5, 149, 14.5) rather than to the normal spawn (10.5, 150, -3.5) that
            // ParkourJobsIT expects.
            parkour.reloadWith(config -> config);
            parkour.startRun(player);
            parkour.server.move(player, player.getLocation().getX(), 150, player.getLocation().getZ());
            await(player, "You fell!");
            assertEquals(new Location(player.getWorld(), 0.5, 149, 14.5), player.getLocation());
        } finally {
            // Restores status and body for later tests on the shared server, and reloads so the
            // plugin fetches the normal spawn again.
            ParkourServer.coordsStatus = 200;
            ParkourServer.coordsBody = ParkourServer.SPAWN;
            parkour.reloadWith(config -> config);
        }
    }

    @Test
    void placeholdersAnswerInvalidInputs() {
        StandInPlayer player = parkour.join("Asker");
        // One stored score gives the board a first entry; waiting for its rank shows the board has
        // loaded before the bad inputs are tried.
        parkour.submit(player.getUniqueId(), 1, "Asker");
        until(() -> PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_top_1_rank%").equals("1") ? true : null, "the board", 20);
        // Positions 0 and 999 give N/A, a position too large for an int gives Invalid Position,
        // and a non-numeric position and unknown placeholders come back unreplaced. Values that
        // are not UUIDs give Invalid UUID.
        assertEquals("N/A|N/A|Invalid Position|%parkour_top_x_name%|Invalid UUID|Invalid UUID|%parkour_player_scores%|%parkour_nothing%",
                PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_top_0_name%|%parkour_top_999_score%|%parkour_top_99999999999_name%"
                        + "|%parkour_top_x_name%|%parkour_player_score_nope%|%parkour_player_name_12345%|%parkour_player_scores%|%parkour_nothing%"));
        assertEquals(PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_leaderboard%"),
                PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_lb_x%"), "an unreadable count keeps 10");
    }

    @Test
    void aCachedPlayerScoreIsFetchedAgainAfterTheCacheTime() throws Exception {
        parkour.withConfig(config -> config.replace("cache_time: 300", "cache_time: 1"), () -> {
            // Lets a cache refresh still pending from the start or an earlier score pass first.
            ParkourServer.sleep(3000);
            StandInPlayer player = parkour.join("Cached");
            // With cache_time 1, the second submission shows only once the cached 3 has expired
            // and the score is fetched again.
            parkour.submit(player.getUniqueId(), 3, "Cached");
            until(() -> PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_player_score%").equals("3") ? true : null, "score 3", 10);
            parkour.submit(player.getUniqueId(), 4, "Cached");
            until(() -> PlaceholderAPIPlugin.setPlaceholders(player, "%parkour_player_score%").equals("4") ? true : null, "score 4", 10);
        });
    }

    @Test
    void messagesTranslateColoursAndFillTheirValues() throws Exception {
        StandInPlayer player = parkour.join("Painter");
        Location platform = parkour.startRun(player);
        parkour.land(player, parkour.target(player, Set.of(platform)));
        // The score line arrives with its colours as § codes: gold for the label and yellow for
        // the number.
        until(() -> player.getReceived().contains("[action bar] §6Score: §e1") ? true : null, "the MiniMessage action bar", 5);
        parkour.say(player, "/parkour quit");
        await(player, "Your best");
        parkour.say(player, "/parkour quit");
        // The second quit, with no run left, gets only the not-in-game line, with its &c turned
        // into §c.
        assertEquals(List.of("§cYou are not in a parkour game."), player.getReceived());

        // A name holding '&a' is expected in /parkour top exactly as stored, not turned into a
        // colour.
        parkour.submit(parkour.join("Sly").getUniqueId(), 8888, "&aSly");
        parkour.say(player, "/parkour top");
        until(() -> player.getReceived().stream().anyMatch(line -> line.endsWith(" §f&aSly §7- §a8888")) ? true : null,
                "the name kept as it is", 10);

        // The hex code &#FF8800 is expected as §x followed by one § code per digit, and &l as §l.
        parkour.withConfig(config -> config.replace("\"&cYou are not in a parkour game.\"", "\"&#FF8800Hex &lbold\""), () -> {
            parkour.say(player, "/parkour quit");
            assertEquals(List.of("§x§F§F§8§8§0§0Hex §lbold"), player.getReceived());
        });
    }

    @Test
    void playersNeedThePlayPermission() throws Exception {
        // With play moved to parkour.vip, a player joined through server.join(..., false) lacks it
        // and is refused even /parkour top. A player joined through parkour.join still has it.
        parkour.withConfig(config -> config.replace("play: parkour.play", "play: parkour.vip"), () -> {
            StandInPlayer guest = parkour.server.join("Visitor", false);
            parkour.say(guest, "/parkour top");
            assertEquals(List.of("§cYou don't have permission to do that."), guest.getReceived());
            StandInPlayer op = parkour.join("Operator");
            parkour.say(op, "/parkour top");
            await(op, "Loading the leaderboard...");
        });
    }

    @Test
    void anUnreachableBackendGivesTheErrorMessages() throws Exception {
        // A port that nothing listens on. It goes into the backend URL, so every request the
        // plugin makes fails.
        int closed = ParkourServer.freePort();
        // The port stays taken until the tests end, as the backend's start goes on after the stop,
        // so the backend never starts and the configured URL stays in use.
        ServerSocket taken = new ServerSocket(0);
        // replaceFirst changes only the first '  port:' line, the backend's own port, to the
        // occupied one.
        ParkourServer unreachable = ParkourServer.start(config -> config.replaceFirst("  port: \\d+", "  port: " + taken.getLocalPort())
                .replace("\"http://localhost/api/parkour\"", "\"http://localhost:" + closed + "/api/parkour\""));
        StandInPlayer player = unreachable.join("Unlucky");
        unreachable.say(player, "/parkour top");
        await(player, "The leaderboard could not be loaded.");
        unreachable.say(player, "/parkour mybest");
        await(player, "Loading your highscore...");
        await(player, "Couldn't load highscore. The database may not be ready yet.");
        unreachable.server.stop();
    }

    @Test
    void aConflictingOrEmptyBlockConfigurationStopsTheEnable() throws Exception {
        List<String> errors = new ArrayList<>();
        // Keeps the message of each logged exception; records without one are ignored.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    errors.add(record.getThrown().getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("Parkour").addHandler(handler);
        try {
            // The first edit adds a group while use_block_groups stays false. The second turns
            // every '    - NAME' entry into NOT_A_BLOCK, leaving no valid allowed block.
            refused(config -> config.replace("#block_groups:", "block_groups:\n  solo:\n    blocks: [STONE]\n"));
            refused(config -> config.replaceAll("(    - )[A-Z_]+", "$1NOT_A_BLOCK"));
        } finally {
            Logger.getLogger("Parkour").removeHandler(handler);
        }
        assertEquals(List.of("Invalid block configuration: 'blocks.use_block_groups' is false, but 'block_groups' is also configured. "
                        + "Remove the inactive mode configuration.",
                "Invalid block configuration: 'blocks.use_block_groups' is false, but no valid 'blocks.allowed_blocks' are configured."),
                errors);
    }

    private static void refused(java.util.function.UnaryOperator<String> configEdit) throws Exception {
        // Starts a separate server with the edited config. The disabled plugin answers /parkour
        // with the server's disabled-plugin line, and then the server is stopped.
        ParkourServer refused = ParkourServer.start(configEdit);
        StandInPlayer player = refused.join("Early");
        refused.say(player, "/parkour");
        assertEquals(List.of("Cannot execute command 'parkour' in plugin Parkour - plugin is disabled."), plainReceived(player));
        refused.server.stop();
    }
}
