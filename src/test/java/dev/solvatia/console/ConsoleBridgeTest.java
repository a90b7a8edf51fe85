package dev.solvatia.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConsoleBridgeTest {
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Njc4OQ.GhIjKl.abcdefghijklmnopqrstuvwxyz0123";

    @Test
    void bufferRedactsTheTokenAndKeepsLinesInsideTheCodeBlock() {
        var buffer = new ConsoleBridge.Buffer(3);
        buffer.token("configured-secret-value");
        // The configured token, anything shaped like a bot token, escape sequences, colour codes,
        // control characters and backticks never leave.
        String line = buffer.sanitize("\u001B[31mlogin configured-secret\u200B-value §cwith " + TOKEN + "\u0007 ```done```");
        assertFalse(line.contains("configured-secret-value") || line.contains(TOKEN) || line.contains("`"), line);
        assertEquals("login [redacted] with [redacted]  ˋˋˋdoneˋˋˋ", line);
        assertEquals(1001, buffer.sanitize("x".repeat(5000)).length());

        // Each line of a record is its own entry, sanitized on the way in; past the capacity
        // the oldest go first, and drain takes what fits.
        buffer.add("one\ntwo configured-secret-value\nthree\nfour");
        assertEquals("two [redacted]\nthree", buffer.drain(22));
        assertEquals("four", buffer.drain(22));
        assertEquals("", buffer.drain(22));
        buffer.add("y".repeat(50));
        assertTrue(buffer.drain(10).endsWith("…"));
    }
}
