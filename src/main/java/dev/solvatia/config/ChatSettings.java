package dev.solvatia.config;

import java.util.Map;
import java.util.UUID;

/**
 * The chat bridge (bot.yml chat): one channel shared by both directions, the game events relayed
 * to it, and whether chat is posted through a webhook under the player's name and avatar.
 */
public record ChatSettings(
    String channel,
    boolean toDiscord,
    boolean toMinecraft,
    boolean join,
    boolean quit,
    boolean death,
    boolean advancement,
    boolean firstJoin,
    boolean webhook,
    String avatar) {

  public static ChatSettings read(Map<String, Object> b, String panel, String console) {
    String channel = Settings.id(b, "chat.channel-id");
    // Chat is public, so it may share neither the panel nor the staff console channel.
    if (!channel.isEmpty() && (channel.equals(panel) || channel.equals(console)))
      throw Settings.invalid("chat.channel-id");
    // Without a channel both directions are off, so an unused bridge never asks Discord for the
    // message content intent.
    return new ChatSettings(
        channel,
        Settings.bool(b, "chat.to-discord", true) && !channel.isEmpty(),
        Settings.bool(b, "chat.to-minecraft", true) && !channel.isEmpty(),
        Settings.bool(b, "chat.join", true),
        Settings.bool(b, "chat.quit", true),
        Settings.bool(b, "chat.death", true),
        Settings.bool(b, "chat.advancement", true),
        Settings.bool(b, "chat.first-join", true),
        Settings.bool(b, "chat.webhook.enabled", false),
        avatar(b));
  }

  /** An https URL once {uuid} and {name} are filled in; other slots are not allowed. */
  private static String avatar(Map<String, Object> b) {
    String path = "chat.webhook.avatar-url";
    String value = Settings.bounded(b, path, "https://mc-heads.net/avatar/{uuid}/64", 512);
    String sample = value.replace("{uuid}", new UUID(0, 0).toString()).replace("{name}", "Steve");
    // A slot left over makes the sample no URL at all ('{' is not allowed in one).
    if (!CommunitySettings.web(sample, false)) throw Settings.invalid(path);
    return value;
  }
}
