/*
 * Checks the role engine in three ways. The first test drives RoleEngine directly, with a settings
 * reference, group provider, role transport and clock the test controls. The second runs role sync
 * and Discord groups end to end through LiveDiscord and the LuckPerms helper, with rank and
 * PlaceholderAPI values. The third checks the refusals of RolePolicy.validate. In the direct test,
 * discord holds each member's Discord roles and groups holds the provider's answer; both are
 * changed between runs of the engine.
 */
package dev.solvatia.roles;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;
import dev.solvatia.chat.Ranks;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

class RoleEngineTest {
    /**
     * GUILD doubles as the everyone role ID; CONSOLE is the role allowed to use console commands;
     * VIP is mapped from the vip group.
     */
    static final String GUILD = "111111111111111111", VIP = "222222222222222222", CONSOLE = "333333333333333333", ADMIN = "444444444444444444", OTHER = "555555555555555555";
    @TempDir Path folder;
    Instant now = Instant.parse("2030-01-01T00:00:00Z");
    final Map<String, Set<String>> discord = new ConcurrentHashMap<>();
    volatile GroupProvider.Result groups = GroupProvider.Result.known(Set.of("vip"), Instant.MAX);

    /**
     * The enabled flag toggles role sync; cleanup is only allowed while it is off.
     */
    static Settings settings(boolean enabled) {
        Map<String, Object> bot = Map.of("guild-id", GUILD, "console", Map.of("commands", Map.of("allowed-role-ids", List.of(CONSOLE))),
                "role-sync", Map.of("enabled", enabled, "rules", Map.of("vip", VIP)));
        return Settings.read(Map.of(), bot, "");
    }

    final RoleTransport transport = new RoleTransport() {
        public boolean available() { return true; }
        public String guild() { return GUILD; }
        public long session() { return 1; }
        public void validate(Settings settings) {}
        public Member inspect(String guild, String id) {
            Set<String> roles = discord.get(id);
            // A Discord ID with no entry is reported absent. Otherwise the member's roles come
            // from discord, and OTHER and VIP form the set that validate treats as manageable.
            return roles == null ? Member.absent() : new Member(true, false, roles, Set.of(VIP, OTHER), Set.of());
        }
        public void change(String guild, String id, String role, boolean add, BooleanSupplier current) {
            // A change whose check no longer holds is skipped.
            if (!current.getAsBoolean()) return;
            // The set is copied first, since stored sets may be immutable Set.of values.
            Set<String> roles = new HashSet<>(discord.get(id));
            if (add) roles.add(role); else roles.remove(role);
            discord.put(id, roles);
        }
    };

    void run(RoleEngine engine) throws Exception {
        // Twelve passes with the clock moved 31 seconds after each, 372 seconds in all, so
        // time-based waits in the engine can run out.
        for (int i = 0; i < 12; i++) { engine.runOnce(); now = now.plusSeconds(31); }
    }

    @Test
    void linkedPlayersGetTheRolesOfTheirGroupsUntilCleanup() throws Exception {
        Store store = new Store(folder.resolve("solvatia.db"));
        AtomicReference<Settings> active = new AtomicReference<>(settings(true));
        GroupProvider provider = new GroupProvider() {
            public boolean available() { return true; }
            public Result groups(UUID player, Map<String, String> context) { return groups; }
        };
        // The clock reads the now field on every call, so run moves time forward for the engine.
        Clock clock = new Clock() {
            public ZoneOffset getZone() { return ZoneOffset.UTC; }
            public Clock withZone(java.time.ZoneId zone) { return this; }
            public Instant instant() { return now; }
        };
        RoleEngine engine = new RoleEngine(store, active::get, provider, transport, clock, Throwable::printStackTrace);
        UUID player = UUID.randomUUID();
        store.link(player, "666666666666666666", "Steve", now);
        discord.put("666666666666666666", Set.of(OTHER));
        run(engine);
        // The vip group adds VIP, and OTHER, which no rule manages, is kept.
        assertEquals(Set.of(OTHER, VIP), discord.get("666666666666666666"));

        // An unknown group result removes nothing, so VIP stays during a provider outage.
        groups = GroupProvider.Result.unknown("provider-unavailable");
        engine.enqueue(player);
        run(engine);
        assertEquals(Set.of(OTHER, VIP), discord.get("666666666666666666"));

        // Cleanup runs only with sync off and strips managed roles, leaving others.
        assertThrows(IllegalStateException.class, engine::startCleanup);
        active.set(settings(false));
        engine.startCleanup();
        run(engine);
        // Cleanup removes only the role it manages.
        assertEquals(Set.of(OTHER), discord.get("666666666666666666"));
        engine.close(); store.close();
    }

