// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
