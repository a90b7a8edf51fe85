package dev.solvatia.discord;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.container.ContainerChildComponent;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;

/** Builds the components-v2 containers every Discord reply of the bot is sent as. */
public final class Cards {
    /** Discord caps the text of all text displays in one message at 4000 characters. */
    static final int TEXT_LIMIT = 4000;
    public static final int COLOR = 0x5865F2;

    private Cards() {}

    public static Container text(String text) { return text(text, COLOR); }

    public static Container text(String text, int color) {
        return Container.of(TextDisplay.of(text)).withAccentColor(color);
    }

    /** The embed's title, description, fields, footer and timestamp as text displays in its colour. */
    public static Container of(MessageEmbed embed) {
        List<ContainerChildComponent> parts = new ArrayList<>();
        for (String text : texts(embed)) parts.add(TextDisplay.of(text));
        // An embed without a colour reports Role.DEFAULT_COLOR_RAW; it gets the bot's colour.
        return Container.of(parts).withAccentColor(embed.getColorRaw() == Role.DEFAULT_COLOR_RAW ? COLOR : embed.getColorRaw());
    }

    /** Characters the embed takes once rendered by of(); HelpView keeps it within TEXT_LIMIT. */
    static int length(MessageEmbed embed) { return texts(embed).stream().mapToInt(String::length).sum(); }

    private static List<String> texts(MessageEmbed embed) {
        List<String> texts = new ArrayList<>();
        String head = (embed.getTitle() == null ? "" : "## " + embed.getTitle())
                + (embed.getTitle() != null && embed.getDescription() != null ? "\n" : "")
                + (embed.getDescription() == null ? "" : embed.getDescription());
        if (!head.isBlank()) texts.add(head);
        for (MessageEmbed.Field field : embed.getFields()) texts.add("**" + field.getName() + "**\n" + field.getValue());
        // A timestamp is shown in each reader's own time zone.
        String footer = (embed.getFooter() == null || embed.getFooter().getText() == null ? "" : embed.getFooter().getText())
                + (embed.getFooter() != null && embed.getTimestamp() != null ? " • " : "")
                + (embed.getTimestamp() == null ? "" : "<t:" + embed.getTimestamp().toEpochSecond() + ":f>");
        if (!footer.isBlank()) texts.add("-# " + footer);
        if (texts.isEmpty()) texts.add("\u200b");
        return texts;
    }
}
