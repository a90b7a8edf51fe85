/*
 * Runs the roles admin commands through the console of a StandInServer running SolvaTia with no
 * bot token, and matches each answer against the message the plug-in itself renders. expect
 * renders a message key with its values in the console's language, strips colour codes, runs the
 * command and waits for a console line holding that text.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The roles-* commands through SolvaTia in the stand-in server, with the bot offline. */
class RoleCommandsTest {
    @TempDir Path folder;
    StandInServer server;
    SolvaTia plugin;

    void expect(String command, String key, Map<String, String> values) throws Exception {
        // Building the text from the plug-in's messages keeps the test in step with the message
        // files.
        String text = ChatColor.stripColor(plugin.messages().render(false, language(), key, values));
        // A null command only waits, for a message that follows an earlier command.
        if (command != null) server.console(command);
        server.until(() -> server.console().received().stream().anyMatch(line -> line.contains(text)));
    }

    /**
     * The language is looked up through server.call, on the server's own thread.
     */
    String language() { return server.call(() -> plugin.language(server.console())); }

    String word(String key) { return plugin.messages().get(false, language(), key); }

    @Test
    void roleCommandsAnswerWithTheTransportUnavailable() throws Exception {
        server = StandInServer.start(folder);
        plugin = server.enableClasspath();
        try {
            server.until(plugin::ready);
            expect("solvatia admin roles status", "roles-status",
                    Map.of("enabled", word("roles-off"), "provider", word("roles-unavailable"), "discord", word("roles-unavailable")));
            expect("solvatia admin roles sync", "roles-disabled", Map.of());
            expect("solvatia admin roles preview Nobody", "roles-not-linked", Map.of("player", "Nobody"));
            // A cleanup starts only after its preview.
            expect("solvatia admin roles cleanup confirm", "roles-cleanup-preview-first", Map.of());
            // Cleanup asks to be confirmed within 30 seconds, the value this setup renders.
            expect("solvatia admin roles cleanup", "roles-cleanup-confirm", Map.of("seconds", "30"));
            expect("solvatia admin roles cleanup confirm", "roles-cleanup-started", Map.of());
            // The cleanup started above then reports that Discord is unavailable, since the bot
            // has no token.
            expect(null, "roles-discord-unavailable", Map.of());
        } finally {
            server.stop();
        }
    }
}
