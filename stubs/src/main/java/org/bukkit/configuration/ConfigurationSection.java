// Stand-in for the Paper API (not Paper's code): ConfigurationSection, a part of a YAML file read
// by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Any scalar is read as its text; a missing value or a section gives the default. */
    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? defaultValue : String.valueOf(value);
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    public long getLong(String path, long defaultValue) {
        return get(path) instanceof Number number ? number.longValue() : defaultValue;
    }

    public double getDouble(String path, double defaultValue) {
        return get(path) instanceof Number number ? number.doubleValue() : defaultValue;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean flag ? flag : defaultValue;
    }

    /** The list's scalar entries as text; empty when the value is missing or no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry != null && !(entry instanceof Map) && !(entry instanceof List)) {
                    result.add(String.valueOf(entry));
                }
            }
        }
        return result;
    }

    /** Null when the path holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** This section's own keys and values; only deep false is used. */
    public Map<?, ?> getValues(boolean deep) {
        return values;
    }

    /** The keys of this section in file order; only deep false is used by the plugin. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet().stream().map(String::valueOf).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
