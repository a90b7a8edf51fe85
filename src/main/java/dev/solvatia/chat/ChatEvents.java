/*
 * Relays server chat and player lifecycle events to the plugin's chat bridge. register() hooks
 * this listener for the Bukkit events. When the Paper chat event classes load, it also adds a
 * reflective MONITOR handler for Paper's async chat event and sets paper, so the Bukkit chat
 * handler steps aside. Each relayed event first passes first(), an identity-based duplicate
 * window. It then captures a context from plugin.chat() on the calling thread and checks it again
 * with current() inside plugin.onMain before acting. Chat is relayed only while compatible() finds
 * no other plugin listening on the four chat handler lists.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.GameRule;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredListener;

public final class ChatEvents implements Listener {
    private final SolvaTia plugin;
    /**
     * Membership is by object identity, so distinct event objects are never merged even if they
     * compare equal. It is read and written only inside the synchronized first().
     */
    private final Set<Event> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Keeps the insertion order of seen so the oldest entry can be evicted, bounding both
     * collections to 512 events.
     */
    private final Deque<Event> order = new ArrayDeque<>();
    /**
     * True on Paper, including when setup found the Paper classes but then failed. legacy()
     * returns at once while it is true, so only one path ever relays a message.
     */
    private volatile boolean paper;
    /**
     * Once set, paper() drops every event and problem() reports the adapter message instead of the
     * plugin list. It is set by setup failures or by linkage or reflective failures while reading
     * a Paper event.
     */
    private volatile boolean adapterFailed;
    /**
     * Limits the setup-chat-adapter warning from paper() to a single log line.
     */
    private boolean warned;
    /**
     * Cleared whenever compatible() finds no conflict, so a later new conflict is warned about
     * again.
     */
    private boolean conflictWarned;
    private volatile HandlerList paperHandlers;
    private volatile HandlerList synchronousPaperHandlers;
    /**
     * Listener arrays seen at the last blockers() rebuild, compared by reference to decide whether
     * the cached names still hold.
     */
    private RegisteredListener[][] bakedHandlers;
    private List<String> bakedBlockers = List.of();
    /**
     * Adventure's PlainTextComponentSerializer instance, looked up on the first Paper chat message
     * and reused afterwards.
     */
    private volatile Object plainSerializer;

    public ChatEvents(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        try {
            // On a non-Paper server this throws ClassNotFoundException and only the Bukkit
            // AsyncPlayerChatEvent handler relays chat.
            Class<?> type = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            paperHandlers = (HandlerList) type.getMethod("getHandlerList").invoke(null);
            Class<?> sync = Class.forName("io.papermc.paper.event.player.ChatEvent");
            synchronousPaperHandlers = (HandlerList) sync.getMethod("getHandlerList").invoke(null);
            // The executor ignores its listener argument and forwards the raw event to paper();
            // ignoreCancelled is true, so events already cancelled at dispatch are skipped.
            plugin.getServer().getPluginManager().registerEvent(type.asSubclass(Event.class), this, EventPriority.MONITOR,
                    (listener, event) -> paper(event), plugin, true);
            // Set only after both handler lists were read and the listener registered without
            // error.
            paper = true;
        } catch (ClassNotFoundException missing) {
            paper = false;
        } catch (ReflectiveOperationException | LinkageError failure) {
            // The Paper classes exist but could not be wired. paper stays true to keep legacy()
            // silent and adapterFailed stops paper(), so chat is not relayed and problem()
            // explains why.
            paper = true;
            adapterFailed = true;
            plugin.warn("setup-chat-adapter");
        }
    }

    /**
     * Returns true only the first time an event object is offered within the last 512 accepted
     * events. For example, the 513th distinct event evicts the first, which could then pass again.
     */
    private synchronized boolean first(Event event) {
        if (!seen.add(event)) return false;
        order.addLast(event);
        if (order.size() > 512) seen.remove(order.removeFirst());
        return true;
    }

    /**
     * Collects the names of other plugins with listeners on Bukkit's async and sync chat events
     * and on both Paper chat events; the Paper entries are null off Paper. Names are cleaned to 64
     * code points, blank ones shown as "?", then deduplicated and sorted.
     */
    private synchronized List<String> blockers() {
        var paperList = paperHandlers;
        var synchronousList = synchronousPaperHandlers;
        var current = new RegisteredListener[][]{
                AsyncPlayerChatEvent.getHandlerList().getRegisteredListeners(),
                PlayerChatEvent.getHandlerList().getRegisteredListeners(),
                paperList == null ? null : paperList.getRegisteredListeners(),
                synchronousList == null ? null : synchronousList.getRegisteredListeners()};
        // A new array from any handler list differs by reference and forces a rebuild; otherwise
        // the cached names are returned without walking the listeners.
        if (bakedHandlers != null) {
            boolean same = true;
            for (int i = 0; i < current.length; i++) {
                if (current[i] != bakedHandlers[i]) {
                    same = false;
                    break;
                }
            }
            if (same) return bakedBlockers;
        }
        var listeners = new ArrayList<RegisteredListener>();
        // Null entries are the Paper lists on servers without Paper and are skipped.
        for (RegisteredListener[] handlers : current) if (handlers != null) listeners.addAll(List.of(handlers));
        var names = listeners.stream()
                .filter(listener -> listener.getPlugin() != plugin)
                .map(listener -> {
                    var name = ChatText.plain(listener.getPlugin().getName(), 64);
                    return name.isBlank() ? "?" : name;
                }).distinct().sorted().toList();
        bakedHandlers = current;
        bakedBlockers = names;
        return names;
    }

    /**
     * Returns true when no other plugin listens on the chat events. It warns once per stretch of
     * conflict rather than on every message.
     */
    private boolean compatible() {
        boolean safe = blockers().isEmpty();
        if (safe) conflictWarned = false;
        else if (!conflictWarned) {
            conflictWarned = true;
            plugin.warn("setup-chat-conflict");
        }
        return safe;
    }

    /**
     * An empty string means no problem. An adapter failure takes precedence over conflicts, and
     * only the first 8 sorted names are shown: with 10 blockers the text is the first 8 joined by
     * commas plus " …".
     */
    public String problem(String language) {
        if (adapterFailed) return plugin.messages().get(false, language, "chat-compatibility-adapter");
        var names = blockers();
        if (names.isEmpty()) return "";
        var shown = String.join(", ", names.stream().limit(8).toList()) + (names.size() > 8 ? " …" : "");
        return plugin.messages().render(false, language, "chat-compatibility-blocked",
                Map.of("plugins", shown));
    }

    /**
     * Names the event path chosen at register(), including when the Paper adapter later failed.
     */
    public String adapter() {
        return paper ? "Paper AsyncChatEvent" : "Bukkit AsyncPlayerChatEvent";
    }

    /**
     * Runs only while paper is false. Cancellation is read again on the main thread because the
     * event may be cancelled after this handler returns.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void legacy(AsyncPlayerChatEvent event) {
        if (paper || !first(event) || !plugin.ready() || !plugin.settings().chat().toDiscord()) return;
        // The context is captured on the async chat thread; the deferred task does nothing if
        // plugin.chat().current no longer accepts it.
        var context = plugin.chat().capture();
        plugin.onMain(() -> {
            if (!plugin.chat().current(context)) return;
            var player = event.getPlayer();
            var recipients = new HashSet<UUID>();
            // Recipients are reduced to UUIDs so ChatBridge.publicChat can compare them with the
            // UUIDs of every non-hidden online player.
            event.getRecipients().forEach(p -> recipients.add(p.getUniqueId()));
            if (compatible() && ChatBridge.publicChat(event.isCancelled(), !plugin.chat().visible(player),
                    ChatBridge.muted(player), recipients, publicPlayers()))
                plugin.chat().minecraft(player, event.getMessage(), context);
        });
    }

    /**
     * Same flow as legacy() but through reflection, reading the player, the viewers set and the
     * message component with Ranks.call.
     */
    private void paper(Event event) {
        if (adapterFailed || !first(event) || !plugin.ready() || !plugin.settings().chat().toDiscord()) return;
        var context = plugin.chat().capture();
        plugin.onMain(() -> {
            try {
                if (!plugin.chat().current(context)) return;
                var player = (Player) Ranks.call(event, "getPlayer");
                @SuppressWarnings("unchecked") var viewers = (Set<Object>) Ranks.call(event, "viewers");
                var recipients = new HashSet<UUID>();
                for (var viewer : viewers) if (viewer instanceof Player p) recipients.add(p.getUniqueId());
                // The flag is read only when the event object implements Cancellable; otherwise it
                // counts as not cancelled.
                var cancelled = event instanceof Cancellable c && c.isCancelled();
                if (!compatible() || !ChatBridge.publicChat(cancelled, !plugin.chat().visible(player),
                        ChatBridge.muted(player), recipients, publicPlayers())) return;
                var component = Ranks.call(event, "message");
                var plain = plainSerializer;
                // Lookup happens on the first message only; later messages reuse the stored
                // serializer.
                if (plain == null) plainSerializer = plain = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer")
                        .getMethod("plainText").invoke(null);
                var text = (String) Ranks.call(plain, "serialize", component);
                plugin.chat().minecraft(player, text, context);
            } catch (InvocationTargetException failure) {
                if (failure.getCause() instanceof LinkageError) adapterFailed = true;
                if (!warned) {
                    warned = true;
                    plugin.warn("setup-chat-adapter");
                }
            } catch (ReflectiveOperationException | LinkageError failure) {
                adapterFailed = true;
                if (!warned) {
                    warned = true;
                    plugin.warn("setup-chat-adapter");
                }
            } catch (RuntimeException failure) {
                if (!warned) {
                    warned = true;
                    plugin.warn("setup-chat-adapter");
                }
            }
        });
    }

    /**
     * UUIDs of online players for whom ChatBridge.hidden is false, the public audience passed to
     * publicChat.
     */
    private Set<UUID> publicPlayers() {
        var players = new HashSet<UUID>();
        for (var player : plugin.getServer().getOnlinePlayers()) if (!ChatBridge.hidden(player)) players.add(player.getUniqueId());
        return players;
    }

    /**
     * Shared path for join, quit, advancement and death: skips if the plugin is not ready or the
     * event was already seen, then runs action on the main thread only while the captured context
     * is still current.
     */
    private void later(Event event, Consumer<ChatBridge.Context> action) {
        if (!plugin.ready() || !first(event)) return;
        var context = plugin.chat().capture();
        plugin.onMain(() -> { if (plugin.chat().current(context)) action.accept(context); });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        // Player data is loaded on every ready join, before the visibility and message checks that
        // may end the handler.
        if (plugin.ready()) plugin.chat().load(event.getPlayer().getUniqueId());
        if (!plugin.ready() || !plugin.chat().visible(event.getPlayer())
                || event.getJoinMessage() == null || event.getJoinMessage().isBlank()) return;
        later(event, context -> {
            // Read again in the deferred task, since the join message may have been cleared by
            // then.
            if (event.getJoinMessage() == null || event.getJoinMessage().isBlank()) return;
            // "first-join" is used only when the context's settings enable it and the player has
            // never played before; otherwise the event is "join".
            plugin.chat().event(context.settings().chat().firstJoin()
                    && !event.getPlayer().hasPlayedBefore() ? "first-join" : "join",
                    event.getPlayer(), "", context);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void advancement(PlayerAdvancementDoneEvent event) {
        // A null game rule value counts as false, so advancements are relayed only when the world
        // announces them.
        if (!plugin.ready() || !plugin.settings().chat().advancement()
                || !Boolean.TRUE.equals(event.getPlayer().getWorld().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS))) return;
        String title;
        try {
            AdvancementDisplay display = event.getAdvancement().getDisplay();
            if (display == null || !display.shouldAnnounceChat()) return;
            title = display.getTitle();
        } catch (LinkageError olderServer) {
            return;
        }
        if (title == null || title.isBlank() || !plugin.chat().visible(event.getPlayer())) return;
        later(event, context -> plugin.chat().event("advancement", event.getPlayer(), title, context));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        // Runs before the ready check, so leave() is called on every quit.
        plugin.chat().leave(event.getPlayer().getUniqueId());
        if (!plugin.ready() || !plugin.chat().visible(event.getPlayer())
                || event.getQuitMessage() == null || event.getQuitMessage().isBlank()) return;
        later(event, context -> {
            if (event.getQuitMessage() == null || event.getQuitMessage().isBlank()) return;
            plugin.chat().event("quit", event.getPlayer(), "", context);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void death(PlayerDeathEvent event) {
        // Filters early on the current message and game rule; the deferred task repeats every
        // check because the event may change before it runs.
        if (!plugin.ready() || !plugin.chat().publicDeath(event.getEntity(), event.getDeathMessage())
                || !Boolean.TRUE.equals(event.getEntity().getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))) return;
        later(event, context -> {
            var message = event.getDeathMessage();
            // An event that implements Cancellable and is cancelled by then is dropped, as are a
            // turned-off game rule, a cleared message or a death no longer public.
            if ((!(event instanceof Cancellable c) || !c.isCancelled())
                    && Boolean.TRUE.equals(event.getEntity().getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))
                    && message != null && !message.isBlank()
                    && plugin.chat().publicDeath(event.getEntity(), message))
                plugin.chat().event("death", event.getEntity(), message, context);
        });
    }
}
