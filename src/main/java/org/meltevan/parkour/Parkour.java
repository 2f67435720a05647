/*
 * Runs an endless jump course for each player. A command clears a small room at a random point of
 * the configured spawn area, places a starting platform and spawns a target block marked by
 * particles. Landing on the target adds a point, removes the block from two landings back and
 * places the next target at a random offset chosen with a height balancer. Per-player state lives
 * in concurrent maps keyed by UUID: startParkour fills them, onPlayerMove advances them and
 * endParkour clears them. A run ends on a long fall, on a drop below the minimum Y, on the quit
 * command, on disconnect or when no free spot is found. Scores are read from and written to an
 * HTTP backend started by NodeAPIManager, on async tasks whose results return to the main thread
 * through runTask; admin subcommands reload settings, restart the backend and run a self-test.
 */
package org.meltevan.parkour;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.meltevan.parkour.api.NodeAPIManager;
import org.meltevan.parkour.database.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as the plugin, the event listener, the command executor and the tab
 * completer. onEnable registers it for the move and quit events and for the command whose name
 * comes from configuration.
 */
public class Parkour extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    // Per-player parkour state
    private final Map<UUID, Location> playerTargetBlock = new ConcurrentHashMap<>();
    /**
     * Block location the player last landed on and scored from, or the starting platform before
     * the first landing. The fall check in onPlayerMove measures from its Y, and the next target
     * is offset from it.
     */
    private final Map<UUID, Location> playerLastSuccessfullyLandedBlock = new ConcurrentHashMap<>();
    /**
     * The landing before the last one. On the next landing its block is set to air, and new
     * targets must keep minBlockDistance from it horizontally. startParkour removes it, so the
     * first landing has nothing to remove.
     */
    private final Map<UUID, Location> playerSecondLastSuccessfullyLandedBlock = new ConcurrentHashMap<>();
    /**
     * Current run score. A key here marks the player as in a game, which startParkour, the quit
     * command, endParkour and onPlayerQuit check.
     */
    private final Map<UUID, Integer> playerScore = new ConcurrentHashMap<>();
    /**
     * Every block placed for the run, in placement order, so index 0 is the starting platform.
     * endParkour and onDisable clear the world blocks listed here.
     */
    private final Map<UUID, List<Location>> playerActiveParkourBlocks = new ConcurrentHashMap<>();
    /**
     * Bukkit task id of the repeating particle task that marks the current target. There is at
     * most one per player, because every new target and every run end cancels the old task first.
     */
    private final Map<UUID, Integer> playerParticleTasks = new ConcurrentHashMap<>();

    /**
     * Block group picked at run start in group mode. Its block list is cycled in order for the
     * player's blocks, and its particle settings mark the targets.
     */
    private final Map<UUID, BlockGroup> playerAssignedBlockGroups = new ConcurrentHashMap<>();
    /**
     * Next position in the assigned group's block list. It wraps to 0 after the last entry and is
     * reset to 0 on assignment.
     */
    private final Map<UUID, Integer> playerBlockGroupIndices = new ConcurrentHashMap<>();
    /**
     * Height balancer state per run. It is seeded from the starting platform's Y and advanced with
     * the Y offset of each placed target.
     */
    private final Map<UUID, ParkourHeightBalancer.State> playerHeightStates = new ConcurrentHashMap<>();

    /**
     * Shared by material picks, group picks, start positions and target offsets; all of these
     * calls run on the main thread, except the self-test's performance loop.
     */
    private final Random random = new Random();
    private final ParkourHeightBalancer heightBalancer = new ParkourHeightBalancer();
    private final Gson gson = new Gson();

    // Node API base URL
    private String nodeApiBaseUrl;

    // Managers
    private CoordinateManager coordinateManager;
    /**
     * Null unless the placeholder plugin is present and enabled in config. Every caller checks for
     * null before using it.
     */
    private ParkourPlaceholderExpansion placeholderExpansion;
    /**
     * Set first in onEnable, because almost every setting below is read through it, including in
     * loadConfigurationValues and both managers' constructors.
     */
    private ConfigManager configManager;

    // Parkour blocks list
    private List<Material> parkourBlockMaterials;
    /**
     * Empty outside group mode. loadConfigurationValues replaces it with an unmodifiable copy of
     * the processed groups.
     */
    private List<BlockGroup> availableBlockGroups = Collections.emptyList();
    /**
     * Chooses between the two block modes. It is set only by loadConfigurationValues, and
     * getNextParkourBlock, assignRandomBlockGroup and startParkour branch on it.
     */
    private boolean useBlockGroups = false;

    // Node.js-Backend
    private NodeAPIManager apiManager;
    private DatabaseManager databaseManager;
    /**
     * Highest block Y a target may take. It is passed to the height balancer as the upper bound
     * and checked again before a spot is accepted.
     */
    private static final int MAX_SPAWN_Y_LEVEL = 310;

    // Gets a random parkour block material for the next platform
    private Material getRandomParkourBlock() {
        if (parkourBlockMaterials == null || parkourBlockMaterials.isEmpty()) {
            getLogger().warning("No parkour blocks configured or list is empty! Defaulting to BLUE_WOOL.");
            return Material.BLUE_WOOL; // Fallback specific block
        }
        // A uniform pick over the list. The list is deduplicated in both modes (a set of group
        // materials, or deduplicated allowed blocks), so each distinct material is equally likely.
        return parkourBlockMaterials.get(random.nextInt(parkourBlockMaterials.size()));
    }

    /**
     * Allowed-blocks mode returns a random material. Group mode returns the player's group blocks
     * strictly in order, with no randomness, and advances the stored index on every call,
     * including the call for the starting platform.
     */
    private Material getNextParkourBlock(UUID playerId) {
        if (!useBlockGroups) {
            return getRandomParkourBlock();
        }

        BlockGroup assignedGroup = playerAssignedBlockGroups.get(playerId);
        // A player can lack a group here when group mode was turned on by a config reload during a
        // run started in allowed mode; such a run then keeps using random materials.
        if (assignedGroup == null || assignedGroup.blocks().isEmpty()) {
            getLogger().warning("No block group assigned for player " + playerId + ". Falling back to random parkour blocks.");
            return getRandomParkourBlock();
        }

        // The stored index is always kept below the size of the same group object, because it is
        // written modulo that size and reset to 0 whenever a group is assigned, so get cannot go
        // out of bounds.
        int currentIndex = playerBlockGroupIndices.getOrDefault(playerId, 0);
        Material nextMaterial = assignedGroup.blocks().get(currentIndex);

        // Example: for a group of three blocks, index 0 returns the first block and stores 1;
        // later calls return the second and the third, and then (2 + 1) % 3 = 0 starts the cycle
        // again.
        int nextIndex = (currentIndex + 1) % assignedGroup.blocks().size();
        playerBlockGroupIndices.put(playerId, nextIndex);

        return nextMaterial;
    }

    /**
     * Picks one group uniformly and restarts its cycle at the first block. It returns null and
     * stores nothing when group mode is off or no groups exist.
     */
    private BlockGroup assignRandomBlockGroup(UUID playerId) {
        if (!useBlockGroups || availableBlockGroups.isEmpty()) {
            return null;
        }

        BlockGroup assignedGroup = availableBlockGroups.get(random.nextInt(availableBlockGroups.size()));
        playerAssignedBlockGroups.put(playerId, assignedGroup);
        playerBlockGroupIndices.put(playerId, 0);
        return assignedGroup;
    }

    private BlockGroup.ParticleSettings getParticleSettingsForPlayer(UUID playerId) {
        BlockGroup assignedGroup = playerAssignedBlockGroups.get(playerId);
        // A player assigned a group while group mode was on falls back to the global settings once
        // a reload turns group mode off, because both conditions must hold.
        if (useBlockGroups && assignedGroup != null) {
            return assignedGroup.particleSettings();
        }

        return configManager.getGlobalParticleSettings();
    }

    // Converts concrete powder materials to their solid versions so configured blocks are always placeable as full blocks.
    private Material normalizeParkourMaterial(Material material) {
        // Null materials and non-block materials return null, and normalizeConfiguredMaterials
        // drops them.
        if (material == null) {
            return null;
        }
        if (!material.isBlock()) {
            getLogger().warning("Configured material " + material.name() + " is not a block and will be ignored.");
            return null;
        }

        String name = material.name();
        if (name.endsWith("_CONCRETE_POWDER")) {
            try {
                // Removes the suffix to find the solid constant, so RED_CONCRETE_POWDER becomes
                // RED_CONCRETE. If the lookup fails or yields a non-block, the powder material
                // itself is kept.
                String solidName = name.replace("_POWDER", "");
                // valueOf throws IllegalArgumentException for an unknown name; the catch below
                // turns that into a warning and keeps the powder.
                Material solidMaterial = Material.valueOf(solidName);
                if (solidMaterial.isBlock()) {
                    getLogger().fine("Converting " + name + " to " + solidName + " for parkour blocks.");
                    return solidMaterial;
                }
                getLogger().warning("Derived solid material " + solidName + " from " + name + " is not a block. Using original: " + name);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Could not find solid equivalent for " + name + ". Using original. Error: " + e.getMessage());
            }
        }
        return material;
    }

    /**
     * Normalizes each entry, drops nulls and keeps first-seen order. With duplicates removed, a
     * later entry equal to an earlier one after normalizing is skipped, so [RED_CONCRETE_POWDER,
     * RED_CONCRETE] yields only RED_CONCRETE. Group lists keep duplicates so that a group's cycle
     * can repeat a block on purpose.
     */
    private List<Material> normalizeConfiguredMaterials(List<Material> materials, boolean preserveDuplicates) {
        List<Material> normalizedMaterials = new ArrayList<>();
        // seenMaterials is null when duplicates are kept, and the duplicate check below reads it
        // only when they are not.
        Set<Material> seenMaterials = preserveDuplicates ? null : new LinkedHashSet<>();
        for (Material material : materials) {
            Material normalizedMaterial = normalizeParkourMaterial(material);
            if (normalizedMaterial == null) {
                continue;
            }
            if (!preserveDuplicates && !seenMaterials.add(normalizedMaterial)) {
                continue;
            }
            normalizedMaterials.add(normalizedMaterial);
        }
        return normalizedMaterials;
    }
    /**
     * Order matters here. configManager must exist before loadConfigurationValues, which reads it
     * and may throw IllegalStateException for an invalid block setup. The database and command
     * registration come next. The backend starts last and asynchronously, so until it succeeds
     * nodeApiBaseUrl holds the URL from config.
     */
    @Override
    public void onEnable() {
        getLogger().info("Parkour plugin is loading...");

        // Initialize ConfigManager first
        configManager = new ConfigManager(this);

        // Now load configuration values (requires configManager)
        loadConfigurationValues();

        // Initialize DatabaseManager with ConfigManager
        databaseManager = new DatabaseManager(this, configManager);
        databaseManager.initializeDatabase();

        // Register command executor and tab completer
        getCommand(configManager.getMainCommand()).setExecutor(this);
        getCommand(configManager.getMainCommand()).setTabCompleter(this);

        getServer().getPluginManager().registerEvents(this, this);

        // Initialize Coordinate Manager
        coordinateManager = new CoordinateManager(this, configManager);

        // Register the PlaceholderAPI expansion if it's present and enabled in config
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null &&
                configManager.isPlaceholderAPIEnabled()) {
            // The expansion is created with the same configManager, and it is kept in a field so
            // that onDisable, the reload command, score writes and the leaderboard can reach it.
            placeholderExpansion = new ParkourPlaceholderExpansion(this, configManager);
            if (placeholderExpansion.register()) {
                getLogger().info("PlaceholderAPI integration enabled.");
            }
        }

        // Start Node.js-Backend asynchronously
        apiManager = new NodeAPIManager(this);
        // The start future may complete off the main thread, so the URL is stored and the cache
        // refresh scheduled from a main-thread task. On failure nothing changes and the config URL
        // stays in use.
        apiManager.startAPI().thenAccept(success -> {
            if (success) {
                // Set nodeApiBaseUrl after API is started successfully
                getServer().getScheduler().runTask(this, () -> {
                    nodeApiBaseUrl = apiManager.getApiBaseUrl();

                    // Delay the initial PlaceholderAPI cache invalidation
                    if (placeholderExpansion != null) {
                        getServer().getScheduler().runTaskLater(this, () -> {
                            placeholderExpansion.invalidateCache();
                            getLogger().fine("PlaceholderAPI cache initialized after API start.");
                        }, 40L); // 2 seconds delay
                    }
                });
            }
        });

        getLogger().info("Plugin loaded.");
    }

    /**
     * The config URL is the fallback. While a backend is running, its own address is kept, so a
     * reload does not point requests away from the live process.
     */
    private void loadConfigurationValues() {
        // The config URL is only the starting backend address; a successful backend start in
        // onEnable replaces it, and a reload keeps the URL of the backend that is running.
        nodeApiBaseUrl = (apiManager != null && apiManager.isRunning()) ? apiManager.getApiBaseUrl() : configManager.getParkourApiUrl();
        ResolvedBlockConfiguration resolvedBlockConfiguration = configManager.getResolvedBlockConfiguration();

        // Group mode keeps only the groups with at least one valid block, keeping duplicates
        // inside each group, and sets parkourBlockMaterials to the union of their blocks. Allowed
        // mode uses the deduplicated allowed list. The group-mode throw happens before any block
        // field changes, while the allowed-mode throw comes after useBlockGroups and the group
        // list are already reset.
        if (resolvedBlockConfiguration.mode() == BlockSelectionMode.BLOCK_GROUPS) {
            List<BlockGroup> processedBlockGroups = new ArrayList<>();
            Set<Material> allGroupMaterials = new LinkedHashSet<>();
            for (BlockGroup blockGroup : resolvedBlockConfiguration.blockGroups()) {
                List<Material> normalizedGroupMaterials = normalizeConfiguredMaterials(blockGroup.blocks(), true);
                if (normalizedGroupMaterials.isEmpty()) {
                    continue;
                }
                // The rebuilt group carries the normalized list, so group cycling and the material
                // check in onPlayerMove see the same materials, such as the solid form of a
                // concrete powder.
                processedBlockGroups.add(new BlockGroup(blockGroup.name(), normalizedGroupMaterials, blockGroup.particleSettings()));
                allGroupMaterials.addAll(normalizedGroupMaterials);
            }

            if (processedBlockGroups.isEmpty()) {
                throw new IllegalStateException("Invalid block configuration: Block Groups mode is active, but no valid group blocks remained after processing.");
            }

            useBlockGroups = true;
            availableBlockGroups = List.copyOf(processedBlockGroups);
            // parkourBlockMaterials is also the set of materials treated as parkour blocks by
            // scoring and by block clearing, so in group mode it must contain every group's
            // blocks.
            parkourBlockMaterials = new ArrayList<>(allGroupMaterials);

            getLogger().info("Loaded Block Groups mode with " + availableBlockGroups.size() + " groups: " +
                    availableBlockGroups.stream()
                            .map(group -> group.name() + " (" + group.blocks().size() + " blocks)")
                            .collect(Collectors.joining(", ")));
            getLogger().info("Resolved " + parkourBlockMaterials.size() + " unique parkour block materials from block groups.");
            return;
        }

        useBlockGroups = false;
        availableBlockGroups = Collections.emptyList();

        List<Material> configuredMaterials = normalizeConfiguredMaterials(resolvedBlockConfiguration.allowedBlocks(), false);
        if (configuredMaterials.isEmpty()) {
            throw new IllegalStateException("Invalid block configuration: Allowed Blocks mode is active, but no valid allowed blocks remained after processing.");
        }

        parkourBlockMaterials = configuredMaterials;
        getLogger().info("Loaded Allowed Blocks mode with " + parkourBlockMaterials.size() + " materials: " +
                parkourBlockMaterials.stream().map(Enum::name).collect(Collectors.joining(", ")));
    }

    /**
     * Shutdown order: stop the particle tasks, clear the placed blocks (inline, since the plugin
     * is no longer enabled), submit every positive score and wait for the results, then clear
     * state and shut down the placeholder expansion, the database and the backend. Scores go out
     * before stopApi so that the backend is still there to receive them.
     */
    @Override
    public void onDisable() {
        getLogger().info("Plugin is shutting down...");

        // 1. Cancel all running particle tasks
        List<UUID> playersWithParticleTasks = new ArrayList<>(playerParticleTasks.keySet());
        // Iterates over a copy of the keys because cancelAndRemoveParticleTask removes entries
        // from the map being walked.
        for(UUID playerId : playersWithParticleTasks) {
            cancelAndRemoveParticleTask(playerId);
        }
        playerParticleTasks.clear();

        // 2. Remove all active parkour blocks from players in progress
        List<UUID> playersToRemoveBlocksFor = new ArrayList<>(playerActiveParkourBlocks.keySet());
        for(UUID playerId : playersToRemoveBlocksFor) {
            // Passing false leaves the map entries in place; the map is cleared wholesale in step
            // 4.
            clearPlayerParkourBlocks(playerId, false);
        }

        // 3. Submit scores for all players still in a parkour game
        List<CompletableFuture<Boolean>> submissionFutures = new ArrayList<>();
        // Only positive scores are sent, matching endParkour. The name is resolved from the player
        // if still online, otherwise the Unknown form is used.
        playerScore.forEach((uuid, score) -> {
            if (score > 0) {
                submissionFutures.add(submitScore(uuid, score));
            }
        });

        // Wait for all scores to be submitted before continuing the shutdown
        if (!submissionFutures.isEmpty()) {
            try {
                // Because submitScore runs its request on the calling thread once the plugin is
                // disabled, each future here is already complete when it is added. join therefore
                // returns at once, and each request is bounded by the configured connect and read
                // timeouts.
                CompletableFuture.allOf(submissionFutures.toArray(new CompletableFuture[0])).join();
            } catch (Exception e) {
                // Error handling is already done in submitScore, so it can be ignored here
            }
        }

        // 4. Clean up data structures
        playerActiveParkourBlocks.clear();
        playerScore.clear();
        playerAssignedBlockGroups.clear();
        playerBlockGroupIndices.clear();
        playerHeightStates.clear();

        // 5. Unregister Placeholder expansion
        if (placeholderExpansion != null) {
            // cleanup runs before unregister, the same order the reload command uses.
            placeholderExpansion.cleanup();
            placeholderExpansion.unregister();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (apiManager != null) {
            apiManager.stopAPI();
        }
        getLogger().info("Plugin shut down.");
    }

    /**
     * Looking up the id first makes repeated calls do nothing. The particle task itself calls this
     * once its target is stale, so the id is removed from inside the task as well.
     */
    private void cancelAndRemoveParticleTask(UUID playerId) {
        if (playerParticleTasks.containsKey(playerId)) {
            getServer().getScheduler().cancelTask(playerParticleTasks.get(playerId));
            playerParticleTasks.remove(playerId);
        }
    }

    /**
     * The admin diagnostics test, selftest and debugph are matched before the play permission
     * check, so they need only the admin permission. Every other subcommand needs the play
     * permission first. A missing first argument, or one that matches nothing, starts a run.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the configured main command is handled, compared ignoring case. Returning false for
        // any other command lets Bukkit show its usage.
        if (!command.getName().equalsIgnoreCase(configManager.getMainCommand())) return false;

        // Console and command blocks receive the player-only message, since every branch below
        // needs a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getPlayerOnlyMessage());
            return true;
        }

        Player player = (Player) sender;

        // Use configurable admin permission for admin-only commands
        if (args.length > 0) {
            // Self-test command
            if (args[0].equalsIgnoreCase("test") || args[0].equalsIgnoreCase("selftest")) {
                if (!player.hasPermission(configManager.getAdminPermission())) {
                    player.sendMessage(configManager.getNoPermissionMessage());
                    return true;
                }

                player.sendMessage("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                player.sendMessage("§6  Parkour Plugin Integration Test");
                player.sendMessage("§6  Runs real tests!");
                player.sendMessage("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                // Test 1: Configuration
                player.sendMessage("§e[1/8] §7Testing Configuration...");
                // Reading the values inside the try turns a config error into a reported failure
                // instead of aborting the rest of the self-test.
                try {
                    int fallThreshold = configManager.getFallThreshold();
                    double minBlockDist = configManager.getMinBlockDistance();
                    String dbHost = configManager.getDatabaseHost();
                    int dbPort = configManager.getDatabasePort();

                    // Only the fall threshold and the min block distance are checked for being
                    // positive. The first failing one is reported, and the details print only when
                    // both pass.
                    if (fallThreshold <= 0) {
                        player.sendMessage("  §c✗ Fall threshold is invalid: " + fallThreshold);
                    } else if (minBlockDist <= 0) {
                        player.sendMessage("  §c✗ Min block distance is invalid: " + minBlockDist);
                    } else {
                        player.sendMessage("  §a✓ Config values are valid");
                        player.sendMessage("  §7- Fall Threshold: §f" + fallThreshold);
                        player.sendMessage("  §7- Min Block Distance: §f" + minBlockDist);
                        player.sendMessage("  §7- Database: §f" + dbHost + ":" + dbPort);
                    }
                } catch (Exception e) {
                    player.sendMessage("  §c✗ Config error: " + e.getMessage());
                }

                // Test 2: Block Spawning
                player.sendMessage("§e[2/8] §7Testing Block Spawning...");
                try {
                    // Places a real block three blocks along +x and +z at the player's feet
                    // height, replacing whatever is there, and checks it 5 ticks later. The check
                    // sets the block back to air only if it still holds the test material.
                    Location testLoc = player.getLocation().add(3, 0, 3);
                    Material testMaterial = getRandomParkourBlock();
                    testLoc.getBlock().setType(testMaterial);

                    // Check if block was set
                    getServer().getScheduler().runTaskLater(this, () -> {
                        if (testLoc.getBlock().getType() == testMaterial) {
                            player.sendMessage("  §a✓ Block spawned successfully: " + testMaterial);
                            testLoc.getBlock().setType(Material.AIR);
                        } else {
                            player.sendMessage("  §c✗ Block spawn failed");
                        }
                    }, 5L);

                    if (parkourBlockMaterials.size() > 0) {
                        player.sendMessage("  §a✓ " + parkourBlockMaterials.size() + " materials loaded");
                    } else {
                        player.sendMessage("  §c✗ No materials configured!");
                    }
                } catch (Exception e) {
                    player.sendMessage("  §c✗ Block spawn error: " + e.getMessage());
                }

                // Test 3: Coordinates
                player.sendMessage("§e[3/8] §7Testing Coordinate System...");
                try {
                    // getSpawnLocation is called only so that an exception from it fails this
                    // test; its result is discarded.
                    CoordinateManager.SpawnCoordinates coords = coordinateManager.getSpawnCoordinates();
                    coordinateManager.getSpawnLocation(player.getWorld());

                    // A Y outside 0..320 produces only a warning, not a failure.
                    if (coords.y < 0 || coords.y > 320) {
                        player.sendMessage("  §e⚠ Suspicious Y coordinate: " + coords.y);
                    } else {
                        player.sendMessage("  §a✓ Coordinates valid: " + coords.toString());
                    }

                    double areaX = configManager.getSpawnAreaMaxX() - configManager.getSpawnAreaMinX();
                    double areaY = configManager.getSpawnAreaMaxY() - configManager.getSpawnAreaMinY();
                    double areaZ = configManager.getSpawnAreaMaxZ() - configManager.getSpawnAreaMinZ();
                    // Extent on each axis is max minus min, cut to an int for display: min 0 and
                    // max 50.7 shows 50.
                    player.sendMessage("  §7- Spawn Area: §f" + (int)areaX + "x" + (int)areaY + "x" + (int)areaZ + " blocks");
                } catch (Exception e) {
                    player.sendMessage("  §c✗ Coordinate error: " + e.getMessage());
                }

                // Test 4: Node.js API Connection
                player.sendMessage("§e[4/8] §7Testing Node.js API Connection...");
                // The running check is local. The HTTP checks below run on a common-pool thread,
                // and each chat message is sent back through runTask.
                if (apiManager != null && apiManager.isRunning()) {
                    player.sendMessage("  §a✓ API process is running");
                    player.sendMessage("  §7- URL: §f" + nodeApiBaseUrl);

                    // Test actual connectivity with multiple endpoints
                    CompletableFuture.runAsync(() -> {
                        // successCount is touched only inside this one async lambda, so it needs
                        // no synchronization. It is copied into finalSuccess for the main-thread
                        // summary.
                        int successCount = 0;
                        int totalTests = 3;

                        // Test 1: Leaderboard
                        try {
                            URL url = new URL(nodeApiBaseUrl + "/leaderboard?limit=1");
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(3000);
                            con.setReadTimeout(3000);

                            int code = con.getResponseCode();
                            con.disconnect();

                            if (code == 200) {
                                successCount++;
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("  §a✓ Leaderboard endpoint works (HTTP " + code + ")"));
                            } else {
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("  §e⚠ Leaderboard returned HTTP " + code));
                            }
                        } catch (Exception e) {
                            getServer().getScheduler().runTask(this, () ->
                                    player.sendMessage("  §c✗ Leaderboard test failed: " + e.getMessage()));
                        }

                        // Test 2: Highscore endpoint
                        try {
                            URL url = new URL(nodeApiBaseUrl + "/highscore/" + player.getUniqueId());
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(3000);

                            int code = con.getResponseCode();
                            con.disconnect();

                            // A 404 counts as success here, because a player with no stored score
                            // still shows that the endpoint answers.
                            if (code == 200 || code == 404) {
                                successCount++;
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("  §a✓ Highscore endpoint works (HTTP " + code + ")"));
                            } else {
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("  §e⚠ Highscore returned HTTP " + code));
                            }
                        } catch (Exception e) {
                            getServer().getScheduler().runTask(this, () ->
                                    player.sendMessage("  §c✗ Highscore test failed: " + e.getMessage()));
                        }

                        // Test 3: Test a simple API call to check database
                        try {
                            // First, let's do a simple GET to ensure the API can talk to the database
                            Thread.sleep(500); // Small delay before next attempt

                            // Database health is judged from a 200 on a second leaderboard
                            // request. Any other code adds nothing to the count and prints no
                            // message of its own.
                            URL url = new URL(nodeApiBaseUrl + "/leaderboard?limit=5");
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(5000);

                            int code = con.getResponseCode();
                            if (code == 200) {
                                successCount++;
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("  §a✓ Database connection works"));
                            }
                            con.disconnect();
                        } catch (Exception e) {
                            getServer().getScheduler().runTask(this, () ->
                                    player.sendMessage("  §c✗ Database test failed: " + e.getMessage()));
                        }

                        // Summary
                        final int finalSuccess = successCount;
                        getServer().getScheduler().runTask(this, () -> {
                            if (finalSuccess == totalTests) {
                                player.sendMessage("  §a✓ All API tests passed (" + finalSuccess + "/" + totalTests + ")");
                            } else if (finalSuccess > 0) {
                                player.sendMessage("  §e⚠ Partial API success (" + finalSuccess + "/" + totalTests + ")");
                            } else {
                                player.sendMessage("  §c✗ All API tests failed!");
                            }
                        });
                    });
                } else {
                    player.sendMessage("  §c✗ API not running!");
                    player.sendMessage("  §7Try: /parkour restartapi");
                }

                // Test 5: PlaceholderAPI
                player.sendMessage("§e[5/8] §7Testing PlaceholderAPI Integration...");
                // The expansion is queried directly by identifier. player_name passes only when it
                // equals the player's own name; the other values are only printed.
                if (placeholderExpansion != null && configManager.isPlaceholderAPIEnabled()) {
                    String testName = placeholderExpansion.onRequest(player, "player_name");
                    if (testName != null && testName.equals(player.getName())) {
                        player.sendMessage("  §a✓ PlaceholderAPI working correctly");
                        player.sendMessage("  §7- player_name: §f" + testName);
                    } else {
                        player.sendMessage("  §e⚠ player_name test failed (got: " + testName + ")");
                    }

                    String testScore = placeholderExpansion.onRequest(player, "player_score");
                    player.sendMessage("  §7- player_score: §f" + testScore);

                    String testTop = placeholderExpansion.onRequest(player, "top_1_name");
                    player.sendMessage("  §7- top_1_name: §f" + (testTop != null ? testTop : "N/A"));

                    // Test leaderboard placeholder
                    String testLb = placeholderExpansion.onRequest(player, "leaderboard_3");
                    // A null or empty leaderboard result prints nothing for this check.
                    if (testLb != null && testLb.length() > 0) {
                        player.sendMessage("  §a✓ Leaderboard placeholder works");
                    }
                } else {
                    player.sendMessage("  §e⚠ PlaceholderAPI not enabled or not found");
                }

                // Test 6: Database Write Operations
                player.sendMessage("§e[6/8] §7Testing Database Write Operations...");
                // A fixed test UUID and name are written and then removed, in this order: delete
                // any leftover entry (404 counts as done), submit score 1 without a cache refresh,
                // read it back, and delete again with a cache refresh. Each stage runs on the main
                // thread through the runTask executor.
                UUID testUUID = UUID.fromString("00000000-0000-0000-0000-000000000001");
                int testScore = 1;
                String testPlayerName = "ParkourSelftest";

                // A failed pre-cleanup only warns; the write is still attempted.
                deleteScore(testUUID, false).thenAcceptAsync(preCleanupSuccess -> {
                    if (!preCleanupSuccess) {
                        player.sendMessage("  §e⚠ Previous selftest entry could not be cleaned before write");
                    }

                    submitScore(testUUID, testScore, testPlayerName, false).thenAcceptAsync(success -> {
                        if (success) {
                            player.sendMessage("  §a✓ Database write successful (temporary test user: " + testPlayerName + ")");

                            // Verify the write
                            getPlayerHighScore(testUUID).thenAcceptAsync(readScore -> {
                                // getPlayerHighScore gives -1 on errors and 0 when no entry
                                // exists, so either result shows here as a mismatch against 1.
                                if (readScore == testScore) {
                                    player.sendMessage("  §a✓ Database read matches write!");
                                } else {
                                    player.sendMessage("  §e⚠ Read score mismatch (expected " + testScore + ", got " + readScore + ")");
                                }

                                // The final delete runs whether or not the read matched, so a
                                // mismatch still removes the test entry.
                                deleteScore(testUUID, true).thenAcceptAsync(deleteSuccess -> {
                                    if (deleteSuccess) {
                                        player.sendMessage("  §a✓ Temporary selftest user was deleted again");
                                    } else {
                                        player.sendMessage("  §e⚠ Temporary selftest user could not be deleted automatically");
                                    }
                                }, runnable -> getServer().getScheduler().runTask(this, runnable));
                            }, runnable -> getServer().getScheduler().runTask(this, runnable));
                        } else {
                            player.sendMessage("  §c✗ Database write failed");
                        }
                    }, runnable -> getServer().getScheduler().runTask(this, runnable));
                }, runnable -> getServer().getScheduler().runTask(this, runnable));

                // Test 7: Game Mechanics
                player.sendMessage("§e[7/8] §7Testing Gameplay Mechanics...");
                try {
                    // Test particle system
                    Location testParticleLoc = player.getLocation().add(0, 2, 0);
                    // Uses the global particle type and count from config, not a block group's
                    // settings.
                    player.spawnParticle(configManager.getParticleType(), testParticleLoc, configManager.getParticleCount());
                    player.sendMessage("  §a✓ Particle system working");

                    // Test sound system
                    player.playSound(player.getLocation(), configManager.getBlockHitSound(),
                            configManager.getBlockHitVolume(), configManager.getBlockHitPitch());
                    player.sendMessage("  §a✓ Sound system working");

                    // Test configuration values
                    player.sendMessage("  §7- Fall Threshold: §f" + configManager.getFallThreshold() + " blocks");
                    player.sendMessage("  §7- Min Y Level: §f" + configManager.getMinYLevel());
                    player.sendMessage("  §7- Collision Radius: §f" + configManager.getCollisionRadius());
                } catch (Exception e) {
                    player.sendMessage("  §c✗ Gameplay test error: " + e.getMessage());
                }

                // Test 8: Performance Check
                player.sendMessage("§e[8/8] §7Testing Performance...");
                // startTime is taken on the main thread before the async task is submitted, so the
                // measured time covers the wait for a pool thread as well as the 100 picks.
                long startTime = System.currentTimeMillis();
                CompletableFuture.runAsync(() -> {
                    // Simulate some work
                    int iterations = 100;
                    for (int i = 0; i < iterations; i++) {
                        Material testMat = getRandomParkourBlock();
                        if (testMat == null) break;
                    }
                    long duration = System.currentTimeMillis() - startTime;

                    getServer().getScheduler().runTask(this, () -> {
                        // Under 100 ms rates excellent, under 500 ms acceptable, and anything else
                        // poor.
                        if (duration < 100) {
                            player.sendMessage("  §a✓ Performance excellent (" + duration + "ms for " + iterations + " ops)");
                        } else if (duration < 500) {
                            player.sendMessage("  §e⚠ Performance acceptable (" + duration + "ms)");
                        } else {
                            player.sendMessage("  §c✗ Performance poor (" + duration + "ms)");
                        }
                    });
                });

                // Final summary
                getServer().getScheduler().runTaskLater(this, () -> {
                    player.sendMessage("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    player.sendMessage("§a  Integration Test Complete!");
                    player.sendMessage("§7  Check results above for any issues");
                    player.sendMessage("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                }, 100L);

                // Returns at once. The async checks report as they finish, and the closing banner
                // follows 100 ticks (about 5 seconds) later; that delay is not tied to the checks
                // finishing.
                return true;
            }

            // Debug PlaceholderAPI command
            if (args[0].equalsIgnoreCase("debugph")) {
                if (!player.hasPermission(configManager.getAdminPermission())) {
                    player.sendMessage(configManager.getNoPermissionMessage());
                    return true;
                }

                player.sendMessage("§6═══ PlaceholderAPI Debug ═══");

                if (placeholderExpansion == null) {
                    player.sendMessage("§c✗ PlaceholderAPI Expansion not loaded!");
                    return true;
                }

                player.sendMessage("§7Testing placeholders:");

                String testName = placeholderExpansion.onRequest(player, "player_name");
                player.sendMessage("§7- player_name: §f" + testName);

                String testScore = placeholderExpansion.onRequest(player, "player_score");
                player.sendMessage("§7- player_score: §f" + testScore);

                String testTop1Name = placeholderExpansion.onRequest(player, "top_1_name");
                player.sendMessage("§7- top_1_name: §f" + testTop1Name);

                String testTop1Score = placeholderExpansion.onRequest(player, "top_1_score");
                player.sendMessage("§7- top_1_score: §f" + testTop1Score);

                String uuidString = player.getUniqueId().toString();
                player.sendMessage("§7Your UUID: §f" + uuidString);

                // The player_score_ form with the player's own UUID appended, to compare with the
                // plain player_score result above.
                String testUuidScore = placeholderExpansion.onRequest(player, "player_score_" + uuidString);
                player.sendMessage("§7- player_score_{uuid}: §f" + testUuidScore);

                player.sendMessage("§eTesting API directly...");

                // The continuation runs on an async task and sends the message through runTask. A
                // negative score means the request failed, and 0 means no stored entry.
                getPlayerHighScore(player.getUniqueId()).thenAcceptAsync(apiScore -> {
                    getServer().getScheduler().runTask(this, () -> {
                        player.sendMessage("§7- API returned score: §f" + apiScore);
                        if (apiScore < 0) {
                            player.sendMessage("§c  (API Error - might not be ready)");
                        } else if (apiScore == 0) {
                            player.sendMessage("§7  (No score in database)");
                        }
                    });
                }, runnable -> getServer().getScheduler().runTaskAsynchronously(this, runnable));

                player.sendMessage("§eRefreshing cache...");
                // Invalidation is not synchronized with the API request above; the second reading
                // comes 60 ticks (3 seconds) later.
                placeholderExpansion.invalidateCache();

                getServer().getScheduler().runTaskLater(this, () -> {
                    player.sendMessage("§aCache refreshed! Test again:");
                    String newTop1Name = placeholderExpansion.onRequest(player, "top_1_name");
                    player.sendMessage("§7- top_1_name: §f" + newTop1Name);

                    String newTop1Score = placeholderExpansion.onRequest(player, "top_1_score");
                    player.sendMessage("§7- top_1_score: §f" + newTop1Score);
                }, 60L);

                return true;
            }
        }

        // Everything below, including apistatus, restartapi and both reload commands, needs the
        // play permission first. The admin subcommands then check the admin permission as well.
        if (!player.hasPermission(configManager.getPlayPermission())) {
            player.sendMessage(configManager.getNoPermissionMessage());
            return true;
        }

        if (args.length > 0) {
            // Configured names are tried in this order, so a configured name equal to an earlier
            // one, or to test, selftest or debugph, always takes the earlier branch.
            if (args[0].equalsIgnoreCase(configManager.getTopCommand())) {
                displayLeaderboard(player); return true;
            } else if (args[0].equalsIgnoreCase(configManager.getQuitCommand())) {
                // Quitting passes voluntarily as false, so the player is teleported to spawn and
                // shown the title just as after a fall, and the score is submitted after the
                // best-score lookup.
                if (playerScore.containsKey(player.getUniqueId())) endParkour(player, false, configManager.getQuitReason());
                else player.sendMessage(configManager.getNotInGameMessage());
                return true;
            } else if (args[0].equalsIgnoreCase(configManager.getMyBestCommand())) {
                displayPlayerBest(player);
                return true;
            } else if (args[0].equalsIgnoreCase("apistatus")) {
                if (player.hasPermission(configManager.getAdminPermission())) {
                    if (apiManager != null && apiManager.isRunning()) {
                        player.sendMessage("§a✓ Backend is running");
                        player.sendMessage("§7Endpoint: " + apiManager.getApiBaseUrl());

                        // Test real HTTP
                        CompletableFuture.runAsync(() -> {
                            try {
                                // Uses apiManager's own address, and the request sets only a
                                // connect timeout; the result is sent back through runTask.
                                URL url = new URL(apiManager.getApiBaseUrl() + "/leaderboard");
                                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                con.setRequestMethod("GET");
                                con.setConnectTimeout(3000);
                                int code = con.getResponseCode();
                                con.disconnect();

                                getServer().getScheduler().runTask(this, () -> {
                                    if (code == 200) {
                                        player.sendMessage("§a✓ Backend reachable (HTTP " + code + ")");
                                    } else {
                                        player.sendMessage("§e⚠ Backend responded with HTTP " + code);
                                    }
                                });
                            } catch (Exception e) {
                                getServer().getScheduler().runTask(this, () ->
                                        player.sendMessage("§c✗ Backend not reachable: " + e.getMessage())
                                );
                            }
                        });
                    } else {
                        player.sendMessage("§c✗ Backend is not running!");
                        player.sendMessage("§7Highscores work only locally");
                    }
                } else {
                    player.sendMessage(configManager.getNoPermissionMessage());
                }
                return true;
            } else if (args[0].equalsIgnoreCase("restartapi")) {
                if (player.hasPermission(configManager.getAdminPermission())) {
                    player.sendMessage("§eRestarting backend...");
                    // The old backend is stopped before the new manager starts. nodeApiBaseUrl
                    // changes only on success, so after a failed start it still holds the previous
                    // URL.
                    if (apiManager != null) {
                        apiManager.stopAPI();
                    }
                    apiManager = new NodeAPIManager(this);
                    apiManager.startAPI().thenAccept(success -> {
                        getServer().getScheduler().runTask(this, () -> {
                            if (success) {
                                nodeApiBaseUrl = apiManager.getApiBaseUrl();
                                player.sendMessage("§a✓ Backend restarted successfully!");
                            } else {
                                player.sendMessage("§c✗ Backend could not be started!");
                                player.sendMessage("§7Make sure Node.js is installed");
                            }
                        });
                    });
                } else {
                    player.sendMessage(configManager.getNoPermissionMessage());
                }
                return true;
            } else if (args[0].equalsIgnoreCase(configManager.getReloadCoordsCommand())) {
                if (player.hasPermission(configManager.getAdminPermission())) {
                    player.sendMessage(configManager.getCoordsReloading());
                    // A failed reload is only logged. The coordinate refresh below runs anyway,
                    // with whatever settings CoordinateManager holds.
                    try {
                        configManager.reloadConfig();
                        coordinateManager.reloadSettingsFromConfig();
                    } catch (Exception e) {
                        getLogger().warning("Error reloading config before coordinate refresh: " + e.getMessage());
                    }
                    // refreshCoordinates completes off the main thread, so the reply is sent from
                    // a runTask.
                    coordinateManager.refreshCoordinates().thenAccept(success -> {
                        getServer().getScheduler().runTask(this, () -> {
                            if (success) {
                                CoordinateManager.SpawnCoordinates coords = coordinateManager.getSpawnCoordinates();
                                player.sendMessage(configManager.getCoordsUpdated(coords.toString()));
                            } else {
                                player.sendMessage(configManager.getCoordsError());
                            }
                        });
                    });
                } else {
                    player.sendMessage(configManager.getNoPermissionMessage());
                }
                return true;
            } else if (args[0].equalsIgnoreCase(configManager.getReloadCommand())) {
                // Reloads the config, rebuilds the block settings, replaces the CoordinateManager
                // and re-registers the placeholder expansion. An exception from any step, such as
                // an invalid block config thrown by loadConfigurationValues, skips the remaining
                // steps and reports the config error. Runs already in progress keep their blocks,
                // score and group.
                if (player.hasPermission(configManager.getAdminPermission())) {
                    player.sendMessage(configManager.getConfigReloading());

                    try {
                        configManager.reloadConfig();
                        loadConfigurationValues();
                        coordinateManager = new CoordinateManager(this, configManager);

                        // The expansion is rebuilt only when the placeholder plugin is present;
                        // otherwise the existing reference is left as it is.
                        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
                            if (placeholderExpansion != null) {
                                placeholderExpansion.cleanup();
                                placeholderExpansion.unregister();
                                placeholderExpansion = null;
                            }

                            if (configManager.isPlaceholderAPIEnabled()) {
                                placeholderExpansion = new ParkourPlaceholderExpansion(this, configManager);
                                if (placeholderExpansion.register()) {
                                    getLogger().info("PlaceholderAPI integration reloaded after config reload!");
                                } else {
                                    getLogger().warning("PlaceholderAPI integration could not be registered after config reload!");
                                }
                            } else {
                                getLogger().info("PlaceholderAPI integration is disabled after config reload.");
                            }
                        }

                        player.sendMessage(configManager.getConfigReloaded());
                        getLogger().info("Configuration reloaded by " + player.getName());
                    } catch (Exception e) {
                        player.sendMessage(configManager.getConfigError());
                        getLogger().severe("Error reloading configuration: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    player.sendMessage(configManager.getNoPermissionMessage());
                }
                return true;
            }
        }
        // Reached with no arguments, or with a first argument that matched none of the subcommands
        // above.
        startParkour(player);
        return true;
    }

    /**
     * Suggests only for the first argument: the three configured public names, plus the admin
     * names when the sender has the admin permission, filtered by a case-insensitive prefix.
     * Example: an admin typing "RE" gets restartapi and any configured reload name starting with
     * "re".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase(configManager.getMainCommand()) && args.length == 1) {
            List<String> completions = new ArrayList<>();

            // Public commands
            completions.addAll(Arrays.asList(
                    configManager.getTopCommand(),
                    configManager.getQuitCommand(),
                    configManager.getMyBestCommand()
            ));

            // Admin commands
            if (sender.hasPermission(configManager.getAdminPermission())) {
                completions.add(configManager.getReloadCoordsCommand());
                completions.add(configManager.getReloadCommand());
                completions.add("apistatus");
                completions.add("restartapi");
                completions.add("test"); // Self-test command
                completions.add("selftest"); // Alias for test
                completions.add("debugph");
            }

            // Filter completions based on current input
            String currentArg = args[0].toLowerCase();
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(currentArg))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Sets up a run. It refuses if a score entry exists, assigns a block group or drops old group
     * data, picks a random point in the spawn area and clears a room there. It then places the
     * starting platform under that point, teleports the player onto it, seeds the landing and
     * height state with score 0, and spawns the first target from the platform.
     */
    private void startParkour(Player player) {
        if (playerScore.containsKey(player.getUniqueId())) {
            player.sendMessage(configManager.getAlreadyInGameMessage());
            return;
        }

        UUID playerId = player.getUniqueId();
        // Created first, because the platform placement below appends to it.
        playerActiveParkourBlocks.put(playerId, new ArrayList<>());
        if (useBlockGroups) {
            BlockGroup assignedGroup = assignRandomBlockGroup(playerId);
            if (assignedGroup != null) {
                getLogger().fine("Assigned block group '" + assignedGroup.name() + "' to " + player.getName() + ".");
            }
        } else {
            // In allowed mode, group data left over from an earlier run is removed, so nothing
            // cycles a stale group.
            playerAssignedBlockGroups.remove(playerId);
            playerBlockGroupIndices.remove(playerId);
        }

        // Pick a random start location inside the configured spawn area
        Location parkourStartLocation;
        {
            // Get the spawn area from the config
            double minX = configManager.getSpawnAreaMinX();
            double maxX = configManager.getSpawnAreaMaxX();
            double minY = configManager.getSpawnAreaMinY();
            double maxY = configManager.getSpawnAreaMaxY();
            double minZ = configManager.getSpawnAreaMinZ();
            double maxZ = configManager.getSpawnAreaMaxZ();

            World world = player.getWorld();

            // Ensure world is not null
            if (world == null) {
                player.sendMessage(configManager.getNoPermissionMessage());
                getLogger().warning("Cannot start parkour: Player world is null for " + player.getName());
                return;
            }

            // Calculate random position within the spawn area
            double randomX = minX + (random.nextDouble() * (maxX - minX));
            double randomY = minY + (random.nextDouble() * (maxY - minY));
            double randomZ = minZ + (random.nextDouble() * (maxZ - minZ));

            parkourStartLocation = new Location(world, randomX, randomY, randomZ);
        }

        // Clears a column three blocks wide, three deep and three tall: x and z from -1 to 1
        // around the start, and y from 0 up to 2. Whatever was there becomes air, so the player
        // has room to stand.
        for (int y = 0; y < 3; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            parkourStartLocation.clone().add(x, y, z).getBlock().setType(Material.AIR);

        // Going 1 below the start and flooring to a block: a start Y of 100.4 gives 99.4, so the
        // platform is block 99 and the player stands at Y 100, the floor of the cleared room.
        Location initialPlatformBlockLocation = parkourStartLocation.clone().subtract(0, 1, 0).getBlock().getLocation();
        // Goes through getNextParkourBlock, so in group mode the platform takes the group's first
        // block and the first target takes the second.
        initialPlatformBlockLocation.getBlock().setType(getNextParkourBlock(playerId));

        // This makes the platform index 0 of the list, which onPlayerMove treats as the start
        // block.
        playerActiveParkourBlocks.get(playerId).add(initialPlatformBlockLocation);

        // The centre of the block's top face: +0.5 on x and z, and +1 on y.
        Location exactTeleportLocation = initialPlatformBlockLocation.clone().add(0.5, 1.0, 0.5);
        player.teleport(exactTeleportLocation);

        playerLastSuccessfullyLandedBlock.put(playerId, initialPlatformBlockLocation);
        // Cleared so the first landing has no block to remove and no spacing rule against an older
        // block.
        playerSecondLastSuccessfullyLandedBlock.remove(playerId);
        playerHeightStates.put(playerId, heightBalancer.initialState(initialPlatformBlockLocation.getBlockY()));
        // Set after all other state, so a player counts as in a game only once the platform and
        // landing record exist.
        playerScore.put(playerId, 0);

        player.sendMessage(configManager.getGameStartedMessage());
        // The best-score lookup is async, and spawning the first target below does not wait for
        // it.
        displayPlayerBest(player);
        spawnNextTargetBlock(player, initialPlatformBlockLocation);
    }

    /**
     * A score above 0 shows the best, 0 says there is none yet, and a negative value (a failed
     * request) triggers one retry after 60 ticks (3 seconds) before an error message. Results
     * return through runTask, and each message is sent only while the player is online.
     */
    private void displayPlayerBest(Player player) {
        getPlayerHighScore(player.getUniqueId()).thenAcceptAsync(highScore -> {
            if (player.isOnline()) {
                if (highScore > 0) {
                    player.sendMessage(configManager.getCurrentBestMessage(highScore));
                } else if (highScore == 0) {
                    player.sendMessage("§7You haven't set a highscore yet!");
                } else {
                    getLogger().fine("Could not load highscore for " + player.getName() + " (API might not be ready yet), retrying...");
                    player.sendMessage("§7Loading your highscore...");
                    getServer().getScheduler().runTaskLater(this, () -> {
                        getPlayerHighScore(player.getUniqueId()).thenAcceptAsync(retryScore -> {
                            if (player.isOnline()) {
                                if (retryScore > 0) {
                                    player.sendMessage(configManager.getCurrentBestMessage(retryScore));
                                } else if (retryScore == 0) {
                                    player.sendMessage("§7You haven't set a highscore yet!");
                                } else {
                                    getLogger().fine("Still could not load highscore for " + player.getName());
                                    player.sendMessage("§cCouldn't load highscore. The database may not be ready yet.");
                                }
                            }
                        }, runnable -> getServer().getScheduler().runTask(this, runnable));
                    }, 60L);
                }
            }
        }, runnable -> getServer().getScheduler().runTask(this, runnable));
    }

    /**
     * Removal runs on the next server tick over a copy, because the caller may change or remove
     * the list right after; during onDisable, when the plugin can schedule nothing, it runs at
     * once. Only blocks still holding a parkour material are set to air, so a block replaced
     * since placement is left alone.
     */
    private void clearPlayerParkourBlocks(UUID playerId, boolean removePlayerFromMap) {
        List<Location> blocksToClear = playerActiveParkourBlocks.get(playerId);
        if (blocksToClear != null) {
            List<Location> blocksCopy = new ArrayList<>(blocksToClear);
            Runnable removal = () -> {
                for (Location loc : blocksCopy) {
                    if (parkourBlockMaterials.contains(loc.getBlock().getType())) loc.getBlock().setType(Material.AIR);
                }
            };
            if (isEnabled()) getServer().getScheduler().runTask(this, removal);
            else removal.run();
            // With removePlayerFromMap false, as in onDisable, the entry stays until the map is
            // cleared as a whole.
            if (removePlayerFromMap) playerActiveParkourBlocks.remove(playerId);
        }
    }

    /**
     * Does nothing unless the player has a score or a target, so a second call for the same
     * player, such as a quit right after a fall, returns early. Particles stop and the blocks are
     * cleared first. Then either the non-voluntary path runs (teleport, best-score lookup, title,
     * later submit) or the voluntary path (message and immediate submit), and all per-player maps
     * are cleared at the end.
     */
    private void endParkour(Player player, boolean voluntarily, String chatMessageReason) {
        UUID playerId = player.getUniqueId();
        if (!playerScore.containsKey(playerId) && !playerTargetBlock.containsKey(playerId)) return;
        cancelAndRemoveParticleTask(playerId);
        // Read before any map is cleared; it defaults to 0 if only a target was set.
        int finalScore = playerScore.getOrDefault(playerId, 0);
        clearPlayerParkourBlocks(playerId, true);

        if (!voluntarily) {
            // The teleport happens before the async lookup. Resetting the fall distance means the
            // fall just taken is not counted as damage after the teleport.
            Location spawnLocation = coordinateManager.getSpawnLocation(player.getWorld());
            player.teleport(spawnLocation);
            player.setFallDistance(0F);

            getPlayerHighScore(playerId).thenAcceptAsync(highScore -> {
                if (player.isOnline()) {
                    String titleText = configManager.getFellTitle();
                    // The shown best is the larger of the stored best and this run, since this run
                    // is not submitted yet: a stored best of 12 and a run of 15 shows 15. If the
                    // lookup failed (negative), the subtitle and message without a best are used
                    // instead.
                    int displayedBest = Math.max(highScore, finalScore);
                    String subtitleText = (highScore >= 0) ?
                            configManager.getFellSubtitleWithBest(displayedBest, finalScore) :
                            configManager.getFellSubtitleNoBest(finalScore);
                    player.sendTitle(
                            titleText,
                            subtitleText,
                            configManager.getTitleFadeIn(),
                            configManager.getTitleStay(),
                            configManager.getTitleFadeOut()
                    );
                    player.sendMessage(chatMessageReason + " " + configManager.getFinalScoreMessage(finalScore));
                    if (highScore >= 0) {
                        player.sendMessage(configManager.getCurrentBestMessage(displayedBest));
                    } else {
                        player.sendMessage(configManager.getCurrentBestErrorMessage());
                    }
                    if (finalScore <= 0) {
                        player.sendMessage(configManager.getScoreNotSubmittedMessage());
                    }
                }
                // A player who disconnected is offline by now, so the score is sent outside the
                // online check, under the name captured with the player.
                if (finalScore > 0) {
                    submitScore(playerId, finalScore, player.getName(), true);
                }
            }, runnable -> getServer().getScheduler().runTask(this, runnable));

        } else {
            player.sendMessage(chatMessageReason + " " + configManager.getFinalScoreMessage(finalScore));
            // The voluntary path submits right away with the player's current name and reports the
            // outcome through submitScoreAndNotify.
            if (finalScore > 0) submitScoreAndNotify(player, finalScore);
            else player.sendMessage(configManager.getScoreNotSubmittedMessage());
        }
        // These removals run right after the async calls start. The callbacks use only the
        // captured finalScore, playerId and player, not these maps.
        playerScore.remove(playerId);
        playerTargetBlock.remove(playerId);
        playerLastSuccessfullyLandedBlock.remove(playerId);
        playerSecondLastSuccessfullyLandedBlock.remove(playerId);
        playerAssignedBlockGroups.remove(playerId);
        playerBlockGroupIndices.remove(playerId);
        playerHeightStates.remove(playerId);
    }

    /**
     * The name is resolved inside the request from the online player. The result is reported only
     * if the player is still online when it arrives.
     */
    private void submitScoreAndNotify(Player player, int score) {
        submitScore(player.getUniqueId(), score).thenAcceptAsync(success -> {
            if (player.isOnline()) {
                if (success) player.sendMessage(configManager.getScoreSubmittedMessage());
                else player.sendMessage(configManager.getScoreSubmitErrorMessage());
            }
        }, runnable -> getServer().getScheduler().runTask(this, runnable));
    }

    /**
     * Fires on every move of every player and returns at once for players without a target. When
     * the player is on the ground in the target's world, the landing check runs. In every other
     * case, including being airborne or in another world, the fall rules run instead.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        if (!playerTargetBlock.containsKey(playerId)) return;

        Location targetBlockLocation = playerTargetBlock.get(playerId);
        Location playerLocation = player.getLocation();
        World playerWorld = playerLocation.getWorld();
        World targetWorld = (targetBlockLocation != null) ? targetBlockLocation.getWorld() : null;

        // Ensure both worlds are valid and the same before distance calculations across dimensions.
        if (player.isOnGround() && targetBlockLocation != null && playerWorld != null && targetWorld != null && playerWorld.equals(targetWorld)) {
            // Horizontal distance from the player to the centre of the target block. Example: a
            // player at x 10.3, z 5.9 with the target at 10, 5 gives dx -0.2 and dz 0.4, so about
            // 0.45.
            double distance = Math.sqrt(Math.pow(playerLocation.getX() - (targetBlockLocation.getX() + 0.5), 2) + Math.pow(playerLocation.getZ() - (targetBlockLocation.getZ() + 0.5), 2));
            // Measured against the target's block Y, so a player standing on top (feet at block Y
            // + 1) has a difference of 1; the configured Y tolerance must allow that for landings
            // to count.
            double yDifference = Math.abs(playerLocation.getY() - targetBlockLocation.getY());
            if (distance <= configManager.getCollisionRadius() && yDifference <= configManager.getYTolerance()) {
                // Only the material under the feet is checked, not that it is the target itself;
                // the radius and Y checks above tie it to the target's position.
                Location blockUnderPlayer = playerLocation.clone().subtract(0, 1, 0).getBlock().getLocation();
                Material blockType = blockUnderPlayer.getBlock().getType();
                if (parkourBlockMaterials.contains(blockType)) {
                    player.playSound(player.getLocation(), configManager.getBlockHitSound(), configManager.getBlockHitVolume(), configManager.getBlockHitPitch());
                    // One point per landing. Spawning a new target moves playerTargetBlock on
                    // right after, so later move events on the same block no longer match the
                    // target.
                    playerScore.put(playerId, playerScore.getOrDefault(playerId, 0) + 1);
                    player.sendActionBar(configManager.getActionBarMessage(playerScore.get(playerId)));

                    // Removes the block from two landings back. The start block, at index 0, stays
                    // while the score is 1 or less, and nothing is removed unless more than one
                    // block remains. Example: start S, then targets A and B. Landing on A finds no
                    // second-last block; landing on B finds S with score 2, so S is removed.
                    Location blockToRemove = playerSecondLastSuccessfullyLandedBlock.get(playerId);
                    List<Location> activeBlocks = playerActiveParkourBlocks.get(playerId);
                    if (blockToRemove != null && activeBlocks != null && activeBlocks.contains(blockToRemove)) {
                        boolean isStartBlock = activeBlocks.indexOf(blockToRemove) == 0;
                        if (!isStartBlock || (isStartBlock && playerScore.getOrDefault(playerId, 0) > 1)) {
                            if (activeBlocks.size() > 1) {
                                // Set to air directly, on the main thread where move events run,
                                // instead of through clearPlayerParkourBlocks.
                                blockToRemove.getBlock().setType(Material.AIR);
                                activeBlocks.remove(blockToRemove);
                            }
                        }
                    }
                    // The landing history shifts before the next target is chosen: last becomes
                    // second-last and the target becomes last, so the spacing check and the next
                    // removal see the new order.
                    playerSecondLastSuccessfullyLandedBlock.put(playerId, playerLastSuccessfullyLandedBlock.get(playerId));
                    playerLastSuccessfullyLandedBlock.put(playerId, targetBlockLocation);
                    spawnNextTargetBlock(player, targetBlockLocation);
                }
            }
        } else {
            // The fall rules apply only once a landing record exists, which startParkour sets with
            // the platform.
            Location lastLanded = playerLastSuccessfullyLandedBlock.get(playerId);
            int fallThreshold = configManager.getFallThreshold();
            int minYLevel = configManager.getMinYLevel();

            if (lastLanded != null) {
                // Dropping below the minimum Y ends the run however short the fall.
                if (player.getLocation().getY() < minYLevel) {
                    getLogger().fine("Player " + player.getName() + " dropped below min Y-level " + minYLevel);
                    endParkour(player, false, configManager.getFellReason());
                    return;
                }
                // Measured from the last landed block's Y. With that block at Y 100 and a
                // threshold of 10, the run ends once the player is below Y 90, which is more than
                // 11 blocks below where they stood.
                double fallDistance = lastLanded.getY() - player.getLocation().getY();
                if (fallDistance > fallThreshold) {
                    getLogger().fine("Player " + player.getName() + " fell " + String.format("%.1f", fallDistance) + " blocks (threshold: " + fallThreshold + ")");
                    endParkour(player, false, configManager.getFellReason());
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Either entry is enough. The run ends on the non-voluntary path, and endParkour submits
        // the score under the name captured before the player went offline.
        if (playerScore.containsKey(event.getPlayer().getUniqueId()) || playerTargetBlock.containsKey(event.getPlayer().getUniqueId())) {
            endParkour(event.getPlayer(), false, configManager.getDisconnectReason());
        }
    }

    /**
     * Chooses and places the next target relative to the block just landed on. The outer loop
     * tries up to maxPlacementAttempts spots. Each spot comes from the inner loop, which draws
     * random offsets within spawnRange and filters them by the distance limits, falling back to a
     * forced spot at minBlockDistance. A spot must lie within the Y limits, keep its distance from
     * the second-last block and have free space; if none is found, the run ends with the no-space
     * reason.
     */
    private void spawnNextTargetBlock(Player player, Location blockPlayerJustLandedOn) {
        UUID playerId = player.getUniqueId();
        // The old target's particles stop first, including when the run ends below for lack of
        // space.
        cancelAndRemoveParticleTask(playerId);
        // computeIfAbsent seeds a height state from the landed block's Y for a run that has none,
        // such as one that was already running before a reload.
        ParkourHeightBalancer.State currentHeightState = playerHeightStates.computeIfAbsent(
                playerId,
                ignored -> heightBalancer.initialState(blockPlayerJustLandedOn.getBlockY())
        );

        Location nextTargetLocation = null;
        int selectedYOffset = 0;
        int attemptsToFindClearSpot = 0;
        // With a value of 0 or less, the outer loop still tries once, then stops after that first
        // failure.
        final int maxAttemptsForClearSpot = configManager.getMaxPlacementAttempts();

        while (true) { // Loop to find a suitable future block position
            int xOffset = 0, zOffset = 0, yOffset = 0;
            int offsetGenerationAttempts = 0;
            final int maxOffsetGenerationAttempts = configManager.getMaxOffsetAttempts();
            boolean validOffsetsGenerated = false;

            // Generate offsets until they meet distance criteria (at least one attempt)
            int spawnRange = configManager.getSpawnRange(); // Get the spawn range from config
            do {
                // nextInt(2r + 1) - r gives an offset from -r to r inclusive: with spawnRange 4,
                // nextInt(9) yields 0..8, so the offset is -4..4.
                xOffset = random.nextInt(spawnRange * 2 + 1) - spawnRange;
                zOffset = random.nextInt(spawnRange * 2 + 1) - spawnRange;
                // Drawn on every attempt from the current state, the landed block's Y and the
                // allowed Y range, even when the x/z draw is rejected afterwards.
                yOffset = heightBalancer.chooseYOffset(
                        random,
                        currentHeightState,
                        blockPlayerJustLandedOn.getBlockY(),
                        configManager.getMinYLevel(),
                        MAX_SPAWN_Y_LEVEL
                );

                // Squared values avoid a square root. Example: offsets 3 and 4 give 25, which
                // passes a minimum of 4 (16) and fails a maximum of 4 (16).
                int horizontalDistanceSquared = xOffset * xOffset + zOffset * zOffset;

                // Use configured minimum block distance
                if (horizontalDistanceSquared < configManager.getMinBlockDistance() * configManager.getMinBlockDistance()) {
                    offsetGenerationAttempts++;
                    continue;
                }

                // Max Horizontal Distance Check (use config value)
                int maxHorizontalDist = configManager.getMaxHorizontalDistance(); // Configurable max horizontal distance
                // For a jump that changes height, the max vertical distance setting caps the
                // horizontal spread; for a level jump, the max horizontal distance does.
                if (yOffset != 0 && horizontalDistanceSquared > configManager.getMaxVerticalDistance() * configManager.getMaxVerticalDistance()) { // using configurable max vertical distance
                    offsetGenerationAttempts++;
                    continue;
                }
                if (yOffset == 0 && horizontalDistanceSquared > maxHorizontalDist * maxHorizontalDist) {
                    offsetGenerationAttempts++;
                    continue;
                }

                validOffsetsGenerated = true;
                break; // Offsets found
            } while (offsetGenerationAttempts < maxOffsetGenerationAttempts);

            // If no valid offsets were found within maxOffsetGenerationAttempts,
            // force a slightly randomized position at a safe distance from the current block.
            if (!validOffsetsGenerated) {
                // The forced spot lies on a circle of radius minBlockDistance at a random angle,
                // rounded to whole blocks, at the same height. Example: a distance of 3 at angle 0
                // gives x 3, z 0; at 45 degrees both become round(2.12) = 2, about 2.83 away.
                double angle = random.nextDouble() * 2 * Math.PI;

                // Use the absolute minimum distance from config
                xOffset = (int) Math.round(configManager.getMinBlockDistance() * Math.cos(angle));
                zOffset = (int) Math.round(configManager.getMinBlockDistance() * Math.sin(angle));
                yOffset = 0; // Always Y=0 for this forced, safe placement
            }

            // The landed location comes from getBlock().getLocation(), so it is block-aligned, and
            // so is every spot offset from it.
            Location potentialLocation = blockPlayerJustLandedOn.clone().add(xOffset, yOffset, zOffset);

            // NoCollide Check
            boolean validDistanceFromSecondLast = true;
            Location secondLastBlock = playerSecondLastSuccessfullyLandedBlock.get(playerId);
            if (secondLastBlock != null) {
                // Both points are block corners, so this equals the distance between the two block
                // centres.
                double distanceToSecondLast = Math.sqrt(Math.pow(potentialLocation.getX() - secondLastBlock.getX(), 2) + Math.pow(potentialLocation.getZ() - secondLastBlock.getZ(), 2));
                // apply the same minBlockDistance rule.
                if (distanceToSecondLast < configManager.getMinBlockDistance()) {
                    validDistanceFromSecondLast = false;
                }
            }

            // A spot is accepted only when its Y lies within [minYLevel, 310], it is far enough
            // from the second-last block, and the target and the two blocks above it are free.
            if (potentialLocation.getBlockY() >= configManager.getMinYLevel() &&
                    potentialLocation.getBlockY() <= MAX_SPAWN_Y_LEVEL &&
                    validDistanceFromSecondLast &&
                    isSafeLandingLocation(potentialLocation)) {
                nextTargetLocation = potentialLocation;
                selectedYOffset = yOffset;
            } else {
                attemptsToFindClearSpot++;
            }

            // If a valid spot was found or max attempts reached...
            if (nextTargetLocation != null || attemptsToFindClearSpot >= maxAttemptsForClearSpot) {
                break; // Exit outer loop
            }
        }

        if (nextTargetLocation == null) {
            // No valid next position found
            endParkour(player, false, configManager.getNoSpaceReason());
            return;
        }

        // The balancer advances only with the accepted spot's offset; forced spots report 0.
        playerHeightStates.put(playerId, heightBalancer.advance(currentHeightState, selectedYOffset));
        nextTargetLocation.getBlock().setType(getNextParkourBlock(playerId));

        List<Location> activeBlocks = playerActiveParkourBlocks.get(playerId);
        // Recording the block in the active list lets it be cleared when the run ends.
        // playerTargetBlock is what onPlayerMove compares against next.
        if (activeBlocks != null) {
            activeBlocks.add(nextTargetLocation);
            playerTargetBlock.put(playerId, nextTargetLocation);

            World world = nextTargetLocation.getWorld();
            if (world != null) {
                // The task compares against this copy. Once the target moves on, the player goes
                // offline or the run ends, the next tick cancels the task.
                Location finalNextTargetLocation = nextTargetLocation.clone();
                // Read once per target, so a group's particle settings stay fixed for that
                // target's marker until the next spawn.
                BlockGroup.ParticleSettings particleSettings = getParticleSettingsForPlayer(playerId);
                // Starts with no delay and repeats every particleUpdateInterval ticks. The id is
                // stored so the next spawn, endParkour or onDisable can cancel it.
                int taskId = getServer().getScheduler().runTaskTimer(this, () -> {
                    Player currentPlayer = getServer().getPlayer(playerId);
                    if (currentPlayer != null && currentPlayer.isOnline() &&
                            playerTargetBlock.containsKey(playerId) &&
                            playerTargetBlock.get(playerId).equals(finalNextTargetLocation)) {
                        // Private particles go only to the player; otherwise every viewer in the
                        // world sees them. Both aim at the block's x/z centre, raised by the
                        // configured height offset.
                        if (configManager.areParticlesPrivate()) {
                            currentPlayer.spawnParticle(particleSettings.type(),
                                    finalNextTargetLocation.getX() + 0.5,
                                    finalNextTargetLocation.getY() + configManager.getParticleHeightOffset(),
                                    finalNextTargetLocation.getZ() + 0.5,
                                    particleSettings.count(),
                                    particleSettings.offsetX(),
                                    particleSettings.offsetY(),
                                    particleSettings.offsetZ(),
                                    particleSettings.speed());
                        } else {
                            world.spawnParticle(particleSettings.type(),
                                    finalNextTargetLocation.getX() + 0.5,
                                    finalNextTargetLocation.getY() + configManager.getParticleHeightOffset(),
                                    finalNextTargetLocation.getZ() + 0.5,
                                    particleSettings.count(),
                                    particleSettings.offsetX(),
                                    particleSettings.offsetY(),
                                    particleSettings.offsetZ(),
                                    particleSettings.speed());
                        }
                    } else {
                        cancelAndRemoveParticleTask(playerId);
                    }
                }, 0L, configManager.getParticleUpdateInterval()).getTaskId();
                playerParticleTasks.put(playerId, taskId);
            }
        } else {
            getLogger().warning("Player parkour session lost during block spawn: " + playerId);
        }
    }

    // Checks that the target spot and the two blocks above it are passable and not water or lava
    private boolean isSafeLandingLocation(Location potentialLocation) {
        Block targetBlock = potentialLocation.getBlock();
        if (!isPassableLandingSpace(targetBlock)) {
            return false;
        }

        // The target block itself must also pass, since the parkour block replaces it; feet and
        // head are the two blocks directly above it.
        Block feetSpace = targetBlock.getRelative(BlockFace.UP);
        Block headSpace = feetSpace.getRelative(BlockFace.UP);
        return isPassableLandingSpace(feetSpace) && isPassableLandingSpace(headSpace);
    }

    private boolean isPassableLandingSpace(Block block) {
        Material type = block.getType();
        // Air always passes. Any other block must be passable, and water and lava are rejected
        // explicitly.
        return (type.isAir() || block.isPassable())
                && type != Material.WATER
                && type != Material.LAVA;
    }

    /* API Communication Methods */
    private CompletableFuture<Boolean> submitScore(UUID playerUUID, int score) {
        // A null name makes the request look up the online player's name, and true asks for a
        // placeholder cache refresh after a successful write.
        return submitScore(playerUUID, score, null, true);
    }

    /**
     * Posts uuid, score and playerName as JSON to /submit-score on the Bukkit async scheduler, or
     * on the calling thread during onDisable, when the plugin can schedule nothing. It completes
     * with true only for HTTP 200 or 201; exceptions are logged and turned into false.
     */
    private CompletableFuture<Boolean> submitScore(UUID playerUUID, int score, String explicitPlayerName,
                                                   boolean refreshPlaceholderCache) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // nodeApiBaseUrl is read when the task runs, not when submitScore is called.
                URL url = new URI(nodeApiBaseUrl + "/submit-score").toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());
                JsonObject jsonInput = new JsonObject();
                jsonInput.addProperty("uuid", playerUUID.toString());
                jsonInput.addProperty("score", score);
                // Name order: an explicit non-blank name, then the online player's name, then
                // "Unknown (" followed by the first 8 characters of the UUID string and ")".
                if (explicitPlayerName != null && !explicitPlayerName.isBlank()) {
                    jsonInput.addProperty("playerName", explicitPlayerName);
                } else {
                    Player player = getServer().getPlayer(playerUUID);
                    if (player != null && player.isOnline()) {
                        jsonInput.addProperty("playerName", player.getName());
                    } else {
                        jsonInput.addProperty("playerName", "Unknown (" + playerUUID.toString().substring(0, 8) + ")");
                    }
                }
                try (OutputStream os = conn.getOutputStream()) {
                    // The request body is the Gson JSON text of the uuid, score and playerName
                    // properties, encoded as UTF-8.
                    byte[] input = gson.toJson(jsonInput).getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // getResponseCode sends the request and waits for the reply, up to the configured
                // read timeout.
                int responseCode = conn.getResponseCode();
                boolean success = (responseCode == 200 || responseCode == 201);
                // The cache refresh is scheduled 40 ticks later only if the write succeeded, the
                // caller asked for it, the integration is on and the plugin can still schedule
                // tasks.
                if (success && refreshPlaceholderCache && placeholderExpansion != null &&
                        configManager.isPlaceholderAPIEnabled() && isEnabled()) {
                    getServer().getScheduler().runTaskLater(this, () -> placeholderExpansion.invalidateCache(), 40L);
                }
                return success;
            } catch (Exception e) {
                getLogger().warning("Error submitting score: " + e.getMessage());
                return false;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, runnable -> {
            if (isEnabled()) getServer().getScheduler().runTaskAsynchronously(this, runnable);
            else runnable.run();
        });
    }

    /**
     * Sends a DELETE to /score/{uuid} on an async task. It completes true for 200 or 404, so
     * deleting an absent entry counts as done; other codes and exceptions give false.
     */
    private CompletableFuture<Boolean> deleteScore(UUID playerUUID, boolean refreshPlaceholderCache) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URI(nodeApiBaseUrl + "/score/" + playerUUID).toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());

                int responseCode = conn.getResponseCode();
                boolean success = (responseCode == 200 || responseCode == 404);
                if (success && refreshPlaceholderCache && placeholderExpansion != null &&
                        configManager.isPlaceholderAPIEnabled()) {
                    getServer().getScheduler().runTaskLater(this, () -> placeholderExpansion.invalidateCache(), 40L);
                }
                return success;
            } catch (Exception e) {
                getLogger().warning("Error deleting score for selftest user (" + playerUUID + "): " + e.getMessage());
                return false;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, runnable -> getServer().getScheduler().runTaskAsynchronously(this, runnable));
    }

    /**
     * Gives the score field of a 200 response (0 if the field is missing), 0 for a 404, and -1
     * when the URL is unset, the connection is refused, another code comes back or anything
     * throws. Callers treat a negative value as failure and 0 as no score.
     */
    private CompletableFuture<Integer> getPlayerHighScore(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // Check if API base URL is set before making the call
                if (nodeApiBaseUrl == null || nodeApiBaseUrl.isEmpty()) {
                    getLogger().fine("API Base URL not set yet, skipping highscore fetch");
                    return -1;
                }

                URL url = new URI(nodeApiBaseUrl + "/highscore/" + playerUUID.toString()).toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        JsonObject jsonResponse = gson.fromJson(reader, JsonObject.class);
                        int score = jsonResponse.has("score") ? jsonResponse.get("score").getAsInt() : 0;
                        getLogger().fine("Loaded highscore for " + playerUUID + ": " + score);
                        return score;
                    }
                } else if (responseCode == 404) {
                    // No score found - first time playing
                    getLogger().fine("No highscore found for " + playerUUID + " (404 - first time playing)");
                    return 0;
                } else {
                    getLogger().warning("Error getting player highscore (" + playerUUID + "), HTTP " + responseCode);
                    return -1;
                }
            } catch (ConnectException e) {
                // API not ready yet - this is normal during startup
                getLogger().fine("API not ready yet for highscore fetch: " + e.getMessage());
                return -1;
            } catch (Exception e) {
                getLogger().warning("Error getting player highscore (" + playerUUID + "): " + e.getMessage());
                // The stack trace prints only with debug enabled; the warning line above is always
                // logged.
                if (configManager.isDebugEnabled()) {
                    e.printStackTrace();
                }
                return -1;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, runnable -> getServer().getScheduler().runTaskAsynchronously(this, runnable));
    }

    /**
     * Fetches the top 10 on an async task and parses the JSON array into LeaderboardEntry objects.
     * null stands for any failure. On the main thread, null shows the error message, an empty list
     * the empty message, and entries are listed in the order received; a non-empty result also
     * invalidates the placeholder cache.
     */
    private void displayLeaderboard(Player player) {
        player.sendMessage(configManager.getLeaderboardLoading());
        CompletableFuture.<List<LeaderboardEntry>>supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URI(nodeApiBaseUrl + "/leaderboard?limit=10").toURL();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(configManager.getConnectionTimeout());
                conn.setReadTimeout(configManager.getReadTimeout());
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        // The TypeToken keeps the generic element type, so Gson builds
                        // LeaderboardEntry objects instead of maps.
                        return gson.fromJson(reader, new TypeToken<ArrayList<LeaderboardEntry>>(){}.getType());
                    }
                } else {
                    getLogger().warning("Error getting leaderboard, HTTP " + responseCode);
                    return null;
                }
            } catch (Exception e) {
                getLogger().warning("Error getting leaderboard: " + e.getMessage());
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, runnable -> getServer().getScheduler().runTaskAsynchronously(this, runnable)).thenAcceptAsync(typedLeaderboard -> {
            if (player.isOnline()) {
                if (typedLeaderboard != null && !typedLeaderboard.isEmpty()) {
                    player.sendMessage(configManager.getLeaderboardHeader());
                    for (LeaderboardEntry entry : typedLeaderboard) {
                        // A missing playerName prints as Unknown; missing rank or score fields
                        // stay at 0.
                        player.sendMessage(configManager.getLeaderboardEntry(
                                entry.rank,
                                entry.playerName != null ? entry.playerName : "Unknown",
                                entry.score
                        ));
                    }
                    if (placeholderExpansion != null && configManager.isPlaceholderAPIEnabled()) {
                        placeholderExpansion.invalidateCache();
                    }
                } else if (typedLeaderboard != null) {
                    player.sendMessage(configManager.getLeaderboardEmpty());
                } else {
                    player.sendMessage(configManager.getLeaderboardError());
                }
            }
        }, runnable -> getServer().getScheduler().runTask(this, runnable));
    }

    /**
     * Gson fills these fields by name from the rank, playerName and score properties of each array
     * element.
     */
    private static class LeaderboardEntry {
        int rank;
        String playerName;
        int score;
    }

    /**
     * Returns the config URL until the backend starts, then the backend's own address after each
     * successful start or restart.
     */
    public String getApiBaseUrl() {
        return nodeApiBaseUrl;
    }

    /* Method to get the ConfigManager instance */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /* Method to get the NodeAPIManager instance */
    public NodeAPIManager getAPIManager() {
        // restartapi replaces this field, so a reference fetched earlier may point to a stopped
        // manager.
        return apiManager;
    }
}
