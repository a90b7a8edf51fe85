// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

/** HumanEntity/Entity members the project uses are folded in here. */
public interface Player extends CommandSender, OfflinePlayer, Metadatable {
    String getLocale();
    World getWorld();
    void kickPlayer(String message);
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
