/*
 * Tests the rules Settings.read applies to two raw YAML maps, with null as the third argument
 * throughout. A value that breaks a rule throws IllegalArgumentException, whose message names the
 * dotted path of the offending key; rejected() returns that message. The cases cover the status
 * card and update feed, chat channels and webhook avatars, role-sync targets, reward commands, and
 * the channels where information commands are allowed.
 */
package dev.solvatia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SettingsRecordsTest {
  /**
   * c is passed first and b second to Settings.read, so each case chooses which map carries its
   * keys.
   */
  private static String rejected(Map<String, Object> c, Map<String, Object> b) {
    return assertThrows(IllegalArgumentException.class, () -> Settings.read(c, b, null)).getMessage();
  }

  @Test
  void statusCardAndUpdateFeedRules() {
    Map<String, Object> none = Map.of();
    // Switching the card on without a channel names the missing channel id.
    assertEquals("Invalid setting: status-card.channel-id",
        rejected(none, Map.of("status-card", Map.of("enabled", true))));
    // An interval of 10 seconds is refused.
    assertEquals("Invalid setting: status-card.interval-seconds",
        rejected(none, Map.of("status-card", Map.of("interval-seconds", 10))));
    // Only http and https feeds are read; an ftp address is refused.
    assertEquals("Invalid setting: updates.url", rejected(Map.of("updates", Map.of("url", "ftp://example.org/feed")), none));
    // A feed on this machine is allowed, so a run never needs an outside address.
    assertEquals("http://127.0.0.1:8080/feed",
        Settings.read(Map.of("updates", Map.of("url", "http://127.0.0.1:8080/feed")), none, null).integrations().updatesUrl());
  }

  @Test
  void chatRoleRewardAndGiveawayRules() {
    Map<String, Object> none = Map.of();
    // Ids are written as strings, matching what ConfigurationTest shows that bot.yml requires.
    String console = "223456789012345678", guild = "323456789012345678", role = "423456789012345678";
    // Public chat, giveaway cards and staff notices may not use the staff console channel.
    assertEquals("Invalid setting: chat.channel-id",
        rejected(none, Map.of("console", Map.of("channel-id", console), "chat", Map.of("channel-id", console))));
    // Giveaway and moderation channels get the same check against the console channel as chat.
    assertEquals("Invalid setting: giveaways.channel-id",
        rejected(none, Map.of("console", Map.of("channel-id", console), "giveaways", Map.of("channel-id", console))));
    assertEquals("Invalid setting: moderation.staff-channel-id",
        rejected(none, Map.of("console", Map.of("channel-id", console), "moderation", Map.of("staff-channel-id", console))));
    // The webhook avatar must be https once {uuid} and {name} are filled in.
    assertEquals("Invalid setting: chat.webhook.avatar-url",
        rejected(none, Map.of("chat", Map.of("webhook", Map.of("avatar-url", "http://example.org/{uuid}")))));
    // A placeholder other than {uuid} and {name}, such as {skin}, is refused too.
    assertEquals("Invalid setting: chat.webhook.avatar-url",
        rejected(none, Map.of("chat", Map.of("webhook", Map.of("avatar-url", "https://example.org/{skin}")))));
    // Without a channel neither direction asks Discord for message content.
    assertFalse(Settings.read(none, none, null).chat().toMinecraft());
    // Role sync never hands out @everyone or a console authority role.
    assertEquals("Invalid setting: role-sync.rules.vip",
        rejected(none, Map.of("guild-id", guild, "role-sync", Map.of("rules", Map.of("vip", guild)))));
    // In Discord the @everyone role id equals the guild id, so the previous case gives the guild
    // id as the role. Here the role is refused because it is also a console command role.
    assertEquals("Invalid setting: role-sync.rules.vip", rejected(none, Map.of(
        "console", Map.of("commands", Map.of("allowed-role-ids", List.of(role))),
        "role-sync", Map.of("rules", Map.of("vip", role)))));
    // A reward that is switched on needs a command; a leading slash is dropped.
    assertEquals("Invalid setting: link-rewards.commands", rejected(Map.of("link-rewards", Map.of("enabled", true)), none));
    assertEquals("Invalid setting: boost-rewards.commands", rejected(none, Map.of("boost-rewards", Map.of("enabled", true))));
    // The stored command comes out without its leading slash, ready to dispatch.
    assertEquals(List.of("give {player} diamond"), Settings.read(Map.of("link-rewards",
        Map.of("enabled", true, "commands", List.of("/give {player} diamond"))), none, null).linkRewards().commands());
  }

  @Test
  void informationCommandsOnlyInListedChannelsAndLinksOnlyHttps() {
    String listed = "200000000000000001", other = "200000000000000002";
    CommunitySettings community = Settings.read(Map.of(),
        Map.of("information", Map.of("channel-ids", List.of(listed))), null).community();
    // With a channel list set, information commands answer only in the listed channels, while
    // account commands such as link work in any channel.
    assertTrue(community.allows("players", listed));
    assertFalse(community.allows("players", other));
    assertTrue(community.allows("link", other), "account commands anywhere");
    assertTrue(Settings.read(Map.of(), Map.of(), null).community().allows("server", other), "no list: every channel");
    assertEquals("Invalid setting: community.links",
        rejected(Map.of("community", Map.of("links", Map.of("Site", "http://example.com"))), Map.of()));
  }
}
