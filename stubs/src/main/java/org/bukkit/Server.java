// Stand-in for the Paper API (not Paper's code): Server, what a plugin asks of its host.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);
}
