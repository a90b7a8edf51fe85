/*
 * Checks the linking rules on a real SQLite-backed Store with a clock the test moves by hand. It
 * covers issuing codes with expiry and cooldown, redeeming them under a per-Discord-account
 * attempt limit, and confirmation tokens tied to one actor and one exact link. Each test opens a
 * fresh store in its temporary folder and closes it afterwards.
 */
package dev.solvatia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The linking rules, on a real store, as SolvaTia builds Linking. */
class LinkingTest {
    /** A clock the test moves forward. */
    static final class Moving extends Clock {
        Instant now = Instant.parse("2024-01-01T00:00:00Z");

        @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(java.time.ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    }

    @TempDir Path folder;
    final Moving clock = new Moving();
    final UUID steve = UUID.randomUUID();
    /**
     * Guard that accepts every code, so redemption depends only on the linking rules themselves.
     */
    final Predicate<Linking.Code> any = (c) -> true;
    Store store;
    Linking linking;
    // Expiry 60 s, cooldown 30 s, 2 attempts per 60 s.
    final Settings settings = settings(true);

    /**
     * A 60 s expiry and a 30 s cooldown mean that, after the 61 s step, both the old code has
     * expired and a new one may be issued.
     */
    static Settings settings(boolean enabled) {
        return Settings.read(Map.of("linking", Map.of("enabled", enabled, "code-expiry-seconds", 60,
            "generation-cooldown-seconds", 30, "max-attempts", 2, "attempt-window-seconds", 60)), Map.of(), null);
    }

    @BeforeEach
    void open() throws Exception {
        store = new Store(folder.resolve("data/solvatia.db"));
        linking = new Linking(store, clock, new SecureRandom());
    }

    @AfterEach
    void close() throws Exception {
        store.close();
    }

    /**
     * Returns the message key of the Rejected thrown, so each rule can be asserted by its key.
     */
    static String rejected(Executable action) {
        return assertThrows(Linking.Rejected.class, action).key;
    }

    @Test
    void codesExpireHonourTheCooldownAndRollBackWhenRevoked() throws Exception {
        // A code is six characters long and reports the 60 s expiry.
        Linking.Issued first = linking.issue(steve, "Steve", 1, settings, true);
        assertEquals(6, first.code().length());
        assertEquals(60, first.seconds());
        // Within the cooldown the same session sees its code again; another session waits.
        assertEquals(first.code(), linking.issue(steve, "Steve", 1, settings, true).code());
        assertEquals("link-cooldown", rejected(() -> linking.issue(steve, "Steve", 2, settings, true)));
        assertEquals("linking-disabled", rejected(() -> linking.issue(UUID.randomUUID(), "Alex", 1, settings(false), true)));
        // Lower case and spaces are accepted; a revoked guard links nothing and keeps the code.
        assertEquals(steve, linking.inspect(" " + first.code().toLowerCase() + " ").orElseThrow().uuid());
        // A guard returning false makes the code read as invalid and leaves Steve unlinked.
        assertEquals("invalid-code", rejected(() -> linking.redeem(first.code(), "1", "", settings, true, (c) -> false)));
        assertTrue(store.byUuid(steve).isEmpty());
        // Expired.
        clock.now = clock.now.plusSeconds(61);
        assertTrue(linking.inspect(first.code()).isEmpty());
        assertEquals("invalid-code", rejected(() -> linking.redeem(first.code(), "2", "", settings, true, any)));
        // After the cooldown a new code; invalidate() voids it.
        Linking.Issued second = linking.issue(steve, "Steve", 2, settings, true);
        assertNotEquals(first.code(), second.code());
        linking.invalidate();
        assertEquals("invalid-code", rejected(() -> linking.redeem(second.code(), "3", "", settings, true, any)));
        // A good code links once; both accounts then count as linked.
        Linking.Issued third = linking.issue(steve, "Steve", 2, settings, true);
        // Redeeming with Discord id 4 stores a link equal to the one read back by the player's
        // UUID.
        Store.Link link = linking.redeem(third.code(), "4", "steve_dc", settings, true, any);
        assertEquals(link, store.byUuid(steve).orElseThrow());
        assertEquals("already-linked", rejected(() -> linking.issue(steve, "Steve", 3, settings, true)));
        String other = linking.issue(UUID.randomUUID(), "Alex", 1, settings, true).code();
        // Discord id 4 is already linked, so Alex's valid code is refused with already-linked.
        assertEquals("already-linked", rejected(() -> linking.redeem(other, "4", "", settings, true, any)));
    }

