// Stand-in for the Paper API (not Paper's code): FileConfiguration, a YAML file read through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** An empty file gives an empty configuration. */
    public static FileConfiguration load(Reader reader) throws IOException {
        try (reader) {
            Object root = new Yaml().load(reader);
            return new FileConfiguration(root instanceof Map<?, ?> map ? map : new LinkedHashMap<>());
        }
    }
}
