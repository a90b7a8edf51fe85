// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
