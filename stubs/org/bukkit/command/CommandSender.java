// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

/** Permissible and ServerOperator members are folded in here. */
public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    void setOp(boolean value);
}
