/*
 * Gives the rest of the plugin typed access to its configuration: each getter reads the cached
 * FileConfiguration on every call with a hard-coded default, so a reload takes effect on the next
 * call without rebuilding this object. Message getters share getMessage, which turns MiniMessage
 * markup or &-style and hex color codes into section-sign text and then fills {name} placeholders.
 * Block and particle getters hand the same configuration to BlockConfigurationResolver, with the
 * plugin logger as warning sink. The constructor loads the file, so the config field is set before
 * any getter can run.
 */
package org.meltevan.parkour;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Replaced by loadConfig and reloadConfig; it must be reassigned after every
     * plugin.reloadConfig because getConfig then returns a new object.
     */
    private FileConfiguration config;

    private final MiniMessage miniMessage;
    /**
     * Serializes with the section sign, so MiniMessage output matches the legacy codes produced by
     * the fallback path.
     */
    private final LegacyComponentSerializer legacySerializer;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
        // Loading here means config is non-null for every getter.
        loadConfig();
    }

    public void loadConfig() {
        // Writes the bundled default file only when none exists yet; reloadConfig then reads the
        // file from disk.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();
    }

    /**
     * Unlike loadConfig, this does not restore a deleted file, and it checks no values, so errors
     * from resolve surface only when a getter runs.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        config = plugin.getConfig();
        plugin.getLogger().info("Configuration reloaded successfully!");
    }

    /**
     * Null and empty strings are returned unchanged; any text containing both < and > goes to
     * MiniMessage first and, on success, is returned without the hex and & passes below.
     */
    private String colorize(String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }

        // Check if message contains MiniMessage format tags
        if (message.contains("<") && message.contains(">")) {
            try {
                Component component = miniMessage.deserialize(message);
                return legacySerializer.serialize(component);
            } catch (Exception e) {
                // On a parse error the original string falls through to the legacy path unchanged.
                plugin.getLogger().warning("Failed to parse MiniMessage format: " + message);
            }
        }

        // Fall back to legacy color codes and Hex color codes
        // First translate Hex color codes
        message = translateHexColorCodes(message);
        // Then translate legacy & color codes
        message = ChatColor.translateAlternateColorCodes('&', message);
        return message;
    }

    /**
     * Rewrites each six-digit hex code into the legacy per-character form: &#FFAA00 or <#FFAA00>
     * becomes §x§F§F§A§A§0§0, while shorter forms such as &#FFF are left untouched.
     */
    private String translateHexColorCodes(String message) {
        // Pattern for &#RRGGBB format
        java.util.regex.Pattern ampHexPattern = java.util.regex.Pattern.compile("&#([A-Fa-f0-9]{6})");
        java.util.regex.Matcher ampMatcher = ampHexPattern.matcher(message);
        message = ampMatcher.replaceAll(match -> {
            String hex = match.group(1);
            StringBuilder legacyHex = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                legacyHex.append("§").append(c);
            }
            return legacyHex.toString();
        });

        // Pattern for <#RRGGBB> format
        java.util.regex.Pattern bracketHexPattern = java.util.regex.Pattern.compile("<#([A-Fa-f0-9]{6})>");
        // Since colorize sends any text with < and > to MiniMessage, this bracket form is only
        // reached when MiniMessage threw.
        java.util.regex.Matcher bracketMatcher = bracketHexPattern.matcher(message);
        message = bracketMatcher.replaceAll(match -> {
            String hex = match.group(1);
            StringBuilder legacyHex = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                legacyHex.append("§").append(c);
            }
            return legacyHex.toString();
        });

        return message;
    }

    /**
     * Looks up and colorizes the text, or a red not-found notice naming the path, then treats
     * replacements as key/value pairs: ("score", "12") turns {score} into 12, and a trailing key
     * without a value is ignored. Values are inserted after colorizing, so color codes inside them
     * stay literal.
     */
    private String getMessage(String path, String... replacements) {
        String message = colorize(config.getString(path, "§cMessage not found: " + path));
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return message;
    }

    // Plugin settings
    public boolean isDebugEnabled() {
        return config.getBoolean("plugin.debug", false);
    }

    public String getLanguage() {
        return config.getString("plugin.language", "en");
    }

    // API settings
    public String getParkourApiUrl() {
        // An empty URL, or any URL containing localhost/api such as localhost with no port before
        // the path, is rebuilt as a local address on api.port; a URL with an explicit port or
        // another host is returned as written.
        String configUrl = config.getString("api.parkour_api_url", "");
        if (configUrl.isEmpty() || configUrl.equals("http://localhost/api/parkour")
                || configUrl.contains("localhost/api")) {
            // Fall back to localhost with the configured port
            int apiPort = config.getInt("api.port", 5003);
            return "http://localhost:" + apiPort + "/api/parkour";
        }
        return configUrl;
    }

    public int getApiPort() {
        // Same key and default as the fallback in getParkourApiUrl, so the two agree.
        return config.getInt("api.port", 5003);
    }

    // API logging settings
    public boolean isApiLoggingEnabled() {
        return config.getBoolean("api.log_api_output", false);
    }

    // Coordinates API configuration
    public String getCoordinatesApiUrl() {
        return config.getString("api.coordinates_api_url", "https://plugin.example/coords.json");
    }

    public int getConnectionTimeout() {
        // Returned as stored with no range check, so zero or negative values reach the caller.
        return config.getInt("api.connection_timeout", 5000);
    }

    public int getReadTimeout() {
        return config.getInt("api.read_timeout", 5000);
    }

    public long getCoordinatesCacheTime() {
        // With the default of 5 this returns 300000.
        return config.getLong("api.coordinates_cache_time", 5) * 60000L; // Convert minutes to milliseconds
    }

    // Spawn settings
    public double getFallbackX() {
        // Fallback coordinates are used as given; nothing checks them against the spawn area
        // corners.
        return config.getDouble("spawn.fallback_coordinates.x", 0.5);
    }

    public double getFallbackY() {
        return config.getDouble("spawn.fallback_coordinates.y", 149.0);
    }

    public double getFallbackZ() {
        return config.getDouble("spawn.fallback_coordinates.z", 14.5);
    }

    public int getStartHeight() {
        return config.getInt("spawn.start_height", 200);
    }

    // Spawn area configuration
    public double getSpawnAreaMinX() {
        // Corners may be given in either order and min and max normalize them, so with the default
        // Z corners 367 and 267 the min is 267 and the max 367. Each of the six area getters
        // rereads both corners.
        double corner1X = config.getDouble("spawn.area.corner1.x", 94.0);
        double corner2X = config.getDouble("spawn.area.corner2.x", 178.0);
        return Math.min(corner1X, corner2X);
    }

    public double getSpawnAreaMaxX() {
        double corner1X = config.getDouble("spawn.area.corner1.x", 94.0);
        double corner2X = config.getDouble("spawn.area.corner2.x", 178.0);
        return Math.max(corner1X, corner2X);
    }

    public double getSpawnAreaMinY() {
        double corner1Y = config.getDouble("spawn.area.corner1.y", 168.0);
        double corner2Y = config.getDouble("spawn.area.corner2.y", 268.0);
        return Math.min(corner1Y, corner2Y);
    }

    public double getSpawnAreaMaxY() {
        double corner1Y = config.getDouble("spawn.area.corner1.y", 168.0);
        double corner2Y = config.getDouble("spawn.area.corner2.y", 268.0);
        return Math.max(corner1Y, corner2Y);
    }

    public double getSpawnAreaMinZ() {
        double corner1Z = config.getDouble("spawn.area.corner1.z", 367.0);
        double corner2Z = config.getDouble("spawn.area.corner2.z", 267.0);
        return Math.min(corner1Z, corner2Z);
    }

    public double getSpawnAreaMaxZ() {
        double corner1Z = config.getDouble("spawn.area.corner1.z", 367.0);
        double corner2Z = config.getDouble("spawn.area.corner2.z", 267.0);
        return Math.max(corner1Z, corner2Z);
    }

    // Block settings
    public boolean isBlockGroupsModeEnabled() {
        // Reports only the flag; whether the matching block source is valid is checked by
        // getResolvedBlockConfiguration.
        return config.getBoolean("blocks.use_block_groups", false);
    }

    public List<Material> getAllowedBlocks() {
        // Parses on every call and logs unknown materials each time; it ignores the mode flag, so
        // it returns a list even in group mode.
        return BlockConfigurationResolver.parseAllowedBlocks(config, plugin.getLogger()::warning);
    }

    public Map<String, BlockGroup> getBlockGroups() {
        return BlockConfigurationResolver.parseBlockGroups(config, plugin.getLogger()::warning);
    }

    public ResolvedBlockConfiguration getResolvedBlockConfiguration() {
        // Throws IllegalStateException when the flag and the configured source disagree or the
        // source is empty, so callers, including after a reload, must be ready for it.
        return BlockConfigurationResolver.resolve(config, plugin.getLogger()::warning);
    }

    // Gameplay settings
    public double getMinBlockDistance() {
        return config.getDouble("gameplay.min_block_distance", 2.0);
    }

    public int getMaxHorizontalDistance() {
        return config.getInt("gameplay.max_horizontal_distance", 4);
    }

    public int getMaxVerticalDistance() {
        return config.getInt("gameplay.max_vertical_distance", 3);
    }

    public double getCollisionRadius() {
        return config.getDouble("gameplay.collision_radius", 1.5);
    }

    public double getYTolerance() {
        return config.getDouble("gameplay.y_tolerance", 2.0);
    }

    public int getFallThreshold() {
        return config.getInt("gameplay.fall_threshold", 3);
    }

    public int getMinYLevel() {
        return config.getInt("gameplay.min_y_level", 195);
    }

    // Particle settings
    public Particle getParticleType() {
        // The name must match the enum constant exactly, with no trimming or upper-casing, so
        // "flame" falls back here while getGlobalParticleSettings accepts it.
        String particleName = config.getString("particles.type", "DRIPPING_WATER");
        try {
            return Particle.valueOf(particleName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown particle type: " + particleName);
            return Particle.DRIPPING_WATER;
        }
    }

    public int getParticleCount() {
        // Unlike the count inside getGlobalParticleSettings, this value is not clamped, so a
        // negative setting is returned as is.
        return config.getInt("particles.count", 8);
    }

    public long getParticleUpdateInterval() {
        return config.getLong("particles.update_interval", 2);
    }

    public double getParticleOffsetX() {
        return config.getDouble("particles.offset.x", 0.3);
    }

    public double getParticleOffsetY() {
        return config.getDouble("particles.offset.y", 0.2);
    }

    public double getParticleOffsetZ() {
        return config.getDouble("particles.offset.z", 0.3);
    }

    public double getParticleSpeed() {
        return config.getDouble("particles.speed", 0.01);
    }

    public double getParticleHeightOffset() {
        return config.getDouble("particles.height_offset", 0.8);
    }

    public BlockGroup.ParticleSettings getGlobalParticleSettings() {
        // Reads the same particles.* keys as the getters above, but normalizes the type name and
        // clamps the count at zero.
        return BlockConfigurationResolver.getGlobalParticleSettings(config, plugin.getLogger()::warning);
    }

    // Sound settings
    public Sound getBlockHitSound() {
        // Requires the exact enum constant name; any other value logs a warning and uses the
        // default sound.
        String soundName = config.getString("sounds.block_hit.type", "ENTITY_EXPERIENCE_ORB_PICKUP");
        try {
            return Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown sound: " + soundName);
            return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
        }
    }

    public float getBlockHitVolume() {
        // Stored as a double and narrowed to float.
        return (float) config.getDouble("sounds.block_hit.volume", 0.8);
    }

    public float getBlockHitPitch() {
        return (float) config.getDouble("sounds.block_hit.pitch", 1.5);
    }

    // PlaceholderAPI settings
    public boolean isPlaceholderAPIEnabled() {
        return config.getBoolean("placeholderapi.enabled", true);
    }

    public long getPlaceholderUpdateInterval() {
        // Scaled by 20, so the default 5 returns 100.
        return config.getLong("placeholderapi.update_interval", 5) * 20;
    }

    public long getPlaceholderCacheTime() {
        // Scaled by 1000, so the default 300 returns 300000.
        return config.getLong("placeholderapi.cache_time", 300) * 1000;
    }

    // Message getters
    public String getAlreadyInGameMessage() {
        // Each message getter reads and colorizes its text on every call, so edits show up after a
        // reload with no cache to clear.
        return getMessage("messages.general.already_in_game");
    }

    public String getNotInGameMessage() {
        return getMessage("messages.general.not_in_game");
    }

    public String getGameStartedMessage() {
        return getMessage("messages.general.game_started");
    }

    public String getGameQuitMessage() {
        return getMessage("messages.general.game_quit");
    }

    public String getPlayerOnlyMessage() {
        return getMessage("messages.general.player_only");
    }

    public String getNoPermissionMessage() {
        return getMessage("messages.general.no_permission");
    }

    public String getCurrentBestMessage(int score) {
        return getMessage("messages.score.current_best", "score", String.valueOf(score));
    }

    public String getCurrentBestErrorMessage() {
        return getMessage("messages.score.current_best_error");
    }

    public String getFinalScoreMessage(int score) {
        return getMessage("messages.score.final_score", "score", String.valueOf(score));
    }

    public String getScoreSubmittedMessage() {
        return getMessage("messages.score.score_submitted");
    }

    public String getScoreSubmitErrorMessage() {
        return getMessage("messages.score.score_submit_error");
    }

    public String getScoreNotSubmittedMessage() {
        return getMessage("messages.score.score_not_submitted");
    }

    public String getActionBarMessage(int score) {
        return getMessage("messages.score.actionbar", "score", String.valueOf(score));
    }

    public String getFellTitle() {
        return getMessage("messages.game_end.fell_title");
    }

    public String getFellSubtitleWithBest(int highscore, int score) {
        // Each placeholder pair is replaced independently: with highscore 40 and score 25,
        // {highscore} becomes 40 and {score} becomes 25.
        return getMessage("messages.game_end.fell_subtitle_with_best",
                "highscore", String.valueOf(highscore), "score", String.valueOf(score));
    }

    public String getFellSubtitleNoBest(int score) {
        return getMessage("messages.game_end.fell_subtitle_no_best", "score", String.valueOf(score));
    }

    public String getFellReason() {
        return getMessage("messages.game_end.fell_reason");
    }

    public String getQuitReason() {
        return getMessage("messages.game_end.quit_reason");
    }

    public String getDisconnectReason() {
        return getMessage("messages.game_end.disconnect_reason");
    }

    public String getNoSpaceReason() {
        return getMessage("messages.game_end.no_space_reason");
    }

    public String getLeaderboardLoading() {
        return getMessage("messages.leaderboard.loading");
    }

    public String getLeaderboardHeader() {
        return getMessage("messages.leaderboard.header");
    }

    public String getLeaderboardEntry(int rank, String player, int score) {
        // The player name is inserted after colorizing, so & codes in a name are not turned into
        // colors.
        return getMessage("messages.leaderboard.entry_format",
                "rank", String.valueOf(rank), "player", player, "score", String.valueOf(score));
    }

    public String getLeaderboardEmpty() {
        return getMessage("messages.leaderboard.empty");
    }

    public String getLeaderboardError() {
        return getMessage("messages.leaderboard.error");
    }

    public String getCoordsReloading() {
        return getMessage("messages.admin.coords_reloading");
    }

    public String getCoordsUpdated(String coords) {
        return getMessage("messages.admin.coords_updated", "coords", coords);
    }

    public String getCoordsError() {
        return getMessage("messages.admin.coords_error");
    }

    public String getConfigReloading() {
        return getMessage("messages.admin.config_reloading");
    }

    public String getConfigReloaded() {
        return getMessage("messages.admin.config_reloaded");
    }

    public String getConfigError() {
        return getMessage("messages.admin.config_error");
    }

    // Command getters
    public String getMainCommand() {
        // Command names and aliases are plain strings and never pass through colorize.
        return config.getString("commands.main_command", "parkour");
    }

    public String getTopCommand() {
        return config.getString("commands.sub_commands.top", "top");
    }

    public String getQuitCommand() {
        return config.getString("commands.sub_commands.quit", "quit");
    }

    public String getMyBestCommand() {
        return config.getString("commands.sub_commands.mybest", "mybest");
    }

    public String getReloadCoordsCommand() {
        return config.getString("commands.sub_commands.reload_coords", "reloadcoords");
    }

    public String getReloadCommand() {
        return config.getString("commands.sub_commands.reload", "reload");
    }

    public List<String> getCommandAliases() {
        // Bukkit's getStringList gives an empty list, not null, when the key is missing.
        return config.getStringList("commands.aliases");
    }

    // Permission getters
    public String getAdminPermission() {
        return config.getString("permissions.admin", "parkour.admin");
    }

    public String getPlayPermission() {
        return config.getString("permissions.play", "parkour.play");
    }

    // Title settings
    public int getTitleFadeIn() {
        // Title timings are ints returned with no range check.
        return config.getInt("titles.fade_in", 10);
    }

    public int getTitleStay() {
        return config.getInt("titles.stay", 70);
    }

    public int getTitleFadeOut() {
        return config.getInt("titles.fade_out", 20);
    }

    // Particle privacy settings
    public boolean areParticlesPrivate() {
        // A separate key from the other particle settings; the resolver never reads it.
        return config.getBoolean("particles.private", true);
    }

    // Algorithm settings
    public int getMaxPlacementAttempts() {
        // Returned unchecked, so a zero or negative count reaches the caller as is.
        return config.getInt("algorithm.max_placement_attempts", 30);
    }

    public int getMaxOffsetAttempts() {
        return config.getInt("algorithm.max_offset_attempts", 50);
    }

    public int getSpawnRange() {
        return config.getInt("algorithm.spawn_range", 3);
    }

    // Database settings
    public String getDatabaseHost() {
        // Connection settings are returned exactly as stored, with no validation of host, port or
        // name.
        return config.getString("database.host", "127.0.0.1");
    }

    public int getDatabasePort() {
        return config.getInt("database.port", 3306);
    }

    public String getDatabaseUsername() {
        return config.getString("database.username", "parkour_user");
    }

    public String getDatabasePassword() {
        return config.getString("database.password", "password123");
    }

    public String getDatabaseName() {
        return config.getString("database.database", "parkour_db");
    }

    public String getDatabaseCharset() {
        return config.getString("database.charset", "utf8mb4");
    }

    public String getDatabaseTimezone() {
        return config.getString("database.timezone", "+00:00");
    }

    // Test command messages
    public String getTestHeader() {
        return getMessage("messages.test.header");
    }

    public String getTestConfigMessage(String key, String value) {
        // Fills {key} and {value}; both are inserted verbatim after colorizing.
        return getMessage("messages.test.config_info", "key", key, "value", value);
    }

    public String getTestBlockSpawned(String material) {
        return getMessage("messages.test.block_spawned", "material", material);
    }

    public String getTestMaterialsLoaded(int count) {
        return getMessage("messages.test.materials_loaded", "count", String.valueOf(count));
    }

    public String getTestCoordsValid(String coords) {
        return getMessage("messages.test.coords_valid", "coords", coords);
    }

    public String getTestApiRunning() {
        return getMessage("messages.test.api_running");
    }

    public String getTestApiUrl(String url) {
        return getMessage("messages.test.api_url", "url", url);
    }

    public String getTestLeaderboardWorks(int code) {
        return getMessage("messages.test.leaderboard_works", "code", String.valueOf(code));
    }

    public String getTestDatabaseWorks() {
        return getMessage("messages.test.database_works");
    }

    public String getTestApiAllPassed(int success, int total) {
        // Fills {success} and {total}, for example 3 and 5.
        return getMessage("messages.test.api_all_passed",
                "success", String.valueOf(success), "total", String.valueOf(total));
    }

    public String getTestComplete() {
        return getMessage("messages.test.complete");
    }

    // API status command messages
    public String getApiStatusRunning() {
        return getMessage("messages.api_status.backend_running");
    }

    public String getApiStatusEndpoint(String url) {
        return getMessage("messages.api_status.backend_endpoint", "url", url);
    }

    public String getApiStatusReachable(int code) {
        return getMessage("messages.api_status.backend_reachable", "code", String.valueOf(code));
    }

    public String getApiStatusNotReachable(String error) {
        // The error text is inserted after colorizing, so any & codes it carries stay literal.
        return getMessage("messages.api_status.backend_not_reachable", "error", error);
    }

    public String getApiStatusNotRunning() {
        return getMessage("messages.api_status.backend_not_running");
    }

    // API restart command messages
    public String getApiRestartMessage() {
        return getMessage("messages.api_restart.restarting");
    }

    public String getApiRestartSuccess() {
        return getMessage("messages.api_restart.success");
    }

    public String getApiRestartFailed() {
        // As with the other message getters, a missing key yields the not-found notice naming
        // messages.api_restart.failed.
        return getMessage("messages.api_restart.failed");
    }
}
