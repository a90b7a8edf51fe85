// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
