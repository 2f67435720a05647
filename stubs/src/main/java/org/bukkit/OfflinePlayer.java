// Stand-in for the Paper API (not Paper's code): OfflinePlayer, a player the server knows of.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
