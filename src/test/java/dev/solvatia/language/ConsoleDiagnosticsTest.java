/*
 * Calls ConsoleDiagnostics on a SolvaTia instance that was never enabled. It checks that failure
 * reasons never echo a token and that message texts still resolve and format without
 * configuration.
 */
package dev.solvatia.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConsoleDiagnosticsTest {
  @Test
  void reasonsNeverCarryTokensAndTextsWorkWithoutConfiguration() {
    SolvaTia plugin = new SolvaTia();
    String token = "MTIzNDU2Nzg5MDEyMzQ1Njc4OTA.GaBcDe.abcdefghijklmnopqrstuvwxyz0123456";
    // When a token sits inside the message, the token alone is swapped for [redacted] and the rest
    // of the message is kept.
    assertEquals("IllegalStateException: login failed for [redacted]",
        ConsoleDiagnostics.reason(plugin, new IllegalStateException("login failed for " + token)));
    // Here only the exception's simple class name is left and the whole message is dropped.
    assertEquals("RuntimeException", ConsoleDiagnostics.reason(plugin, new RuntimeException("value " + token)));

    String text = ConsoleDiagnostics.text(plugin, "error-console-event", Map.of("event", "ab12cd34", "reason", "X&a"));
    assertTrue(text.contains("ab12cd34") && text.endsWith("X&a"), text);
    // The placeholder value X&a is kept literally at the end, while the text itself carries no §
    // colour codes and no leading &.
    assertFalse(text.contains("§") || text.startsWith("&") || text.equals("error-console-event"), text);
    // An unknown key is returned unchanged.
    assertEquals("error-not-a-key", ConsoleDiagnostics.text(plugin, "error-not-a-key", Map.of()));
  }
}
