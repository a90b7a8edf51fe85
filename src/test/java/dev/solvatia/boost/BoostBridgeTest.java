package dev.solvatia.boost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.config.BoostSettings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoostBridgeTest {
    @TempDir Path folder;

    @Test
    void aBoostOfALinkedMemberIsRewardedOnce() throws Exception {
        Store store = new Store(folder.resolve("solvatia.db"));
        BoostSettings settings = BoostSettings.read(Map.of("boost-rewards", Map.of("enabled", true, "commands", List.of("give {player} nether_star"))));
        Map<String, Instant> boosting = new ConcurrentHashMap<>();
        List<UUID> granted = new ArrayList<>();
        BoostStore receipts = new BoostStore(folder.resolve("boosts.db"));
        BoostBridge bridge = new BoostBridge(new BoostBridge.Host() {
            public BoostSettings settings() { return settings; }
            public Store links() { return store; }
            public boolean available() { return true; }
            public boolean memberEvents() { return true; }
            public Instant boostingSince(String discord) { return boosting.get(discord); }
            public boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) { granted.add(uuid); return current.getAsBoolean(); }
            public void joins(Consumer<UUID> listener) {}
            public void error(Throwable failure) { throw new AssertionError(failure); }
        }, receipts, Clock.systemUTC());
        UUID player = UUID.randomUUID();
        store.link(player, "100000000000000001", "Booster", Instant.now());
        boosting.put("100000000000000001", Instant.parse("2030-01-01T00:00:00Z"));
        boosting.put("100000000000000002", Instant.parse("2030-01-01T00:00:00Z"));
        for (String discord : List.of("100000000000000001", "100000000000000002", "100000000000000001")) { bridge.signal(discord); bridge.tick(); bridge.tick(); }
        assertEquals(List.of(player), granted);
        assertEquals(0, bridge.pending());

        // A new boost after the old one ended is a new reward.
        boosting.put("100000000000000001", Instant.parse("2030-02-01T00:00:00Z"));
        bridge.signal("100000000000000001"); bridge.tick();
        assertEquals(List.of(player, player), granted);
        bridge.close(); receipts.close(); store.close();
    }
}
