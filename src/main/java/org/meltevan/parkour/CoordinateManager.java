/*
 * Supplies the parkour spawn point by fetching x, y and z from a configured HTTP endpoint in a
 * background task and caching the result for a configurable time. Fallback coordinates from the
 * config stand in until a fetch succeeds. The constructor calls reloadSettingsFromConfig before
 * starting its first fetch, so fallbackCoords and cacheTimeMs are set before any fetch callback
 * reads them. getSpawnCoordinates never waits on a fetch: when the cache is stale it starts one
 * and returns the current cached or fallback value at once. The volatile cache fields are written
 * by fetch callbacks and read by callers on other threads.
 */
package org.meltevan.parkour;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Manager for fetching and caching spawn coordinates from API
 */
public class CoordinateManager {
    private final Parkour plugin;
    private final ConfigManager configManager;
    private final Gson gson;
    private final Logger logger;

    // Cache coordinates
    private volatile SpawnCoordinates cachedCoords = null;
    /**
     * Stays 0 until a fetch succeeds, so until then now minus this value exceeds any realistic
     * cache time and every lookup counts as expired.
     */
    private volatile long lastFetchTime = 0;

    /**
     * Cache lifetime in milliseconds; a cached value is served while now minus lastFetchTime is at
     * most this value. It is replaced on each reload.
     */
    private long cacheTimeMs;
    /**
     * Built from config values on each reload; it is used wherever no fetched value exists.
     */
    private SpawnCoordinates fallbackCoords;

    /**
     * Creates a new CoordinateManager
     *
     * @param plugin The plugin instance
     * @param configManager The configuration manager
     */
    public CoordinateManager(Parkour plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.gson = new Gson();
        this.logger = plugin.getLogger();

        // Load initial settings
        reloadSettingsFromConfig();

        // Load initial coordinates async
        fetchCoordinatesAsync().thenAccept(coords -> {
            // On failure the cache takes the fallback but lastFetchTime stays 0, so the next
            // getSpawnCoordinates call starts another fetch.
            if (coords != null) {
                this.cachedCoords = coords;
                this.lastFetchTime = System.currentTimeMillis();
                logger.info("Spawn coordinates loaded successfully: " + coords);
            } else {
                logger.warning("Could not load spawn coordinates, using fallback: " + fallbackCoords);
                this.cachedCoords = fallbackCoords;
            }
        });
    }

    /**
     * Reloads settings from the configuration manager
     */
    public void reloadSettingsFromConfig() {
        // A fetched value already in the cache is kept; only an empty cache takes the fallback.
        this.fallbackCoords = new SpawnCoordinates(
                configManager.getFallbackX(),
                configManager.getFallbackY(),
                configManager.getFallbackZ()
        );
        this.cacheTimeMs = configManager.getCoordinatesCacheTime();

        // Use the fallback coordinates until coordinates have been fetched
        if (cachedCoords == null) {
            cachedCoords = fallbackCoords;
        }
    }

    /**
     * Gets the current spawn coordinates, potentially fetching them if cache is old
     *
     * @return The current spawn coordinates
     */
    public SpawnCoordinates getSpawnCoordinates() {
        // Captured before the fetch starts and reused in the callback, so the cache age counts
        // from when the request began, not from when it finished.
        long now = System.currentTimeMillis();

        // If coordinates are cached and cache is valid
        if ((now - lastFetchTime) <= cacheTimeMs && cachedCoords != null) {
            return cachedCoords;
        }

        // If cache is invalid or null, start async fetch in background
        logger.fine("Coordinate cache expired or null, fetching new coordinates.");
        // Nothing tracks a fetch in progress, so each call that finds the cache expired before an
        // earlier fetch completes starts its own request.
        fetchCoordinatesAsync().thenAccept(coords -> {
            if (coords != null) {
                this.cachedCoords = coords;
                this.lastFetchTime = now;
                logger.fine("Spawn coordinates updated: " + coords);
            } else {
                // A failed update leaves both the stale value and lastFetchTime unchanged, so the
                // next call retries.
                logger.warning("Failed to update spawn coordinates, using previous or fallback.");
                // Keep old cached values if fetch fails, or use fallback if no cache exists
                if (this.cachedCoords == null) {
                    this.cachedCoords = fallbackCoords;
                }
            }
        });

        // Return old cache or fallback while new coordinates are loaded
        return cachedCoords != null ? cachedCoords : fallbackCoords;
    }

    /**
     * Gets the current spawn location
     *
     * @param world The world to get the location in
     * @return The spawn location
     */
    public Location getSpawnLocation(World world) {
        SpawnCoordinates coords = getSpawnCoordinates();
        // coords is never null here, because getSpawnCoordinates returns the cached value or the
        // fallback that reloadSettingsFromConfig always builds. Yaw and pitch keep Location's
        // defaults.
        return new Location(world, coords.x, coords.y, coords.z);
    }

