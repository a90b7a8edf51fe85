package dev.solvatia.discord;

import dev.solvatia.language.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.container.ContainerChildComponent;
import net.dv8tion.jda.api.components.section.Section;
import net.dv8tion.jda.api.components.separator.Separator;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import net.dv8tion.jda.api.components.thumbnail.Thumbnail;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.dv8tion.jda.api.utils.messages.MessageEditBuilder;
import net.dv8tion.jda.api.utils.messages.MessageEditData;

/** The account panel card, and the message bodies every components-v2 card is sent and edited with. */
public final class PanelView {
    private PanelView() {}

    /** A new components-v2 message holding the card; it mentions no one. */
    public static MessageCreateData create(Container card) {
        return new MessageCreateBuilder().setComponents(card).useComponentsV2().setAllowedMentions(List.of()).build();
    }

    /** Replaces a message's components with the card; it mentions no one. */
    public static MessageEditData update(Container card) {
        return new MessageEditBuilder().setComponents(card).useComponentsV2().setAllowedMentions(List.of()).build();
    }

    /**
     * Title, description and privacy note take 6 characters of markup ("## " and "-# "), the room
     * Messages.validatePanel leaves. The image is shown beside the title when one is given.
     */
    public static Container card(Messages messages, String lang, String serverName, String imageUrl) {
        TextDisplay title = TextDisplay.of("## " + messages.render(true, lang, "panel-title", Map.of("server_name", serverName)));
        TextDisplay body = TextDisplay.of(messages.get(true, lang, "panel-description"));
        List<ContainerChildComponent> parts = new ArrayList<>();
        if (imageUrl == null || imageUrl.isBlank()) { parts.add(title); parts.add(body); }
        else parts.add(Section.of(Thumbnail.fromUrl(imageUrl), title, body));
        parts.add(Separator.createDivider(Separator.Spacing.SMALL));
        parts.add(TextDisplay.of("-# " + messages.get(true, lang, "panel-privacy")));
        parts.add(ActionRow.of(Button.primary("dd:panel:link", messages.get(true, lang, "link")),
                Button.secondary("dd:panel:account", messages.get(true, lang, "account-button")),
                Button.danger("dd:panel:unlink", messages.get(true, lang, "unlink"))));
        return Container.of(parts).withAccentColor(Cards.COLOR);
    }

    /** A components-v2 message by this bot that carries the panel's link button. */
    public static boolean recognizable(Message message, String selfId) {
        return message.getAuthor().getId().equals(selfId) && message.isUsingComponentsV2()
                && !message.getComponentTree().findAll(Button.class, b -> "dd:panel:link".equals(b.getCustomId())).isEmpty();
    }
}
