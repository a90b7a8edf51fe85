package dev.solvatia.config;

import dev.solvatia.language.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads config.yml, bot.yml and the message files of the data folder into one snapshot. The
 * active snapshot is replaced whole, so readers never see a half-applied change.
 */
public final class Configuration {
  /** A non-blank value of this environment variable overrides the token in bot.yml. */
  public static final String TOKEN_ENV = "SOLVATIA_TOKEN";

  public record Snapshot(Settings settings, Messages messages) {}

  /** Checks a candidate before it is written or applied; throwing rejects it. */
  @FunctionalInterface
  public interface Validator {
    void check(Settings candidate) throws Exception;
  }

  private final Path folder;
  private volatile Snapshot active;

  public Configuration(Path folder) {
    this.folder = folder;
  }

  public Path folder() {
    return folder;
  }

  /** Null until the first load. */
  public Snapshot active() {
    return active;
  }

  /** Copies the bundled files the data folder lacks, then reads and activates everything. */
  public synchronized void load() throws IOException {
    List<String> defaults = new ArrayList<>(List.of("config.yml", "bot.yml"));
    for (String lang : Messages.LANGUAGES) {
      defaults.add("messages_" + lang + ".yml");
      defaults.add("discord/messages_" + lang + ".yml");
    }
    for (String name : defaults) {
      Path target = folder.resolve(name);
      if (Files.exists(target)) continue;
      try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(name)) {
        if (in == null) continue;
        Files.createDirectories(target.getParent());
        Files.copy(in, target);
      }
    }
    apply(preview());
  }

  /** A validated snapshot of the files as they are now; nothing is applied. */
  public Snapshot preview() throws IOException {
    return snapshot(read(folder.resolve("config.yml")), read(folder.resolve("bot.yml")));
  }

  public synchronized void apply(Snapshot snapshot) {
    active = snapshot;
  }

  /**
   * Writes one dotted path into config.yml or bot.yml. The validator sees the candidate first; a
   * rejection leaves both the file and the active settings unchanged.
   */
  public synchronized void change(String file, String path, Object value, Validator validator)
      throws Exception {
    Map<String, Object> c = read(folder.resolve("config.yml"));
    Map<String, Object> b = read(folder.resolve("bot.yml"));
    Map<String, Object> edited = file.equals("config.yml") ? c : b;
    put(edited, path, value);
    Snapshot candidate = snapshot(c, b);
    validator.check(candidate.settings());
    Files.writeString(folder.resolve(file), dump(edited), StandardCharsets.UTF_8);
    apply(candidate);
  }

  /** Saves an invite found by the bot, but only while config.yml holds none for that guild. */
  public synchronized void inviteIfMissing(String guild, String url, Validator validator)
      throws Exception {
    if (!"".equals(Settings.get(read(folder.resolve("config.yml")), "discord.invite-url", ""))) return;
    change("config.yml", "discord.invite-url", url, next -> {
      if (!next.guild().equals(guild)) throw new IllegalStateException("Guild changed");
      validator.check(next);
    });
  }

  private Snapshot snapshot(Map<String, Object> c, Map<String, Object> b) throws IOException {
    Settings settings;
    try {
      settings = Settings.read(c, b, System.getenv(TOKEN_ENV));
    } catch (IllegalArgumentException invalid) {
      throw located(invalid, c, b);
    }
    Messages messages = Messages.load(folder);
    messages.validatePanel(settings.serverName());
    return new Snapshot(settings, messages);
  }

  /** Adds the file that holds the rejected path: "Invalid setting: bot.yml: guild-id". */
  private static IllegalArgumentException located(
      IllegalArgumentException invalid, Map<String, Object> c, Map<String, Object> b) {
    String prefix = "Invalid setting: ";
    String message = invalid.getMessage();
    if (message == null || !message.startsWith(prefix)) return invalid;
    String path = message.substring(prefix.length());
    boolean inConfig = holds(c, path);
    boolean inBot = holds(b, path);
    String file = inConfig == inBot ? "config.yml/bot.yml" : inConfig ? "config.yml" : "bot.yml";
    return new IllegalArgumentException(prefix + file + ": " + path, invalid);
  }

  /** Whether the path, or the longest part of it that names a map entry, exists. */
  private static boolean holds(Map<String, Object> map, String path) {
    Object missing = new Object();
    for (String p = path; !p.isEmpty(); p = p.contains(".") ? p.substring(0, p.lastIndexOf('.')) : "")
      if (Settings.get(map, p, missing) != missing) return true;
    return false;
  }

  @SuppressWarnings("unchecked")
  private static void put(Map<String, Object> map, String path, Object value) {
    String[] keys = path.split("\\.");
    Map<String, Object> current = map;
    for (int i = 0; i < keys.length - 1; i++) {
      // A missing step, or one that is not a section, becomes a new section.
      if (!(current.get(keys[i]) instanceof Map<?, ?>)) current.put(keys[i], new LinkedHashMap<>());
      current = (Map<String, Object>) current.get(keys[i]);
    }
    current.put(keys[keys.length - 1], value);
  }

  /** A missing file reads as an empty map; a broken one names the file and line. */
  public static Map<String, Object> read(Path file) throws IOException {
    if (!Files.exists(file)) return new LinkedHashMap<>();
    try {
      return parse(Files.readString(file, StandardCharsets.UTF_8));
    } catch (IOException invalid) {
      throw new IOException(file + ": " + invalid.getMessage(), invalid);
    }
  }

  /**
   * An empty document is an empty map. Parser messages quote the offending line, which may hold
   * the token, so only the line number is reported.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> parse(String text) throws IOException {
    Object root;
    try {
      root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
    } catch (MarkedYAMLException invalid) {
      throw new IOException("Invalid YAML" + (invalid.getProblemMark() == null ? ""
          : " at line " + (invalid.getProblemMark().getLine() + 1)));
    } catch (YAMLException invalid) {
      throw new IOException("Invalid YAML");
    }
    if (root == null) return new LinkedHashMap<>();
    if (!(root instanceof Map<?, ?> map)) throw new IOException("Invalid YAML: not a map");
    return (Map<String, Object>) map;
  }

  private static String dump(Map<String, Object> map) {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    options.setIndent(2);
    return new Yaml(options).dump(map);
  }
}
