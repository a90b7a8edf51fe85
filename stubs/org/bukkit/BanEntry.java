// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    String getReason();
    String getSource();
    Date getExpiration();
}
