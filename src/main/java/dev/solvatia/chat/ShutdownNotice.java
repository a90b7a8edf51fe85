package dev.solvatia.chat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.bukkit.Server;

/** The "server stopping" notice: sent only when the server itself stops, never waited on for long. */
public final class ShutdownNotice {
    private ShutdownNotice() {
    }

    /**
     * Paper's isStopping tells a shutdown from a plug-in reload or disable. Servers without it
     * (Spigot) cannot tell, so they count as not stopping and send no notice.
     */
    public static boolean stopping(Server server) {
        try {
            return server.isStopping();
        } catch (LinkageError unknown) {
            return false;
        }
    }

    /**
     * Runs the send only when the server is stopping and the notice is available (bot usable,
     * channel set), and waits at most millis for it. True only when it completed in time.
     */
    public static boolean send(boolean stopping, boolean available, Supplier<CompletableFuture<?>> action, long millis) {
        if (!stopping || !available) return false;
        CompletableFuture<?> pending = null;
        try {
            pending = action.get();
            pending.get(millis, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException | ExecutionException | RuntimeException failed) {
            return false;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // A send still running past the deadline is abandoned.
            if (pending != null && !pending.isDone()) pending.cancel(true);
        }
    }
}
