package dev.solvatia.discord;

import dev.solvatia.language.Messages;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

/** The help card shown by the help command, as a slash reply and as a prefix reply. */
public final class HelpView {
    private HelpView() {}

    /**
     * Titled "help-card", with the account help ("help", or "commands-help" without the panel) and
     * the server and community commands. Throws IllegalArgumentException when the texts do not fit
     * one card: a blank or over-long title, a field over 1024 characters, or more than Cards fits.
     */
    public static MessageEmbed card(Messages messages, String lang, boolean panelEnabled) {
        String title = messages.get(true, lang, "help-card");
        if (title.isBlank()) throw new IllegalArgumentException("Invalid help-card title");
        // EmbedBuilder rejects a title over 256 or a field over 1024 characters with IllegalArgumentException itself.
        MessageEmbed card = new EmbedBuilder().setColor(Cards.COLOR).setTitle(title)
                .setDescription(messages.get(true, lang, panelEnabled ? "help" : "commands-help"))
                .addField(messages.get(true, lang, "help-card-server"), messages.get(true, lang, "help-server"), false)
                .addField(messages.get(true, lang, "help-card-community"), messages.get(true, lang, "help-community"), false)
                .build();
        if (Cards.length(card) > Cards.TEXT_LIMIT) throw new IllegalArgumentException("Help card too long");
        return card;
    }
}
