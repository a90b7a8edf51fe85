// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file as nested maps, addressed by dotted paths; defaults fill in what is not set. */
public class YamlConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) {
                Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                // Only leaf values are stored, under dotted paths. A section path therefore gives
                // null from get and false from isSet, where Bukkit returns a ConfigurationSection.
                if (loaded instanceof Map<?, ?> map) flatten("", map, config.root);
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot load " + file + ": " + ex);
        }
        return config;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> into) {
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> inner) flatten(prefix + k + ".", inner, into);
            else into.put(prefix + k, v);
        });
    }

    public YamlConfigurationOptions options() { return options; }
    /**
     * Defaults never count here, even when copyDefaults is on, which Bukkit's isSet honours.
     */
    public boolean isSet(String path) { return root.containsKey(path); }
    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public Object get(String path) { return root.containsKey(path) ? root.get(path) : defaults.get(path); }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        if (options.copyDefaults) defaults.forEach(root::putIfAbsent);
        root.forEach((path, value) -> {
            Map<String, Object> at = all;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                @SuppressWarnings("unchecked") var next = (Map<String, Object>) at.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
                at = next;
            }
            at.put(parts[parts.length - 1], value);
        });
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) for (String line : options.header.split("\n")) text.append("# ").append(line).append('\n');
        text.append(new Yaml(dump).dump(all));
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
