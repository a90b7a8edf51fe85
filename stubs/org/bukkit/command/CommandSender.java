// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

import org.bukkit.Server;

/** Permissible and ServerOperator members are folded in here. */
public interface CommandSender {
    void sendMessage(String message);
    String getName();
    Server getServer();
    boolean hasPermission(String name);
    boolean isOp();
    void setOp(boolean value);
}
