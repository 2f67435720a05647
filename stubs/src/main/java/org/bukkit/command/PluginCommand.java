// Stand-in for the Paper API (not Paper's code): PluginCommand, a command from a plugin's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner, String usage, List<String> aliases) {
        super(name);
        this.owner = owner;
        this.usage = usage;
        this.aliases = aliases;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Paper falls back to the owning plugin when no executor, or null, was set; this stub returns
     * null then.
     */
    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
