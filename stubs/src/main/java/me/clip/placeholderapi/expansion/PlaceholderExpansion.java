// Stand-in for PlaceholderAPI (not its code): PlaceholderExpansion, what a plugin registers to answer
// %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Null leaves the placeholder as it was written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds this expansion to the registry; one of the same identifier is replaced. */
    public boolean register() {
        return canRegister() && PlaceholderAPIPlugin.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPIPlugin.unregister(this);
    }
}
