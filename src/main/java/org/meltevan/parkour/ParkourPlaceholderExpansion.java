/*
 * Serves PlaceholderAPI values under the "parkour" identifier from data fetched over HTTP from the
 * plugin's API. Leaderboard data goes from fetchLeaderboard through updateCache into
 * cachedLeaderboard. That list is filled once on register and then by an async repeating task, and
 * onRequest only reads it and never waits on the network. Player scores are loaded on demand:
 * getPlayerScoreData returns what playerScoreCache holds, or a zero entry, and starts a background
 * fetch when the entry is missing or older than the configured cache time. The isUpdating flag is
 * shared by every caller of updateCache, so leaderboard refreshes never overlap.
 */
package org.meltevan.parkour;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitTask;

/**
 * Provides PlaceholderAPI placeholders for the Parkour plugin.
 *
 * Supported placeholders:
 *
 * LEADERBOARD PLACEHOLDERS:
 * - %parkour_top_{position}_{field}% - Get specific leaderboard entry (position starts at 1)
 *   Fields: "name", "score", "rank"
 *   Example: %parkour_top_1_name%, %parkour_top_2_score%
 * - %parkour_leaderboard%, %parkour_lb%, %parkour_leaderboard_{count}%, %parkour_lb_{count}% - Formatted leaderboard list
 *
 * PLAYER PLACEHOLDERS (runner - main player):
 * - %parkour_player_name% - Get the player's current name
 * - %parkour_player_score% - Get the player's current score
 * - %parkour_player_name_{uuid}% - Get a specific player's name
 * - %parkour_player_score_{uuid}% - Get a specific player's score
 *
 * Note: Leaderboard is refreshed periodically and cached. Player scores are cached for performance.
 */
public class ParkourPlaceholderExpansion extends PlaceholderExpansion {
    /**
     * Supplies the server, the logger and the API base URL used by the fetches.
     */
    private final Parkour plugin;
    private final ConfigManager configManager;
    /**
     * One Gson instance parses both the leaderboard array and the single highscore object.
     */
    private final Gson gson;

    /**
     * Holds the last value returned per placeholder, keyed by the identifier in its original case,
     * and is emptied whenever a non-empty leaderboard arrives or invalidateCache runs.
     */
    private Map<String, String> cachedValues = new HashMap<>();
    /**
     * Score entries per player UUID, each stamped when it is built so that getPlayerScoreData can
     * judge its age; it is locked on itself because fetches complete on other threads.
     */
    private Map<UUID, PlayerScoreData> playerScoreCache = new HashMap<>();
    /**
     * Final, so the list object, and with it the lock that readers and updateCache take on it,
     * never changes; its contents are replaced as a whole rather than merged.
     */
    private final List<LeaderboardEntry> cachedLeaderboard = new ArrayList<>();
    private BukkitTask updateTask;
    /**
     * Read once at construction and measured in server ticks, at 20 per second; later config
     * changes do not affect this instance.
     */
    private final long updateIntervalTicks;
    /**
     * Shared by the startup fetch, the timer, onRequest and invalidateCache.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    public ParkourPlaceholderExpansion(Parkour plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.gson = new Gson();
        this.updateIntervalTicks = configManager.getPlaceholderUpdateInterval();
    }

    @Override
    public String getIdentifier() {
        // Forms the prefix of every placeholder, so %parkour_top_1_name% reaches onRequest as
        // "top_1_name".
        return "parkour";
    }

    @Override
    public String getAuthor() {
        // The author list is rendered with List.toString, giving text such as "[A, B]".
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    /**
     * Registers the expansion and starts the automatic live update task.
     */
    @Override
    public boolean register() {
        // The timer starts only after registration succeeds, so a rejected expansion never polls
        // the API.
        boolean registered = super.register();
        if (registered) {
            startUpdateTask();
        }
        return registered;
    }