    /**
     * Fetches coordinates from API asynchronously
     *
     * @return CompletableFuture with fetched coordinates or null if error
     */
    private CompletableFuture<SpawnCoordinates> fetchCoordinatesAsync() {
        // Runs on the common ForkJoinPool. Every failure path returns null instead of completing
        // the future exceptionally, so callers only need a null check.
        return CompletableFuture.supplyAsync(() -> {
            // The URL is read on every fetch, so a changed config applies to the next request
            // without rebuilding this manager.
            String coordsApiUrl = configManager.getCoordinatesApiUrl();
            if (coordsApiUrl == null || coordsApiUrl.isBlank()) {
                logger.warning("Coordinates API URL is empty. Set api.coordinates_api_url in config.yml.");
                return null;
            }

            String normalizedUrl = coordsApiUrl.trim();
            if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
                normalizedUrl = "http://" + normalizedUrl;
            }

            HttpURLConnection conn = null;
            try {
                // A malformed URL throws here and is logged by the catch below.
                URL url = new URI(normalizedUrl).toURL();
                conn = (HttpURLConnection) url.openConnection();
                // HttpURLConnection does not follow a redirect that switches between http and
                // https, even with this set.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "ParkourPlugin/" + plugin.getDescription().getVersion());

                // Both timeouts are in milliseconds, and a value of 0 means wait indefinitely.
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());

                // This call sends the request and blocks until the status line arrives or a
                // timeout is thrown.
                int responseCode = conn.getResponseCode();
                // Only status 200 is accepted; any other code, including other 2xx codes, is
                // logged as an error and yields null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        // A body that is not a JSON object makes fromJson throw, and the outer
                        // catch logs it.
                        JsonObject jsonResponse = gson.fromJson(reader, JsonObject.class);
                        return parseCoordinates(jsonResponse);
                    }
                } else {
                    String errorSnippet = null;

                    try {
                        if (conn.getErrorStream() != null) {
                            // At most 300 bytes of the error body are read, and whitespace runs
                            // are collapsed so the log entry stays on one line.
                            byte[] buf = conn.getErrorStream().readNBytes(300);
                            if (buf.length > 0) {
                                errorSnippet = new String(buf, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
                            }
                        }
                    } catch (Exception ignored) {}

                    if (errorSnippet != null && !errorSnippet.isEmpty()) {
                        logger.warning("HTTP error fetching coordinates: " + responseCode + " from URL: " + normalizedUrl + " (response: " + errorSnippet + ")");
                    } else {
                        logger.warning("HTTP error fetching coordinates: " + responseCode + " from URL: " + normalizedUrl);
                    }

                    return null;

                }
            } catch (Exception e) {
                logger.warning("Error fetching spawn coordinates from URL " + normalizedUrl + ": " + e.getMessage());
                return null;
            } finally {
                if (conn != null) {
                    // Runs on every exit path, including the early returns inside the try.
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Parses coordinates from JSON API response
     *
     * @param json The JSON response from the API
     * @return The parsed coordinates or null if structure is invalid
     */
    private SpawnCoordinates parseCoordinates(JsonObject json) {
        // Shapes are tried in a fixed order: "spawn", "parkour_spawn", top-level x/y/z, then a
        // "coordinates" array. For example, {"spawn":{"x":1,"y":64,"z":-3}} gives (1.00, 64.00,
        // -3.00). A missing or non-numeric field throws, and the catch turns that into null.
        try {
            // Try different JSON structures
            if (json.has("spawn")) {
                JsonObject spawn = json.getAsJsonObject("spawn");
                return new SpawnCoordinates(
                        spawn.get("x").getAsDouble(),
                        spawn.get("y").getAsDouble(),
                        spawn.get("z").getAsDouble()
                );
            } else if (json.has("parkour_spawn")) {
                JsonObject spawn = json.getAsJsonObject("parkour_spawn");
                return new SpawnCoordinates(
                        spawn.get("x").getAsDouble(),
                        spawn.get("y").getAsDouble(),
                        spawn.get("z").getAsDouble()
                );
            } else if (json.has("x") && json.has("y") && json.has("z")) {
                return new SpawnCoordinates(
                        json.get("x").getAsDouble(),
                        json.get("y").getAsDouble(),
                        json.get("z").getAsDouble()
                );
            } else if (json.has("coordinates")) {
                JsonArray coords = json.getAsJsonArray("coordinates");
                // An array shorter than three elements falls through to the unknown-structure
                // warning; elements after the third are ignored.
                if (coords.size() >= 3) {
                    return new SpawnCoordinates(
                            coords.get(0).getAsDouble(),
                            coords.get(1).getAsDouble(),
                            coords.get(2).getAsDouble()
                    );
                }
            }

            logger.warning("Unknown JSON structure for coordinates: " + json.toString());
            return null;
        } catch (Exception e) {
            logger.warning("Error parsing coordinates: " + e.getMessage() + " JSON: " + json.toString());
            return null;
        }
    }

    /**
     * Forces an update of coordinates from the API
     *
     * @return CompletableFuture that completes when coordinate fetching is finished
     */
    public CompletableFuture<Boolean> refreshCoordinates() {
        // The URL is logged here even when blank; the fetch itself then warns and yields false.
        String coordsApiUrl = configManager.getCoordinatesApiUrl();
        if (coordsApiUrl != null) {
            logger.info("Refreshing spawn coordinates from: " + coordsApiUrl);
        }

        // Unlike the constructor, a failed refresh leaves the cache and its timestamp untouched.
        // The future completes with true only when new coordinates were stored.
        return fetchCoordinatesAsync().thenApply(coords -> {
            if (coords != null) {
                this.cachedCoords = coords;
                // Uses the completion time, whereas getSpawnCoordinates stamps the request start
                // time.
                this.lastFetchTime = System.currentTimeMillis();
                logger.info("Spawn coordinates manually updated: " + coords);
                return true;
            }
            logger.warning("Could not manually update spawn coordinates.");
            return false;
        });
    }

    /**
     * Data class for spawn coordinates
     */
    public static class SpawnCoordinates {
        /**
         * The fields are final, so one instance can be shared across threads through the volatile
         * cache without further locking.
         */
        public final double x;
        public final double y;
        public final double z;

        public SpawnCoordinates(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            // Always prints two decimals, for example (1.5, 64, -3.25) prints as "(1.50, 64.00,
            // -3.25)". The decimal separator follows the default locale.
            return String.format("(%.2f, %.2f, %.2f)", x, y, z);
        }
    }
}
