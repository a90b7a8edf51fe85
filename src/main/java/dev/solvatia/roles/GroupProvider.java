package dev.solvatia.roles;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Source of a player's permission groups for role synchronization. */
public interface GroupProvider {
    boolean available();

    /** Never throws for a lookup failure; that is an unknown result. */
    Result groups(UUID player, Map<String, String> fixedContext);

    /** Subscribes to group changes: dirty marks one player, sweep asks for a full pass. */
    default void start(Consumer<UUID> dirty, Runnable sweep) {}

    default void close() {}

    /**
     * A known result holds the player's groups until validUntil (Instant.MAX when nothing
     * expires). An unknown result carries only a reason, and role sync removes nothing for it.
     */
    record Result(boolean known, Set<String> groups, Instant validUntil, String reason) {
        public Result { groups = Set.copyOf(groups); }

        public static Result known(Set<String> groups, Instant validUntil) {
            return new Result(true, groups, validUntil, "");
        }

        public static Result unknown(String reason) {
            return new Result(false, Set.of(), Instant.MIN, reason);
        }
    }
}
