package dev.solvatia.config;

import java.util.Map;

/** What the Discord account card shows besides the two account names. */
public record AccountSettings(boolean showDate, boolean showRoles) {
  public static AccountSettings read(Map<String, Object> b) {
    return new AccountSettings(
        Settings.bool(b, "account.show-link-date", true),
        Settings.bool(b, "account.show-roles", true));
  }
}
