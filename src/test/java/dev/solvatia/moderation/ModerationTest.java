/*
 * Drives the report and cheat-check commands, the link requirement and Discord staff notices and
 * ban sync of SolvaTia inside a StandInServer. The first three tests write config.yml and bot.yml
 * into a temporary plug-in folder, start the server and wait until the plug-in reports ready. The
 * last test gets its server and bot from LiveDiscord. Players join by name and run commands with
 * perform, and most checks read the last line a player received. The shared server field is
 * stopped after each test when one was started.
 */
package dev.solvatia.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;
import dev.solvatia.SolvaTia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.BanList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class ModerationTest {
    /**
     * STAFF is written into bot.yml as the staff channel; DISCORD is the Discord ID passed to
     * redeem when the kick code is claimed.
     */
    private static final String STAFF = "123456789012345678", DISCORD = "223456789012345678";
    @TempDir
    Path folder;
    private StandInServer server;

    /** The bot stays disabled (no token), so Discord notices meet an offline bot. */
    private SolvaTia start(String config, String bot) throws Exception {
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        // Both files are written before the server starts, so they are already in place when the
        // plug-in is enabled.
        Files.writeString(data.resolve("config.yml"), config);
        Files.writeString(data.resolve("bot.yml"), bot);
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        // Blocks until plugin.ready returns true, so no command runs before startup work has
        // finished.
        server.until(plugin::ready);
        return plugin;
    }

    @AfterEach
    void stop() {
        // The field stays null when a test fails before start or uses LiveDiscord, which owns its
        // own server.
        if (server != null) server.stop();
    }

    private static String last(StandInPlayer player) {
        List<String> lines = player.received();
        // Returns an empty string when nothing was received, so a failed contains check reports
        // that instead of throwing an index error.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    /** Runs the command as the player and checks the last line the player received. */
    private static void expect(StandInPlayer player, String command, String text) {
        player.perform(command);
        // The last line is passed as the failure message, so a mismatch shows what the player
        // actually got.
        assertTrue(last(player).contains(text), last(player));
    }

    @Test
    void reportReachesStaffAndRefusesWithoutPermissionUnknownPlayerAndCooldown() throws Exception {
        // config.yml is empty; only the staff channel is set, so reports have a target while the
        // bot has no token.
        SolvaTia plugin = start("", "moderation:\n  staff-channel-id: \"" + STAFF + "\"\n");
        StandInPlayer alex = server.join("Alex"), steve = server.join("Steve"), mod = server.join("Mod");
        mod.setOp(true);
        // The &c colour code and the run of spaces are removed from the reason: "flying &chacks
        // around" reaches staff as "flying hacks around".
        expect(alex, "report Steve flying &chacks   around", "Your report about Steve was sent");
        assertTrue(last(mod).endsWith("[Report] Alex reported Steve: flying hacks around"), last(mod));
        // Only the op Mod gets the staff line; the reported player Steve must not see it.
        assertTrue(steve.received().stream().noneMatch(line -> line.contains("[Report]")));

        // Alex has just reported, so a second report at once hits the cooldown even though the
        // target is different.
        expect(alex, "report Mod spam", "before sending another report");
        // grant with false denies the permission for Steve.
        steve.grant("solvatia.report", false);
        expect(steve, "report Alex spam", "You do not have permission");
        expect(mod, "report Nobody spam", "No online player is named Nobody");
        // A target without a reason is refused with the usage line.
        expect(mod, "report Steve", "Usage: /report");
        server.console("report Steve spam");
        assertTrue(server.console().received().stream().anyMatch(line -> line.contains("Only players")));
        // Tab completion matches online names without regard to case: "st" offers only Steve.
        assertEquals(List.of("Steve"), server.getPluginCommand("report").tabComplete(alex, "report", new String[] {"st"}));

        // The offline bot is reported once in the log, never thrown.
        assertFalse(plugin.bot().staff().post("player-report-new", Map.of()).get(10, TimeUnit.SECONDS));
        // Exactly one log line: the failure is logged once, not once per retry or per caller.
        assertEquals(1, server.logs().stream().filter(line -> line.contains("staff notice was not sent")).count());
    }

    @Test
    void cheatCheckHoldsTheTargetUntilReleasedAndReportsAQuit() throws Exception {
        // No staff channel and no bot here; cheat-check notices go to online ops such as Watcher.
        SolvaTia plugin = start("", "");
        StandInPlayer alex = server.join("Alex"), mod = server.join("Mod"), watcher = server.join("Watcher");
        mod.setOp(true);
        watcher.setOp(true);
        expect(alex, "cheatcheck Mod", "You do not have permission");
        expect(mod, "cheatcheck Nobody", "No online player is named Nobody");
        // A moderator cannot check himself.
        expect(mod, "cheatcheck Mod", "on yourself");
        expect(mod, "cheatcheck Alex release", "Alex is not under a cheat check");

        mod.perform("cheatcheck Alex");
        assertTrue(last(alex).contains("Mod is checking you"), last(alex));
        assertTrue(last(watcher).contains("Mod started a cheat check on Alex"), last(watcher));
        // move returns false when the move is cancelled, so Alex stays in place while held.
        assertFalse(alex.move(5, 64, 5));
        expect(alex, "spawn", "Commands are blocked");
        // seen marks where the new lines start, so the check below looks only at the answer to the
        // namespaced msg.
        int seen = alex.received().size();
        alex.perform("minecraft:msg Mod I am here");
        // The namespaced minecraft:msg is not answered with the block message, so Alex can still
        // talk to the checker.
        assertTrue(alex.received().stream().skip(seen).noneMatch(line -> line.contains("Commands are blocked")));
        // For the second argument, "re" completes to the single word release.
        assertEquals(List.of("release"), server.getPluginCommand("cheatcheck").tabComplete(mod, "cheatcheck", new String[] {"Alex", "re"}));

        // Running the same command on a held player releases him, so the command toggles the hold.
        mod.perform("cheatcheck Alex");
        assertTrue(last(alex).contains("You can move again"), last(alex));
        assertTrue(last(watcher).contains("Mod ended the cheat check of Alex"), last(watcher));
        assertTrue(alex.move(5, 64, 5));

        mod.perform("cheatcheck Alex");
        // Quitting while held sends a notice to the watching ops and ends the hold.
        alex.quit();
        assertTrue(watcher.received().stream().anyMatch(line -> line.contains("Alex left the server during a cheat check by Mod")));
        StandInPlayer back = server.join("Alex");
        // The rejoined Alex is not held any more, so a player cannot dodge a check by
        // reconnecting.
        assertTrue(back.move(6, 64, 6));

        // Disabling the plug-in releases whoever is still under check.
        mod.perform("cheatcheck Alex");
        // close runs on the main thread through runMain and frees the held player with the same
        // message as a manual release.
        server.runMain(plugin.cheatCheck()::close);
        assertTrue(last(back).contains("You can move again"), last(back));
        assertTrue(back.move(7, 64, 7));
    }

    @Test
    void unlinkedPlayerIsRefusedWithACodeThatLinksInDiscord() throws Exception {
        // With require-link on, an unlinked player is kicked at join and shown a link code.
        SolvaTia plugin = start("moderation:\n  require-link: true\n", "");
        StandInPlayer steve = server.join("Steve");
        assertFalse(steve.isOnline());
        // The code is the alphanumeric run after "Your code:", with any § colour pairs before it
        // skipped.
        Matcher code = Pattern.compile("Your code: (?:§.)*([A-Za-z0-9]+)").matcher(steve.kickMessage());
        assertTrue(code.find(), steve.kickMessage());

        // Redeemed as the Discord modal does: the guard asks validOwner, which skips the online
        // check for session -2 codes.
        var link = plugin.submit(() -> plugin.linking().redeem(code.group(1), DISCORD, "steve", plugin.settings(), true, c -> {
            try {
                return plugin.validOwner(c);
            } catch (Exception e) {
                return false;
            }
        })).get(10, TimeUnit.SECONDS);
        // The redeemed link belongs to Steve's UUID, so the code carries the identity of the
        // kicked player.
        assertEquals(steve.getUniqueId(), link.uuid());
        // With the link in place the same name now joins and stays online.
        assertTrue(server.join("Steve").isOnline());
    }

    @Test
    void staffNoticesReachDiscordAndAGuildBanOfALinkedMemberOnlyTouchesBansTheSyncMade() throws Exception {
        // LiveDiscord runs with ban-from-discord on and its staff channel as the target for
        // notices.
        try (LiveDiscord live = new LiveDiscord(folder, "moderation:\n  ban-from-discord: true\n  staff-channel-id: \""
                + LiveDiscord.STAFF_CHANNEL + "\"\n", "")) {
            // Minecraft Steve is linked to Discord Alex, and Bob to Carl.
            live.link("Steve", "Alex");
            live.link("Bob", "Carl");
            StandInPlayer steve = live.server.player("Steve"), mod = live.server.join("Mod");
            mod.setOp(true);
            steve.perform("report Mod flying around");
            live.await("posted in #staff", "Player report", "Reporter: Steve", "Reported player: Mod", "Reason: flying around");
            mod.perform("cheatcheck Steve");
            live.await("posted in #staff", "Cheat check started", "Mod is checking Steve");
            // The second run releases Steve, so he is free before the ban steps.
            mod.perform("cheatcheck Steve");

            // A ban staff placed stays through a Discord ban and unban (handled in order, before Alex's ban).
            BanList<?> bans = live.server.getBanList(BanList.Type.NAME);
            // Bob gets a ban placed by staff, with Mod as its source, before Carl is banned and
            // unbanned in Discord.
            bans.addBan("Bob", "griefing", null, "Mod");
            live.verb("ban Carl");
            live.verb("unban Carl");
            live.verb("ban Alex");
            live.await("posted in #staff", "Ban synchronized", "Steve was banned");
            // Bob's ban still has source Mod after Carl's Discord ban and unban, so the sync did
            // not replace or lift it.
            assertEquals("Mod", bans.getBanEntry("Bob").getSource());
            assertTrue(steve.kickMessage().contains("banned from our Discord server"), steve.kickMessage());
            // A ban made by the sync carries AccountSync.SOURCE as its source.
            assertEquals(AccountSync.SOURCE, bans.getBanEntry("Steve").getSource());
            live.verb("unban Alex");
            live.await("posted in #staff", "Ban lifted", "Steve");
            // Lifting Alex's Discord ban lifts the ban the sync placed on Steve.
            assertFalse(bans.isBanned("Steve"));
        }
    }
}
