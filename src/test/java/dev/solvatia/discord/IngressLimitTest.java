/*
 * Drives IngressLimit with a hand-moved clock. It checks the per-key count within a window, the
 * exact moment a new window starts, and the refusal of new keys once the map holds CAPACITY
 * entries.
 */
package dev.solvatia.discord;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class IngressLimitTest {
    /**
     * Clock whose instant is a mutable field, so the test can step time to the millisecond; the
     * zone plays no part.
     */
    static final class Manual extends Clock {
        Instant now = Instant.parse("2024-01-01T00:00:00Z");
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    }

    @Test
    void limitsEachKeyPerWindowWithinBoundedMemory() {
        Manual clock = new Manual();
        IngressLimit limit = new IngressLimit(clock);
        // LIMIT admissions of one key succeed, and the next one in the same window is refused.
        for (int i = 0; i < IngressLimit.LIMIT; i++) assertTrue(limit.admit("u1:link"));
        assertFalse(limit.admit("u1:link"));
        assertTrue(limit.admit("u1:account"), "keys are limited separately");
        // One millisecond before WINDOW has passed the key is still blocked; at exactly WINDOW it
        // is admitted again.
        clock.now = clock.now.plus(IngressLimit.WINDOW).minusMillis(1);
        assertFalse(limit.admit("u1:link"));
        clock.now = clock.now.plusMillis(1);
        assertTrue(limit.admit("u1:link"), "a new window starts");

        // A full map refuses new keys until old windows expire; known keys keep their count.
        limit.clear();
        // CAPACITY distinct keys fill the map, so an unseen key is refused while k0, already
        // present, is still counted.
        for (int i = 0; i < IngressLimit.CAPACITY; i++) assertTrue(limit.admit("k" + i));
        assertFalse(limit.admit("fresh"));
        assertTrue(limit.admit("k0"));
        clock.now = clock.now.plus(IngressLimit.WINDOW);
        assertTrue(limit.admit("fresh"));
    }
}
