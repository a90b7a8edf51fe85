// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
    List<MetadataValue> getMetadata(String metadataKey);
}
