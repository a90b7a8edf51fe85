/*
 * Checks that DiscordGroups gives linked players the server groups mapped to their Discord roles
 * and takes back only groups it recorded. Discord roles come from the roles map through a Members
 * view whose available flag is the backend field. Groups are written into held by a Writer that
 * reports builder as a wildcard group and ghost as missing. Grants made by the service are
 * recorded in a FeatureStore, and warnings and errors go into lists the test inspects. Work is
 * queued with enqueue and carried out by tick.
 */
package dev.solvatia.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.FeatureStore;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordGroupsTest {
    /**
     * Four role IDs mapped to groups by settings, and the Discord IDs of Steve (S) and Alex (A).
     */
    static final String VIP = "200000000000000001", MOD = "200000000000000002", BUILD = "200000000000000003", GHOST = "200000000000000004",
            S = "300000000000000001", A = "300000000000000002";
    @TempDir Path folder;
    /**
     * roles maps a Discord ID to its role IDs; held maps a player to the groups the Writer holds
     * for him.
     */
    final Map<String, Set<String>> roles = new ConcurrentHashMap<>();
    final Map<UUID, Set<String>> held = new ConcurrentHashMap<>();
    volatile boolean backend = true;

    /**
     * staff lists the staff groups vouched for; moderator and builder are treated as staff groups
     * and are withheld until listed here.
     */
    static Settings settings(List<String> staff) {
        List<Map<String, Object>> rules = List.of(Map.of("role-id", VIP, "group", "vip"), Map.of("role-id", MOD, "group", "moderator"),
                Map.of("role-id", BUILD, "group", "builder"), Map.of("role-id", GHOST, "group", "ghost"));
        return Settings.read(Map.of(), Map.of("discord-groups", Map.of("enabled", true, "rules", rules, "staff-groups", staff)), "");
    }

    /** LuckPerms: builder has "*", ghost is missing. */
    final DiscordGroups.Writer writer = new DiscordGroups.Writer() {
        public boolean available() { return true; }
        // add returns true only when the group was not held before.
        public boolean add(UUID uuid, String group) { return held.computeIfAbsent(uuid, u -> new HashSet<>()).add(group); }
        public boolean remove(UUID uuid, String group) { return held.get(uuid).remove(group); }
        // ghost is reported MISSING and builder WILDCARD; every other group is OK.
        public Check check(String group) { return group.equals("ghost") ? Check.MISSING : group.equals("builder") ? Check.WILDCARD : Check.OK; }
    };

    /**
     * Queues the players and runs one tick, which handles what was queued.
     */
    static void requeue(DiscordGroups groups, UUID... players) throws Exception {
        for (UUID player : players) groups.enqueue(player);
        groups.tick();
    }

    @Test
    void linkedMembersGetTheGroupsOfTheirRolesButNoUnvouchedStaffGroups() throws Exception {
        Store store = new Store(folder.resolve("solvatia.db"));
        FeatureStore grants = new FeatureStore(folder.resolve("features.db"));
        // The AtomicReference lets the test swap settings while the service keeps reading through
        // active::get.
        AtomicReference<Settings> active = new AtomicReference<>(settings(List.of()));
        List<String> warnings = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID();
        Store.Link link = store.link(steve, S, "Steve", Instant.now());
        store.link(alex, A, "Alex", Instant.now());
        roles.put(S, Set.of(VIP, MOD, BUILD, GHOST));
        roles.put(A, Set.of(VIP));
        // Alex already holds vip from outside the service.
        held.put(alex, new HashSet<>(Set.of("vip")));
        DiscordGroups groups = new DiscordGroups(active::get, store, grants, new DiscordGroups.Members() {
            public boolean available() { return backend; }
            public Set<String> roles(String discord) { return roles.get(discord); }
        }, writer, () -> List.of(steve, alex), Clock.fixed(Instant.parse("2030-01-01T00:00:00Z"), ZoneOffset.UTC), warnings::add, errors::add);

        // The first tick picks up every online player.
        groups.tick();
        assertEquals(Set.of("vip"), held.get(steve));
        assertEquals(Set.of("vip"), grants.grants(steve));
        // Steve has all four roles, but only vip is granted: moderator and builder are unvouched
        // staff groups, builder also warns as a wildcard, and ghost is missing.
        assertEquals(List.of("staff:moderator", "wildcard:builder", "missing:ghost"), warnings);
        // Alex held vip already: not recorded, so never removed.
        assertEquals(Set.of(), grants.grants(alex));

        roles.put(S, Set.of(MOD, BUILD, GHOST));
        roles.put(A, Set.of());
        // A role backend outage changes nothing.
        backend = false;
        // With the backend unavailable, nothing is taken even though Steve lost vip.
        requeue(groups, steve, alex);
        assertEquals(Set.of("vip"), held.get(steve));
        backend = true;
        requeue(groups, steve, alex);
        // Steve's recorded vip is removed once the backend is back.
        assertEquals(Set.of(), held.get(steve));
        assertEquals(Set.of("vip"), held.get(alex));
        // Still three warnings: repeated ticks do not warn again.
        assertEquals(3, warnings.size(), "each warning is issued once");

        // Vouched-for staff groups are granted, wildcard ones included; unlinking revokes them.
        active.set(settings(List.of("moderator", "builder")));
        // refresh picks up the new settings before the tick applies them.
        groups.refresh();
        groups.tick();
        // moderator and builder are now vouched for and granted, builder even though it is a
        // wildcard; ghost stays missing.
        assertEquals(Set.of("moderator", "builder"), held.get(steve));
        assertEquals(Set.of("moderator", "builder"), grants.grants(steve));
        assertEquals(List.of("missing:ghost"), warnings.subList(3, warnings.size()), "refresh resets the warnings");
        store.unlink(link);
        // After unlinking, a requeue takes back every recorded group and clears the record.
        requeue(groups, steve);
        assertEquals(Set.of(), held.get(steve));
        assertEquals(Set.of(), grants.grants(steve));
        assertEquals(List.of(), errors);
        groups.close(); grants.close(); store.close();
    }
}
