/*
 * Runs giveaways in two set-ups: with the bot disabled, where commands are refused and a stop can
 * overlap a running check, and on LiveDiscord, where Discord button presses drive entering and
 * leaving. Console commands and direct calls to GiveawayService start, draw and cancel giveaways,
 * and each change is checked through the card edits the bot posts.
 */
package dev.solvatia.giveaway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;
import dev.solvatia.SolvaTia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class GiveawayServiceTest {
    @TempDir
    Path folder;
    private StandInServer server;
    private SolvaTia plugin;

    /** SolvaTia with its bot disabled. */
    void offline() throws Exception {
        // Only a giveaways channel is written to bot.yml, so the plugin starts with its bot off
        // but the giveaway service still built; the wait covers both conditions.
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        Files.writeString(data.resolve("bot.yml"), "giveaways:\n  channel-id: \"300000000000000001\"\n");
        server = StandInServer.start(folder);
        plugin = server.enableClasspath();
        server.until(() -> plugin.ready() && plugin.giveaways() != null);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void commandWithBotOfflineIsRefused() throws Exception {
        offline();
        // The refusal must arrive as a console message without any server error being logged.
        server.console("solvatia admin giveaway start 30m 1 Diamond sword");
        server.until(() -> server.console().received().stream().anyMatch(m -> m.contains("bot is offline")));
        assertTrue(server.errors().isEmpty());
    }

    @Test
    void linkedMembersEnterAndLeaveThenDrawAndCancelUpdateTheCard() throws Exception {
        try (LiveDiscord live = new LiveDiscord(folder, "giveaways:\n  channel-id: \"" + LiveDiscord.GIVEAWAYS
                + "\"\n  require-linked-account: true\n", "")) {
            // Alex and Dan end up with linked accounts while Carl is only added as a guild member,
            // which is what the require-linked-account rule separates.
            live.link("Steve", "Alex");
            live.link("Bob", "Dan");
            live.verb("member add Carl");
            live.server.console("solvatia admin giveaway start 1h 5 Diamond");
            // The card must carry an Enter button whose id holds the giveaway number 1.
            live.await("posted in #giveaways", "Giveaway #1", "Diamond", "[Enter | dd:giveaway:enter:1]");
            press(live, "Alex Enter", "You are in!");
            press(live, "Alex Enter", "already entered");
            press(live, "Carl Enter", "Only members with a linked Minecraft account");
            press(live, "Dan Enter", "You are in!");
            // The first Leave press only asks for confirmation; the second press confirms and
            // removes the entry, so a third press finds nothing to leave.
            press(live, "Dan Leave", "Leave this giveaway?");
            live.verb("press Dan Leave");
            live.await("answered", "You left the giveaway.");
            press(live, "Dan Leave", "You have not entered");
            // Five winners wanted, one entrant: one winner, announced on the card; the draw closes it.
            live.server.console("solvatia admin giveaway draw 1");
            live.await("edited in #giveaways", "Giveaway #1", "**Winners:** Alex");
            // After the draw the service answers an entry with the key giveaway-closed instead of
            // accepting it.
            assertEquals("giveaway-closed", live.plugin.giveaways().enter(1, "1", "Dan"));
            // Drawing the same giveaway again is refused because it is no longer open.
            live.server.console("solvatia admin giveaway draw 1");
            live.server.until(() -> live.server.console().received().stream().anyMatch(m -> m.contains("no open giveaway #1")));

            live.server.console("solvatia admin giveaway start 1h 1 Emerald");
            live.await("posted in #giveaways", "Giveaway #2");
            live.server.console("solvatia admin giveaway cancel 2");
            live.await("edited in #giveaways", "Giveaway #2", "cancelled");
            // One past its end is drawn by the next check.
            GiveawayService service = live.plugin.giveaways();
            // A 1 ms duration means the giveaway has already ended by the time check(false) runs,
            // so that check draws it with no entrants.
            service.start(Duration.ofMillis(1), 1, "Gold");
            live.await("posted in #giveaways", "Giveaway #3");
            service.check(false);
            live.await("edited in #giveaways", "Giveaway #3", "nobody entered");
            // A giveaway with nobody entered still ends in the DRAWN state, not cancelled.
            assertEquals(GiveawayService.State.DRAWN, service.find(3).orElseThrow().state());
        }
    }

    /**
     * Presses a button as the named member and waits for the reply text in the interaction answer.
     */
    private static void press(LiveDiscord live, String who, String reply) {
        live.verb("press " + who);
        live.await("answered", reply);
    }

    @Test
    void checkRunningWhenStopBeginsKeepsItsDatabase() throws Exception {
        offline();
        var running = new CountDownLatch(1);
        // The job waits until ready() turns false, which happens once disabling has begun, and
        // only then runs a check, so the check overlaps the stop.
        var job = plugin.submit(() -> {
            running.countDown();
            while (plugin.ready()) Thread.sleep(10);
            plugin.giveaways().check(true);
            return null;
        });
        assertTrue(running.await(10, TimeUnit.SECONDS));
        server.disablePlugin(plugin);
        // get rethrows any failure of the check as an ExecutionException, so the test fails if the
        // check could not use the database during the stop.
        job.get(10, TimeUnit.SECONDS);
    }
}
