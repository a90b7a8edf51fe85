/*
 * Copies each language's two bundled message files into a temporary folder as first start would,
 * loads them, and renders every card kind in every language. The inputs are worst cases (a
 * 100-character name, 80 online players, full community settings) and also empty community
 * settings. Each card must pass JDA's embed sendability check and the components text limit.
 * fits() also fails if the rendered text contains a given key prefix, which shows up when a
 * message lookup falls back to its raw key.
 */
package dev.solvatia.discord;

import static org.junit.jupiter.api.Assertions.*;

import dev.solvatia.config.CommunitySettings;
import dev.solvatia.config.Settings;
import dev.solvatia.language.Messages;
import dev.solvatia.storage.Store;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import net.dv8tion.jda.api.components.tree.MessageComponentTree;
import net.dv8tion.jda.api.entities.MessageEmbed;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every card rendered from the bundled message files of every language stays within Discord's limits. */
class DiscordCardsTest {
    /**
     * Adds up the lengths of every TextDisplay found anywhere in the container's component tree;
     * this total is what Cards.TEXT_LIMIT bounds.
     */
    static int text(net.dv8tion.jda.api.components.container.Container card) {
        return MessageComponentTree.of(card).findAll(TextDisplay.class).stream().mapToInt(t -> t.getContent().length()).sum();
    }

    /**
     * Each embed is checked twice: as an embed through isSendable, and after conversion with
     * Cards.of against the text limit. The keys are fragments that can only appear in the output
     * if a message was not found.
     */
    static void fits(MessageEmbed embed, String... keys) {
        assertTrue(embed.isSendable(), "embed limits");
        assertTrue(text(Cards.of(embed)) <= Cards.TEXT_LIMIT, "components-v2 text limit");
        // Fields are added through the list's string form, so every field name and value is
        // searched together with the title and description.
        String all = embed.getTitle() + embed.getDescription() + embed.getFields().stream().map(f -> f.getName() + f.getValue()).toList();
        for (String key : keys) assertFalse(all.contains(key), "missing message " + key);
    }

    @Test
    void cardsFromEveryLanguageFitDiscord(@TempDir Path dir) throws Exception {
        // As on first start, the bundled files are copied into the data folder before loading.
        for (String lang : Messages.LANGUAGES) for (String file : List.of("messages_" + lang + ".yml", "discord/messages_" + lang + ".yml"))
            try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(file)) {
                // A missing bundled file for any language fails here, naming that file.
                assertNotNull(in, file);
                // The discord/ files sit in a subfolder, which has to exist before Files.copy can
                // write into it.
                Files.createDirectories(dir.resolve(file).getParent());
                Files.copy(in, dir.resolve(file));
            }
        Messages messages = Messages.load(dir);
        // No key may be reported missing for any language after loading.
        assertEquals(Collections.emptySet(), messages.missing());
        messages.validatePanel("*".repeat(100));

        // Community settings with both addresses and two links, to fill every optional part of the
        // cards; the second read passes no maps, giving the default community used for the empty
        // cases.
        Settings settings = Settings.read(Map.of("community", Map.of("java-address", "play.example_server.com",
                "bedrock-address", "play.example.com:19132", "links", Map.of("Website", "https://example.com/", "Store", "https://store.example.com/"))),
                Map.of(), null);
        CommunitySettings community = settings.community();
        CommunitySettings empty = Settings.read(Map.of(), Map.of(), null).community();

        List<String> names = new ArrayList<>();
        // Eighty 14-character names with underscores test both markdown escaping and the cap on
        // how many names are listed.
        for (int i = 0; i < 80; i++) names.add("Player_" + i + "_xxxxx");
        ServerInfo.Snapshot crowd = new ServerInfo.Snapshot("*".repeat(100), 80, 100, "1.21.1", names);
        ServerInfo.Snapshot alone = new ServerInfo.Snapshot("Server", 0, 20, "1.21.1", List.of());
        Store.Link link = new Store.Link(UUID.randomUUID(), "300000000000000001", "Steve", Instant.parse("2024-05-01T10:15:00Z"), "1", "steve");
        for (String lang : Messages.LANGUAGES) {
            fits(HelpView.card(messages, lang, true), "help-card");
            fits(HelpView.card(messages, lang, false), "help-card");
            MessageEmbed server = ServerInfo.render(messages, lang, crowd, community);
            fits(server, "server-info", "address-");
            assertEquals(4, server.getFields().size(), "players, version and both addresses");
            MessageEmbed players = CommunityInfo.players(messages, lang, crowd);
            fits(players, "players-");
            // Underscores must come out escaped as \_ for markdown, and the absence of Player_79
            // shows that the list is cut short of all 80 names.
            assertTrue(players.getDescription().contains("Player\\_0\\_xxxxx") && !players.getDescription().contains("Player\\_79"), "escaped and capped");
            fits(CommunityInfo.players(messages, lang, alone), "players-");
            fits(CommunityInfo.addresses(messages, lang, community), "addresses-", "address-");
            fits(CommunityInfo.addresses(messages, lang, empty), "addresses-");
            MessageEmbed links = CommunityInfo.links(messages, lang, community);
            fits(links, "links-");
            assertEquals(2, links.getFields().size());
            fits(CommunityInfo.links(messages, lang, empty), "links-");

            assertTrue(text(PanelView.card(messages, lang, "*".repeat(100), "https://example.com/icon.png")) <= Cards.TEXT_LIMIT);
            String account = AccountView.details(messages, lang, link, "steve", settings.accounts(), List.of("VIP", "Builder"));
            // The instant 2024-05-01T10:15:00Z must appear as 2024-05-01 10:15, and the two extra
            // groups must be joined with ", ".
            assertTrue(account.contains("Steve") && account.contains("2024-05-01 10:15") && account.contains("VIP, Builder"), account);
            // Each setup problem code needs a real message: a lookup that returns the key
            // unchanged means the text is missing.
            for (SetupProblem.Code code : SetupProblem.Code.values())
                assertNotEquals(new SetupProblem(code).key(), messages.get(false, lang, new SetupProblem(code).key()));
        }
    }
}
