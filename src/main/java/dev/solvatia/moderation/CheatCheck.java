package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Words;
import dev.solvatia.discord.Bot;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * /cheatcheck: holds a player in place while staff check them for cheats. The target may look
 * around, chat and message staff; movement and other commands are cancelled until staff end it.
 */
public final class CheatCheck implements TabExecutor, Listener {
    /** Commands a player under check may still run, so they can answer staff privately. */
    static final Set<String> ALLOWED = Set.of("msg", "tell", "w", "m", "r", "reply");
    private final SolvaTia plugin;
    /** Players under check, mapped to the name of the staff member who started it. */
    private final Map<UUID, String> checks = new ConcurrentHashMap<>();

    public CheatCheck(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Accepts English release and Turkish serbest. */
    static boolean releaseWord(String word) {
        return word.equalsIgnoreCase("release") || Words.plain(word).equals("serbest");
    }

    /** /cheatcheck <player> starts a check or ends a running one; with the release word it only ends. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.ready()) {
            plugin.message(sender, "busy", Map.of());
            return true;
        }
        if (!sender.hasPermission("solvatia.cheatcheck")) {
            plugin.message(sender, "no-permission", Map.of());
            return true;
        }
        if (args.length < 1 || args.length > 2 || args.length == 2 && !releaseWord(args[1])) {
            plugin.message(sender, "cheatcheck-usage", Map.of());
            return true;
        }
        Player target = plugin.getServer().getPlayerExact(args[0]);
        if (target == null) {
            plugin.message(sender, "moderation-unknown-player", Map.of("player", args[0]));
            return true;
        }
        // A player checking themselves could no longer run /cheatcheck to end it.
        if (target == sender) {
            plugin.message(sender, "cheatcheck-self", Map.of());
            return true;
        }
        Map<String, String> values = Map.of("staff", sender.getName(), "player", target.getName());
        if (checks.remove(target.getUniqueId()) != null) {
            plugin.message(sender, "cheatcheck-ended", values);
            plugin.message(target, "cheatcheck-released", values);
            notifyStaff(plugin, sender, "cheatcheck-staff-ended", "cheatcheck-ended", values);
        } else if (args.length == 2) {
            plugin.message(sender, "cheatcheck-not-active", values);
        } else {
            checks.put(target.getUniqueId(), sender.getName());
            plugin.message(sender, "cheatcheck-started", values);
            plugin.message(target, "cheatcheck-target", values);
            notifyStaff(plugin, sender, "cheatcheck-staff-started", "cheatcheck-started", values);
        }
        return true;
    }

    /** Tells online staff (except the actor) in game and posts the Discord notice. */
    static void notifyStaff(SolvaTia plugin, CommandSender actor, String key, String discordKey, Map<String, String> values) {
        for (Player online : plugin.getServer().getOnlinePlayers())
            if (online != actor && online.hasPermission("solvatia.moderation.notify")) plugin.message(online, key, values);
        Bot bot = plugin.bot();
        if (bot != null) bot.staff().post(discordKey, values);
    }

    /** Cancels position changes; turning the head is still allowed. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        if (!checks.containsKey(event.getPlayer().getUniqueId())) return;
        Location from = event.getFrom(), to = event.getTo();
        if (to != null && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        if (!checks.containsKey(event.getPlayer().getUniqueId())) return;
        // "/minecraft:msg Steve hi" → "msg".
        String word = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (ALLOWED.contains(word.substring(word.indexOf(':') + 1))) return;
        event.setCancelled(true);
        plugin.message(event.getPlayer(), "cheatcheck-blocked", Map.of());
    }

    /** A target leaving during a check ends it and is reported to staff. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String staff = checks.remove(player.getUniqueId());
        if (staff != null) notifyStaff(plugin, player, "cheatcheck-staff-quit", "cheatcheck-quit",
                Map.of("staff", staff, "player", player.getName()));
    }

    /** Releases everyone still under check (the plug-in is being disabled). */
    public void close() {
        for (UUID uuid : checks.keySet()) {
            Player target = plugin.getServer().getPlayer(uuid);
            if (target != null) plugin.message(target, "cheatcheck-released", Map.of());
        }
        checks.clear();
    }

    /** Online names for the player, then the release word for a player under check. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("solvatia.cheatcheck") || !plugin.ready()) return List.of();
        if (args.length == 1) return Reports.names(plugin, args[0]);
        Player target = args.length == 2 ? plugin.getServer().getPlayerExact(args[0]) : null;
        if (target == null || !checks.containsKey(target.getUniqueId())) return List.of();
        String word = plugin.language(sender).equals("tr") ? "serbest" : "release";
        return word.startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of(word) : List.of();
    }
}
