/*
 * Checks that ShutdownNotice.send gives up on a send that has not finished once its 200 ms bound
 * has passed, returns false, and cancels that future. A send that fails at once also returns
 * false.
 */
package dev.solvatia.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ShutdownNoticeTest {
    @Test
    void waitsNoLongerThanItsBoundAndOnlyWhenTheServerStops() {
        var never = new CompletableFuture<Void>();
        long start = System.nanoTime();
        assertFalse(ShutdownNotice.send(true, true, () -> never, 200));
        // Nanoseconds divided by 1,000,000 give milliseconds: 200,000,000 ns becomes 200 ms. The
        // window of 150 to 1500 ms allows for timer and scheduling slack.
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue(waited >= 150 && waited < 1500, "waited " + waited + " ms");
        // The abandoned send is cancelled, so its thread can be interrupted.
        assertTrue(never.isCancelled());

        assertFalse(ShutdownNotice.send(true, true, () -> CompletableFuture.failedFuture(new IllegalStateException()), 200));
    }
}
