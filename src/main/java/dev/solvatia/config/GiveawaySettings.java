package dev.solvatia.config;

import java.util.Map;

/** Where giveaway cards are posted and who may enter (bot.yml {@code giveaways.*}). */
public record GiveawaySettings(String channel, boolean requireLink) {
  public static GiveawaySettings read(Map<String, Object> b) {
    String channel = Settings.id(b, "giveaways.channel-id");
    // A public card with buttons has no place in the staff console channel.
    if (!channel.isEmpty() && channel.equals(Settings.id(b, "console.channel-id")))
      throw Settings.invalid("giveaways.channel-id");
    return new GiveawaySettings(channel, Settings.bool(b, "giveaways.require-linked-account", false));
  }
}
