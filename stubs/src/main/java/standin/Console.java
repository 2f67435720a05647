// Stand-in for the Paper server's console (not Paper's code): started from a folder that holds
// plugins/, it loads the plugins and reads one command a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.Material;

public final class Console {
    private static final String HELP = "join NAME | /command ... | console /command ... | tab /command ARG | move X Y Z"
            + " | blocks | papi TEXT | op | deop | leave | stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.start();
        System.out.println("Stand-in server ready. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StandInPlayer player = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            String word = line.split("\\s+", 2)[0];
            String rest = line.substring(word.length()).strip();
            try {
                switch (word) {
                    case "" -> { }
                    case "join" -> {
                        if (player != null) {
                            player.setEcho(null);
                        }
                        player = server.join(rest, true);
                        player.setEcho(text -> System.out.println("> " + text));
                        System.out.println(rest + " joined at " + describe(player.getLocation()));
                    }
                    case "console" -> server.dispatch(server.getConsoleSender(), rest);
                    case "stop" -> {
                        server.stop();
                        return;
                    }
                    default -> player = act(server, needPlayer(player), word, rest, line);
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
    }

    /** What the current player does; returns the current player afterwards. */
    private static StandInPlayer act(StandInServer server, StandInPlayer player, String word, String rest, String line) {
        switch (word) {
            case "tab" -> // the line comes stripped: a command alone completes its first argument
                    System.out.println(server.tabComplete(player, rest.contains(" ") ? rest : rest + " "));
            case "move" -> {
                String[] xyz = rest.split("\\s+");
                server.move(player, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                System.out.println("at " + describe(player.getLocation()) + (player.isOnGround() ? " on ground" : " in the air"));
            }
            case "blocks" -> {
                Location at = player.getLocation();
                for (Map.Entry<Location, Material> block : server.getWorld().getBlocks().entrySet()) {
                    Location spot = block.getKey();
                    if (Math.abs(spot.getX() - at.getX()) <= 16 && Math.abs(spot.getY() - at.getY()) <= 16
                            && Math.abs(spot.getZ() - at.getZ()) <= 16) {
                        System.out.println(describe(spot) + " " + block.getValue());
                    }
                }
                System.out.println("particles: " + player.getLastParticles() + " (to all: " + server.getWorld().getLastParticles() + ")");
            }
            case "papi" -> System.out.println(StandInPlayer.plain(PlaceholderAPIPlugin.setPlaceholders(player, rest)));
            case "op", "deop" -> player.setOp(word.equals("op"));
            case "leave" -> {
                server.quit(player);
                return null;
            }
            default -> {
                if (word.startsWith("/")) {
                    server.dispatch(player, line);
                } else {
                    System.out.println("Unknown input. " + HELP);
                }
            }
        }
        return player;
    }

    private static StandInPlayer needPlayer(StandInPlayer player) {
        if (player == null) {
            throw new IllegalStateException("no player: join NAME first");
        }
        return player;
    }

    private static String describe(Location at) {
        return String.format("%.1f %.1f %.1f", at.getX(), at.getY(), at.getZ());
    }
}
