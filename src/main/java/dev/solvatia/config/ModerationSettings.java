package dev.solvatia.config;

import java.util.Map;

/**
 * Moderation settings: the Discord ban sync and the staff notice channel (bot.yml), the link
 * requirement at login and the report cooldown (config.yml).
 */
public record ModerationSettings(
    boolean banFromDiscord, String staffChannel, boolean requireLink, int reportCooldown) {

  /** Throws IllegalArgumentException naming the path of the first invalid value. */
  public static ModerationSettings read(
      Map<String, Object> c, Map<String, Object> b, String console) {
    String staff = Settings.id(b, "moderation.staff-channel-id");
    // Staff notices never go to the console channel. An empty id means no Discord notices.
    if (!staff.isEmpty() && staff.equals(console))
      throw Settings.invalid("moderation.staff-channel-id");
    return new ModerationSettings(
        Settings.bool(b, "moderation.ban-from-discord", false),
        staff,
        Settings.bool(c, "moderation.require-link", false),
        Settings.number(c, "moderation.report-cooldown-seconds", 60, 0, 3_600));
  }
}
