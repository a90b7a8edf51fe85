package dev.solvatia.config;

import java.util.Map;

/**
 * PlaceholderAPI, bStats and the update feed (config.yml); the status card and the plugin log
 * channel (bot.yml).
 */
public record IntegrationSettings(
    boolean placeholders,
    boolean metrics,
    boolean statusCard,
    String statusChannel,
    int statusInterval,
    String logChannel,
    String updatesUrl) {

  public static IntegrationSettings read(Map<String, Object> c, Map<String, Object> b) {
    boolean card = Settings.bool(b, "status-card.enabled", false);
    String channel = Settings.id(b, "status-card.channel-id");
    // An enabled card needs somewhere to post.
    if (card && channel.isEmpty()) throw Settings.invalid("status-card.channel-id");
    return new IntegrationSettings(
        Settings.bool(c, "integrations.placeholderapi", true),
        Settings.bool(c, "integrations.metrics", true),
        card,
        channel,
        Settings.number(b, "status-card.interval-seconds", 60, 30, 3_600),
        Settings.id(b, "plugin-logs.channel-id"),
        url(c));
  }

  private static String url(Map<String, Object> c) {
    String value = Settings.bounded(c, "updates.url", "", 2048);
    // Empty means no feed. Plain http is allowed so a feed can be served from this machine.
    if (!value.isEmpty() && !CommunitySettings.web(value, true)) throw Settings.invalid("updates.url");
    return value;
  }
}
