/*
 * Copies log records of INFO and above from each hooked plug-in's logger into one shared buffer,
 * and a single scheduled thread drains that buffer into the configured plug-in log channel.
 * hookAll attaches a handler to every loaded plug-in and starts the relay; hook and unhook keep at
 * most one handler per plug-in in the hooked map. Handlers run on whichever thread logs, so the
 * buffer and map are shared between those threads and the relay. Once this plug-in is disabled,
 * the next pass removes every handler and stops the relay.
 */
package dev.solvatia.hook;

import dev.solvatia.SolvaTia;
import dev.solvatia.console.ConsoleBridge;
import dev.solvatia.discord.Bot;
import dev.solvatia.util.PluginThreads;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.bukkit.plugin.Plugin;

/**
 * Mirrors the log records of every plug-in (INFO and above) into the plug-in log channel, batched
 * every few seconds, bounded and sanitized like the console relay.
 */
public final class PluginLogs {
    private final SolvaTia plugin;
    private final ConsoleBridge.Buffer buffer = new ConsoleBridge.Buffer(300);
    /**
     * Keeps each plug-in's handler so unhook can remove exactly the one that was added.
     */
    private final Map<Plugin, Handler> hooked = new ConcurrentHashMap<>();
    private final SimpleFormatter formatter = new SimpleFormatter();
    /**
     * Created by the first hookAll; later calls reuse it.
     */
    private volatile ScheduledExecutorService relay;
    /**
     * Set after a failed pass is reported, so a failure that repeats every five seconds is logged
     * once until a send succeeds.
     */
    private volatile boolean reported;

    public PluginLogs(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Main thread, at startup: every loaded plug-in, this one included. */
    public void hookAll() {
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) hook(other);
        // Prevents a second relay thread when hookAll runs again; the fixed delay means a slow
        // send postpones the next pass instead of overlapping it.
        if (relay == null) {
            relay = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-plugin-logs"));
            relay.scheduleWithFixedDelay(this::flush, 5, 5, TimeUnit.SECONDS);
        }
    }

    public void hook(Plugin other) {
        // computeIfAbsent makes hooking the same plug-in twice a no-op, so its records are never
        // mirrored twice.
        hooked.computeIfAbsent(other, key -> {
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    // Records below INFO, such as FINE, are dropped before any formatting work.
                    if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                    // Plug-in loggers already start the message with "[Name] ".
                    String text = "[" + record.getLevel().getName() + "] " + formatter.formatMessage(record)
                            + (record.getThrown() == null ? "" : " (" + record.getThrown().getClass().getSimpleName() + ")");
                    // The console bridge holds the token to redact.
                    var console = plugin.console();
                    buffer.add(console == null ? text : console.buffer().sanitize(text));
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            other.getLogger().addHandler(handler);
            return handler;
        });
    }

    public void unhook(Plugin other) {
        Handler handler = hooked.remove(other);
        if (handler != null) other.getLogger().removeHandler(handler);
    }

    /** Sends at most three messages per pass; stops and unhooks itself once this plug-in is disabled. */
    private void flush() {
        if (!plugin.isEnabled()) {
            // Walks a snapshot of the keys, since unhook removes entries from the map itself.
            for (Plugin other : List.copyOf(hooked.keySet())) unhook(other);
            buffer.clear();
            relay.shutdown();
            return;
        }
        try {
            Bot bot = plugin.bot();
            String id = plugin.ready() ? plugin.settings().integrations().logChannel() : "";
            // Without a channel or a usable bot the buffer is emptied each pass, so records do not
            // pile up for later.
            if (id.isEmpty() || bot == null || !bot.usable()) {
                buffer.clear();
                return;
            }
            // send checks bot.alive against the generation read here, tying this pass to the
            // current bot session.
            long g = bot.generation();
            buffer.send(bot.channel(id), "", () -> bot.alive(g));
            reported = false;
        } catch (Exception failure) {
            if (!reported) {
                reported = true;
                plugin.error(failure);
            }
        }
    }
}
