package dev.solvatia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import org.junit.jupiter.api.Test;

class IntegrationSettingsTest {
  private static String rejected(Map<String, Object> c, Map<String, Object> b) {
    return assertThrows(IllegalArgumentException.class, () -> Settings.read(c, b, null)).getMessage();
  }

  @Test
  void statusCardAndUpdateFeedRules() {
    Map<String, Object> none = Map.of();
    assertEquals("Invalid setting: status-card.channel-id",
        rejected(none, Map.of("status-card", Map.of("enabled", true))));
    assertEquals("Invalid setting: status-card.interval-seconds",
        rejected(none, Map.of("status-card", Map.of("interval-seconds", 10))));
    assertEquals("Invalid setting: updates.url", rejected(Map.of("updates", Map.of("url", "ftp://example.org/feed")), none));
    assertEquals("Invalid setting: updates.url", rejected(Map.of("updates", Map.of("url", "not a url")), none));
    // A feed on this machine is allowed, so a run never needs an outside address.
    assertEquals("http://127.0.0.1:8080/feed",
        Settings.read(Map.of("updates", Map.of("url", "http://127.0.0.1:8080/feed")), none, null).integrations().updatesUrl());
    IntegrationSettings card = Settings.read(none, Map.of("status-card",
        Map.of("enabled", true, "channel-id", "123456789012345678", "interval-seconds", 30)), null).integrations();
    assertEquals("123456789012345678", card.statusChannel());
    assertEquals(30, card.statusInterval());
  }
}
