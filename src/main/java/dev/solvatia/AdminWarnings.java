package dev.solvatia;

import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.util.Tasks;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Operator-visible warnings (message keys such as setup-* and startup-failed). Each key is
 * logged to the console once; online admins see a warned key at most once per interval, from a
 * main-thread timer, so a warning raised while no admin is online waits for one.
 */
final class AdminWarnings {
    /** Seconds before the same key is shown to admins again. */
    private static final long INTERVAL = 300;
    private final SolvaTia plugin;
    private final Set<String> logged = ConcurrentHashMap.newKeySet();
    /** Keys warned since they were last shown. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, Instant> shown = new ConcurrentHashMap<>();
    private final Tasks.Task timer;

    AdminWarnings(SolvaTia plugin) {
        this.plugin = plugin;
        this.timer = plugin.tasks().globalTimer(this::show, 20, 20);
    }

    /** May be called from any thread. */
    void warn(String key) {
        if (logged.add(key)) plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, key, Map.of()));
        pending.add(key);
    }

    private void show() {
        Instant now = plugin.clock().instant();
        for (String key : pending) {
            Instant last = shown.get(key);
            if (last != null && now.isBefore(last.plusSeconds(INTERVAL))) continue;
            boolean seen = false;
            for (Player p : plugin.getServer().getOnlinePlayers())
                if (p.hasPermission("solvatia.admin")) {
                    plugin.message(p, key, Map.of());
                    seen = true;
                }
            if (!seen) continue;
            shown.put(key, now);
            pending.remove(key);
        }
    }

    void close() {
        timer.cancel();
    }
}
