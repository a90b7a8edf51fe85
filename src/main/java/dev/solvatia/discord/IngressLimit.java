package dev.solvatia.discord;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Admits at most LIMIT requests per key in each WINDOW, counted from the key's first request. The
 * map holds at most CAPACITY keys; when it is full and nothing has expired, new keys are refused
 * rather than letting a flood of fresh keys push out the ones being limited.
 */
public final class IngressLimit {
    static final int LIMIT = 5;
    static final Duration WINDOW = Duration.ofSeconds(10);
    static final int CAPACITY = 4096;

    private record Window(Instant start, int count) {}

    private final Clock clock;
    private final Map<String, Window> windows = new HashMap<>();

    public IngressLimit(Clock clock) { this.clock = clock; }

    public synchronized boolean admit(String key) {
        Instant now = clock.instant();
        Window window = windows.get(key);
        if (window == null || !now.isBefore(window.start().plus(WINDOW))) {
            if (window == null && windows.size() >= CAPACITY) {
                windows.values().removeIf(w -> !now.isBefore(w.start().plus(WINDOW)));
                if (windows.size() >= CAPACITY) return false;
            }
            windows.put(key, new Window(now, 1));
            return true;
        }
        if (window.count() >= LIMIT) return false;
        windows.put(key, new Window(window.start(), window.count() + 1));
        return true;
    }

    public synchronized void clear() { windows.clear(); }
}
