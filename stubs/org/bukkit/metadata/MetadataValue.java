// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    boolean asBoolean();
    Plugin getOwningPlugin();
}
