package dev.solvatia.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleBridgeTest {
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Njc4OQ.GhIjKl.abcdefghijklmnopqrstuvwxyz0123";

    @Test
    void serverOutputReachesTheConsoleChannelAndOnlyStaffRunAuditedCommands(@TempDir Path folder) throws Exception {
        try (var live = new LiveDiscord(folder, "console:\n  enabled: true\n  channel-id: \"" + LiveDiscord.CONSOLE
                + "\"\n  commands:\n    allowed-role-ids: [\"" + LiveDiscord.STAFF + "\"]\nplugin-logs:\n  channel-id: \"" + LiveDiscord.LOGS + "\"\n", "")) {
            live.await("bot posted in #logs", "[INFO] [SolvaTia] Discord bot connected");
            live.server.join("Steve");
            live.await("bot posted in #console", "**Server console**", "INFO]: Steve joined the game");
            live.verb("member add Mod");
            live.verb("role give Mod Staff");
            live.verb("member add Guest");
            live.verb("say Mod console solvatia admin status");
            live.await("bot posted in #console", "Console command **solvatia admin status** finished: success.");
            live.server.until(() -> live.server.console().received().stream().anyMatch(line -> line.contains("Bot: Connected")));
            live.verb("say Guest console solvatia admin reload");
            live.await("bot posted in #console", "Not run: console commands need console authority");
            String audit = Files.readString(folder.resolve("plugins/SolvaTia/logs/audit.log"));
            assertEquals(1, audit.lines().count(), audit);
            assertTrue(audit.contains("\tconsole-command\trole:" + LiveDiscord.STAFF + "\tmessage=") && audit.endsWith("command=solvatia admin status\n"), audit);
        }
    }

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
