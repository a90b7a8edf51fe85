/*
 * Runs the admin role commands. execute checks readiness and permission, then hands each command
 * body to run, which submits it to the engine's worker and turns any failure into a message for
 * the sender. Bodies send their own progress messages and return null. Cleanup takes two steps:
 * roles-cleanup records the actor's preview time in previews, and roles-cleanup-confirm consumes
 * that entry. A confirmation therefore works only after a recent preview and while role sync is
 * off. After close, commands answer busy and late failures stay silent.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;
import dev.solvatia.storage.Store;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

/** The admin roles-* commands over the role engine. Work runs on the engine's worker. */
public final class RoleCommands {
    private final SolvaTia plugin;
    private final RoleEngine engine;
    /** When each actor last saw the cleanup preview; a confirmation needs a recent one. */
    private final Map<String, Instant> previews = new ConcurrentHashMap<>();
    /**
     * Volatile because close sets it while worker threads read it in run's failure handler.
     */
    private volatile boolean closed;

    public RoleCommands(SolvaTia plugin, RoleEngine engine) { this.plugin = plugin; this.engine = engine; }

    public void execute(CommandSender sender, Definition d, String[] args) {
        // Readiness is checked before permission, so a closed or starting plugin answers busy to
        // everyone.
        if (closed || !plugin.ready()) { plugin.message(sender, "busy", Map.of()); return; }
        if (!sender.hasPermission(d.permission())) { plugin.message(sender, "no-permission", Map.of()); return; }
        String actor = plugin.actor(sender);
        switch (d.key()) {
            case "roles-status" -> run(sender, () -> status(sender));
            case "roles-sync" -> run(sender, () -> {
                if (disabled(sender)) return null;
                engine.syncAll();
                plugin.message(sender, "roles-sync-started", Map.of());
                return discord(sender);
            });
            case "roles-sync-player" -> run(sender, () -> {
                if (disabled(sender)) return null;
                Optional<Store.Link> link = link(sender, args[0]);
                if (link.isEmpty()) return null;
                engine.sync(link.get().uuid());
                plugin.message(sender, "roles-sync-queued", Map.of("player", link.get().name()));
                return discord(sender);
            });
            case "roles-preview" -> run(sender, () -> {
                Optional<Store.Link> link = link(sender, args[0]);
                // A preview needs the bot: when it is unusable, discord() tells the sender and
                // nothing is planned.
                if (link.isEmpty() || !discord(sender)) return null;
                RolePolicy.Plan plan = engine.preview(link.get().uuid());
                if (plan.unknown()) plugin.message(sender, "roles-preview-unknown", Map.of("player", link.get().name()));
                else plugin.message(sender, "roles-preview", Map.of("player", link.get().name(), "add", names(sender, plan.add()), "remove", names(sender, plan.remove())));
                return null;
            });
            case "roles-cleanup" -> run(sender, () -> {
                RoleEngine.CleanupPreview preview = engine.cleanupPreview();
                plugin.message(sender, "roles-cleanup-preview", Map.of("accounts", Long.toString(preview.accounts()), "roles", names(sender, preview.roles())));
                if (plugin.settings().roleSync().enabled()) plugin.message(sender, "roles-cleanup-disable-first", Map.of());
                else {
                    // The time is stored only when sync is off, so a confirmation must follow a
                    // preview taken while sync was disabled.
                    previews.put(actor, plugin.clock().instant());
                    plugin.message(sender, "roles-cleanup-confirm", Map.of("seconds", Integer.toString(plugin.settings().confirmationTimeout())));
                }
                return null;
            });
            case "roles-cleanup-confirm" -> run(sender, () -> {
                // remove rather than get, so each preview allows one confirmation attempt, and a
                // refused one needs a new preview. With a 30 s timeout and a preview at 12:00:00,
                // a confirm at 12:00:30 passes because isAfter is false on equal instants; one at
                // 12:00:31 is refused.
                Instant seen = previews.remove(actor);
                if (seen == null || plugin.clock().instant().isAfter(seen.plusSeconds(plugin.settings().confirmationTimeout()))) {
                    plugin.message(sender, "roles-cleanup-preview-first", Map.of());
                    return null;
                }
                // Checked again because sync may have been enabled after the preview.
                if (plugin.settings().roleSync().enabled()) { plugin.message(sender, "roles-cleanup-disable-first", Map.of()); return null; }
                engine.startCleanup();
                plugin.message(sender, "roles-cleanup-started", Map.of());
                // The result is ignored because the cleanup has already started; this only warns
                // the sender that the work waits for the bot.
                discord(sender);
                return null;
            });
            default -> plugin.message(sender, "usage", Map.of());
        }
    }

