// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit;

import java.util.Date;

public interface BanList<T> {
    enum Type { NAME }

    BanEntry<T> addBan(String target, String reason, Date expires, String source);
    BanEntry<T> getBanEntry(String target);
    boolean isBanned(String target);
    void pardon(String target);
}
