// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** The old synchronous chat event; only its handler list is read, the stand-in never fires it. */
@Deprecated
public class PlayerChatEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    public PlayerChatEvent(Player player) {
        super(player);
    }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
