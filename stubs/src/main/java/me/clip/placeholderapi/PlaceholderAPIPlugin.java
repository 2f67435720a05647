// Stand-in for PlaceholderAPI (not its code): the plugin named "PlaceholderAPI" that the stand-in
// server loads, with the registry of expansions and the resolving of %identifier_params% in text.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class PlaceholderAPIPlugin implements Plugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    public static boolean isRegistered(String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase());
    }

    /** Replaces each %identifier_params% whose expansion answers; the others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }
}
