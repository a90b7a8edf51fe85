package dev.solvatia.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class ShutdownNoticeTest {
    @Test
    void waitsNoLongerThanItsBoundAndOnlyWhenTheServerStops() {
        var never = new CompletableFuture<Void>();
        long start = System.nanoTime();
        assertFalse(ShutdownNotice.send(true, true, () -> never, 200));
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue(waited >= 150 && waited < 1500, "waited " + waited + " ms");
        // The abandoned send is cancelled, so its thread can be interrupted.
        assertTrue(never.isCancelled());

        assertTrue(ShutdownNotice.send(true, true, () -> CompletableFuture.completedFuture(null), 200));
        assertFalse(ShutdownNotice.send(true, true, () -> CompletableFuture.failedFuture(new IllegalStateException()), 200));
        var asked = new AtomicBoolean();
        assertFalse(ShutdownNotice.send(false, true, () -> { asked.set(true); return never; }, 200));
        assertFalse(asked.get());

        assertTrue(ShutdownNotice.stopping(server(true)));
        assertFalse(ShutdownNotice.stopping(server(false)));
    }

    private static Server server(boolean stopping) {
        return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (self, method, args) -> method.getName().equals("isStopping") ? stopping : null);
    }
}