    private Object status(CommandSender sender) throws Exception {
        boolean bot = plugin.bot() != null && plugin.bot().usable();
        plugin.message(sender, "roles-status", Map.of(
                "enabled", word(sender, plugin.settings().roleSync().enabled() ? "roles-on" : "roles-off"),
                "provider", word(sender, engine.providerAvailable() ? "roles-available" : "roles-unavailable"),
                "discord", word(sender, bot ? "roles-available" : "roles-unavailable")));
        plugin.message(sender, "roles-status-progress", Map.of(
                "scanning", word(sender, engine.scanning() ? "roles-on" : "roles-off"),
                "queued", Integer.toString(engine.queuedSignals()),
                "failure", engine.failure().isEmpty() ? word(sender, "roles-none") : engine.failure()));
        Map<String, Long> counts = engine.counts();
        plugin.message(sender, "roles-status-counts", Map.of(
                "queued", count(counts, "QUEUED"), "pending", count(counts, "PENDING"), "success", count(counts, "SUCCESS"),
                "failed", count(counts, "FAILED"), "absent", count(counts, "ABSENT")));
        return null;
    }

    private boolean disabled(CommandSender sender) {
        if (plugin.settings().roleSync().enabled()) return false;
        plugin.message(sender, "roles-disabled", Map.of());
        return true;
    }

    /** Tells the sender when Discord is unreachable; queued work waits for the bot. */
    private boolean discord(CommandSender sender) {
        if (plugin.bot() != null && plugin.bot().usable()) return true;
        plugin.message(sender, "roles-discord-unavailable", Map.of());
        return false;
    }

    /** A player is named by the Minecraft name stored with the link, or by UUID. */
    private Optional<Store.Link> link(CommandSender sender, String player) throws Exception {
        // The IllegalArgumentException reaches run, which answers with the usage message; 36 is
        // the length of a UUID in text form.
        if (player.length() > 36 || player.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException();
        Optional<Store.Link> link;
        // Text that is not a UUID makes UUID.fromString throw, and the lookup falls back to the
        // stored Minecraft name.
        try { link = plugin.store().byUuid(UUID.fromString(player)); }
        catch (IllegalArgumentException name) { link = plugin.store().byName(player); }
        if (link.isEmpty()) plugin.message(sender, "roles-not-linked", Map.of("player", player));
        return link;
    }

    private String names(CommandSender sender, Set<String> roles) {
        if (roles.isEmpty()) return word(sender, "roles-none");
        // Copying into a TreeSet sorts the ids for a stable order. With a bot, each id shows as
        // "name (id)"; without one, the bare id is shown.
        return new TreeSet<>(roles).stream().map(id -> plugin.bot() == null ? id : plugin.bot().roleName(id) + " (" + id + ")").collect(Collectors.joining(", "));
    }

    private String word(CommandSender sender, String key) { return plugin.messages().get(false, plugin.language(sender), key); }

    /**
     * A status missing from the engine's counts is shown as 0.
     */
    private static String count(Map<String, Long> counts, String status) { return Long.toString(counts.getOrDefault(status, 0L)); }

    private void run(CommandSender sender, Callable<Object> action) {
        engine.work(action).exceptionally(failure -> {
            // Failures raised inside the worker arrive wrapped in a CompletionException, so the
            // cause is unwrapped to pick the message by its type.
            Throwable e = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
            // Once closed, failures are dropped without messaging the sender.
            if (closed) return null;
            if (e instanceof RejectedExecutionException) plugin.message(sender, "busy", Map.of());
            else if (e instanceof RolePolicy.Blocked blocked) plugin.message(sender, "roles-blocked", Map.of("reason", blocked.getMessage()));
            else if (e instanceof IllegalArgumentException) plugin.message(sender, "usage", Map.of());
            else plugin.message(sender, "failed", Map.of("event", plugin.error(e)));
            return null;
        });
    }

    /**
     * Clearing previews means that any confirmation still pending needs a fresh preview.
     */
    public void close() { closed = true; previews.clear(); }
}
