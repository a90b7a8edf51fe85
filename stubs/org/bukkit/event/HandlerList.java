// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, by priority. getRegisteredListeners returns the same array until a change. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // Bukkit throws IllegalStateException for a listener registered twice, but this stub adds
        // it again, so it runs twice.
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) if (list.removeIf(l -> l.getPlugin() == plugin)) baked = null;
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] current = baked;
        if (current != null) return current;
        synchronized (this) {
            if (baked == null) {
                List<RegisteredListener> all = new ArrayList<>();
                slots.values().forEach(all::addAll);
                baked = all.toArray(new RegisteredListener[0]);
            }
            return baked;
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) list.unregister(plugin);
        }
    }
}
