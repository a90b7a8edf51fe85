// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owner = owningPlugin;
        this.value = value;
    }

    @Override public Plugin getOwningPlugin() { return owner; }

    @Override
    public boolean asBoolean() {
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0
                : value instanceof String s && Boolean.parseBoolean(s);
    }
}
