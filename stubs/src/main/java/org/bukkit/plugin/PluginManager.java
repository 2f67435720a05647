// Stand-in for the Paper API (not Paper's code): PluginManager, the server's plugins and listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Each @EventHandler method of the listener is called for events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The plugin of that name, or null when none is loaded. */
    Plugin getPlugin(String name);
}
