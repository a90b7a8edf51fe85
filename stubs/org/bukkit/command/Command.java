// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private String usageMessage;
    private String permission;

    protected Command(String name) {
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getUsage() { return usageMessage; }
    public Command setUsage(String value) { usageMessage = value == null ? "" : value; return this; }
    public void setPermission(String value) { permission = value; }

    /** False after telling the sender it lacks the command's permission. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
