package dev.solvatia.console;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.util.PluginThreads;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Relays the server log to the private console channel, and runs that channel's messages as
 * console commands for members with console authority.
 */
public final class ConsoleBridge {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final SolvaTia plugin;
    private final Buffer buffer = new Buffer(500);
    private final AtomicLong epoch = new AtomicLong();
    /** Removes the log hook; null while detached. */
    private volatile Runnable detach;
    private volatile ScheduledExecutorService relay;
    private volatile boolean reported;
    private volatile boolean warnedPublic;

    public ConsoleBridge(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public Buffer buffer() {
        return buffer;
    }

    /**
     * Hooks the root logger of the server's Log4j2 backend. Any other backend leaves the bridge
     * detached: commands still work, but no log lines are relayed.
     */
    public void attach() {
        if (detach != null) return;
        try {
            detach = Log4j.hook(buffer);
        } catch (LinkageError | ClassCastException unavailable) {
            return;
        }
        relay = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-console"));
        relay.scheduleWithFixedDelay(this::flush, 2, 2, TimeUnit.SECONDS);
    }

    public boolean attached() {
        return detach != null;
    }

    /** Makes pending commands of the old bot session or settings stale. */
    public void invalidate() {
        epoch.incrementAndGet();
        reported = false;
    }

    public void close() {
        epoch.incrementAndGet();
        Runnable hook = detach;
        detach = null;
        if (hook != null) {
            try {
                hook.run();
            } catch (LinkageError | RuntimeException ignored) {
                // The backend is gone already.
            }
        }
        if (relay != null) relay.shutdownNow();
        buffer.clear();
    }

    static String line(long millis, String level, String message) {
        return "[" + LocalTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME) + " "
                + level + "]: " + message;
    }

    /**
     * Sends what the buffer holds, at most three messages per pass. Lines are dropped while the
     * relay is off, the bot is unavailable or the channel is not private.
     */
    private void flush() {
        try {
            Bot bot = plugin.bot();
            if (!plugin.ready() || bot == null) return;
            Settings s = plugin.settings();
            if (!s.consoleEnabled() || s.consoleChannel().isEmpty() || !bot.usable()) {
                buffer.clear();
                return;
            }
            long g = bot.generation();
            long e = epoch.get();
            TextChannel channel = bot.channel(s.consoleChannel());
            if (!Bot.privateChannel(channel, s)) {
                buffer.clear();
                if (!warnedPublic) plugin.warn("setup-console-public");
                warnedPublic = true;
                return;
            }
            warnedPublic = false;
            buffer.send(channel, bot.text("console-prefix", Map.of()) + "\n",
                    () -> bot.generation() == g && epoch.get() == e && plugin.ready());
            reported = false;
        } catch (Exception failure) {
            // Reported once until a relay succeeds again; the report itself is a log line.
            if (!reported) {
                reported = true;
                plugin.error(failure);
            }
        }
    }

    /** JDA event thread: a message in the console channel. */
    public void receive(MessageReceivedEvent event, long generation) {
        Settings s = plugin.settings();
        Member member = event.getMember();
        if (!s.consoleEnabled() || member == null) return;
        if (!s.commandsEnabled()) {
            reply(event, generation, "console-rejected", Map.of());
            return;
        }
        long e = epoch.get();
        String id = event.getMessageId();
        // A leading slash is optional; one line only.
        String raw = event.getMessage().getContentRaw().strip();
        String command = raw.startsWith("/") ? raw.substring(1).strip() : raw;
        plugin.submit(() -> {
            Bot bot = plugin.bot();
            String authority = event.getChannel() instanceof TextChannel channel && Bot.privateChannel(channel, s)
                    ? bot.consoleAuthority(member, s) : "";
            if (authority.isEmpty() || command.isEmpty() || command.length() > 1000
                    || command.chars().anyMatch(Character::isISOControl)) {
                reply(event, generation, "console-rejected", Map.of());
                return null;
            }
            // A message already accepted (a redelivered event) never runs twice.
            if (!plugin.store().accept(id, plugin.clock().instant())) return null;
            String result;
            try {
                plugin.audit().write("dc:" + member.getId(), "console-command", authority,
                        "message=" + id + " command=" + buffer.sanitize(command));
                boolean ran = plugin.mainValue(() -> {
                    if (!bot.alive(generation) || epoch.get() != e || plugin.settings() != s)
                        throw new IllegalStateException("Expired console command");
                    return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                });
                result = ran ? "success" : "failure";
            } catch (TimeoutException late) {
                // The main thread did not answer in time: the command may or may not have run.
                result = "unknown";
            } catch (Exception failure) {
                plugin.error(failure);
                result = "error";
            }
            plugin.store().result(id, result);
            reply(event, generation, "console-result", Map.of("command", buffer.sanitize(command), "result", result));
            return null;
        }).exceptionally(failure -> {
            reply(event, generation, "failed", Map.of("event", plugin.error(failure)));
            return null;
        });
    }