    /** Role sync and Discord groups through the LuckPerms and Discord stand-ins, with the rank and placeholders of the linked player. */
    @Test
    void groupsGiveRolesAndRolesGiveGroups() throws Exception {
        String chat = "chat:\n  channel-id: \"" + LiveDiscord.CHAT + "\"\n";
        try (LiveDiscord live = new LiveDiscord(folder, chat + "role-sync:\n  enabled: true\n  rules: {vip: \"" + LiveDiscord.VIP + "\"}\n", "", true)) {
            StandInPlayer steve = live.server.join("Steve");
            String placeholders = "%dydiscord_linked%|%dydiscord_discord_name%|%dydiscord_discord_id%|%dydiscord_minecraft_name%";
            // An unlinked player gives "no" and three empty values.
            assertEquals("no|||", PlaceholderAPI.setPlaceholders(steve, placeholders));
            live.link("Steve", "Alex");
            // Linked, the values are yes, the Discord name, a 19-digit Discord ID and the
            // Minecraft name.
            assertTrue(PlaceholderAPI.setPlaceholders(steve, placeholders).matches("yes\\|Alex\\|\\d{19}\\|Steve"));
            lp(live, "creategroup vip", "group vip meta setprefix &6[VIP]", "Steve parent add vip");
            // Giving Steve the vip group makes the sync give his Discord account the VIP role.
            live.await("Alex now has role VIP");
            steve.chat("hello");
            // The [VIP] prefix set on the group shows in the chat line posted to Discord.
            live.await("posted in #chat", "VIP", "Steve", "hello");
            console(live, "status", "Accounts: 1 synced, 0 pending");
            // Preview shows nothing to add or remove, since the role already matches.
            console(live, "preview Steve", "Roles of Steve: add none, remove none");
            lp(live, "Steve parent remove vip");
            live.await("Alex no longer has role VIP");
            console(live, "sync Steve", "roles of Steve are queued");

            // Discord groups: the role (on a rejoin) gives and takes the LuckPerms group.
            Files.writeString(folder.resolve("plugins/SolvaTia/bot.yml"), "enabled: true\ntoken: test-token\nguild-id: \"" + LiveDiscord.GUILD
                    + "\"\n" + chat + "discord-groups:\n  enabled: true\n  rules:\n    - role-id: \"" + LiveDiscord.VIP + "\"\n      group: vip\n");
            live.server.console("solvatia admin reload");
            live.server.until(() -> live.server.console().received().stream().anyMatch(m -> m.contains("reloaded")));
            live.verb("role give Alex VIP");
            // First pass: the role is given, and after a rejoin the rank is [VIP]; the role is
            // then taken, so the second rejoin finds an empty rank.
            for (String rank : List.of("[VIP]", "")) {
                live.await("Alex", "role VIP");
                steve.quit();
                StandInPlayer back = live.server.join("Steve");
                live.server.until(() -> live.server.call(() -> new Ranks(live.plugin).rank(back)).equals(rank));
                live.verb("role take Alex VIP");
            }
            live.server.player("Steve").quit();
            // After the rejoined Steve quits, the first player object reads "no" for the linked
            // placeholder.
            assertEquals("no", PlaceholderAPI.setPlaceholders(steve, "%dydiscord_linked%"));
        }
    }

    static void lp(LiveDiscord live, String... lines) {
        for (String line : lines) live.luckPerms.command(live.server, "lp " + line);
    }

    static void console(LiveDiscord live, String command, String answer) {
        live.server.console("solvatia admin roles " + command);
        live.server.until(() -> live.server.console().received().stream().anyMatch(m -> m.contains(answer)));
    }

    @Test
    void validateRefusesEveryoneConsoleAuthorityAndUnmanageableRoles() {
        // ADMIN is in the member's last set, OTHER is outside the manageable set, and VIP is
        // allowed.
        RoleTransport.Member member = new RoleTransport.Member(true, false, Set.of(), Set.of(VIP, ADMIN, CONSOLE), Set.of(ADMIN));
        // Each role added next to VIP must fail with its key: GUILD as the everyone role, CONSOLE
        // and ADMIN for console authority, OTHER as unmanageable.
        Map<String, String> refused = Map.of(GUILD, "role-everyone", CONSOLE, "role-console-authority", ADMIN, "role-console-authority", OTHER, "role-unmanageable");
        refused.forEach((role, key) -> assertEquals(key, assertThrows(RolePolicy.Blocked.class,
                () -> RolePolicy.validate(member, Set.of(VIP, role), Set.of(CONSOLE), GUILD)).getMessage()));
        assertDoesNotThrow(() -> RolePolicy.validate(member, Set.of(VIP), Set.of(CONSOLE), GUILD));
    }
}
