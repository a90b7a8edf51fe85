/*
 * Reads and validates the full configuration from two nested maps, c and b, into one immutable
 * record, handing whole sections to the other settings readers and finally to
 * FeatureSettings.read. Every typed getter walks a dotted path through get, uses its fallback when
 * a key is absent, and throws the IllegalArgumentException built by invalid, naming that path,
 * when type, range or format is wrong. Order inside read matters: panel, console, guild, chat and
 * role-sync values are read first because later readers check against them.
 */
package dev.solvatia.config;

import dev.solvatia.language.Messages;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record Settings(
    String prefix,
    String language,
    String serverName,
    String invite,
    boolean linking,
    int codeLength,
    int codeExpiry,
    int cooldown,
    int attempts,
    int attemptWindow,
    int confirmationTimeout,
    boolean botEnabled,
    String token,
    String tokenSource,
    String guild,
    String botLanguage,
    String botPrefix,
    boolean prefixEnabled,
    String activity,
    String panelChannel,
    boolean consoleEnabled,
    String consoleChannel,
    boolean commandsEnabled,
    boolean administrator,
    Set<String> roles,
    String panelImage,
    boolean updateChecks,
    ChatSettings chat,
    RoleSettings roleSync,
    BoostSettings boostRewards,
    boolean panelEnabled,
    CommunitySettings community,
    LinkRewardSettings linkRewards,
    ToolsSettings tools,
    GiveawaySettings giveaways,
    AccountSettings accounts,
    IntegrationSettings integrations,
    ModerationSettings moderation,
    FeatureSettings features) {
  /**
   * Replaces the record's generated toString so the token and every other component stay out of
   * the text; only the two language fields are printed.
   */
  @Override
  public String toString() {
    return "Settings[language="
        + language
        + ", botLanguage="
        + botLanguage
        + ", token=REDACTED]";
  }

  /**
   * Returns true when any of the listed values, including the derived member-intent flag, differs;
   * other settings such as channels or alert thresholds can change without it.
   */
  public boolean needsRestart(Settings other) {
    return !token.equals(other.token)
        || !guild.equals(other.guild)
        || !botLanguage.equals(other.botLanguage)
        || prefixEnabled != other.prefixEnabled
        || commandsEnabled != other.commandsEnabled
        || chat.toMinecraft() != other.chat.toMinecraft()
        || memberIntentRequested() != other.memberIntentRequested()
        || moderation.banFromDiscord() != other.moderation.banFromDiscord()
        || features.tickets().enabled() != other.features.tickets().enabled()
        || features.whois().enabled() != other.features.whois().enabled();
  }

  /** Whether any enabled feature needs the message content intent. */
  public boolean contentIntentRequested() {
    return prefixEnabled
        || commandsEnabled
        || chat.toMinecraft()
        || features.tickets().enabled();
  }

  /** Whether any enabled feature needs the privileged member intent. */
  public boolean memberIntentRequested() {
    return (roleSync.enabled() && roleSync.memberEvents()) || boostRewards.enabled();
  }

  public static Settings read(
      Map<String, Object> c, Map<String, Object> b, String env) {
    // Both maps must hold config-version 1 or 2, or omit it and fall back to 1; the value itself
    // is not kept.
    number(c, "config-version", 1, 1, 2);
    number(b, "config-version", 1, 1, 2);
    String lang = choice(c, "lang", "auto", Messages.CHOICES);
    String invite = string(c, "discord.invite-url", "");
    validateInvite(invite);

    String panel = id(b, "panel.channel-id");
    String console = id(b, "console.channel-id");
    // The console channel may not be the panel channel; an empty panel skips the check.
    if (!panel.isEmpty() && panel.equals(console))
      throw invalid("console.channel-id");
    Object raw = get(b, "console.commands.allowed-role-ids", List.of());
    // Up to 100 role ids; empty strings are skipped and the HashSet merges duplicates.
    if (!(raw instanceof List<?> list) || list.size() > 100)
      throw invalid("console.commands.allowed-role-ids");
    Set<String> roles = new HashSet<>();
    for (Object v : list) {
      if (v instanceof String empty && empty.isEmpty()) continue;
      if (!(v instanceof String s) || !snowflake(s))
        throw invalid("console.commands.allowed-role-ids");
      roles.add(s);
    }
    String token = string(b, "token", "");
    String source = "file";
    // A non-blank env value replaces the file token and marks the source as environment; null or
    // blank keeps the file token.
    if (env != null && !env.isBlank()) {
      token = env;
      source = "environment";
    }
    // The token, from either source, is limited to 512 characters and may not contain control
    // characters.
    if (token.length() > 512 || token.chars().anyMatch(Character::isISOControl))
      throw invalid("token");
    String guild = id(b, "guild-id");
    ChatSettings chat = ChatSettings.read(b, panel, console);
    RoleSettings roleSync = RoleSettings.read(b, guild, roles);
    // Arguments must follow the record's component order exactly; many neighbours share a type, so
    // a swap still compiles. activity is always empty, and bot.prefix accepts only "dy!".
    return new Settings(
        bounded(c, "prefix", "&7[&9DyDiscord&7]", 128),
        lang,
        bounded(c, "server-name", "Minecraft Server", 100),
        invite,
        bool(c, "linking.enabled", true),
        number(c, "linking.code-length", 6, 6, 16),
        number(c, "linking.code-expiry-seconds", 300, 30, 900),
        number(c, "linking.generation-cooldown-seconds", 30, 5, 300),
        number(c, "linking.max-attempts", 5, 1, 10),
        number(c, "linking.attempt-window-seconds", 300, 30, 900),
        number(c, "linking.confirmation-timeout-seconds", 30, 10, 120),
        bool(b, "enabled", false),
        token,
        source,
        id(b, "guild-id"),
        botLanguage(b, lang),
        choice(b, "bot.prefix", "dy!", Set.of("dy!")),
        bool(b, "bot.prefix-commands-enabled", true),
        "",
        panel,
        bool(b, "console.enabled", false),
        console,
        bool(b, "console.commands.enabled", true),
        bool(b, "console.commands.allow-administrator", true),
        Set.copyOf(roles),
        image(b),
        bool(c, "updates.enabled", true),
        chat,
        roleSync,
        BoostSettings.read(b),
        bool(b, "panel.enabled", true),
        CommunitySettings.read(c, b),
        LinkRewardSettings.read(c, b),
        ToolsSettings.read(c, b),
        GiveawaySettings.read(b),
        AccountSettings.read(b),
        IntegrationSettings.read(c, b),
        ModerationSettings.read(c, b, console),
        FeatureSettings.read(
            b, console, panel, chat.channel(), roleSync.managedIds(), guild));
  }

  private static String botLanguage(Map<String, Object> b, String game) {
    String selected = choice(b, "bot.language", "auto", Messages.CHOICES);
    // A bot language of auto follows the game language, and auto for both gives "en"; a game
    // language of X with bot auto gives X.
    return selected.equals("auto") ? (game.equals("auto") ? "en" : game) : selected;
  }

  /**
   * Allows only absolute https URLs with a host, no user info, no explicit port and no control
   * characters, up to 2048 characters; URI.create's IllegalArgumentException on bad syntax is
   * caught and rethrown as the same path error.
   */
  private static String image(Map<String, Object> b) {
    String value = bounded(b, "panel.image-url", "", 2048);
    if (value.isEmpty()) return value;
    try {
      URI uri = URI.create(value);
      if (!"https".equals(uri.getScheme())
          || uri.getHost() == null
          || uri.getRawUserInfo() != null
          || uri.getPort() != -1
          || value.chars().anyMatch(Character::isISOControl))
        throw invalid("panel.image-url");
      return value;
    } catch (IllegalArgumentException e) {
      throw invalid("panel.image-url");
    }
  }

  public static void validateInvite(String value) {
    if (value.isEmpty()) return;
    try {
      URI uri = new URI(value);
      String path = uri.getRawPath();
      if (value.length() <= 200
          && "https".equals(uri.getScheme())
          && uri.getUserInfo() == null
          && uri.getPort() == -1
          && uri.getQuery() == null
          && uri.getFragment() == null
          && (("discord.gg".equals(uri.getHost()) && path.matches("/[A-Za-z0-9-]{2,64}"))
              || ("discord.com".equals(uri.getHost())
                  && path.matches("/invite/[A-Za-z0-9-]{2,64}")))) return;
    } catch (URISyntaxException ignored) {
    }
    throw invalid("discord.invite-url");
  }

  /**
   * Needs 17 to 20 digits without a leading zero that also fit in 64 unsigned bits; e.g.
   * 99999999999999999999 has the right length but exceeds 2^64 and is rejected.
   */
  public static boolean snowflake(String s) {
    return s != null && s.matches("[1-9][0-9]{16,19}") && new BigInteger(s).bitLength() <= 64;
  }

  /**
   * Returns the fallback when any step is not a map or lacks the key; a key present with a null
   * value returns null, which the typed getters then reject.
   */
  public static Object get(Map<String, Object> c, String path, Object fallback) {
    Object current = c;
    for (String key : path.split("\\.")) {
      if (!(current instanceof Map<?, ?> m) || !m.containsKey(key)) return fallback;
      current = m.get(key);
    }
    return current;
  }

  static String string(Map<String, Object> c, String path, String fallback) {
    Object value = get(c, path, fallback);
    if (value instanceof String s) return s;
    throw invalid(path);
  }

  /**
   * Caps length at limit and rejects control characters; the fallback goes through the same
   * checks.
   */
  static String bounded(Map<String, Object> c, String path, String fallback, int limit) {
    String s = string(c, path, fallback);
    if (s.length() > limit || s.chars().anyMatch(Character::isISOControl)) throw invalid(path);
    return s;
  }

  static String id(Map<String, Object> c, String path) {
    String s = string(c, path, "");
    if (!s.isEmpty() && !snowflake(s)) throw invalid(path);
    return s;
  }

  static String choice(Map<String, Object> c, String path, String fallback, Set<String> values) {
    String s = string(c, path, fallback);
    if (!values.contains(s)) throw invalid(path);
    return s;
  }

  static boolean bool(Map<String, Object> c, String path, boolean fallback) {
    Object value = get(c, path, fallback);
    if (value instanceof Boolean b) return b;
    throw invalid(path);
  }

  /**
   * Rejects non-numbers, fractions, values outside min..max and numbers too large for an int; e.g.
   * 3.0 passes as 3 but 3.5 fails.
   */
  static int number(Map<String, Object> c, String path, int fallback, int min, int max) {
    Object value = get(c, path, fallback);
    if (!(value instanceof Number n) || n.doubleValue() != n.intValue() || n.intValue() < min || n.intValue() > max)
      throw invalid(path);
    return n.intValue();
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw invalid(path) and the
   * compiler sees that the branch ends.
   */
  public static IllegalArgumentException invalid(String path) {
    return new IllegalArgumentException("Invalid setting: " + path);
  }
}
