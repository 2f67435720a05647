package org.meltevan.parkour;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Location;
import org.bukkit.Material;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The stand-in server with the built plugin jar in plugins/, as a server owner runs it, a
 * coordinates server on this machine, and the ways a test reads what the player, the world, the
 * backend and the database hold.
 */
final class ParkourServer {
    static final Path JAR = Path.of(System.getProperty("parkour.jar", "target/parkour-1.0.jar"));
    private static final Path SHARED_FOLDER = tempFolder();
    private static ParkourServer shared;

    /** What the coordinates server answers. */
    static volatile int coordsStatus = 200;
    static final String SPAWN = "{\"spawn\":{\"x\":10.5,\"y\":150,\"z\":-3.5}}";
    static volatile String coordsBody = SPAWN;
    static final int COORDS_PORT = startCoordsServer();

    final StandInServer server;
    final Path folder;
    final int apiPort;

    private ParkourServer(Path folder, int apiPort, UnaryOperator<String> configEdit) throws IOException {
        this.folder = folder;
        this.apiPort = apiPort;
        Path plugins = folder.resolve("plugins");
        Files.createDirectories(plugins.resolve("Parkour"));
        Files.copy(JAR, plugins.resolve("parkour-1.0.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(config(), configEdit.apply(bundledConfig()
                .replace("port: 5003", "port: " + apiPort)
                .replace("http://localhost:8000/coords.json", "http://localhost:" + COORDS_PORT + "/coords.json")));
        server = new StandInServer(folder.toFile());
        server.start();
    }

    /** A server of its own in a new folder, with config.yml edited before the start. */
    static ParkourServer start(UnaryOperator<String> configEdit) throws IOException {
        return new ParkourServer(tempFolder(), freePort(), configEdit);
    }

    /** The server most tests share, started with its backend once it answers. */
    static synchronized ParkourServer shared() throws Exception {
        if (shared == null) {
            shared = new ParkourServer(SHARED_FOLDER, freePort(), config -> config);
            // The backend is a process of its own: the server stops it when the tests end.
            ParkourServer started = shared;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (started == shared) {
                    stopQuietly(started);
                }
            }));
            clearScores();
            until(() -> shared.api("GET", "/leaderboard?limit=1", null).statusCode() == 200 ? true : null,
                    "the backend to answer", 240);
            // The plugin marks the backend running after its own check, up to a second later.
            Thread.sleep(2000);
        }
        return shared;
    }

    /** Stops the shared server; the next shared() starts it again in the same folder. */
    static synchronized void stopShared() throws InterruptedException {
        shared.server.stop();
        shared = null;
    }

    private static void stopQuietly(ParkourServer running) {
        try {
            running.server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String bundledConfig() throws IOException {
        try (JarFile jar = new JarFile(JAR.toFile()); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    Path config() {
        return folder.resolve("plugins/Parkour/config.yml");
    }

    /** Writes config.yml with the edit, runs /parkour reload as an op and returns what it answered. */
    List<String> reloadWith(UnaryOperator<String> configEdit) throws IOException {
        Files.writeString(config(), configEdit.apply(Files.readString(config())));
        StandInPlayer admin = join("Reloader");
        say(admin, "/parkour reload");
        server.quit(admin);
        return plainReceived(admin);
    }

    /** Runs the check with config.yml edited and reloaded, then puts the file back and reloads again. */
    void withConfig(UnaryOperator<String> configEdit, Runnable check) throws IOException {
        String original = Files.readString(config());
        try {
            reloadWith(configEdit);
            check.run();
        } finally {
            Files.writeString(config(), original);
            reloadWith(config -> config);
        }
    }

    StandInPlayer join(String name) {
        return server.join(name, true);
    }

    /** Forgets what the player received, then runs the command as the player. */
    void say(StandInPlayer player, String command) {
        player.getReceived().clear();
        server.dispatch(player, command);
    }

    /** The first line the player received, colour codes removed, that holds the text. */
    static String await(StandInPlayer player, String text) {
        return until(() -> plainReceived(player).stream().filter(line -> line.contains(text)).findFirst().orElse(null),
                "'" + text + "' in " + player.getReceived(), 20);
    }

    /** Moves the player to stand on the block. */
    void land(StandInPlayer player, Location block) {
        server.move(player, block.getX() + 0.5, block.getY() + 1, block.getZ() + 0.5);
    }

    /** The block the player stands on. */
    static Location under(StandInPlayer player) {
        return player.getLocation().subtract(0, 0.5, 0).getBlock().getLocation();
    }

    /** The one block near the player that is not among the known ones: the new target. */
    Location target(StandInPlayer player, Set<Location> known) {
        Location at = player.getLocation();
        return until(() -> {
            Set<Location> found = new HashSet<>();
            for (Map.Entry<Location, Material> block : server.getWorld().getBlocks().entrySet()) {
                Location spot = block.getKey();
                if (!known.contains(spot) && Math.abs(spot.getX() - at.getX()) < 8 && Math.abs(spot.getY() - at.getY()) < 8
                        && Math.abs(spot.getZ() - at.getZ()) < 8) {
                    found.add(spot);
                }
            }
            return found.size() == 1 ? found.iterator().next() : null;
        }, "one new block near " + at, 10);
    }

    /** Starts a run and returns its start platform. */
    Location startRun(StandInPlayer player) {
        say(player, "/parkour");
        await(player, "Parkour started!");
        until(() -> plainReceived(player).stream().anyMatch(line -> line.contains("highscore yet") || line.contains("Your best"))
                ? true : null, "the stored best", 10);
        return under(player);
    }

    /** A request to the backend; a refused connection throws IllegalStateException. */
    HttpResponse<String> api(String method, String path, String json) {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + apiPort + "/api/parkour" + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a score through the backend, as the plugin sends one. */
    void submit(UUID player, int score, String name) {
        api("POST", "/submit-score", "{\"uuid\":\"" + player + "\",\"score\":" + score + ",\"playerName\":\"" + name + "\"}");
    }

    /** The stored best of the player, or -1 when the table has none. */
    static int storedScore(UUID player) {
        try (Connection connection = database();
             PreparedStatement query = connection.prepareStatement("SELECT score FROM parkour_scores WHERE uuid = ?")) {
            query.setString(1, player.toString());
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? row.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the table that the plugin created. */
    static void clearScores() throws SQLException {
        try (Connection connection = database(); PreparedStatement delete = connection.prepareStatement("DELETE FROM parkour_scores")) {
            delete.execute();
        }
    }

    private static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/parkour_db", "parkour_user", "password123");
    }

    /** Polls until the probe gives a value; fails after the seconds. */
    static <T> T until(Supplier<T> probe, String what, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                T value = probe.get();
                if (value != null) {
                    return value;
                }
            } catch (RuntimeException notYet) {
                // asked again below
            }
            sleep(100);
        }
        return fail("Waited in vain for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Path tempFolder() {
        try {
            return Files.createTempDirectory("parkour-server");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int startCoordsServer() {
        try {
            HttpServer coords = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            coords.createContext("/coords.json", exchange -> {
                byte[] body = coordsBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(coordsStatus, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            coords.start();
            return coords.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> plainReceived(StandInPlayer player) {
        return player.getReceived().stream().map(StandInPlayer::plain).toList();
    }
}
