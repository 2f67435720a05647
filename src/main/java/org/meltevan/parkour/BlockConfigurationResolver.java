/*
 * Reads the block settings from the plugin config and turns them into one of two mutually
 * exclusive modes: named block groups, each with its own particle settings, or a flat list of
 * allowed materials. resolve parses both sources first. It then throws IllegalStateException when
 * the mode flag and the populated source disagree, or when the chosen source ends up empty.
 * Unknown material or particle names are dropped or replaced and reported through the caller's
 * warning consumer instead of failing. Group particle settings inherit field by field from the
 * global particles.* values, which in turn fall back to hard-coded defaults.
 */
package org.meltevan.parkour;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class BlockConfigurationResolver {

    private BlockConfigurationResolver() {
    }

    public static ResolvedBlockConfiguration resolve(FileConfiguration config, Consumer<String> warningLogger) {
        boolean useBlockGroups = config.getBoolean("blocks.use_block_groups", false);
        // Both sources are parsed before the flag is checked, so warnings about unknown names
        // appear even for the mode that ends up inactive.
        List<Material> allowedBlocks = parseAllowedBlocks(config, warningLogger);
        Map<String, BlockGroup> blockGroups = parseBlockGroups(config, warningLogger);

        if (useBlockGroups) {
            // The check runs on the parsed list, so an allowed_blocks list made only of unknown
            // names counts as empty and does not trigger this error.
            if (!allowedBlocks.isEmpty()) {
                throw new IllegalStateException("Invalid block configuration: 'blocks.use_block_groups' is true, but "
                    + "'blocks.allowed_blocks' is also configured. Remove the inactive mode configuration.");
            }

            if (blockGroups.isEmpty()) {
                throw new IllegalStateException("Invalid block configuration: 'blocks.use_block_groups' is true, "
                    + "but no valid 'block_groups' are configured.");
            }

            // Groups keep the order of their keys in the config because parseBlockGroups fills a
            // LinkedHashMap.
            return new ResolvedBlockConfiguration(BlockSelectionMode.BLOCK_GROUPS, List.copyOf(blockGroups.values()), List.of());
        }

        // Likewise, a block_groups section in which every group was skipped counts as empty here.
        if (!blockGroups.isEmpty()) {
            throw new IllegalStateException("Invalid block configuration: 'blocks.use_block_groups' is false, but "
                + "'block_groups' is also configured. Remove the inactive mode configuration.");
        }

        if (allowedBlocks.isEmpty()) {
            throw new IllegalStateException("Invalid block configuration: 'blocks.use_block_groups' is false, "
                + "but no valid 'blocks.allowed_blocks' are configured.");
        }

        return new ResolvedBlockConfiguration(BlockSelectionMode.ALLOWED_BLOCKS, List.of(), allowedBlocks);
    }

    public static List<Material> parseAllowedBlocks(FileConfiguration config, Consumer<String> warningLogger) {
        return parseMaterialList(config.getStringList("blocks.allowed_blocks"), "blocks.allowed_blocks", warningLogger);
    }

    /**
     * Returns an empty map when block_groups is absent; otherwise each child section with at least
     * one known material becomes a group keyed by its exact name.
     */
    public static Map<String, BlockGroup> parseBlockGroups(FileConfiguration config, Consumer<String> warningLogger) {
        ConfigurationSection blockGroupsSection = config.getConfigurationSection("block_groups");
        if (blockGroupsSection == null) {
            return Collections.emptyMap();
        }

        Map<String, BlockGroup> blockGroups = new LinkedHashMap<>();
        // Computed once per call and shared by every group that has no particle section of its
        // own.
        BlockGroup.ParticleSettings fallbackParticleSettings = getGlobalParticleSettings(config, warningLogger);

        for (String groupName : blockGroupsSection.getKeys(false)) {
            ConfigurationSection groupSection = blockGroupsSection.getConfigurationSection(groupName);
            // A key holding a scalar or list instead of a section is reported and skipped.
            if (groupSection == null) {
                warningLogger.accept("Block group is not a valid section: " + groupName);
                continue;
            }

            List<Material> blocks = parseMaterialList(groupSection.getStringList("blocks"), "block_groups." + groupName + ".blocks", warningLogger);
            // An empty or all-unknown blocks list drops the whole group, so a stored group never
            // holds zero blocks.
            if (blocks.isEmpty()) {
                warningLogger.accept("Block group '" + groupName + "' has no valid blocks and will be ignored.");
                continue;
            }

            BlockGroup.ParticleSettings particleSettings = parseParticleSettings(
                groupSection.getConfigurationSection("particle"),
                "block_groups." + groupName + ".particle",
                fallbackParticleSettings,
                warningLogger
            );

            blockGroups.put(groupName, new BlockGroup(groupName, blocks, particleSettings));
        }

        return blockGroups;
    }

    /**
     * Reads particles.* with built-in defaults; the count is clamped at zero, so -5 becomes 0, and
     * an unknown type falls back to DRIPPING_WATER with a warning.
     */
    public static BlockGroup.ParticleSettings getGlobalParticleSettings(FileConfiguration config, Consumer<String> warningLogger) {
        Particle fallbackParticle = Particle.DRIPPING_WATER;
        Particle particleType = parseParticle(config.getString("particles.type", fallbackParticle.name()), "particles.type", fallbackParticle, warningLogger);

        int count = Math.max(0, config.getInt("particles.count", 8));
        double offsetX = config.getDouble("particles.offset.x", 0.3);
        double offsetY = config.getDouble("particles.offset.y", 0.2);
        double offsetZ = config.getDouble("particles.offset.z", 0.3);
        double speed = config.getDouble("particles.speed", 0.01);

        return new BlockGroup.ParticleSettings(particleType, count, offsetX, offsetY, offsetZ, speed);
    }

    /**
     * Keeps input order and duplicates; entries that don't name a Material are warned about and
     * removed, so the result may be shorter than the input or empty.
     */
    private static List<Material> parseMaterialList(List<String> materialNames, String path, Consumer<String> warningLogger) {
        return materialNames.stream()
            .map(name -> parseMaterial(name, path, warningLogger))
            .filter(material -> material != null)
            .collect(Collectors.toList());
    }

    private static Material parseMaterial(String materialName, String path, Consumer<String> warningLogger) {
        try {
            // Trimming and upper-casing with Locale.ROOT lets " stone " match STONE regardless of
            // the server's default locale.
            return Material.valueOf(materialName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warningLogger.accept("Unknown material in config at " + path + ": " + materialName);
            return null;
        }
    }

    /**
     * A missing particle section returns the fallback object itself; otherwise every absent key
     * takes the matching fallback field, including the type when its name is unknown.
     */
    private static BlockGroup.ParticleSettings parseParticleSettings(ConfigurationSection particleSection, String path, BlockGroup.ParticleSettings fallback, Consumer<String> warningLogger) {
        if (particleSection == null) {
            return fallback;
        }

        Particle type = parseParticle(particleSection.getString("type", fallback.type().name()), path + ".type", fallback.type(), warningLogger);
        int count = Math.max(0, particleSection.getInt("count", fallback.count()));
        // The flat key offset_x wins over the nested offset.x, which wins over the fallback; with
        // both offset_x: 1.0 and offset.x: 0.5 the result is 1.0.
        double offsetX = particleSection.getDouble("offset_x", particleSection.getDouble("offset.x", fallback.offsetX()));
        double offsetY = particleSection.getDouble("offset_y", particleSection.getDouble("offset.y", fallback.offsetY()));
        double offsetZ = particleSection.getDouble("offset_z", particleSection.getDouble("offset.z", fallback.offsetZ()));
        double speed = particleSection.getDouble("speed", fallback.speed());

        return new BlockGroup.ParticleSettings(type, count, offsetX, offsetY, offsetZ, speed);
    }

    private static Particle parseParticle(String particleName, String path, Particle fallback, Consumer<String> warningLogger) {
        try {
            // An empty or unrecognized name makes valueOf throw IllegalArgumentException and
            // yields the caller-chosen fallback instead.
            return Particle.valueOf(particleName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warningLogger.accept("Unknown particle type in config at " + path + ": " + particleName);
            return fallback;
        }
    }
}