    private void reply(MessageReceivedEvent event, long generation, String key, Map<String, String> values) {
        Bot bot = plugin.bot();
        event.getMessage().reply(bot.text(key, values)).setAllowedMentions(List.of()).mentionRepliedUser(false)
                .setCheck(() -> bot.alive(generation)).timeout(10, TimeUnit.SECONDS).queue(v -> {}, plugin::error);
    }

    /** Kept apart so the bridge still loads where Log4j2 is absent. */
    private static final class Log4j {
        static Runnable hook(Buffer buffer) {
            var root = (Logger) LogManager.getRootLogger();
            var appender = new AbstractAppender("SolvaTia-console", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    buffer.add(line(event.getTimeMillis(), event.getLevel().name(),
                            event.getMessage().getFormattedMessage()));
                }
            };
            appender.start();
            root.addAppender(appender);
            return () -> {
                root.removeAppender(appender);
                appender.stop();
            };
        }
    }

    /**
     * Pending relay lines, oldest dropped first past the capacity. Every line is sanitized on the
     * way in: the bot token (and anything shaped like one), colour codes, escape sequences and
     * control characters never leave, and backticks cannot close the code block.
     */
    public static final class Buffer {
        private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]");
        private static final Pattern CODES = Pattern.compile("(?i)§[0-9a-fk-orx]");
        private static final Pattern INVISIBLE = Pattern.compile("\\p{Cf}");
        private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\p{Zl}\\p{Zp}]");
        private static final Pattern LINES = Pattern.compile("\\R");
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private final int capacity;
        private volatile String token = "";

        public Buffer(int capacity) {
            this.capacity = capacity;
        }

        public void token(String value) {
            token = value == null ? "" : value;
        }

        public String sanitize(String text) {
            if (text == null) return "";
            String value = CONTROL.matcher(INVISIBLE.matcher(CODES.matcher(ANSI.matcher(text).replaceAll(""))
                    .replaceAll("")).replaceAll("")).replaceAll(" ");
            String secret = token;
            if (!secret.isBlank()) value = value.replace(secret, "[redacted]");
            value = ConsoleDiagnostics.TOKEN.matcher(value).replaceAll("[redacted]").replace('`', 'ˋ');
            return value.length() > 1000 ? value.substring(0, 1000) + "…" : value;
        }

        /** Each line of a multi-line record becomes its own entry. */
        public synchronized void add(String text) {
            if (text == null) return;
            for (String part : LINES.split(text)) {
                if (part.isBlank()) continue;
                lines.addLast(sanitize(part));
                if (lines.size() > capacity) lines.removeFirst();
            }
        }

        /**
         * Sends the oldest lines in at most three code-block messages after header; check drops a
         * send that has gone stale. Blocks until each is sent.
         */
        public void send(TextChannel channel, String header, BooleanSupplier check) throws Exception {
            for (int i = 0; i < 3; i++) {
                String chunk = drain(1900 - header.length());
                if (chunk.isEmpty()) return;
                channel.sendMessage(header + "```\n" + chunk + "\n```").setAllowedMentions(List.of()).setCheck(check)
                        .timeout(5, TimeUnit.SECONDS).submit().get(6, TimeUnit.SECONDS);
            }
        }

        /** Removes and joins the oldest lines that fit in limit characters; "" when empty. */
        synchronized String drain(int limit) {
            var out = new StringBuilder();
            while (!lines.isEmpty() && out.length() + lines.peekFirst().length() + 1 <= limit) {
                if (out.length() > 0) out.append('\n');
                out.append(lines.removeFirst());
            }
            // A line longer than the limit is cut rather than blocking the queue.
            if (out.length() == 0 && !lines.isEmpty()) out.append(lines.removeFirst(), 0, Math.max(0, limit - 1)).append('…');
            return out.toString();
        }

        public synchronized void clear() {
            lines.clear();
        }
    }
}
