package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatText;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** /report <player> <reason>: sends a player report to online staff and the Discord staff channel. */
public final class Reports implements TabExecutor {
    /** Maximum reason length after cleanup. */
    static final int MAX_REASON = 200;
    private final SolvaTia plugin;
    /** Time each player last reported. In memory only, so cooldowns reset on restart. */
    private final Map<UUID, Instant> last = new ConcurrentHashMap<>();

    public Reports(SolvaTia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.ready()) {
            plugin.message(sender, "busy", Map.of());
            return true;
        }
        if (!(sender instanceof Player reporter)) {
            plugin.message(sender, "player-only", Map.of());
            return true;
        }
        if (!sender.hasPermission("solvatia.report")) {
            plugin.message(sender, "no-permission", Map.of());
            return true;
        }
        String reason = args.length < 2 ? "" : ChatText.plain(String.join(" ", Arrays.copyOfRange(args, 1, args.length)), MAX_REASON);
        if (reason.isEmpty()) {
            plugin.message(sender, "player-report-usage", Map.of());
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null) {
            plugin.message(sender, "moderation-unknown-player", Map.of("player", args[0]));
            return true;
        }
        Instant now = plugin.clock().instant();
        int cooldown = plugin.settings().moderation().reportCooldown();
        Instant previous = last.get(reporter.getUniqueId());
        // With a 60 s cooldown, reported at 100 s and now 145 s, 15 s remain. Max 1 avoids showing 0.
        if (previous != null && now.isBefore(previous.plusSeconds(cooldown))) {
            plugin.message(sender, "player-report-cooldown", Map.of("seconds",
                    Long.toString(Math.max(1, previous.plusSeconds(cooldown).getEpochSecond() - now.getEpochSecond()))));
            return true;
        }
        last.put(reporter.getUniqueId(), now);
        // Drops entries whose cooldown is over; the floor of 1 s still clears them at cooldown 0.
        last.values().removeIf(time -> now.isAfter(time.plusSeconds(Math.max(cooldown, 1))));
        Map<String, String> values = Map.of("reporter", reporter.getName(), "player", target.getName(), "reason", reason);
        CheatCheck.notifyStaff(plugin, reporter, "player-report-staff", "player-report-new", values);
        plugin.message(sender, "player-report-sent", values);
        return true;
    }

    /** Completes online player names; the reason is free text. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission("solvatia.report") || !plugin.ready()) return List.of();
        return names(plugin, args[0]);
    }

    /** Online player names starting with the typed text, ignoring case. */
    static List<String> names(SolvaTia plugin, String typed) {
        String start = typed.toLowerCase(Locale.ROOT);
        return plugin.getServer().getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(start)).sorted().toList();
    }
}
