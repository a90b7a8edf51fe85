package dev.solvatia.util;

import java.util.concurrent.ThreadFactory;

public final class PluginThreads {
    private PluginThreads() {
    }

    /** Named daemon threads, so a worker left running never keeps the server from stopping. */
    public static ThreadFactory factory(String name) {
        return action -> {
            Thread thread = new Thread(action, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
