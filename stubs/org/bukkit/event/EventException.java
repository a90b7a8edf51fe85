// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
