// Stand-in for the Paper API (not Paper's code): CommandSender, whoever types a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
