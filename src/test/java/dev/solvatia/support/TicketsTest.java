/*
 * Checks the ticket command: with LiveDiscord, a ticket opens a private thread, staff replies
 * reach the player even across a rejoin, closing archives the thread, and replies after the close
 * are dropped. A second test runs with the bot offline and checks the refusals, usage, close words
 * and tab completion. drain waits for background work and the server's follow-up before a player's
 * last line is read.
 */
package dev.solvatia.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;
import dev.solvatia.SolvaTia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class TicketsTest {
    @TempDir
    Path folder;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private static String last(StandInPlayer player) {
        List<String> lines = player.received();
        // No empty check: every call comes after the player has received an answer.
        return lines.get(lines.size() - 1);
    }

    private void drain(SolvaTia plugin) throws Exception {
        // A no-op task submitted after the earlier work is awaited for at most 10 seconds, then
        // server.await lets the main thread finish its follow-up.
        plugin.submit(() -> null).get(10, TimeUnit.SECONDS);
        server.await();
    }

    @Test
    void ticketOpensAThreadWhoseStaffRepliesReachThePlayerUntilClosed() throws Exception {
        // A cooldown of 0 lets Steve open a second ticket right after closing the first.
        try (var live = new LiveDiscord(folder, "tickets:\n  enabled: true\n  channel-id: \"" + LiveDiscord.TICKETS + "\"\n  cooldown-seconds: 0\n", "")) {
            live.server.join("Steve").perform("ticket my house was griefed");
            // The thread ID is taken from the "(id N)" part of the bot's line.
            String thread = live.await("bot opened private thread Ticket Steve", "in #tickets").replaceAll(".*\\(id (\\d+)\\).*", "$1");
            live.await("bot posted in #Ticket Steve", "**New ticket from Steve** my house was griefed");
            // verb posts as the user Owner in the thread with the given ID.
            live.verb("say Owner " + thread + " We will look");
            live.server.until(() -> last(live.server.player("Steve")).endsWith("[Ticket] Owner: We will look"));
            // A reply while Steve is away waits for his next join.
            live.server.player("Steve").quit();
            live.verb("say Owner " + thread + " are you back?");
            StandInPlayer back = live.server.join("Steve");
            // The reply sent while Steve was away is delivered when he joins again.
            live.server.until(() -> last(back).endsWith("[Ticket] Owner: are you back?"));
            back.perform("ticket close");
            live.await("bot posted in #Ticket Steve", "**Steve** closed this ticket.");
            live.await("bot archived and locked thread Ticket Steve");
            live.server.until(() -> last(back).contains("Your ticket was closed"));
            // A reply in the closed thread is dropped; replies in a new ticket's thread, handled after it, still arrive.
            live.verb("say Owner " + thread + " late");
            back.perform("ticket again");
            // The new thread's ID is read the same way, so the old and new threads can be told
            // apart.
            String next = live.await("bot opened private thread Ticket Steve").replaceAll(".*\\(id (\\d+)\\).*", "$1");
            live.verb("say Owner " + next + " fresh");
            live.server.until(() -> last(back).endsWith("[Ticket] Owner: fresh"));
            // The late reply to the closed thread never reached Steve.
            assertTrue(back.received().stream().noneMatch(line -> line.endsWith("Owner: late")));
        }
    }

    @Test
    void ticketCommandWorksWithTheBotOffline() throws Exception {
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        // The ticket channel is set, but bot.yml has no token, so the bot stays offline.
        Files.writeString(data.resolve("bot.yml"), "tickets:\n  enabled: true\n  channel-id: \"123456789012345678\"\n");
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        server.until(plugin::ready);
        StandInPlayer steve = server.join("Steve");

        server.console("ticket help");
        // The console is refused, since a ticket belongs to a player.
        assertTrue(server.console().received().stream().anyMatch(line -> line.contains("Only players")));
        steve.grant("solvatia.ticket", false);
        steve.perform("ticket help");
        assertTrue(last(steve).contains("You do not have permission"), last(steve));
        // A null grant clears the denial set above.
        steve.grant("solvatia.ticket", null);
        // The argument is only the colour code &c, so after it is removed nothing is left and the
        // usage line is shown.
        steve.perform("ticket &c");
        assertTrue(last(steve).contains("Usage: /ticket"), last(steve));
        // Kapat closes too.
        steve.perform("ticket KAPAT");
        drain(plugin);
        // The close word is matched without regard to case, and with no open ticket the player is
        // told so.
        assertTrue(last(steve).contains("You have no open ticket"), last(steve));
        // Opening needs the bot; a close word with more text is a message.
        steve.perform("ticket close my account please");
        drain(plugin);
        // Sending a ticket fails with the bot offline, and the player is told it could not be sent
        // to staff.
        assertTrue(last(steve).contains("could not be sent to staff"), last(steve));
        // "CL" completes to close without regard to case.
        assertEquals(List.of("close"), server.getPluginCommand("ticket").tabComplete(steve, "ticket", new String[] {"CL"}));

        // No server errors were logged during these steps.
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