    /**
     * Starts the recurring task that updates the leaderboard cache.
     */
    private void startUpdateTask() {
        // Cancelling first means that a repeated register call leaves one timer, not two.
        stopUpdateTask(); // Stop existing task if any

        // Fetch leaderboard immediately on startup
        if (isUpdating.compareAndSet(false, true)) {
            // The isUpdating flag is set, in the same step as its check, before the fetch starts
            // and cleared in whenComplete, which runs on success and failure alike, so at most
            // one refresh is in flight at once.
            updateCache().whenComplete((v, ex) -> {
                isUpdating.set(false);
                plugin.getLogger().fine("PlaceholderAPI: Initial cache loaded with " +
                    cachedLeaderboard.size() + " leaderboard entries.");
            });
        }

        // Schedule recurring updates
        updateTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin,
            () -> {
                // The first tick comes one interval after start, because the initial delay equals
                // the period, and the immediate fetch above covers that gap; a tick that finds a
                // refresh still running is skipped, not queued.
                if (isUpdating.compareAndSet(false, true)) {
                    updateCache().whenComplete((v, ex) -> {
                        isUpdating.set(false);
                    });
                }
            },
            updateIntervalTicks,
            updateIntervalTicks
        );

        // Integer division by 20 ticks per second: 1200 ticks logs 60, while 30 ticks logs 1.
        plugin.getLogger().fine("PlaceholderAPI live update task started: updating every " +
            (updateIntervalTicks / 20) + " seconds.");
    }

    /**
     * Stops the live update task.
     */
    private void stopUpdateTask() {
        // The field is cleared only when a live task was cancelled here, so a task that was
        // already cancelled stays referenced until the next start replaces it.
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Stops the update task and clears all caches.
     */
    public void cleanup() {
        // Polling stops first, so the timer does not refill the emptied lists on its next tick.
        stopUpdateTask();
        cachedValues.clear();
        playerScoreCache.clear();
        cachedLeaderboard.clear();
    }

    /**
     * Updates the cache from the API asynchronously.
     * Loads the leaderboard. Player data is cached on-demand.
     */
    private CompletableFuture<Void> updateCache() {
        // A null or empty result leaves the previous leaderboard in place, so a failed fetch keeps
        // showing the old data rather than N/A.
        return fetchLeaderboard().thenAccept(leaderboard -> {
            if (leaderboard != null && !leaderboard.isEmpty()) {
                synchronized (cachedLeaderboard) {
                    // The one list is refilled under its own lock, which every reader holds.
                    cachedLeaderboard.clear();
                    cachedLeaderboard.addAll(leaderboard);
                }
                // Clear the value cache to ensure all new placeholder requests fetch fresh data
                synchronized (cachedValues) {
                    cachedValues.clear();
                }
                plugin.getLogger().fine("Parkour leaderboard updated for placeholders: " +
                    leaderboard.size() + " entries");
            } else if (leaderboard == null) {
                plugin.getLogger().fine("Leaderboard fetch returned null - API may not be ready yet");
            }
        }).exceptionally(ex -> {
            // Turns a failure into normal completion with null, so the futures that callers chain
            // on complete normally; refused connections are not logged as warnings.
            if (ex.getMessage() != null && !ex.getMessage().contains("Connection refused")) {
                plugin.getLogger().warning("Error updating placeholder cache: " + ex.getMessage());
            }
            return null;
        });
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Matching uses the lower-cased form, but the original identifier is kept for cache keys,
        // for the split of a count and for the UUID text.
        String lowerIdentifier = identifier.toLowerCase();

        // ===== LEADERBOARD PLACEHOLDERS =====
        if (lowerIdentifier.startsWith("top_") ||
                lowerIdentifier.startsWith("leaderboard") ||
                lowerIdentifier.equals("lb") ||
                lowerIdentifier.startsWith("lb_")) {

            // Handle %parkour_top_{position}_{field}% - individual leaderboard entry
            Pattern topPattern = Pattern.compile("top_(\\d+)_(name|score|rank)");
            // matches() requires the whole identifier to fit: "top_3_name" gives position 3 and
            // field name, while "top_3_foo" fails here, skips the list branch and ends as null at
            // the bottom of onRequest.
            Matcher topMatcher = topPattern.matcher(lowerIdentifier);

            if (topMatcher.matches()) {
                try {
                    // The pattern \d+ guarantees digits, so the only parse failure is overflow:
                    // "top_99999999999_name" returns "Invalid Position".
                    int position = Integer.parseInt(topMatcher.group(1));
                    String property = topMatcher.group(2);

                    // Stays N/A when the position is 0 or beyond the cached size, for example
                    // top_60_score when 50 entries are cached.
                    String result = "N/A";

                    synchronized (cachedLeaderboard) {
                        // An empty list means that no fetch has filled it yet; the request starts
                        // one and returns N/A without storing it in cachedValues.
                        if (cachedLeaderboard.isEmpty()) {
                            plugin.getLogger().fine("Leaderboard cache is empty for: " + identifier);
                            // Trigger an update if not already updating
                            if (isUpdating.compareAndSet(false, true)) {
                                plugin.getLogger().info("Triggering leaderboard refresh...");
                                updateCache().whenComplete((v, ex) -> {
                                    isUpdating.set(false);
                                    plugin.getLogger().info("Leaderboard refresh complete!");
                                });
                            }
                            return "N/A";
                        }

                        // Positions are 1-based, so top_1 reads index 0.
                        if (position > 0 && position <= cachedLeaderboard.size()) {
                            LeaderboardEntry entry = cachedLeaderboard.get(position - 1);
                            switch (property) {
                                case "name":
                                    // First, check if we have a valid name from the API
                                    if (entry.playerName != null && !entry.playerName.isEmpty() &&
                                        !entry.playerName.equals("Unknown") &&
                                        !entry.playerName.equals("Unknown Player")) {
                                        result = entry.playerName;
                                    } else {
                                        // API returned "Unknown", try to get name from Bukkit
                                        try {
                                            // fetchLeaderboard has already tried this lookup, and
                                            // it is repeated for entries whose name was still
                                            // missing; a null or malformed uuid string throws in
                                            // fromString and ends as "Unknown".
                                            UUID playerUuid = UUID.fromString(entry.uuid);
                                            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerUuid);

                                            if (offlinePlayer != null && offlinePlayer.getName() != null) {
                                                result = offlinePlayer.getName();
                                            } else {
                                                result = "Unknown";
                                            }
                                        } catch (Exception e) {
                                            result = "Unknown";
                                        }
                                    }
                                    break;
                                case "score":
                                    // Score and rank come straight from the JSON, so a field
                                    // absent there reads as 0, the int default.
                                    result = String.valueOf(entry.score);
                                    break;
                                case "rank":
                                    result = String.valueOf(entry.rank);
                                    break;
                            }
                        }
                    }

                    synchronized (cachedValues) {
                        // Stored under the original identifier, so TOP_1_NAME and top_1_name are
                        // separate keys.
                        cachedValues.put(identifier, result);
                    }
                    return result;
                } catch (NumberFormatException e) {
                    return "Invalid Position";
                }
            }

            // Handle %parkour_leaderboard%, %parkour_lb%, %parkour_leaderboard_<count>% or %parkour_lb_<count>%
            if (lowerIdentifier.startsWith("leaderboard") || lowerIdentifier.equals("lb") || lowerIdentifier.startsWith("lb_")) {
                int limit = 10; // default limit

                // Parse optional limit parameter with underscore separator
                if (lowerIdentifier.startsWith("leaderboard_") || lowerIdentifier.startsWith("lb_")) {
                    // Split on the original identifier: "lb_5" gives 5, "lb_100" clamps to 50,
                    // "lb_0" to 1, and "lb_abc" keeps 10; "lb", "leaderboard" and other names such
                    // as "leaderboardx" also use 10.
                    String[] parts = identifier.split("_");
                    if (parts.length > 1) {
                        try {
                            limit = Integer.parseInt(parts[1]);
                            limit = Math.min(Math.max(1, limit), 50); // clamp between 1-50
                        } catch (NumberFormatException ignored) {}
                    }
                }

                StringBuilder lbBuilder = new StringBuilder();
                synchronized (cachedLeaderboard) {
                    if (!cachedLeaderboard.isEmpty()) {
                        for (int i = 0; i < Math.min(limit, cachedLeaderboard.size()); i++) {
                            LeaderboardEntry entry = cachedLeaderboard.get(i);
                            // Each line's text comes from configManager.getLeaderboardEntry; a
                            // null name prints as Unknown, and unlike top_N_name no Bukkit lookup
                            // is made here.
                            lbBuilder.append(configManager.getLeaderboardEntry(
                                entry.rank,
                                entry.playerName != null ? entry.playerName : "Unknown",
                                entry.score
                            ));
                            // Lines are joined with newlines and no trailing newline, so 3 cached
                            // entries with limit 10 give 3 lines.
                            if (i < Math.min(limit, cachedLeaderboard.size()) - 1) {
                                lbBuilder.append("\n");
                            }
                        }
                    }
                }

                // An empty cache yields the configured empty message instead of a blank string,
                // and unlike the top_ branch it does not trigger a refresh.
                String result = lbBuilder.length() > 0 ? lbBuilder.toString() : configManager.getLeaderboardEmpty();
                synchronized (cachedValues) {
                    cachedValues.put(identifier, result);
                }
                return result;
            }
        }

        // ===== PLAYER PLACEHOLDERS (RUNNER - MAIN PLAYER) =====
        // Handle %parkour_player_name% and %parkour_player_score%
        if (lowerIdentifier.equals("player_name")) {
            // A null player, or one with no known name, gives "No Player".
            if (player != null && player.getName() != null) {
                return player.getName();
            }
            return "No Player";
        }

        // Every identifier starting with player_score lands here: the exact match uses the
        // requester, player_score_<uuid> a given player, and other suffixes such as player_scorex
        // return null.
        if (lowerIdentifier.startsWith("player_score")) {
            UUID targetUuid;

            // Check if there's a UUID suffix
            if (lowerIdentifier.equals("player_score")) {
                if (player == null || player.getUniqueId() == null) {
                    return "No Player";
                }
                targetUuid = player.getUniqueId();
            } else if (lowerIdentifier.startsWith("player_score_")) {
                String uuidPart = identifier.substring("player_score_".length());

                // Handle both formats: with and without dashes
                try {
                    // Text containing any dash goes straight to UUID.fromString; 32 characters
                    // without dashes are cut 8-4-4-4-12, so 0123456789abcdef0123456789abcdef
                    // becomes 01234567-89ab-cdef-0123-456789abcdef; any other length is rejected
                    // before parsing.
                    if (uuidPart.contains("-")) {
                        // UUID with dashes
                        targetUuid = UUID.fromString(uuidPart);
                    } else if (uuidPart.length() == 32) {
                        // UUID without dashes - add dashes
                        String formatted = uuidPart.substring(0, 8) + "-" +
                                         uuidPart.substring(8, 12) + "-" +
                                         uuidPart.substring(12, 16) + "-" +
                                         uuidPart.substring(16, 20) + "-" +
                                         uuidPart.substring(20, 32);
                        // Non-hex characters still fail in fromString and reach the catch below.
                        targetUuid = UUID.fromString(formatted);
                    } else {
                        plugin.getLogger().fine("Invalid UUID format in placeholder: " + uuidPart);
                        return "Invalid UUID";
                    }
                } catch (Exception e) {
                    // If UUID is invalid, return error
                    plugin.getLogger().fine("Failed to parse UUID: " + uuidPart + " - " + e.getMessage());
                    return "Invalid UUID";
                }
            } else {
                return null;
            }

            // This call never waits for the network: a first request returns 0, and the real score
            // shows on later requests once the background fetch has filled the cache.
            PlayerScoreData scoreData = getPlayerScoreData(targetUuid);
            if (scoreData != null) {
                return String.valueOf(scoreData.score);
            }
            return "0";
        }

        // The UUID is parsed the same way as for player_score_<uuid>.
        if (lowerIdentifier.startsWith("player_name_")) {
            String uuidPart = identifier.substring("player_name_".length());
            UUID targetUuid;

            // Handle both formats: with and without dashes
            try {
                if (uuidPart.contains("-")) {
                    // UUID with dashes
                    targetUuid = UUID.fromString(uuidPart);
                } else if (uuidPart.length() == 32) {
                    // UUID without dashes - add dashes
                    String formatted = uuidPart.substring(0, 8) + "-" +
                                     uuidPart.substring(8, 12) + "-" +
                                     uuidPart.substring(12, 16) + "-" +
                                     uuidPart.substring(16, 20) + "-" +
                                     uuidPart.substring(20, 32);
                    targetUuid = UUID.fromString(formatted);
                } else {
                    plugin.getLogger().fine("Invalid UUID format in placeholder: " + uuidPart);
                    return "Invalid UUID";
                }
            } catch (Exception e) {
                // If UUID is invalid, return error
                plugin.getLogger().fine("Failed to parse UUID: " + uuidPart + " - " + e.getMessage());
                return "Invalid UUID";
            }

            PlayerScoreData scoreData = getPlayerScoreData(targetUuid);
            // The zero entry from a first request has a null name, so this falls through to the
            // Bukkit lookup until the fetch completes.
            if (scoreData != null && scoreData.playerName != null) {
                return scoreData.playerName;
            }
            // Try to get name from Bukkit as fallback
            OfflinePlayer targetPlayer = plugin.getServer().getOfflinePlayer(targetUuid);
            return targetPlayer != null && targetPlayer.getName() != null ? targetPlayer.getName() : "Unknown";
        }

        // Returning null tells PlaceholderAPI that the placeholder is unknown, so the raw text
        // stays in place.
        return null;
    }

    /**
     * Gets player score data from cache or fetches it if not available.
     * Uses configurable cache time for automatic refresh.
     */
    private PlayerScoreData getPlayerScoreData(UUID playerUuid) {
        PlayerScoreData cachedData;

        // Check cache
        synchronized (playerScoreCache) {
            cachedData = playerScoreCache.get(playerUuid);
        }

        // Check if cache is still valid based on configuration
        if (cachedData != null) {
            // Cache time is configured in seconds and getPlaceholderCacheTime returns milliseconds:
            // 30 means 30000 ms.
            long cacheAge = System.currentTimeMillis() - cachedData.timestamp;
            if (cacheAge < configManager.getPlaceholderCacheTime()) {
                // A fresh entry is returned without starting any fetch.
                return cachedData;
            }
            // Cache expired, fetch new data
            plugin.getLogger().fine("Cache expired for " + playerUuid + ", reloading...");
        }

        // Fetch new data from API
        fetchPlayerHighScore(playerUuid).thenAccept(newData -> {
            // A null result from an error status or exception leaves any old entry in place, and
            // it goes on being served.
            if (newData != null) {
                synchronized (playerScoreCache) {
                    // The new entry's timestamp was set when it was built, so its age counts from
                    // the moment the response was parsed.
                    playerScoreCache.put(playerUuid, newData);
                }
                plugin.getLogger().fine("Updated cache for " + playerUuid + " with score: " + newData.score);
            }
        });

        // If we had cached data, return it while loading new data
        // Otherwise return a default/loading state
        return cachedData != null ? cachedData : new PlayerScoreData(playerUuid, null, 0);
    }

    /**
     * Fetches the leaderboard from the API asynchronously.
     */
    private CompletableFuture<List<LeaderboardEntry>> fetchLeaderboard() {
        // supplyAsync runs this on the common ForkJoin pool, so the blocking HTTP call does not
        // run on the calling thread.
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // Always asks for 50 entries, which is also the largest count that the lb_<count>
                // placeholder accepts.
                URL url = new URI(plugin.getApiBaseUrl() + "/leaderboard?limit=50").toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                // Both timeouts come from config and bound how long a stalled API holds the pool
                // thread.
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());

                int responseCode = conn.getResponseCode();

                // Only 200 is parsed; any other status is logged and ends as null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        // Gson fills LeaderboardEntry by matching JSON keys to the field names
                        // rank, playerName, uuid and score; the anonymous TypeToken keeps the
                        // list's element type.
                        List<LeaderboardEntry> entries = gson.fromJson(reader, new TypeToken<ArrayList<LeaderboardEntry>>() {
                        }.getType());

                        // Fix "Unknown" player names by using Bukkit's offline player lookup
                        if (entries != null && !entries.isEmpty()) {
                            for (LeaderboardEntry entry : entries) {
                                // Names are patched before the list reaches updateCache, so
                                // onRequest usually finds a real name without a lookup of its own.
                                if (entry.playerName == null || entry.playerName.isEmpty() ||
                                    entry.playerName.equals("Unknown") || entry.playerName.equals("Unknown Player")) {
                                    try {
                                        UUID playerUuid = UUID.fromString(entry.uuid);
                                        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerUuid);
                                        if (offlinePlayer != null && offlinePlayer.getName() != null) {
                                            entry.playerName = offlinePlayer.getName();
                                            plugin.getLogger().fine("Fixed player name for " + entry.uuid + ": " + entry.playerName);
                                        }
                                    } catch (Exception e) {
                                        plugin.getLogger().fine("Could not parse UUID: " + entry.uuid);
                                    }
                                }
                            }

                            plugin.getLogger().fine("Fetched " + entries.size() + " leaderboard entries:");
                            // Logs at most the first three entries as a sample.
                            for (int i = 0; i < Math.min(3, entries.size()); i++) {
                                LeaderboardEntry e = entries.get(i);
                                plugin.getLogger().fine("  #" + e.rank + ": " + e.playerName + " (" + e.uuid + ") - " + e.score);
                            }
                        }
                        return entries;
                    }
                } else {
                    plugin.getLogger().warning("Leaderboard API returned HTTP " + responseCode);
                }
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // A refused connection is logged at fine level; other errors warn, with a stack
                // trace when debug is on.
                if (!message.contains("Connection refused")) {
                    plugin.getLogger().warning("Error during API call (leaderboard placeholder): " + message);
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        e.printStackTrace();
                    }
                } else {
                    plugin.getLogger().fine("API not reachable yet (leaderboard placeholder): " + message);
                }
            } finally {
                if (conn != null) {
                    // disconnect runs on every path, including the return from inside the try.
                    conn.disconnect();
                }
            }
            // Reached after a non-200 status or an exception; updateCache treats null as keeping
            // the old leaderboard.
            return null;
        });
    }

    /**
     * Fetches a player's high score from the API asynchronously.
     */
    private CompletableFuture<PlayerScoreData> fetchPlayerHighScore(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URI(plugin.getApiBaseUrl() + "/highscore/" + playerUuid.toString()).toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject jsonResponse = gson.fromJson(reader, JsonObject.class);

                        String playerName = null;
                        // playerName may be absent or JSON null; both leave the name null for the
                        // Bukkit fallback.
                        if (jsonResponse.has("playerName") && !jsonResponse.get("playerName").isJsonNull()) {
                            playerName = jsonResponse.get("playerName").getAsString();
                        }

                        // Fallback to Bukkit if API returned "Unknown" or null
                        // Bukkit's getOfflinePlayer() uses cached player data from the server
                        if (playerName == null || playerName.isEmpty() ||
                            playerName.equals("Unknown") || playerName.equals("Unknown Player")) {
                            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerUuid);
                            if (offlinePlayer != null && offlinePlayer.getName() != null) {
                                playerName = offlinePlayer.getName();
                                plugin.getLogger().fine("Used Bukkit name for " + playerUuid + ": " + playerName);
                            }
                        }

                        // A missing score gives 0, while a present but non-numeric one throws and
                        // is caught below, ending as null.
                        int score = jsonResponse.has("score") ? jsonResponse.get("score").getAsInt() : 0;

                        plugin.getLogger().fine("Fetched player score: " + playerUuid + " = " + playerName + " (" + score + ")");

                        return new PlayerScoreData(playerUuid, playerName, score);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Player not found - try to get name from Bukkit
                    OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerUuid);
                    // Unlike other error statuses this returns an entry, so a player without a
                    // record is cached at score 0 and not fetched again until the entry expires.
                    String playerName = (offlinePlayer != null && offlinePlayer.getName() != null)
                        ? offlinePlayer.getName() : null;
                    return new PlayerScoreData(playerUuid, playerName, 0);
                } else {
                    plugin.getLogger().warning("API returned HTTP " + responseCode + " for player " + playerUuid);
                }
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                if (message.contains("Connection refused")) {
                    plugin.getLogger().fine("API not reachable yet (player highscore): " + message);
                } else {
                    // Unlike the leaderboard fetch, every failure here logs at fine level.
                    plugin.getLogger().fine("Error fetching player highscore: " + message);
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // null makes getPlayerScoreData keep its previous entry.
            return null;
        });
    }

    /**
     * Represents a leaderboard entry.
     */
    public static class LeaderboardEntry {
        /**
         * The fields are package-private and set by Gson reflection; fetchLeaderboard also
         * rewrites playerName when the API sent no usable name.
         */
        int rank;
        String playerName;
        /**
         * Kept as a string and parsed only when a Bukkit name lookup is needed.
         */
        String uuid;
        int score;

        @Override
        public String toString() {
            return "Rank " + rank + ": " + playerName + " (" + uuid + ") - " + score;
        }
    }

    /**
     * Represents a player's score data with timestamp for caching.
     */
    public static class PlayerScoreData {
        UUID uuid;
        String playerName;
        int score;
        /**
         * Milliseconds at construction, which getPlayerScoreData compares with the configured
         * cache time.
         */
        long timestamp;

        public PlayerScoreData(UUID uuid, String playerName, int score) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.score = score;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * The value and score caches are emptied at once, so the next player request fetches again,
     * but the leaderboard list stays visible until updateCache replaces it.
     */
    public void invalidateCache() {
        plugin.getLogger().fine("PlaceholderAPI cache invalidated and update forced.");
        synchronized (cachedValues) {
            cachedValues.clear();
        }
        synchronized (playerScoreCache) {
            playerScoreCache.clear();
        }
        // Force immediate update
        if (isUpdating.compareAndSet(false, true)) {
            // Skipped if a refresh is already running, since that refresh brings new data anyway.
            updateCache().whenComplete((v, ex) -> {
                isUpdating.set(false);
            });
        }
    }
}
