// Stand-in for the Paper API (not Paper's code): CommandExecutor, what runs a command.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the server show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
