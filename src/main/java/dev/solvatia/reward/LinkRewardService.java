package dev.solvatia.reward;

import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Grants the first-link reward once, only for links the store marks as a first link of two
 * fresh identities. The reward reaches the player when online, or on their next join. All work
 * runs on one worker thread.
 */
public final class LinkRewardService implements AutoCloseable {
    /** The server side the service needs. */
    public interface Host {
        LinkRewardSettings settings();
        Store links();
        /** Runs the commands for the online player on the main thread; false when offline or no longer current. */
        boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) throws Exception;
        void joins(Consumer<UUID> listener);
        void error(Throwable failure);
    }

    private interface Action { void run() throws Exception; }

    private final Host host;
    private final LinkRewardStore store;
    private final Clock clock;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-link-rewards"));
    private volatile boolean healthy = true;
    private volatile boolean closed;

    public LinkRewardService(Host host, LinkRewardStore store, Clock clock) {
        this.host = host; this.store = store; this.clock = clock;
        host.joins(uuid -> run(() -> deliver(uuid)).exceptionally(failure -> { if (!closed) host.error(failure); return null; }));
    }

    public CompletableFuture<Void> afterLinked(Store.Link link) {
        return run(() -> {
            if (!host.settings().enabled() || !host.links().firstRewardEligible(link)) return;
            if (store.claim(link, clock.instant())) deliver(link.uuid());
        });
    }

    public boolean healthy() { return healthy && !closed; }

    private void deliver(UUID uuid) throws Exception {
        LinkRewardSettings settings = host.settings();
        if (!settings.enabled()) return;
        for (LinkRewardStore.Receipt receipt : store.pending(uuid)) {
            Store.LinkSnapshot snapshot = host.links().rewardSnapshot(receipt.discord());
            // A link removed or replaced since the claim never earns.
            if (!snapshot.link().map(Store.Link::version).orElse("").equals(receipt.version())) { store.finish(receipt, "DROPPED"); continue; }
            // The generation is compared again on the main thread right before the commands run; a
            // change meanwhile leaves the receipt pending for the next join.
            BooleanSupplier current = () -> !closed && host.links().rewardGeneration(receipt.discord()) == snapshot.generation();
            if (!host.grant(uuid, settings.commands(), current)) return;
            store.finish(receipt, "DONE");
        }
    }

    private CompletableFuture<Void> run(Action action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        if (closed) { done.complete(null); return done; }
        try {
            worker.execute(() -> {
                try { action.run(); healthy = true; done.complete(null); }
                catch (SQLException failure) { healthy = false; done.completeExceptionally(failure); }
                catch (Exception failure) { done.completeExceptionally(failure); }
            });
        } catch (RejectedExecutionException failure) { done.completeExceptionally(failure); }
        return done;
    }

    @Override public void close() {
        closed = true; worker.shutdownNow();
        try { worker.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