    @Test
    void attemptsAreLimitedPerDiscordAccount() throws Exception {
        String code = linking.issue(steve, "Steve", 1, settings, true).code();
        // Two wrong codes use up the two attempts allowed to Discord id 7; the third try is
        // refused even though its code is correct.
        assertEquals("invalid-code", rejected(() -> linking.redeem("WRONG1", "7", "", settings, true, any)));
        assertEquals("invalid-code", rejected(() -> linking.redeem("WRONG2", "7", "", settings, true, any)));
        Linking.Rejected limited = assertThrows(Linking.Rejected.class,
            () -> linking.redeem(code, "7", "", settings, true, any));
        assertEquals("link-attempts", limited.key);
        // The refusal carries 60 under "seconds" for the message.
        assertEquals("60", limited.values.get("seconds"));
        // At 59 s, cleanup still leaves the attempts in force.
        clock.now = clock.now.plusSeconds(59);
        linking.cleanup();
        assertEquals("link-attempts", rejected(() -> linking.redeem(code, "7", "", settings, true, any)));
        // The window has passed (and so has the code): a new code links.
        clock.now = clock.now.plusSeconds(1);
        String again = linking.issue(steve, "Steve", 1, settings, true).code();
        assertEquals("7", linking.redeem(again, "7", "", settings, true, any).discord());
    }

    @Test
    void confirmationsBelongToTheirActorAndRemoveOnlyTheirLink() throws Exception {
        Store.Link link = store.link(steve, "9", "Steve", clock.instant());
        // Creates a confirmation token owned by the actor "mc:" plus the UUID, for this exact link
        // and permission, lasting 30 seconds.
        String token = linking.confirm("mc:" + steve, link, "solvatia.link", "", 30);
        // Another actor cannot see or use it.
        assertTrue(linking.pending(token, "local:CONSOLE").isEmpty());
        // Another actor sees no pending confirmation and cannot remove with it.
        assertFalse(linking.remove(token, "local:CONSOLE", (p) -> true, (c) -> {}));
        // A refused permission uses it up without unlinking.
        assertEquals("solvatia.link", linking.pending(token, "mc:" + steve).orElseThrow().permission());
        // When the permission check refuses, remove returns false and the token is consumed, yet
        // the link stays.
        assertFalse(linking.remove(token, "mc:" + steve, (p) -> false, (c) -> {}));
        assertTrue(linking.pending(token, "mc:" + steve).isEmpty());
        assertTrue(store.byUuid(steve).isPresent());
        // A failing accepted consumer (the audit) stops the unlink.
        String audited = linking.confirm("local:CONSOLE", link, "solvatia.admin.unlink", "spam", 30);
        // The exception from the accept consumer propagates out of remove, and the link stays in
        // the store.
        assertThrows(IllegalStateException.class, () -> linking.remove(audited, "local:CONSOLE", (p) -> true,
            (c) -> { throw new IllegalStateException(); }));
        assertTrue(store.byUuid(steve).isPresent());
        // Expired, then cancelled.
        String late = linking.confirm("mc:" + steve, link, "solvatia.link", "", 30);
        // At exactly 30 s the token no longer removes anything.
        clock.now = clock.now.plusSeconds(30);
        assertFalse(linking.remove(late, "mc:" + steve, (p) -> true, (c) -> {}));
        String cancelled = linking.confirm("mc:" + steve, link, "solvatia.link", "", 30);
        // Cancelling by actor drops that actor's pending token.
        linking.cancel("mc:" + steve);
        assertTrue(linking.pending(cancelled, "mc:" + steve).isEmpty());
        // The accepted confirmation removes exactly its link: not a newer one for the same player.
        String stale = linking.confirm("mc:" + steve, link, "solvatia.link", "", 30);
        // After unlinking and relinking the same player with the same Discord id, the older token
        // must not remove the new link.
        assertTrue(store.unlink(link));
        Store.Link relinked = store.link(steve, "9", "Steve", clock.instant());
        assertFalse(linking.remove(stale, "mc:" + steve, (p) -> true, (c) -> {}));
        assertEquals(relinked, store.byUuid(steve).orElseThrow());
    }
}
