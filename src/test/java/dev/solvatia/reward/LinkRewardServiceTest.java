/*
 * Checks that LinkRewardService runs its reward commands once for a fresh pairing of Minecraft and
 * Discord identities. An anonymous Host gives the service the settings and link store, records
 * each grant in granted, and saves the join listener the service registers. Receipts live in a
 * separate LinkRewardStore, seeded from the existing links before the service runs. Each
 * afterLinked future is awaited, so every check sees the finished result.
 */
package dev.solvatia.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkRewardServiceTest {
    @TempDir Path folder;
    /**
     * Each entry is the UUID followed by the command list, as the Host received them.
     */
    final List<String> granted = new CopyOnWriteArrayList<>();
    /**
     * online is switched off to make delivery fail; joins holds the listener the service
     * registered, so the test can fire a join.
     */
    volatile boolean online = true;
    volatile Consumer<UUID> joins;

    @Test
    void onlyTheFirstLinkOfTwoFreshIdentitiesEarnsAndOnlyOnce() throws Exception {
        Store store = new Store(folder.resolve("solvatia.db"));
        // The command "/give {player} diamond" is stored without its leading slash, as the
        // assertion below shows.
        LinkRewardSettings settings = LinkRewardSettings.read(Map.of("link-rewards", Map.of("enabled", true, "commands", List.of("/give {player} diamond"))), Map.of());
        Instant now = Instant.parse("2030-01-01T00:00:00Z");
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();
        Store.Link old = store.link(a, "100000000000000001", "Old", now);
        LinkRewardStore receipts = new LinkRewardStore(folder.resolve("rewards.db"));
        // Seeding records the link of a as existing, so it never earns.
        receipts.seedExisting(store);
        LinkRewardService service = new LinkRewardService(new LinkRewardService.Host() {
            public LinkRewardSettings settings() { return settings; }
            public Store links() { return store; }
            public boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) {
                // A grant counts only when the player is online and the service's current check
                // still holds; false leaves the reward to be retried.
                if (!online || !current.getAsBoolean()) return false;
                granted.add(uuid + " " + commands); return true;
            }
            public void joins(Consumer<UUID> listener) { joins = listener; }
            public void error(Throwable failure) {}
        }, receipts, Clock.systemUTC());

        // A link that existed before the feature was seeded and never earns.
        service.afterLinked(old).get();
        assertEquals(List.of(), granted);

        Store.Link first = store.link(b, "100000000000000002", "First", now);
        service.afterLinked(first).get();
        // Calling afterLinked twice for the same link grants only once.
        service.afterLinked(first).get();
        assertEquals(List.of(b + " [give {player} diamond]"), granted);

        // A relink of the same pair, and a link of an identity seen before, earn nothing.
        store.unlink(first);
        service.afterLinked(store.link(b, "100000000000000002", "First", now)).get();
        store.unlink(old);
        // c is a new UUID, but its Discord ID was linked before, so this pairing is not fresh and
        // earns nothing.
        service.afterLinked(store.link(c, "100000000000000001", "New", now)).get();
        assertEquals(1, granted.size());

        // An offline player receives the reward on the next join.
        online = false;
        // d is fresh, but the grant fails while offline, so nothing is recorded yet.
        service.afterLinked(store.link(d, "100000000000000004", "Later", now)).get();
        assertEquals(1, granted.size());
        online = true;
        // The saved listener is fired for d, which now grants the pending reward.
        joins.accept(d);
        service.afterLinked(old).get(); // queued behind the join delivery on the one worker
        assertEquals(2, granted.size());
        service.close(); receipts.close(); store.close();
    }
}
