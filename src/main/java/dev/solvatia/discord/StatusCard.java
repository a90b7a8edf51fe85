package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

/** Maintains one public status card in a configured Discord channel, or marks it offline before exit. */
public final class StatusCard {
    /** One consistent status-card snapshot, comprising server facts and measured ticks. */
    public record Snapshot(ServerInfo.Snapshot server, double tps) {}

    private final SolvaTia plugin;
    /**
     * Guards against overlapping publishes when a tick fires while the previous one is still
     * running; it is cleared when the capture fails, in the finally block and when the submitted
     * task fails.
     */
    private final AtomicBoolean publishing = new AtomicBoolean();
    private Tasks.Task task;
    private int interval;
    /** Null means the stored location is not loaded yet; an empty value means no card is stored. */
    private volatile Optional<String[]> location;

    public StatusCard(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Starts, replaces, or removes the timer according to the live configured interval and toggle. */
    public synchronized void refresh() {
        IntegrationSettings settings = plugin.settings().integrations();
        if (!settings.statusCard()) {
            cancel();
            return;
        }
        // An unchanged interval keeps the running timer, so a repeated refresh does not restart
        // its countdown.
        if (task != null && interval == settings.statusInterval()) return;
        cancel();
        interval = settings.statusInterval();
        // The interval is in seconds and the server runs 20 ticks per second, so 30 gives 600
        // ticks. The long multiply avoids int overflow, and the first run waits 100 ticks.
        long ticks = interval * 20L;
        task = plugin.tasks().globalTimer(this::tick, 100L, ticks);
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        if (!plugin.ready() || !plugin.settings().integrations().statusCard() || plugin.bot() == null
                || !plugin.bot().usable() || !publishing.compareAndSet(false, true))
            return;
        // The snapshot is captured here before the hand-off, so the worker publishes one
        // consistent view. A failed capture clears the flag, so later ticks still publish.
        Snapshot snapshot;
        try {
            snapshot = new Snapshot(ServerInfo.capture(plugin), tps());
        } catch (RuntimeException e) {
            publishing.set(false);
            throw e;
        }
        plugin.submit(() -> {
            try {
                publish(snapshot, true);
            } finally {
                publishing.set(false);
            }
            return null;
        }).exceptionally(e -> {
            // This also covers a task that never ran, where the finally block was not reached;
            // clearing the flag twice is harmless.
            publishing.set(false);
            plugin.error(e);
            return null;
        });
    }

    /** Performs one bounded blocking update before the worker is stopped. */
    public void offline() {
        cancel();
        if (plugin.settings() == null || !plugin.settings().integrations().statusCard()
                || plugin.bot() == null || !plugin.bot().usable()) return;
        Snapshot snapshot;
        try {
            // A negative TPS tells card() to leave the TPS field out.
            snapshot = new Snapshot(ServerInfo.capture(plugin), -1);
        } catch (RuntimeException ignored) {
            return;
        }
        ExecutorService worker = Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-status-card"));
        try {
            // The two-second bound caps how long shutdown waits; shutdownNow then interrupts a
            // publish that is still running.
            worker.submit(() -> {
                publish(snapshot, false);
                return null;
            }).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // A temporary REST failure must not prevent the server from shutting down normally.
            plugin.getLogger().info("The status card could not be marked offline before shutdown.");
        } finally {
            worker.shutdownNow();
        }
    }

    private void publish(Snapshot snapshot, boolean online) throws Exception {
        String channelId = plugin.settings().integrations().statusChannel();
        TextChannel channel = plugin.bot().channel(channelId);
        if (!channel.getGuild().getSelfMember().hasPermission(channel,
                Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS))
            throw new IllegalStateException("Status card channel permissions unavailable");
        MessageEmbed card = card(plugin.messages(), plugin.bot().activeLanguage(), snapshot, online, Instant.now());
        // The volatile field is read once, so the check and its use see the same value.
        Optional<String[]> stored = location;
        // The stored location is loaded from the store on the first publish only.
        if (stored == null) location = stored = plugin.store().statusCard();
        // The stored card is only edited in the configured channel; after a channel change a new
        // card is posted.
        if (stored.isPresent() && stored.get()[0].equals(channelId)) {
            try {
                plugin.bot().await(channel.editMessageById(stored.get()[1], PanelView.update(Cards.of(card)))
                        .setAllowedMentions(List.of()));
                return;
            } catch (ErrorResponseException missing) {
                // Only a deleted message falls through to posting a fresh card; any other error
                // propagates.
                if (missing.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw missing;
            }
        }
        String id = plugin.bot().await(channel.sendMessage(PanelView.create(Cards.of(card)))
                .setAllowedMentions(List.of())).getId();
        // The new id is persisted so later publishes, including after a restart, edit this message
        // instead of posting another.
        plugin.store().statusCard(channelId, id);
        location = Optional.of(new String[] {channelId, id});
    }

    /** Renders one stable card from a captured snapshot. */
    public static MessageEmbed card(Messages messages, String lang, Snapshot snapshot, boolean online, Instant now) {
        ServerInfo.Snapshot server = snapshot.server();
        EmbedBuilder card = new EmbedBuilder()
                .setColor(online ? 0x55AA55 : 0xFF5555)
                .setTimestamp(now)
                .setTitle(messages.render(true, lang, "server-info-title",
                        Map.of("server_name", server.serverName())))
                .addField(messages.get(true, lang, "status-card-state"),
                        messages.get(true, lang, online ? "status-card-online" : "status-card-offline"), true);
        if (online) {
            card.addField(messages.get(true, lang, "server-info-players"),
                            server.online() + "/" + server.maximum(), true)
                    .addField(messages.get(true, lang, "server-info-version"),
                            Messages.safeDiscord(server.version()), true);
            if (snapshot.tps() >= 0) {
                card.addField(messages.get(true, lang, "status-card-tps"),
                        String.format(Locale.ROOT, "%.1f", Math.min(20.0, snapshot.tps())), true);
            }
        }
        return card.build();
    }

    private double tps() {
        return Tps.current(plugin.getServer());
    }
}
