/*
 * Reconciles guild member roles against group membership, one bounded step at a time on a single
 * worker thread. A one-second timer submits runOnce through work, with at most one tick queued at
 * once. Each step turns up to eight queued signals into store queue entries, resumes or starts a
 * paged sweep over links and stored targets, and reconciles one due target from roleNext. Signals,
 * refreshes and close bump an epoch that reconcile captures and guard rechecks, so any change
 * midway stops further role edits and reschedules the target. Sweep cursors are saved after each
 * page so resume can continue a sweep from the store.
 */
package dev.solvatia.roles;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RoleEngine implements AutoCloseable {
    private final Store store;
    private final Supplier<Settings> settings;
    private volatile GroupProvider provider;
    private final RoleTransport transport;
    private final Clock clock;
    private final Consumer<Throwable> errors;
    /**
     * One thread with a 64-slot queue; AbortPolicy rejects overflow, and work turns that rejection
     * into an exceptionally completed future.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), PluginThreads.factory("SolvaTia-roles"), new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-role-timer"));
    /**
     * Insertion-ordered and deduplicated, so a repeated id waits only once; signal caps it at 256
     * entries.
     */
    private final Set<String> signals = new LinkedHashSet<>();
    /**
     * Starts true so that, together with nextSweep at Instant.MIN, the first eligible tick with
     * role sync enabled begins a sweep.
     */
    private final AtomicBoolean requested = new AtomicBoolean(true);
    /**
     * Keeps at most one timer-submitted runOnce queued or running; it is cleared on both the
     * normal and the exceptional path.
     */
    private final AtomicBoolean tickQueued = new AtomicBoolean();
    /**
     * Futures not yet completed, so close can fail every one still waiting.
     */
    private final Set<CompletableFuture<?>> pendingWork = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by each signal, refresh, sweep request and close; reconcile captures it and guard
     * rejects any later value.
     */
    private final AtomicLong epoch = new AtomicLong();
    private volatile boolean closed;
    private volatile boolean scanning;
    private Settings scanSettings;
    /**
     * An empty link cursor means the link phase starts from the beginning; a null targetCursor in
     * the target phase means that phase is finished.
     */
    private String linkCursor = "";
    private String targetCursor = "";
    private boolean targetPhase;
    private boolean cleanupScan;
    private long batchCounter;
    private long currentBatch;
    private Instant nextSweep = Instant.MIN;
    private volatile String failure = "";
    private Settings registered;
    /**
     * Holds the epoch seen when runOnce found nothing to do, or -1 when not idle.
     */
    private volatile long idleEpoch = -1;
    private int idleTicks;

    public RoleEngine(Store store, Supplier<Settings> settings, GroupProvider provider, RoleTransport transport, Clock clock, Consumer<Throwable> errors) {
        this.store = store; this.settings = settings; this.provider = provider; this.transport = transport; this.clock = clock; this.errors = errors;
    }

    public void start() {
        // Provider callbacks are registered before the timer starts ticking.
        startProvider(provider);
        timer.scheduleWithFixedDelay(() -> {
            // While idle and the epoch is unchanged, 29 of every 30 ticks are skipped, so the
            // engine checks in about every 30 seconds; any signal changes the epoch and restores
            // one run per second.
            if (idleEpoch == epoch.get() && ++idleTicks % 30 != 0) return;
            // The compareAndSet stops a second tick from queueing while one is still pending or
            // running.
            if (closed || !tickQueued.compareAndSet(false, true)) return;
            work(() -> {
                try { runOnce(); } finally { tickQueued.set(false); }
                return null;
            }).exceptionally(error -> {
                tickQueued.set(false);
                if (!closed) errors.accept(error);
                return null;
            });
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public <T> CompletableFuture<T> work(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The closed check runs twice: close fails only futures already in pendingWork, so the
        // second check covers a close that lands between the first check and the add.
        if (closed) { result.completeExceptionally(new IllegalStateException("Role worker closed")); return result; }
        pendingWork.add(result);
        // Removal on any outcome keeps pendingWork limited to live futures.
        result.whenComplete((ignored, fault) -> pendingWork.remove(result));
        if (closed) { result.completeExceptionally(new IllegalStateException("Role worker closed")); return result; }
        // Tasks already queued when close ran see closed here and fail without calling the action.
        try { worker.execute(() -> { try { if (closed) throw new IllegalStateException("Role worker closed"); result.complete(action.call()); } catch (Throwable fault) { result.completeExceptionally(fault); }}); }
        catch (RejectedExecutionException fault) { result.completeExceptionally(fault); }
        return result;
    }

    public void provider(GroupProvider next) {
        GroupProvider previous = provider;
        provider = next;
        // The old provider is closed before the new one starts; refresh then bumps the epoch so an
        // in-flight reconcile stops at its next guard.
        closeProvider(previous); startProvider(next); refresh();
    }

    private void startProvider(GroupProvider value) {
        // A failed start is recorded as a status string and reported, not thrown, so the engine
        // keeps running without provider events.
        try { value.start(this::enqueue, this::requestSweep); } catch (RuntimeException fault) { failure = "provider-events-unavailable"; errors.accept(fault); }
    }
    private void closeProvider(GroupProvider value) {
        try { value.close(); } catch (RuntimeException fault) { errors.accept(fault); }
    }
    public boolean providerAvailable() { return provider.available(); }
    public long epoch() { return epoch.get(); }
    public void refresh() { epoch.incrementAndGet(); requested.set(true); }
    public void requestSweep() { epoch.incrementAndGet(); requested.set(true); }
    public void enqueue(UUID uuid) { signal("u:" + uuid); }
    public void enqueueMember(String discord) {
        if (Settings.snowflake(discord)) signal("d:" + discord);
    }
    private void signal(String value) {
        epoch.incrementAndGet();
        // Beyond 256 pending signals new ones are not stored; requested is set instead, so the
        // next sweep pass covers them.
        synchronized (signals) { if (signals.size() < 256) signals.add(value); else requested.set(true); }
    }
    public int queuedSignals() { synchronized (signals) { return signals.size(); } }
    public boolean scanning() { return scanning; }
    public String failure() { return failure; }
    /**
     * Counts are scoped to currentBatch, which is 0 after a non-batch sweep.
     */
    public Map<String, Long> counts() throws Exception { return store.roleCounts(settings.get().guild(), currentBatch); }

    public void validateSettings(Settings next) throws Exception {
        // Managed ids include every role ever recorded for the guild, not only the current list,
        // and none may overlap the console roles.
        Set<String> managed = new HashSet<>(store.roleHistory(next.guild()));
        managed.addAll(next.roleSync().managedIds());
        if (!Collections.disjoint(managed, next.roles())) throw new RolePolicy.Blocked("console-role-conflict");
        // Remote validation runs only when there are managed ids and the transport is connected to
        // the same guild.
        if (!next.roleSync().managedIds().isEmpty() && transport.available() && next.guild().equals(transport.guild())) transport.validate(next);
    }

    public void syncAll() throws Exception {
        if (!settings.get().roleSync().enabled()) throw new IllegalStateException("Roles disabled");
        begin(false, true);
    }

    public void sync(UUID uuid) throws Exception {
        // Only checks that a link exists; the looked-up link itself is discarded.
        store.byUuid(uuid).orElseThrow(() -> new IllegalArgumentException("Account not linked"));
        enqueue(uuid);
    }

    public CleanupPreview cleanupPreview() throws Exception {
        Settings s = settings.get();
        Set<String> roles = new HashSet<>(store.roleHistory(s.guild()));
        roles.addAll(s.roleSync().managedIds());
        return new CleanupPreview(store.roleCleanupCount(s.guild()), roles);
    }

    public void startCleanup() throws Exception {
        // A cleanup sweep only proceeds while sync is disabled, since resume and guard both reject
        // a cleanup target when sync is enabled.
        if (settings.get().roleSync().enabled()) throw new IllegalStateException("Disable role sync before cleanup");
        begin(true, true);
    }

    private void begin(boolean cleanup, boolean batch) throws Exception {
        idleEpoch = -1;
        scanSettings = settings.get(); store.roleRemember(scanSettings.guild(), scanSettings.roleSync().managedIds());
        linkCursor = ""; targetCursor = ""; targetPhase = false; cleanupScan = cleanup; scanning = true;
        // The batch id is the current epoch milliseconds, but always above the previous batch: two
        // begins at millisecond 1000 get 1000 and 1001. Non-batch sweeps use 0 and leave
        // batchCounter untouched.
        currentBatch = batch ? Math.max(clock.instant().toEpochMilli(), batchCounter + 1) : 0; if (batch) batchCounter = currentBatch;
        store.roleSweepStart(scanSettings.guild(), cleanup, currentBatch, store.roleHistory(scanSettings.guild()));
    }

    public RolePolicy.Plan preview(UUID uuid) throws Exception {
        Settings s = settings.get();
        Store.Link link = store.byUuid(uuid).orElseThrow(() -> new IllegalArgumentException("Account not linked"));
        RoleTransport.Member member = transport.inspect(s.guild(), link.discord());
        // A member missing from the guild gets an empty plan that is not marked unknown.
        if (!member.present()) return new RolePolicy.Plan(Set.of(), Set.of(), false);
        GroupProvider.Result groups = membership(s, link);
        Set<String> history = new HashSet<>(store.roleHistory(s.guild()));
        history.addAll(s.roleSync().managedIds());
        RolePolicy.Plan plan = RolePolicy.plan(s.roleSync(), true, groups, member.roles(), history);
        // Validation covers the managed ids plus every removal the plan would make.
        Set<String> validate = new HashSet<>(s.roleSync().managedIds()); validate.addAll(plan.remove());
        RolePolicy.validate(member, validate, s.roles(), s.guild());
        return plan;
    }

    private GroupProvider.Result membership(Settings s, Store.Link link) {
        // With no rules the provider is never consulted; the result is known, empty and never
        // expires.
        if (s.roleSync().rules().isEmpty()) return GroupProvider.Result.known(Set.of(), Instant.MAX);
        // Any provider exception becomes an unknown result tagged provider-error instead of
        // propagating.
        try { return provider.groups(link.uuid(), s.roleSync().context()); } catch (Exception e) { return GroupProvider.Result.unknown("provider-error"); }
    }

    /** Executes one bounded reconciliation step. */
    public void runOnce() throws Exception {
        if (closed) return;
        Settings s = settings.get(); Instant now = clock.instant();
        // Settings are compared by reference, so any reload abandons the current scan and requests
        // a fresh one.
        if (scanSettings != null && scanSettings != s) { scanning = false; scanSettings = null; requested.set(true); }
        if (s.roleSync().enabled()) {
            // Runs on the first enabled step and after each settings change: pending cleanup is
            // cancelled and the current managed ids are added to the history.
            if (registered != s) { store.roleCancelCleanup(s.guild()); store.roleRemember(s.guild(), s.roleSync().managedIds()); registered = s; }
            List<String> pending = new ArrayList<>();
            // At most eight signals are taken per step, oldest first, leaving the rest for later
            // ticks.
            synchronized (signals) { Iterator<String> it = signals.iterator(); while (it.hasNext() && pending.size() < 8) { pending.add(it.next()); it.remove(); } }
            for (String signal : pending) {
                Optional<Store.Link> link = signal.startsWith("u:") ? store.byUuid(UUID.fromString(signal.substring(2))) : store.byDiscord(signal.substring(2));
                // A u: signal without a link yields an empty id and is dropped; a d: signal
                // without a link is still queued under its own discord id.
                String dc = link.map(Store.Link::discord).orElse(signal.startsWith("d:") ? signal.substring(2) : "");
                if (!dc.isEmpty()) store.roleQueue(s.guild(), dc, now, false, 0);
            }
            resume(s);
            // A new non-batch sweep starts only when no scan is held, or the held scan has
            // finished its target phase, and either a sweep was requested or the recheck interval
            // has passed.
            if ((scanSettings == null || targetPhase && targetCursor == null) && !scanning && (requested.getAndSet(false) || !now.isBefore(nextSweep))) {
                begin(false, false); nextSweep = now.plusSeconds(s.roleSync().recheckSeconds());
            }
        } else synchronized (signals) { signals.clear(); }

        // While disabled, resume can pick up only a saved cleanup sweep.
        if (!s.roleSync().enabled()) resume(s);
        // Each step pages at most one page of 20, then reconciles at most one target.
        if (scanning && scanSettings != null) page(now);
        Optional<Store.RoleTarget> next = store.roleNext(now, s.roleSync().enabled(), s.guild());
        if (next.isPresent()) reconcile(next.get(), s, now);
        // The engine counts as idle only when sync is disabled, no sweep is held and no target was
        // due.
        idleEpoch = s.roleSync().enabled() || scanSettings != null || next.isPresent() ? -1 : epoch.get();
        if (scanSettings != null && targetPhase && targetCursor == null) {
            Map<String, Long> counts = store.roleCounts(scanSettings.guild(), currentBatch);
            // Once the target phase ends, scanning stays true while any entry of the batch is
            // still QUEUED.
            scanning = counts.getOrDefault("QUEUED", 0L) > 0;
            // The sweep is marked done only when nothing is queued, pending or failed; otherwise
            // scanSettings is kept and later steps recheck.
            if (!scanning && counts.getOrDefault("PENDING", 0L) == 0 && counts.getOrDefault("FAILED", 0L) == 0) { store.roleSweepDone(scanSettings.guild(), cleanupScan); cleanupScan = false; scanSettings = null; }
        }
    }

    private void resume(Settings s) throws Exception {
        if (scanSettings != null) return;
        Optional<Store.RoleSweep> saved = store.roleSweep(s.guild());
        if (saved.isEmpty()) return;
        // A saved sweep resumes only in the matching mode: a cleanup sweep while sync is disabled,
        // a sync sweep while it is enabled.
        Store.RoleSweep sweep = saved.get(); if (sweep.cleanup() == s.roleSync().enabled()) return;
        // Phase 0 is the link pass, 1 the target pass and 2 a finished target pass, restored as a
        // null cursor with scanning off.
        scanSettings = s; cleanupScan = sweep.cleanup(); linkCursor = sweep.linkCursor(); targetCursor = sweep.phase() == 2 ? null : sweep.targetCursor(); targetPhase = sweep.phase() > 0; currentBatch = sweep.batch(); scanning = sweep.phase() < 2;
    }

    private void page(Instant now) throws Exception {
        if (targetCursor == null && targetPhase) return;
        if (!targetPhase) {
            List<Store.Link> page = store.linksPage(linkCursor, 20);
            for (Store.Link link : page) store.roleQueue(scanSettings.guild(), link.discord(), now, cleanupScan, currentBatch);
            // A page shorter than 20 is the last one; otherwise the last uuid becomes the cursor
            // for the next page.
            if (page.size() < 20) targetPhase = true; else linkCursor = page.get(page.size() - 1).uuid().toString();
        } else {
            List<Store.RoleTarget> page = store.roleTargetsPage(scanSettings.guild(), targetCursor, 20);
            // The target pass queues only unlinked targets, since linked ones were already queued
            // by the link pass.
            for (Store.RoleTarget target : page) if (store.byDiscord(target.discord()).isEmpty()) store.roleQueue(target.guild(), target.discord(), now, cleanupScan, currentBatch);
            targetCursor = page.size() < 20 ? null : page.get(page.size() - 1).discord();
        }
        // The saved phase is derived: targetPhase with a null cursor saves 2, a non-null cursor
        // saves 1, and the link pass saves 0.
        store.roleSweepProgress(new Store.RoleSweep(scanSettings.guild(), cleanupScan, linkCursor, targetCursor == null ? "" : targetCursor, targetPhase ? (targetCursor == null ? 2 : 1) : 0, currentBatch));
    }

    private void reconcile(Store.RoleTarget target, Settings s, Instant now) throws Exception {
        // Epoch, transport session and link are captured before any remote call so guard can
        // detect a change made meanwhile.
        long capturedEpoch = epoch.get(); long session = transport.session(); Optional<Store.Link> source = store.byDiscord(target.discord());
        // With the transport down or pointed at another guild, or the target belonging to another
        // guild, the target is retried in 30 seconds.
        if (!transport.available() || !target.guild().equals(transport.guild()) || !target.guild().equals(s.guild())) { store.roleFinish(target, "PENDING", now.plusSeconds(30), true); return; }
        try {
            RoleTransport.Member member = transport.inspect(target.guild(), target.discord());
            // Inspect may take time, so guard runs right after it, still with no expiry limit.
            if (!guard(target, s, source, capturedEpoch, session, Instant.MAX)) { store.roleFinish(target, "PENDING", now.plusSeconds(1), true); return; }
            if (!member.present()) { store.roleFinish(target, "ABSENT", now, false); return; }
            if (member.bot()) throw new RolePolicy.Blocked("bot-account");
            // Group membership is looked up only for a linked target outside cleanup; everyone
            // else gets a known empty set.
            GroupProvider.Result groups = source.isPresent() && !target.cleanup() ? membership(s, source.get()) : GroupProvider.Result.known(Set.of(), Instant.MAX);
            Set<String> history = target.cleanup() ? store.roleCleanupRoles(target.guild()) : store.roleHistory(target.guild());
            RolePolicy.Plan plan = RolePolicy.plan(s.roleSync(), source.isPresent() && !target.cleanup(), groups, member.roles(), history);
            // For cleanup or an unlinked member nothing is desired, so validation checks no
            // additions.
            Set<String> desired = new HashSet<>(s.roleSync().managedIds()); if (target.cleanup() || source.isEmpty()) desired.clear();
            RolePolicy.validate(member, desired, s.roles(), s.guild());
            Instant expires = groups.known() ? groups.validUntil() : Instant.MAX;
            BooleanSupplier current = () -> guard(target, s, source, capturedEpoch, session, expires);
            int operations = 0;
            // At most two role changes per call, removals first in sorted id order, and each
            // removal is revalidated; e.g. one removal and three additions run the removal and one
            // addition, then retry in one second as partial.
            for (String id : new TreeSet<>(plan.remove())) { if (operations >= 2 || !current.getAsBoolean()) break; RolePolicy.validate(member, Set.of(id), s.roles(), s.guild()); transport.change(target.guild(), target.discord(), id, false, current); operations++; }
            for (String id : new TreeSet<>(plan.add())) { if (operations >= 2 || !current.getAsBoolean()) break; transport.change(target.guild(), target.discord(), id, true, current); operations++; }
            if (!current.getAsBoolean()) { store.roleFinish(target, "PENDING", now.plusSeconds(1), true); return; }
            boolean partial = plan.add().size() + plan.remove().size() > operations;
            // Groups not yet known keep the target pending for 30 seconds, while a partial run
            // retries after one second.
            if (partial || plan.unknown()) { store.roleFinish(target, "PENDING", now.plusSeconds(partial ? 1 : 30), true); return; }
            // When the groups carry an expiry, the target is next due at that instant; the failure
            // status clears on each success.
            boolean expiry = !expires.equals(Instant.MAX); store.roleFinish(target, "SUCCESS", expiry ? expires : now, expiry); failure = "";
        } catch (RolePolicy.Blocked blocked) { failure = blocked.getMessage(); store.roleFinish(target, "FAILED", now.plusSeconds(60), true); }
        catch (Exception error) { failure = error.getClass().getSimpleName(); store.roleFinish(target, "PENDING", now.plusSeconds(30), true); }
    }

    private boolean guard(Store.RoleTarget target, Settings captured, Optional<Store.Link> source, long capturedEpoch, long session, Instant expiry) {
        // False on close, a settings reload, any epoch bump, a new transport session, a lost
        // connection, a passed group expiry, or a target whose cleanup flag contradicts the
        // enabled state.
        if (closed || settings.get() != captured || epoch.get() != capturedEpoch || transport.session() != session || !transport.available() || !clock.instant().isBefore(expiry) || target.cleanup() == captured.roleSync().enabled()) return false;
        // The link's version must equal the captured one, and both absent also matches; a store
        // error counts as not current.
        try { return store.roleCurrent(target) && store.byDiscord(target.discord()).map(Store.Link::version).equals(source.map(Store.Link::version)); } catch (Exception error) { return false; }
    }

    @Override public void close() {
        if (closed) return;
        // The epoch bump makes any running reconcile fail its next guard check before the timer
        // and worker stop.
        closed = true; epoch.incrementAndGet(); timer.shutdownNow();
        try { closeProvider(provider); } finally {
            // The finally makes sure the worker is shut down and waiting futures are failed even
            // if closing the provider throws.
            worker.shutdownNow(); pendingWork.forEach(future -> future.completeExceptionally(new IllegalStateException("Role worker closed"))); synchronized (signals) { signals.clear(); }
        }
        // Waits up to two seconds for the running task; an interrupt is restored, not swallowed.
        try { worker.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /**
     * The roles set is copied into an unmodifiable set on construction.
     */
    public record CleanupPreview(long accounts, Set<String> roles) { public CleanupPreview { roles = Set.copyOf(roles); } }
}
