package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.util.PluginThreads;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Relays public chat and game events to the Discord chat channel, and that channel's messages
 * back into the game. Work is bound to a Context: invalidate() and any settings change make older
 * contexts stale, and stale work is dropped before it reaches either side.
 */
public final class ChatBridge {
    /** What ChatEvents captured: the bridge epoch and the settings of that moment. */
    public record Context(long epoch, Settings settings) {}

    /**
     * One Discord post. text is the bot's own message (an embed when color is set); username,
     * body and avatar are set only when the post should go through the webhook.
     */
    public record Outgoing(String text, Integer color, String username, String body, String avatar) {}

    private static final Map<String, Integer> COLORS = Map.of("join", 0x55FF55, "first-join", 0xFFAA00,
            "quit", 0xFF5555, "death", 0xAAAAAA, "advancement", 0x55FFFF);

    private final SolvaTia plugin;
    private final Ranks ranks;
    private final AtomicLong epoch = new AtomicLong();
    private final AtomicBoolean reported = new AtomicBoolean();
    /** Per-player state of online players: the last chat line relayed, for the channel slowmode. */
    private final Map<UUID, Instant> players = new ConcurrentHashMap<>();
    private volatile ThreadPoolExecutor outgoing;
    private volatile boolean closed;

    public ChatBridge(SolvaTia plugin) {
        this.plugin = plugin;
        this.ranks = new Ranks(plugin);
    }

