/*
 * Tests the bot's Discord-facing commands against the LiveDiscord harness: the link panel with its
 * form and unlink confirmation, slash commands with a wrong link code and role-gated whois, and
 * prefix commands. One LiveDiscord, with a panel channel and whois limited to the Staff role, is
 * shared by every test. live.verb acts as a Discord member, and live.await waits for the matching
 * bot action. Each test links its own player and member, so no test depends on another's state.
 */
package dev.solvatia.discord;

import static dev.solvatia.LiveDiscord.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.solvatia.LiveDiscord;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The panel, slash and prefix commands as Discord members use them, with the bot connected to the Discord stand-in. */
class BotLiveTest {
    @TempDir static Path folder;
    static LiveDiscord live;

    @BeforeAll
    static void start() throws Exception {
        // The panel channel and a whois list naming the Staff role are the only settings beyond
        // the harness defaults.
        live = new LiveDiscord(folder, "panel:\n  channel-id: \"" + PANEL + "\"\nwhois:\n  enabled: true\n  allowed-role-ids: [\"" + STAFF + "\"]\n", "");
        // Startup waits until the panel URL for the guild and channel is known, since the prefix
        // link answer later quotes it.
        live.server.until(() -> !live.plugin.bot().panel().url(GUILD, PANEL).isEmpty());
    }

    @AfterAll
    static void stop() throws Exception {
        live.close();
    }

    /** Waits until the player was told a line holding the text, and returns it. */
    static String told(StandInPlayer player, int from, String text) {
        // skip(from) ignores lines the player had before, so an older message with the same text
        // does not count.
        live.server.until(() -> player.received().stream().skip(from).anyMatch(l -> l.contains(text)));
        return player.received().stream().skip(from).filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    /** The player joins and runs /solvatia link; the code he was told. */
    static String code(String name) {
        StandInPlayer player = live.server.join(name);
        player.perform("solvatia link");
        // The pattern is the same link-code shape that RouterTest.CODE matches.
        Matcher code = Pattern.compile("\\b[A-HJKMNP-Z2-9]{6}\\b").matcher(told(player, 0, "Your link code is"));
        assertTrue(code.find());
        return code.group();
    }

    @Test
    void panelLinksByTheFormShowsTheAccountAndUnlinksOnlyWhenConfirmed() throws Exception {
        live.server.console("solvatia admin panel send");
        // Each button shows as label | custom id; the three panel buttons are expected in one row.
        live.await("bot edited in #panel", "[Link Account | dd:panel:link] | [My Account | dd:panel:account] | [Unlink | dd:panel:unlink]");
        String code = code("Steve");
        live.verb("member add Alex");
        // Buttons can be pressed by label, or by custom id as seen later; the form must open for
        // Alex with a code field.
        live.verb("press Alex Link Account");
        live.await("bot opened form", "for Alex", "(code)");
        live.verb("modal Alex code=" + code);
        live.await("Your Minecraft account **Steve** is now linked to **Alex**.");
        StandInPlayer steve = live.server.player("Steve");
        // Only lines after this count index can satisfy the status check.
        int seen = steve.received().size();
        steve.perform("solvatia status");
        told(steve, seen, "Minecraft Steve and Discord Alex");
        live.verb("press Alex My Account");
        live.await("**Minecraft:** Steve **Discord:** Alex **Linked:** ");
        live.verb("press Alex dd:panel:unlink");
        // The confirmation offers a Cancel button whose id starts with dd:cancel:.
        live.await("Do you really want to unlink", "[Cancel | dd:cancel:");
        live.verb("press Alex Cancel");
        live.await("Cancelled. Your accounts stay linked.");
        // Cancelling leaves the link in the store.
        assertTrue(live.plugin.store().byUuid(steve.getUniqueId()).isPresent());
        live.verb("press Alex dd:panel:unlink");
        live.await("Do you really want to unlink");
        live.verb("press Alex Unlink");
        live.await("Your Minecraft and Discord accounts have been unlinked.");
        assertTrue(live.plugin.store().byUuid(steve.getUniqueId()).isEmpty());
    }

    @Test
    void slashCommandsAnswerAndAWrongCodeIsRefused() throws Exception {
        String code = code("Ayse");
        live.verb("member add Bob");
        live.verb("slash Bob #general link");
        live.await("bot opened form", "for Bob");
        live.verb("modal Bob code=ZZZZZZ");
        // A wrong code is answered privately to Bob, with the invalid-code text.
        live.await("privately to Bob");
        live.await("That code is invalid or has expired.");
        live.verb("slash Bob #general link");
        live.await("bot opened form", "for Bob");
        live.verb("modal Bob code=" + code);
        live.await("Your Minecraft account **Ayse** is now linked to **Bob**.");
        live.verb("slash Bob #general account");
        live.await("**Minecraft:** Ayse **Discord:** Bob");
        // The unlink confirmation is left unanswered, so Ayse stays linked for the whois checks
        // below.
        live.verb("slash Bob #general unlink");
        live.await("Do you really want to unlink");
        // Each pair is a slash command and text its answer must hold; the status answer includes
        // the plugin's own version.
        String[][] answers = {{"help", "## Help"}, {"status", "SolvaTia " + live.plugin.getDescription().getVersion() + ": Connected"},
                {"server", "**Players** "}, {"players", "Online players: "}, {"ip", "## Server addresses"}, {"links", "## Links"}};
        for (String[] answer : answers) {
            live.verb("slash Bob #general " + answer[0]);
            live.await(answer[1]);
        }
        // Whois is for administrators and the listed Staff role only.
        live.verb("slash Bob #general whois player=Ayse");
        // Bob has no Staff role yet and is refused.
        live.await("You do not have permission to do that.");
        // Owner is allowed as an administrator; Bob is allowed after he gets the listed Staff
        // role.
        live.verb("slash Owner #general whois player=Ayse");
        live.await("**Ayse** is linked to <@");
        live.verb("role give Bob Staff");
        live.verb("slash Bob #general whois player=Ayse");
        live.await("**Ayse** is linked to <@");
    }

    @Test
    void prefixCommandsAnswerInTheChannelAndPointAccountActionsToThePanel() throws Exception {
        live.verb("member add Cem");
        // Prefix commands are answered as a bot post in the same channel.
        live.verb("say Cem #general dy!help");
        live.await("bot posted in #general", "## Help");
        live.verb("say Cem #general dy!status");
        live.await("bot posted in #general", ": Connected");
        live.verb("say Cem #general dy!server");
        live.await("bot posted in #general", "**Players** ");
        live.verb("say Cem #general dy!link");
        // Prefix link does no linking; the answer points to the panel's URL.
        live.await("bot posted in #general", "Use the link panel: " + live.plugin.bot().panel().url(GUILD, PANEL));
    }
}
