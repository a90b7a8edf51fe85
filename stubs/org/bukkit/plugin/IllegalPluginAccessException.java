// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.plugin;

/** Thrown when a disabled plugin tries to use the server (e.g. schedule a task). */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
