package dev.solvatia.update;

import dev.solvatia.SolvaTia;
import dev.solvatia.util.PluginThreads;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Checks the release feed named by config.yml updates.url (while updates.enabled) at start and
 * every six hours, and tells admins on join when it names a newer version. The feed answers plain
 * text: the newest version on the first line ("1.4.2") and, optionally, the page to get it on the
 * second; without that line the link shown is the feed itself.
 */
public final class UpdateChecker {
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9}){0,7}");
    private static final long PERIOD_MINUTES = 360;

    /** A newer release: its version and the link admins are given. */
    record Release(String version, String url) {}

    private final SolvaTia plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    /** Players told this session; forgotten when they leave. */
    private final Set<UUID> told = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService worker;
    /** The feed being checked; "" when checks are off, null before the first refresh. */
    private String feed;
    private volatile Release available;
    private volatile boolean failureLogged;

    public UpdateChecker(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Follows updates.enabled and updates.url; a changed feed is checked again at once. */
    public synchronized void refresh() {
        String url = plugin.settings().updateChecks() ? plugin.settings().integrations().updatesUrl() : "";
        if (url.equals(feed)) return;
        stop();
        feed = url;
        if (url.isEmpty()) return;
        worker = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-updates"));
        worker.scheduleWithFixedDelay(() -> check(url), 0, PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    /** Tells an admin about a newer release, once per session. */
    public void notify(Player player) {
        Release release = available;
        if (release == null || !player.hasPermission("solvatia.admin") || !told.add(player.getUniqueId())) return;
        plugin.message(player, "update-available", Map.of("version", release.version(),
                "current", plugin.getDescription().getVersion(), "url", release.url()));
    }

    public void leave(UUID uuid) {
        told.remove(uuid);
    }

    public synchronized void close() {
        stop();
        feed = "";
    }

    private void stop() {
        if (worker != null) worker.shutdownNow();
        worker = null;
        available = null;
    }

    private void check(String url) {
        try {
            HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            String body;
            try (InputStream in = response.body()) {
                body = new String(in.readNBytes(4096), StandardCharsets.UTF_8);
            }
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            failureLogged = false;
            Release found = release(body, url, plugin.getDescription().getVersion());
            synchronized (this) {
                // A check that finishes after the feed changed is stale.
                if (!url.equals(feed)) return;
                available = found;
            }
            // Admins already online hear of it now; later ones on join.
            if (found != null) plugin.onMain(() -> plugin.getServer().getOnlinePlayers().forEach(this::notify));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Logged once until a check succeeds again, without a stack trace.
            if (!failureLogged) plugin.getLogger().info("Update check failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
            failureLogged = true;
        }
    }

    /**
     * The release the feed names when it is newer than {@code current} (numeric dotted comparison;
     * "1.2" equals "1.2.0", a suffix such as "-SNAPSHOT" on the running version is ignored). A
     * malformed feed or running version gives null: no update.
     */
    static Release release(String body, String feed, String current) {
        String[] lines = body.strip().split("\\R", 3);
        Matcher running = Pattern.compile("^" + VERSION.pattern()).matcher(current);
        String newest = lines[0].strip();
        if (!VERSION.matcher(newest).matches() || !running.find() || compare(newest, running.group()) <= 0) return null;
        String page = lines.length > 1 ? lines[1].strip() : "";
        return new Release(newest, page.matches("https?://[\\x21-\\x7e]+") ? page : feed);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (order != 0) return order;
        }
        return 0;
    }
}
