package dev.solvatia.discord;

import dev.solvatia.storage.Store;

import java.sql.SQLException;
import java.util.List;

/**
 * Keeps one account panel message per configured channel and records where it is in the store.
 * The recorded message id is "pending" while a new panel is being posted, so a post whose id never
 * reached the store is found again by recover() on the next refresh.
 */
public final class PanelService {
    /** Discord operations on panel messages; Bot binds each to one session. */
    public interface Transport {
        /** False only when the message is gone; a message of another author is an error. */
        boolean exists(Store.Panel panel) throws Exception;
        void update(Store.Panel panel) throws Exception;
        void disable(Store.Panel panel) throws Exception;
        /** Ids of this bot's panel messages in the channel, newest first. */
        List<String> recover(String channel) throws Exception;
        String create(String channel) throws Exception;
    }

    private final Store store;
    private volatile Store.Panel current;
    private volatile boolean loaded;

    public PanelService(Store store) { this.store = store; }

    /** The recorded panel, or null when none is recorded or the store cannot be read. */
    public Store.Panel current() {
        if (!loaded) synchronized (this) {
            if (!loaded) {
                try { current = store.panel().orElse(null); loaded = true; }
                catch (SQLException unreadable) { return null; }
            }
        }
        return current;
    }

    public synchronized void refresh(String guild, String channel, Transport transport) throws Exception {
        Store.Panel old = current();
        boolean same = old != null && old.guild().equals(guild) && old.channel().equals(channel);
        if (same && !old.message().equals("pending") && transport.exists(old)) { transport.update(old); return; }
        List<String> found = transport.recover(channel);
        if (!found.isEmpty()) {
            // The newest panel is kept; older duplicates of earlier attempts are disabled.
            Store.Panel panel = new Store.Panel(guild, channel, found.get(0));
            transport.update(panel);
            record(panel);
            for (String extra : found.subList(1, found.size())) transport.disable(new Store.Panel(guild, channel, extra));
        } else {
            record(new Store.Panel(guild, channel, "pending"));
            record(new Store.Panel(guild, channel, transport.create(channel)));
        }
        // The old panel in another channel of this guild stops working; one in another guild is
        // out of reach and left alone.
        if (old != null && !same && old.guild().equals(guild)) transport.disable(old);
    }

    /** Disables the recorded panel; the record stays, so enabling the panel again revives it. */
    public synchronized void disable(Transport transport) throws Exception {
        Store.Panel panel = current();
        if (panel != null) transport.disable(panel);
    }

    /** A link to the recorded panel when it is in this channel, otherwise "". */
    public String url(String guild, String channel) {
        Store.Panel panel = current();
        if (panel == null || !panel.guild().equals(guild) || !panel.channel().equals(channel) || panel.message().equals("pending")) return "";
        return "https://discord.com/channels/" + guild + "/" + channel + "/" + panel.message();
    }

    private void record(Store.Panel panel) throws SQLException {
        store.panel(panel);
        current = panel;
        loaded = true;
    }
}
