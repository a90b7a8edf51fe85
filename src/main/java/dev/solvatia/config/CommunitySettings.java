package dev.solvatia.config;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server facts the Discord information commands show (addresses and links from config.yml)
 * and the channels those commands answer in (bot.yml).
 */
public record CommunitySettings(
    Set<String> channels, String javaAddress, String bedrockAddress, Map<String, String> links) {
  private static final Set<String> INFORMATION = Set.of("server", "players", "ip", "links");

  public CommunitySettings {
    channels = Set.copyOf(channels);
    // Map.copyOf would lose the configured order, so an unmodifiable LinkedHashMap is kept.
    links = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(links));
  }

  /** Information commands answer only in the listed channels (anywhere when none are listed). */
  public boolean allows(String action, String channelId) {
    return !INFORMATION.contains(action) || channels.isEmpty() || channels.contains(channelId);
  }

  public static CommunitySettings read(Map<String, Object> c, Map<String, Object> b) {
    Object raw = Settings.get(b, "information.channel-ids", List.of());
    if (!(raw instanceof List<?> values) || values.size() > 25)
      throw Settings.invalid("information.channel-ids");
    Set<String> channels = new LinkedHashSet<>();
    for (Object value : values) {
      if (value instanceof String empty && empty.isEmpty()) continue;
      if (!(value instanceof String id) || !Settings.snowflake(id))
        throw Settings.invalid("information.channel-ids");
      channels.add(id);
    }
    // Links are shown as embed fields: at most 10, names up to 64 characters, https URLs only.
    if (!(Settings.get(c, "community.links", Map.of()) instanceof Map<?, ?> entries) || entries.size() > 10)
      throw Settings.invalid("community.links");
    Map<String, String> links = new LinkedHashMap<>();
    for (Map.Entry<?, ?> entry : entries.entrySet()) {
      if (!(entry.getKey() instanceof String name) || name.isBlank() || name.length() > 64
          || name.chars().anyMatch(Character::isISOControl)
          || !(entry.getValue() instanceof String url) || url.length() > 512 || !web(url, false))
        throw Settings.invalid("community.links");
      links.put(name, url);
    }
    return new CommunitySettings(
        channels,
        Settings.bounded(c, "community.java-address", "", 100),
        Settings.bounded(c, "community.bedrock-address", "", 100),
        links);
  }

  /** An https URL (or http where allowed) with a host and no user info. */
  static boolean web(String value, boolean http) {
    try {
      URI uri = new URI(value);
      return ("https".equals(uri.getScheme()) || http && "http".equals(uri.getScheme())) && uri.getHost() != null
          && uri.getRawUserInfo() == null;
    } catch (java.net.URISyntaxException e) {
      return false;
    }
  }
}
