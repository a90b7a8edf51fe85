package dev.solvatia.giveaway;

import dev.solvatia.discord.Cards;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;

/**
 * Components v2 views of a giveaway: the public card and the ephemeral replies to its buttons.
 * Button ids are "dd:giveaway:<action>:<giveaway id>"; Bot routes the "dd:giveaway:" prefix.
 */
public final class GiveawayView {
    static final String PREFIX = "dd:giveaway:";
    private static final DateTimeFormatter ENDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
            .withZone(ZoneOffset.UTC);

    private GiveawayView() {
    }

    /** One text card, for an ephemeral reply. */
    public static Container reply(BiFunction<String, Map<String, String>, String> text, String key) {
        return reply(text, key, Map.of());
    }

    static Container reply(BiFunction<String, Map<String, String>, String> text, String key, Map<String, String> values) {
        return Cards.text(text.apply(key, values));
    }

    /** Asks before an entry is withdrawn: leave, or keep the entry. */
    static Container leave(BiFunction<String, Map<String, String>, String> text, long id) {
        return Container.of(TextDisplay.of(text.apply("giveaway-leave-confirm", Map.of())),
                ActionRow.of(Button.danger(PREFIX + "confirm:" + id, text.apply("giveaway-leave", Map.of())),
                        Button.secondary(PREFIX + "stay:" + id, text.apply("giveaway-leave-cancel", Map.of()))))
                .withAccentColor(Cards.COLOR);
    }

    /**
     * The public card. An open giveaway shows the winner count and the enter/leave buttons; a drawn
     * one names its winners; a cancelled one says so. Neither of the last two has buttons.
     */
    static Container card(BiFunction<String, Map<String, String>, String> text, GiveawayService.Giveaway giveaway,
            List<String> winners) {
        String names = winners.isEmpty() ? text.apply("giveaway-no-entrants", Map.of()) : String.join(", ", winners);
        Map<String, String> values = Map.of("prize", giveaway.prize(), "ends", ends(giveaway.ends()),
                "winners", giveaway.state() == GiveawayService.State.DRAWN ? names : Integer.toString(giveaway.winners()));
        TextDisplay title = TextDisplay.of("### " + text.apply("giveaway-title", Map.of("id", Long.toString(giveaway.id()))));
        return switch (giveaway.state()) {
            case OPEN -> Container.of(title, TextDisplay.of(text.apply("giveaway-open", values)),
                    ActionRow.of(Button.success(PREFIX + "enter:" + giveaway.id(), text.apply("giveaway-enter", Map.of())),
                            Button.secondary(PREFIX + "leave:" + giveaway.id(), text.apply("giveaway-leave", Map.of()))))
                    .withAccentColor(0xF1C40F);
            case DRAWN -> Container.of(title, TextDisplay.of(text.apply("giveaway-drawn", values))).withAccentColor(0x57F287);
            case CANCELLED -> Container.of(title, TextDisplay.of(text.apply("giveaway-cancelled", values)))
                    .withAccentColor(0x99AAB5);
        };
    }

    /** The end time as shown in both surfaces, e.g. "2030-01-31 18:00 UTC". */
    public static String ends(Instant ends) {
        return ENDS.format(ends);
    }
}
