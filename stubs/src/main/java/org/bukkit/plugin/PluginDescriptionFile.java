// Stand-in for the Paper API (not Paper's code): PluginDescriptionFile, what a plugin's plugin.yml says.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class PluginDescriptionFile {
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(ConfigurationSection yaml) {
        this.yaml = yaml;
        if (getName() == null || getMain() == null || getVersion() == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    /** authors, or the single author. */
    public List<String> getAuthors() {
        List<String> authors = yaml.getStringList("authors");
        String author = yaml.getString("author");
        if (author != null) {
            authors.addFirst(author);
        }
        return authors;
    }

    /** Each command's section; empty when there is none. */
    public ConfigurationSection getCommands() {
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        return commands != null ? commands : new ConfigurationSection(Map.of());
    }

    /** The default of a permission that plugin.yml lists ("true", "false", "op"), or null. */
    public String getPermissionDefault(String permission) {
        ConfigurationSection permissions = yaml.getConfigurationSection("permissions");
        // A permission name is one key of the map, dots and all, not a path.
        Object section = permissions == null ? null : permissions.getValues(false).get(permission);
        return section instanceof Map<?, ?> map ? new ConfigurationSection(map).getString("default", "op") : null;
    }
}
