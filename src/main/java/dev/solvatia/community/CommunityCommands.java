package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.giveaway.GiveawayService;
import dev.solvatia.giveaway.GiveawayView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

/** The in-game giveaway commands: start, draw now and cancel. */
public final class CommunityCommands {
    private static final Set<String> KEYS = Set.of("giveaway-start", "giveaway-draw", "giveaway-cancel");
    /** The card's limits (Messages.validatePanel): a prize of 200 characters, 20 winners. */
    private static final int MAX_PRIZE = 200;
    private static final int MAX_WINNERS = 20;
    private final SolvaTia plugin;

    public CommunityCommands(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public boolean handles(String key) {
        return KEYS.contains(key);
    }

    /**
     * Arguments follow the sub-command: start takes {@code <duration> <winners> <prize...>} (30m,
     * 2h, 1d), draw and cancel take the giveaway id shown on its card. The Router has checked
     * readiness, permission and the argument count.
     */
    public void execute(CommandSender sender, Definition d, String[] args) {
        GiveawayService giveaways = plugin.giveaways();
        if (giveaways == null) {
            plugin.message(sender, "giveaway-unavailable", Map.of());
            return;
        }
        boolean start = d.key().equals("giveaway-start");
        long id;
        Duration length;
        int winners;
        String prize;
        try {
            id = start ? 0 : Long.parseLong(args[0]);
            length = start ? duration(args[0]) : null;
            winners = start ? Integer.parseInt(args[1]) : 0;
            prize = start ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)).strip() : "";
            if (start && (winners < 1 || winners > MAX_WINNERS || prize.isEmpty() || prize.length() > MAX_PRIZE
                    || prize.chars().anyMatch(Character::isISOControl))) throw new IllegalArgumentException();
        } catch (IllegalArgumentException invalid) {
            plugin.message(sender, "giveaway-invalid", Map.of());
            return;
        }
        String number = Long.toString(id);
        // Posting and editing cards waits on Discord, so the work runs on the plug-in's queue.
        plugin.submit(() -> {
            switch (d.key()) {
                case "giveaway-start" -> {
                    GiveawayService.Giveaway giveaway = giveaways.start(length, winners, prize);
                    plugin.message(sender, "giveaway-started", Map.of("id", Long.toString(giveaway.id()), "prize", prize,
                            "winners", Integer.toString(winners), "ends", GiveawayView.ends(giveaway.ends())));
                }
                case "giveaway-draw" -> {
                    List<String> names = giveaways.draw(id);
                    plugin.message(sender, names.isEmpty() ? "giveaway-no-winners" : "giveaway-winners",
                            Map.of("id", number, "winners", String.join(", ", names)));
                }
                default -> {
                    giveaways.cancel(id);
                    plugin.message(sender, "giveaway-stopped", Map.of("id", number));
                }
            }
            return null;
        }).exceptionally(e -> {
            // submit's own future carries the task's exception unwrapped. A setup problem shows its
            // own key, as SolvaTia does for its commands (error() also warns the admins).
            if (e instanceof GiveawayService.Refused refused) plugin.message(sender, refused.key, Map.of("id", number));
            else plugin.message(sender, e instanceof SetupProblem p ? p.key() : "failed", Map.of("event", plugin.error(e)));
            return null;
        });
    }

    /** "30m", "2h" or "1d"; anything else throws IllegalArgumentException. */
    static Duration duration(String text) {
        if (!text.matches("[1-9][0-9]{0,3}[mhd]")) throw new IllegalArgumentException();
        long amount = Long.parseLong(text.substring(0, text.length() - 1));
        return switch (text.charAt(text.length() - 1)) {
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            default -> Duration.ofDays(amount);
        };
    }
}
