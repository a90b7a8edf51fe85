/*
 * Starts SolvaTia on a StandInServer in a temporary folder. It checks the text Whois.lookup builds
 * for a linked player, an unlinked one, a vanished one and an offline one, and the fields
 * StatusCard produces for an out-of-range TPS and for an unknown TPS.
 */
package dev.solvatia.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class WhoisAndStatusCardTest {
    static final String DISCORD = "300000000000000001";
    @TempDir
    Path folder;
    private StandInServer server;

    /**
     * Blocks until the plugin reports ready, so lookups do not run against a half-started plugin;
     * the server is kept so stop() can shut it down after each test.
     */
    private SolvaTia start() throws Exception {
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        server.until(plugin::ready);
        return plugin;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void lookupFindsLinksByNameMentionOrIdAndOnlyVisibleUnlinkedPlayers() throws Exception {
        SolvaTia plugin = start();
        StandInPlayer steve = server.join("Steve"), alex = server.join("Alex");
        plugin.store().link(steve.getUniqueId(), DISCORD, "Steve", "stevie", Instant.ofEpochSecond(1_700_000_000));
        // 1700000000 is the epoch second given to link, rendered as a Discord date timestamp.
        String linked = "**Steve** is linked to <@" + DISCORD + "> (stevie) since <t:1700000000:D>.\nOnline now.";
        // A name with spaces and different case, a nickname-style mention with "!", and the bare
        // Discord ID must all resolve to the same link.
        for (String query : List.of(" steve ", "<@!" + DISCORD + ">", DISCORD))
            assertEquals(linked, Whois.lookup(plugin, query, "en"), query);
        assertEquals("**Alex** is online but has not linked a Discord account.\nOnline now.", Whois.lookup(plugin, "Alex", "en"));
        // Setting the "vanished" metadata to true hides an online unlinked player from the lookup.
        alex.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        assertEquals("No linked account or online player matches **Alex**.", Whois.lookup(plugin, "Alex", "en"));
        steve.quit();
        // getLastPlayed is in milliseconds; dividing by 1000 gives the seconds used in the
        // relative Discord timestamp.
        assertTrue(Whois.lookup(plugin, "Steve", "en").endsWith("\nLast seen <t:" + steve.getLastPlayed() / 1000 + ":R>."));
    }

    @Test
    void statusCardCapsTheTpsAndLeavesOutAnUnknownOne() throws Exception {
        SolvaTia plugin = start();
        // A TPS of 23.4 is shown as 20.0, and -1 drops the TPS field entirely, leaving three
        // fields.
        assertEquals(List.of("Status=Online", "Players=3/20", "Version=1.21.1", "TPS=20.0"), fields(card(plugin, 23.4, true)));
        assertEquals(List.of("Status=Online", "Players=3/20", "Version=1.21.1"), fields(card(plugin, -1, true)));
    }

    private static MessageEmbed card(SolvaTia plugin, double tps, boolean online) {
        var server = new ServerInfo.Snapshot("Survival", 3, 20, "1.21.1", List.of());
        return StatusCard.card(plugin.messages(), "en", new StatusCard.Snapshot(server, tps), online, Instant.now());
    }

    private static List<String> fields(MessageEmbed card) {
        return card.getFields().stream().map(field -> field.getName() + "=" + field.getValue()).toList();
    }
}