    /** Main thread, once the plugin is ready: players already online get their state. */
    public void start() {
        closed = false;
        // One sender thread keeps posts in order; a full backlog drops the oldest post, so a
        // Discord outage never holds up the server.
        outgoing = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
                PluginThreads.factory("SolvaTia-chat"), new ThreadPoolExecutor.DiscardOldestPolicy());
        for (Player player : plugin.getServer().getOnlinePlayers()) load(player.getUniqueId());
    }

    public void close() {
        closed = true;
        epoch.incrementAndGet();
        var executor = outgoing;
        if (executor != null) executor.shutdownNow();
        players.clear();
    }

    /** Makes every captured context stale: queued posts and broadcasts are dropped. */
    public void invalidate() {
        epoch.incrementAndGet();
    }

    public Context capture() {
        return new Context(epoch.get(), plugin.settings());
    }

    /** Settings are compared by identity, so any reload makes older work stale. */
    public boolean current(Context context) {
        return !closed && plugin.ready() && context.epoch() == epoch.get() && context.settings() == plugin.settings();
    }

    public void load(UUID player) {
        players.putIfAbsent(player, Instant.EPOCH);
    }

    public void leave(UUID player) {
        players.remove(player);
    }

    public boolean visible(Player player) {
        return player.isOnline() && !hidden(player);
    }

    /**
     * Chat counts as public only when nothing cancelled it, the sender is neither vanished nor
     * muted, and every visible online player was meant to see it: a message narrowed to a party,
     * staff or local channel stays in the game.
     */
    public static boolean publicChat(boolean cancelled, boolean hidden, boolean muted, Set<UUID> recipients,
                                     Set<UUID> visible) {
        return !cancelled && !hidden && !muted && recipients.containsAll(visible);
    }

    /** Vanish plug-ins mark hidden players with "vanished" metadata. */
    public static boolean hidden(Player player) {
        return flag(player, "vanished");
    }

    public static boolean muted(Player player) {
        return flag(player, "muted");
    }

    private static boolean flag(Player player, String key) {
        for (MetadataValue value : player.getMetadata(key)) if (value.asBoolean()) return true;
        return false;
    }

    public boolean publicDeath(Player player, String message) {
        return plugin.settings().chat().death() && message != null && !message.isBlank() && visible(player);
    }

    /** Main thread. One public chat line of the player, relayed if the channel slowmode allows it. */
    public void minecraft(Player player, String message, Context context) {
        var chat = context.settings().chat();
        if (!current(context) || !chat.toDiscord() || message == null || message.isBlank()) return;
        UUID id = player.getUniqueId();
        Instant last = players.get(id);
        // A player whose state is gone has quit meanwhile.
        if (last == null) return;
        Instant now = plugin.clock().instant();
        int slowmode = plugin.bot().chatSlowmodeSeconds();
        if (slowmode > 0 && now.isBefore(last.plusSeconds(slowmode))) {
            long wait = Math.max(1, last.plusSeconds(slowmode).getEpochSecond() - now.getEpochSecond());
            plugin.message(player, "chat-slowmode", Map.of("seconds", Long.toString(wait)));
            return;
        }
        players.replace(id, last, now);
        String rank = ranks.rank(player);
        String text = ChatText.discord(template("chat-to-discord"), rank, player.getName(), message);
        send(chat.webhook()
                ? new Outgoing(text, null, ChatText.webhookName(rank, player.getName()), ChatText.webhookBody(message),
                        ChatText.avatar(chat.avatar(), id, player.getName()))
                : new Outgoing(text, null, null, null, null), context);
    }

    /** Main thread. kind is join, first-join, quit, death or advancement; detail the death text or title. */
    public void event(String kind, Player player, String detail, Context context) {
        var chat = context.settings().chat();
        boolean wanted = switch (kind) {
            case "join" -> chat.join();
            case "first-join" -> chat.join() && chat.firstJoin();
            case "quit" -> chat.quit();
            case "death" -> chat.death();
            case "advancement" -> chat.advancement();
            default -> false;
        };
        if (!wanted || !current(context) || chat.channel().isEmpty()) return;
        String template = template("chat-" + kind);
        String text = kind.equals("advancement") ? ChatText.advancement(template, player.getName(), detail)
                : ChatText.event(template, player.getName(), detail);
        send(new Outgoing(text, COLORS.get(kind), null, null, null), context);
    }

    private String template(String key) {
        return plugin.messages().get(true, plugin.bot().activeLanguage(), key);
    }

    private void send(Outgoing message, Context context) {
        var executor = outgoing;
        if (executor == null || executor.isShutdown()) return;
        executor.execute(() -> {
            if (!current(context)) return;
            try {
                plugin.bot().sendChat(message, () -> current(context));
                reported.set(false);
            } catch (Exception failure) {
                // Reported once until a post gets through again, however many posts fail.
                if (reported.compareAndSet(false, true)) plugin.getLogger().warning(ConsoleDiagnostics.text(plugin,
                        "error-chat-send", Map.of("reason", ConsoleDiagnostics.reason(plugin, failure))));
            }
        });
    }

    /** JDA event thread. A chat channel message, shown in the game on the main thread. */
    public void receive(MessageReceivedEvent event, long generation) {
        var context = capture();
        if (!context.settings().chat().toMinecraft()) return;
        Message message = event.getMessage();
        Member member = event.getMember();
        Role top = member == null || member.getRoles().isEmpty() ? null : member.getRoles().get(0);
        String role = top == null ? "" : top.getName();
        int color = top == null || top.getColorRaw() == Role.DEFAULT_COLOR_RAW ? 0 : top.getColorRaw();
        String name = member == null ? event.getAuthor().getName() : member.getEffectiveName();
        String text = message.getContentDisplay();
        Message replied = message.getReferencedMessage();
        String replyAuthor = replied == null ? ""
                : replied.getMember() != null ? replied.getMember().getEffectiveName() : replied.getAuthor().getName();
        var attachments = new ArrayList<ChatText.Attachment>();
        for (Message.Attachment a : message.getAttachments())
            attachments.add(new ChatText.Attachment(a.isImage() ? "image" : a.isVideo() ? "video" : "file",
                    a.getFileName(), a.getUrl()));
        if (text.isBlank() && attachments.isEmpty()) return;
        String lang = plugin.bot().activeLanguage();
        var messages = plugin.messages();
        plugin.onMain(() -> {
            if (!current(context) || plugin.bot().generation() != generation) return;
            TextComponent line = ChatText.attachments(
                    ChatText.minecraft(messages.get(true, lang, "chat-to-minecraft"), role, color, name, text, replyAuthor),
                    attachments, kind -> messages.get(true, lang, "chat-attachment-" + kind),
                    messages.get(true, lang, "chat-attachment-hover"));
            String body = ChatText.reply(replyAuthor, text);
            for (Player player : plugin.getServer().getOnlinePlayers())
                player.spigot().sendMessage(ChatText.names(text, player.getName()) ? highlighted(line, body) : line);
            plugin.getServer().getConsoleSender().sendMessage(line.toPlainText());
        });
    }

    /** A copy whose message part is yellow, for the players the message names. */
    private static TextComponent highlighted(TextComponent line, String body) {
        TextComponent copy = line.duplicate();
        var parts = copy.getExtra();
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (parts.get(i) instanceof TextComponent part && part.getText().equals(body)) {
                part.setColor(ChatColor.YELLOW);
                break;
            }
        }
        return copy;
    }
}
