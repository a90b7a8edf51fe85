/*
 * Keeps a repeating task alive while alerts are enabled. Each run builds one Reading and hands it
 * to check, which is the only place that decides what to send. Each returned alert is then posted
 * separately through plugin.submit. The breach counters, the milestone baseline and the cooldown
 * map are shared state, so every method that touches them is synchronized. Disabling through
 * refresh clears that state, while close only stops the timer.
 */
package dev.solvatia.alerts;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.Cards;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;

/** Threshold watcher for {@code features.alerts}. Every 600 ticks it reads TPS,
 *  memory and the online player count, decides which alerts are due, and posts
 *  them to the configured Discord channel. Players alert when a configured
 *  milestone is crossed upwards. */
public final class Alerts {

    public enum Kind { TPS, MEMORY, PLAYERS }

    public record Reading(double tps, long usedBytes, long maxBytes, int players) {}

    public record Alert(Kind kind, String key, Map<String, String> values, int color) {}

    private final SolvaTia plugin;
    /**
     * Last send time for each kind, read by ready to enforce the cooldown and written by check for
     * every alert it returns.
     */
    private final Map<Kind, Instant> sent = new EnumMap<>(Kind.class);
    private Tasks.Task task;
    /**
     * The two breach fields count consecutive readings over their threshold, and milestone is the
     * last milestone the player count reached.
     */
    private int tpsBreaches, memoryBreaches, milestone;
    private boolean primed;

    public Alerts(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public synchronized void refresh() {
        boolean wanted = plugin.settings().features().alerts().enabled();
        if (wanted && task == null) {
            // The first run comes 600 ticks after scheduling, then one every 600 ticks.
            task = plugin.tasks().globalTimer(this::tick, 600, 600);
        } else if (!wanted && task != null) {
            task.cancel();
            task = null;
            // Clearing state here means re-enabling starts unprimed, with no streaks or cooldowns
            // left over.
            reset();
        }
    }

    public synchronized void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        // A skipped tick leaves the counters untouched, so it neither extends nor breaks a streak.
        if (!plugin.ready() || plugin.bot() == null || !plugin.bot().usable()) {
            return;
        }
        FeatureSettings.Alerts settings = plugin.settings().features().alerts();
        if (!settings.enabled()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        int players = plugin.getServer().getOnlinePlayers().size();
        List<Alert> due = check(new Reading(Tps.current(plugin.getServer()),
                runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory(), players),
                settings, plugin.clock().instant());
        for (Alert alert : due) {
            // Send failures are reported instead of being left unobserved.
            plugin.submit(() -> {
                post(settings, alert);
                return null;
            }).exceptionally(e -> {
                plugin.error(e);
                return null;
            });
        }
    }

    synchronized void reset() {
        primed = false;
        tpsBreaches = memoryBreaches = milestone = 0;
        sent.clear();
    }

    /** Decides which alerts are due for this reading. No I/O; it only updates
     *  the breach counters, the last reached milestone and the cooldown times.
     *  The first call primes the milestone without alerting. */
    public synchronized List<Alert> check(Reading reading, FeatureSettings.Alerts settings, Instant now) {
        List<Alert> due = new ArrayList<>();

        // A lowTps setting of zero or less turns the check off, and negative readings never count.
        boolean lowTps = settings.lowTps() > 0 && reading.tps() >= 0 && reading.tps() < settings.lowTps();
        // Any reading that is not low resets the streak. With lowTps 18 and readings of 17.3 then
        // 16.9, the second tick alerts.
        tpsBreaches = lowTps ? tpsBreaches + 1 : 0;
        if (tpsBreaches >= SUSTAINED && ready(Kind.TPS, settings, now)) {
            due.add(new Alert(Kind.TPS, "alert-low-tps",
                    Map.of("tps", String.format(Locale.ROOT, "%.1f", reading.tps()),
                            "threshold", Integer.toString(settings.lowTps())), 0xFFAA00));
        }

        // Multiplying before dividing keeps precision, and the result is truncated. For example, 3
        // GiB used of 4 GiB gives 75.
        int percent = reading.maxBytes() > 0 ? (int) (reading.usedBytes() * 100 / reading.maxBytes()) : 0;
        boolean highMemory = settings.memoryPercent() > 0 && reading.maxBytes() > 0
                && percent >= settings.memoryPercent();
        memoryBreaches = highMemory ? memoryBreaches + 1 : 0;
        if (memoryBreaches >= SUSTAINED && ready(Kind.MEMORY, settings, now)) {
            due.add(new Alert(Kind.MEMORY, "alert-memory",
                    Map.of("percent", Integer.toString(percent),
                            "used", Long.toString(reading.usedBytes() >> 20),
                            "max", Long.toString(reading.maxBytes() >> 20)), 0xFF5555));
        }

        // Takes the last listed milestone the count meets, which is the highest one when the list
        // is ascending, or 0 if none is met.
        int reached = 0;
        for (int milestone : settings.milestones()) {
            if (reading.players() >= milestone) {
                reached = milestone;
            }
        }
        // The first reading becomes the baseline, so starting with players already past a
        // milestone does not alert.
        if (!primed) {
            primed = true;
            milestone = reached;
        }
        // Dropping lowers the baseline silently, so a later climb alerts again. With milestones 10
        // and 20, counts of 22, 15 and 21 give milestone 20, then 10, then an alert for 20.
        if (reached < milestone) {
            milestone = reached;
        } else if (reached > milestone && ready(Kind.PLAYERS, settings, now)) {
            // Only an upward crossing of a milestone alerts.
            milestone = reached;
            // While the cooldown blocks, milestone stays lower, so the alert fires on a later tick
            // if the count is still above it.
            due.add(new Alert(Kind.PLAYERS, "alert-players",
                    Map.of("count", Integer.toString(reading.players()),
                            "milestone", Integer.toString(reached)), 0x55AA55));
        }

        for (Alert alert : due) {
            sent.put(alert.kind(), now);
        }
        return due;
    }

    /**
     * Two consecutive readings, about 1200 ticks apart.
     */
    static final int SUSTAINED = 2;

    private boolean ready(Kind kind, FeatureSettings.Alerts settings, Instant now) {
        Instant previous = sent.get(kind);
        // The cooldown end is inclusive, and a cooldown of zero lets every due alert through.
        return previous == null || !now.isBefore(previous.plusSeconds(settings.cooldownMinutes() * 60L));
    }

    void post(FeatureSettings.Alerts settings, Alert alert) throws Exception {
        Bot bot = plugin.bot();
        // A blank channel setting turns posting off without raising an error.
        if (bot == null || !bot.usable() || settings.channel().isEmpty()) {
            return;
        }
        TextChannel channel = bot.channel(settings.channel());
        // Without view and send permission the alert is dropped quietly.
        if (!channel.getGuild().getSelfMember()
                .hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) {
            return;
        }
        // Mentions are disabled except for the configured ping role.
        String role = settings.pingRole();
        String body = (role.isEmpty() ? "" : "<@&" + role + ">\n") + bot.text(alert.key(), alert.values());
        MessageCreateBuilder message = new MessageCreateBuilder()
                .setComponents(Cards.text(body, alert.color()))
                .useComponentsV2()
                .setAllowedMentions(List.of());
        if (!role.isEmpty()) {
            message.mentionRoles(role);
        }
        // Waits for the send, so any failure surfaces in the exceptionally handler in tick.
        bot.await(channel.sendMessage(message.build()));
    }
}
