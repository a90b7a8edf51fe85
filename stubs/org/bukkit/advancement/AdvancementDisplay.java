// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();
    boolean shouldAnnounceChat();
}
