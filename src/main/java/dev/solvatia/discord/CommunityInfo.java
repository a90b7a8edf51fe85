/*
 * Builds the Discord embeds for the players, addresses and links commands, each titled from
 * message keys in the given language. When a card has nothing to list, it gets a "none"
 * description instead. Player names, link names and addresses pass through Messages.safeDiscord
 * before they are shown.
 */
package dev.solvatia.discord;

import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;

import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

/** The players, addresses and links cards of the community information commands. */
public final class CommunityInfo {
    /** Names listed before the rest is summarised by "players-more". */
    private static final int SHOWN = 50;

    private CommunityInfo() {}

    public static MessageEmbed players(Messages messages, String lang, ServerInfo.Snapshot snapshot) {
        EmbedBuilder card = new EmbedBuilder().setColor(0x55AA55).setTitle(messages.render(true, lang, "players-title",
                Map.of("online", Integer.toString(snapshot.online()), "max", Integer.toString(snapshot.maximum()))));
        if (snapshot.players().isEmpty()) return card.setDescription(messages.get(true, lang, "players-none")).build();
        // Only the first SHOWN names are joined. With 73 players online, 50 names are listed and
        // the line below adds players-more with a count of 23.
        String names = snapshot.players().stream().limit(SHOWN).map(Messages::safeDiscord).collect(Collectors.joining(", "));
        // This is zero or negative when every name fits, and then no summary line is added.
        int more = snapshot.players().size() - SHOWN;
        if (more > 0) names += "\n" + messages.render(true, lang, "players-more", Map.of("count", Integer.toString(more)));
        return card.setDescription(names).build();
    }

    public static MessageEmbed addresses(Messages messages, String lang, CommunitySettings community) {
        EmbedBuilder card = new EmbedBuilder().setColor(Cards.COLOR).setTitle(messages.get(true, lang, "addresses-title"));
        addressFields(messages, lang, community, card);
        // This is checked after addressFields runs, so the "none" text appears only when both
        // addresses are empty.
        if (card.getFields().isEmpty()) card.setDescription(messages.get(true, lang, "addresses-none"));
        return card.build();
    }

    public static MessageEmbed links(Messages messages, String lang, CommunitySettings community) {
        EmbedBuilder card = new EmbedBuilder().setColor(Cards.COLOR).setTitle(messages.get(true, lang, "links-title"));
        // URLs stay unescaped so Discord links them; the settings accept only https URLs.
        community.links().forEach((name, url) -> card.addField(Messages.safeDiscord(name), url, false));
        if (community.links().isEmpty()) card.setDescription(messages.get(true, lang, "links-none"));
        return card.build();
    }

    /** The configured Java and Bedrock addresses as fields; also part of the server card. */
    static void addressFields(Messages messages, String lang, CommunitySettings community, EmbedBuilder card) {
        // An empty address adds no field. Java comes before Bedrock, so a card with both always
        // lists them in that order.
        if (!community.javaAddress().isEmpty())
            card.addField(messages.get(true, lang, "address-java"), Messages.safeDiscord(community.javaAddress()), false);
        if (!community.bedrockAddress().isEmpty())
            card.addField(messages.get(true, lang, "address-bedrock"), Messages.safeDiscord(community.bedrockAddress()), false);
    }
}
