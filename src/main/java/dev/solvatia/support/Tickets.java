/*
 * Implements the player ticket command, sends Discord staff replies back to players and delivers
 * replies queued while a player was offline. Command handling runs its checks on the calling
 * thread, then passes store and bot work to plugin.submit, reporting any failure as ticket-failed.
 * Each ticket maps a player UUID to a Discord thread through FeatureStore: replies are matched
 * back by thread id, shown directly to an online player (looked up through plugin.mainValue) or
 * queued in the store, and taken from the queue on join. The cooldown for opening new threads is
 * kept in an in-memory map shared across these calls.
 */
package dev.solvatia.support;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatText;
import dev.solvatia.command.Words;
import dev.solvatia.storage.FeatureStore;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Player-to-staff support commands and Discord reply delivery. */
public final class Tickets implements TabExecutor, Listener {
    /** Maximum player-authored ticket message length. */
    public static final int MAX_MESSAGE = 500;
    private final SolvaTia plugin;
    private final FeatureStore store;
    /**
     * The time each player last opened a new thread, used for the cooldown. It is held only in
     * memory, so it starts empty whenever an instance is created.
     */
    private final Map<UUID, Instant> last = new ConcurrentHashMap<>();

    /** Uses the shared plugin services and feature store. */
    public Tickets(SolvaTia plugin, FeatureStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** Accepts English close and Turkish kapat. */
    static boolean closeWord(String word) {
        // The English word is compared ignoring case. The Turkish word is compared after
        // Words.plain on the input.
        return word.equalsIgnoreCase("close") || Words.plain(word).equals("kapat");
    }

    /** Opens, adds to, or closes a player's ticket. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The checks run in a fixed order, so a console sender without the permission sees
        // no-permission rather than player-only.
        if (!plugin.ready()) {
            plugin.message(sender, "busy", Map.of());
            return true;
        }
        if (!sender.hasPermission("solvatia.ticket")) {
            plugin.message(sender, "no-permission", Map.of());
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "player-only", Map.of());
            return true;
        }
        if (!plugin.settings().features().tickets().enabled()) {
            plugin.message(sender, "ticket-disabled", Map.of());
            return true;
        }
        if (args.length == 0) {
            plugin.message(sender, "ticket-usage", Map.of());
            return true;
        }
        var uuid = player.getUniqueId();
        var name = player.getName();
        // Only a lone close word closes the ticket. "close please" is sent as ticket text instead.
        if (args.length == 1 && closeWord(args[0])) {
            close(sender, uuid, name);
            return true;
        }
        var text = ChatText.plain(String.join(" ", args), MAX_MESSAGE);
        if (text.isEmpty()) {
            plugin.message(sender, "ticket-usage", Map.of());
            return true;
        }
        // The notify permission is read here, before the work is submitted, and is passed on as a
        // flag that exempts staff from the cooldown.
        var staff = sender.hasPermission("solvatia.ticket.notify");
        plugin.submit(() -> {
            submit(sender, uuid, name, text, staff);
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            plugin.message(sender, "ticket-failed", Map.of());
            return null;
        });
        return true;
    }

    /** Adds to an open thread or opens a new one after the cooldown. */
    void submit(CommandSender sender, UUID uuid, String name, String text, boolean staff) throws Exception {
        var bot = plugin.bot();
        if (bot == null || !bot.usable()) {
            plugin.message(sender, "ticket-failed", Map.of());
            return;
        }
        var open = store.ticket(uuid);
        // When the player has an open ticket and posting to its thread succeeds, the text is added
        // there. If the post returns false, the code goes on to open a new thread under the
        // cooldown rules.
        if (open.isPresent() && bot.tickets().post(open.get().thread(),
                bot.text("ticket-message", Map.of("player", name, "message", text)))) {
            plugin.message(sender, "ticket-added", Map.of());
            return;
        }
        var now = plugin.clock().instant();
        var cooldown = plugin.settings().features().tickets().cooldown();
        var previous = last.get(uuid);
        // Example: with a cooldown of 60 and a previous thread at 12:00:00, a request at 12:00:45
        // reports 15 seconds. The max(1, ...) stops a wait of 0 being shown while the request is
        // still blocked within the last second.
        if (cooldown > 0 && previous != null && now.isBefore(previous.plusSeconds(cooldown)) && !staff) {
            plugin.message(sender, "ticket-cooldown", Map.of("seconds",
                    Long.toString(Math.max(1, previous.plusSeconds(cooldown).getEpochSecond() - now.getEpochSecond()))));
            return;
        }
        var thread = bot.tickets().open(name, bot.text("ticket-opened-discord",
                Map.of("player", name, "message", text)));
        // Replaces any stored ticket for the player, so an earlier thread that could no longer be
        // posted to is forgotten.
        store.open(new FeatureStore.Ticket(uuid, name, thread, now));
        last.put(uuid, now);
        // Drops entries older than the cooldown, or one second if the cooldown is 0, so the map
        // holds only players who could still be blocked. The entry just written always stays.
        last.values().removeIf(time -> now.isAfter(time.plusSeconds(Math.max(cooldown, 1))));
        plugin.message(sender, "ticket-opened", Map.of());
        // Staff notices go out on the main thread, and the player who opened the ticket is skipped
        // even if they have the notify permission.
        plugin.onMain(() -> {
            for (var online : plugin.getServer().getOnlinePlayers()) if (online.hasPermission("solvatia.ticket.notify")
                    && !online.getUniqueId().equals(uuid)) plugin.message(online, "ticket-staff",
                    Map.of("player", name, "message", text));
        });
    }

    /** Closes a player's ticket and its Discord thread. */
    private void close(CommandSender sender, UUID uuid, String name) {
        plugin.submit(() -> {
            var open = store.ticket(uuid);
            if (open.isEmpty()) {
                plugin.message(sender, "ticket-none", Map.of());
                return null;
            }
            var bot = plugin.bot();
            // The thread is closed on Discord only when the bot is usable, but the stored ticket
            // is removed either way. Replies that arrive later for that thread no longer match a
            // ticket and are dropped.
            if (bot != null && bot.usable()) bot.tickets().close(open.get().thread(),
                    bot.text("ticket-closed-discord", Map.of("player", name)));
            store.close(uuid);
            plugin.message(sender, "ticket-closed", Map.of());
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            plugin.message(sender, "ticket-failed", Map.of());
            return null;
        });
    }

    /** Forwards a Discord staff reply to its player. */
    public void reply(String threadId, String author, String content) {
        // The author name is limited to 64 characters. An empty author is still accepted, but an
        // empty message is ignored.
        var staff = ChatText.plain(author, 64);
        var text = ChatText.plain(content, MAX_MESSAGE);
        if (text.isEmpty()) return;
        plugin.submit(() -> {
            deliver(threadId, staff, text);
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            return null;
        });
    }

    /** Shows a reply to an online player or queues it while offline. */
    void deliver(String threadId, String staff, String text) throws Exception {
        var ticket = store.ticketByThread(threadId);
        if (ticket.isEmpty()) return;
        var uuid = ticket.get().uuid();
        // The player lookup runs on the main thread, and a player who is not online counts as
        // absent.
        var player = plugin.mainValue(() -> {
            var online = plugin.getServer().getPlayer(uuid);
            return online == null || !online.isOnline() ? null : online;
        });
        if (player != null) plugin.message(player, "ticket-reply", Map.of("staff", staff, "message", text));
        else store.queueReply(uuid, staff, text);
    }

    /** Delivers queued replies when a player joins. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        // Running at MONITOR priority means this handler runs after the other join handlers.
        // Replies are taken even if the player has no open ticket, and they are shown oldest first
        // and then removed from the store.
        if (!plugin.ready() || !plugin.settings().features().tickets().enabled()) return;
        var player = event.getPlayer();
        var uuid = player.getUniqueId();
        plugin.submit(() -> {
            for (var reply : store.takeReplies(uuid))
                plugin.message(player, "ticket-reply", Map.of("staff", reply.author(), "message", reply.message()));
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            return null;
        });
    }

    /** Completes the close subcommand in the player's language. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission("solvatia.ticket") || !plugin.ready()) return List.of();
        // Suggests the close word in the sender's language. The prefix match compares both strings
        // after Words.plain.
        var word = plugin.language(sender).equals("tr") ? "kapat" : "close";
        return Words.plain(word).startsWith(Words.plain(args[0])) ? List.of(word) : List.of();
    }
}
