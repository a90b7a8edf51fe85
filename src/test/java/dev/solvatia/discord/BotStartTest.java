package dev.solvatia.discord;

import static dev.solvatia.LiveDiscord.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.solvatia.LiveDiscord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, doctor, console policy, restart, invite and stop, with the bot connected to the Discord stand-in. */
class BotStartTest {
    /** The live threads of the plug-in and its Discord client. */
    static Set<Thread> threads(Set<Thread> except) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && !except.contains(t)
                && t.getName().matches("(JDA|SolvaTia|ConcurrentSessionController).*")).collect(Collectors.toSet());
    }

    static boolean relayed() { return ((Logger) LogManager.getRootLogger()).getAppenders().containsKey("SolvaTia-console"); }

    @Test
    void startsValidatesRestartsSavesTheInviteAndStopsClean(@TempDir Path folder) throws Exception {
        Set<Thread> before = threads(Set.of());
        try (LiveDiscord live = new LiveDiscord(folder, "panel:\n  channel-id: \"" + PANEL + "\"\nconsole:\n  enabled: true\n  channel-id: \""
                + CONSOLE + "\"\n", "")) {
            // With no invite configured, the bot makes one and saves it.
            String invite = live.await("bot made invite https://discord.gg/").replaceAll(".*(https://\\S+).*", "$1");
            live.server.until(() -> live.plugin.settings().invite().equals(invite));
            assertTrue(Files.readString(folder.resolve("plugins/SolvaTia/config.yml")).contains("invite-url: " + invite));
            console(live, "solvatia admin doctor", "Channel " + PANEL + ": validated");
            assertTrue(live.server.console().received().stream().anyMatch(l -> l.contains("Channel " + CONSOLE + ": validated")));
            console(live, "solvatia admin status", "Bot: Connected");

            // The bot's own managed role and @everyone cannot be console roles; Staff, below the bot, can.
            for (String role : new String[] {"1300000000000000003", GUILD}) console(live, "solvatia admin role add " + role, "Unknown command");
            console(live, "solvatia admin role add " + STAFF, "Done.");
            assertEquals(Set.of(STAFF), live.plugin.settings().roles());

            console(live, "solvatia admin bot restart", "Done.");
            live.await("the bot connected to the gateway");
            live.await("bot edited in #panel");

            // Stop leaves no thread (a relay may finish its last pass first), no log appender and no open store.
            assertTrue(relayed() && threads(before).stream().anyMatch(t -> t.getName().startsWith("JDA")));
            live.server.disablePlugin(live.plugin);
            Set<Thread> left;
            for (long end = System.nanoTime() + 10_000_000_000L; !(left = threads(before)).isEmpty() && System.nanoTime() < end; ) Thread.sleep(50);
            assertEquals(Set.of(), left);
            assertFalse(relayed(), "the console appender is removed");
            assertThrows(SQLException.class, () -> live.plugin.store().byUuid(UUID.randomUUID()));
        }
    }

    static void console(LiveDiscord live, String command, String answer) {
        int before = live.server.console().received().size();
        live.server.console(command);
        live.server.until(() -> live.server.console().received().stream().skip(before).anyMatch(l -> l.contains(answer)));
    }
}
