// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.metadata.MetadataValue;

/** A player of the stand-in server (offline-mode UUID from the name). */
public final class StandInPlayer extends Sender implements Player {
    private final UUID id;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    volatile boolean online;
    volatile int joins;
    volatile long lastPlayed;
    private volatile String kickMessage;
    private volatile Location location;

    StandInPlayer(StandInServer server, String name) {
        this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(server, name, false);
        this.id = id;
    }

    @Override String tag() { return "to " + getName(); }

    // Test verbs: each waits until the server has handled it (call them off the main thread).

    /** Says a line in chat, or runs it as a command when it starts with '/'. */
    public void chat(String message) { server.chat(this, message); }

    /** Runs a command line (with or without '/') as a player would type it: preprocess event, then dispatch. */
    public void perform(String commandLine) { server.chat(this, commandLine.startsWith("/") ? commandLine : "/" + commandLine); }

    public void quit() { server.quit(this); }

    /** Moves to x/y/z through PlayerMoveEvent; false when a plugin cancelled it (position unchanged). */
    public boolean move(double x, double y, double z) {
        return server.call(() -> {
            var event = new PlayerMoveEvent(this, getLocation(), new Location(x, y, z));
            server.callEvent(event);
            if (event.isCancelled()) return false;
            location = event.getTo();
            return true;
        });
    }

    /** The message of the last refused login or kick, or null. */
    public String kickMessage() { return kickMessage; }

    void kicked(String message) {
        kickMessage = message;
        System.out.println("[kick " + getName() + "] " + message);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getLocale() { return "en_us"; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return online ? joins > 1 : joins > 0; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public World getWorld() { return server.world; }
    public Location getLocation() { return location == null ? new Location(0, 64, 0) : location; }

    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        if (!online) return;
        kicked(message);
        server.quit(this);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(component));
            }
        };
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (values) {
            values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            values.add(value);
        }
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.getOrDefault(key, List.of());
        synchronized (values) {
            return List.copyOf(values);
        }
    }

    @Override public String toString() { return "StandInPlayer{" + getName() + "}"; }
}
