package dev.solvatia.boost;

import dev.solvatia.config.BoostSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Rewards linked Discord server boosters in game, once per boost. Member events and link changes
 * signal a check of one Discord id; a pass over every link covers events that were missed or
 * cannot arrive (no member intent). All work runs on one worker thread.
 */
public final class BoostBridge implements AutoCloseable {
    /** The server and Discord side the bridge needs. */
    public interface Host {
        BoostSettings settings();
        Store links();
        boolean available();
        boolean memberEvents();
        /** Start of the member's current boost, or null when not boosting or not a member. */
        Instant boostingSince(String discord) throws Exception;
        /** Runs the commands for the online player on the main thread; false when offline or no longer current. */
        boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) throws Exception;
        void joins(Consumer<UUID> listener);
        void error(Throwable failure);
    }

    private final Host host;
    private final BoostStore store;
    private final Clock clock;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-boosts"));
    /** Discord ids to check, deduplicated and capped at 256; overflow asks for a pass instead. */
    private final Set<String> signals = new LinkedHashSet<>();
    private volatile boolean requested = true;
    private volatile boolean healthy = true;
    private volatile boolean closed;
    private volatile int waiting;
    private Instant nextPass = Instant.MIN;
    /** Link paging cursor of the running pass, null when none runs. */
    private String cursor;

    public BoostBridge(Host host, BoostStore store, Clock clock) {
        this.host = host; this.store = store; this.clock = clock;
        try { waiting = store.waitingCount(); } catch (SQLException failure) { healthy = false; host.error(failure); }
        host.joins(this::joined);
    }

    public void start() {
        worker.scheduleWithFixedDelay(() -> {
            try { tick(); } catch (Throwable failure) { if (!closed) host.error(failure); }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** The bot session or the settings changed: the next due pass runs even with member events. */
    public void refresh() { requested = true; }

    public void signal(String discord) {
        if (closed || !Settings.snowflake(discord)) return;
        synchronized (signals) { if (signals.size() < 256) signals.add(discord); else requested = true; }
    }

    public boolean healthy() { return healthy && !closed; }

    /** Earned rewards still waiting for their player to come online. */
    public int pending() { return waiting; }

    void tick() throws Exception {
        BoostSettings settings = host.settings();
        if (closed) return;
        if (!settings.enabled()) { synchronized (signals) { signals.clear(); } cursor = null; return; }
        // Signals wait while Discord is unreachable.
        if (!host.available()) return;
        Instant now = clock.instant();
        if (cursor == null && !now.isBefore(nextPass) && (requested || !host.memberEvents())) {
            requested = false; cursor = ""; nextPass = now.plusSeconds(60L * settings.checkMinutes());
        }
        // One page of links per tick feeds the pass into the signal queue while it has room.
        if (cursor != null && queued() < 200) {
            List<Store.Link> page = host.links().linksPage(cursor, 20);
            for (Store.Link link : page) signal(link.discord());
            cursor = page.size() < 20 ? null : page.get(page.size() - 1).uuid().toString();
        }
        List<String> batch = new ArrayList<>();
        synchronized (signals) { Iterator<String> it = signals.iterator(); while (it.hasNext() && batch.size() < 4) { batch.add(it.next()); it.remove(); } }
        for (String discord : batch) {
            try { check(discord, now); healthy = true; }
            catch (SQLException failure) { healthy = false; host.error(failure); }
            catch (Exception failure) { host.error(failure); }
        }
    }

    private int queued() { synchronized (signals) { return signals.size(); } }

    private void check(String discord, Instant now) throws Exception {
        Store.LinkSnapshot snapshot = host.links().snapshotByDiscord(discord);
        // Only linked accounts earn.
        if (snapshot.link().isEmpty()) return;
        Instant since = host.boostingSince(discord);
        if (since == null) return;
        Store.Link link = snapshot.link().get();
        if (!store.claim(discord, since.toEpochMilli(), link.uuid(), now)) return;
        // A link change while Discord was asked voids the claim; the id is checked again later
        // against the new link.
        if (host.links().linkGeneration() != snapshot.generation()) { store.forget(discord, since.toEpochMilli()); signal(discord); return; }
        deliver(link.uuid());
    }

    private void deliver(UUID uuid) {
        try {
            BoostSettings settings = host.settings();
            if (!settings.enabled() || closed) return;
            for (BoostStore.Receipt receipt : store.waiting(uuid)) {
                if (!host.grant(uuid, settings.commands(), () -> !closed)) break;
                store.delivered(receipt);
            }
            waiting = store.waitingCount();
        } catch (SQLException failure) { healthy = false; host.error(failure); }
        catch (Exception failure) { host.error(failure); }
    }

    private void joined(UUID uuid) {
        if (closed) return;
        try { worker.execute(() -> deliver(uuid)); } catch (RejectedExecutionException ignored) {}
    }

    @Override public void close() {
        closed = true; worker.shutdownNow();
        synchronized (signals) { signals.clear(); }
        try { worker.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
