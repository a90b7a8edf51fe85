// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
