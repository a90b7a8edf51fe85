package dev.solvatia.discord;

import dev.solvatia.config.AccountSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.storage.Store;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;

/** The private account card and the unlink confirmation shown to one Discord member. */
public final class AccountView {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private AccountView() {}

    /** "account", then the link date and the member's managed roles when AccountSettings shows them. */
    public static String details(Messages messages, String lang, Store.Link link, String username, AccountSettings settings, List<String> roles) {
        String date = DATE.format(link.linkedAt());
        // "date" is also offered to "account", which older message files may still use.
        StringBuilder text = new StringBuilder(messages.render(true, lang, "account", Map.of("name", link.name(), "discord", username, "date", date)));
        if (settings.showDate()) text.append('\n').append(messages.render(true, lang, "account-date", Map.of("date", date)));
        if (settings.showRoles() && !roles.isEmpty())
            text.append('\n').append(messages.render(true, lang, "account-roles", Map.of("roles", String.join(", ", roles))));
        // A text display holds at most 4000 characters.
        return text.length() > Cards.TEXT_LIMIT ? text.substring(0, Cards.TEXT_LIMIT - 1) + "…" : text.toString();
    }

    /** The unlink question with buttons that carry the pending confirmation token. */
    public static Container confirmation(Messages messages, String lang, String token, int seconds) {
        return Container.of(TextDisplay.of(messages.render(true, lang, "confirm", Map.of("seconds", Integer.toString(seconds)))),
                ActionRow.of(Button.danger("dd:confirm:" + token, messages.get(true, lang, "confirm-button")),
                        Button.secondary("dd:cancel:" + token, messages.get(true, lang, "cancel-button"))))
                .withAccentColor(0xFFAA00);
    }
}
