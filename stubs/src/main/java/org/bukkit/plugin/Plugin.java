// Stand-in for the Paper API (not Paper's code): Plugin, anything the server loaded as a plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
