// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml, read with SnakeYAML. */
public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        try {
            this.map = new Yaml().load(stream);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        // Only name and main are checked. Bukkit also rejects a plugin.yml that has no version,
        // and names with characters other than letters, digits, spaces, underscores, dots and
        // hyphens.
        if (map == null || !(map.get("name") instanceof String) || !(map.get("main") instanceof String))
            throw new InvalidDescriptionException(null, "plugin.yml needs name and main");
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.map = Map.of("name", name, "version", version, "main", mainClass);
    }

    public String getName() { return (String) map.get("name"); }
    public String getMain() { return (String) map.get("main"); }
    public String getVersion() { return String.valueOf(map.getOrDefault("version", "")); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
    }

    /** Raw permission entries (name to description/default/children). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissionMap() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("permissions", Map.of());
    }
}
