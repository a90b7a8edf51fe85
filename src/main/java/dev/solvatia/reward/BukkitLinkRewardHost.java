/*
 * Adapts the Bukkit server to LinkRewardService.Host. Settings and the link store come from the
 * plugin, and reward commands run as the console on the main thread. Each player join is passed to
 * whatever listener the service installed through joins. The constructor only schedules its own
 * event registration on the main thread, so joins are reported once that task has run.
 */
package dev.solvatia.reward;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.storage.Store;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Link reward host: runs reward commands from the console and reports joins. */
public final class BukkitLinkRewardHost implements LinkRewardService.Host, Listener {
    private final SolvaTia plugin;
    /**
     * Starts as a no-op, so joins before the service subscribes are dropped. It is volatile so
     * that a listener set on another thread is seen by the main-thread join handler.
     */
    private volatile Consumer<UUID> joins = uuid -> {};

    public BukkitLinkRewardHost(SolvaTia plugin) {
        this.plugin = plugin;
        plugin.onMain(() -> plugin.getServer().getPluginManager().registerEvents(this, plugin));
    }

    @Override public LinkRewardSettings settings() { return plugin.settings().linkRewards(); }
    @Override public Store links() { return plugin.store(); }

    @Override public boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) throws Exception {
        return grant(plugin, uuid, commands, current);
    }

    /** Runs the reward commands on the main thread for an online player while the grant is still current. */
    public static boolean grant(SolvaTia plugin, UUID uuid, List<String> commands, BooleanSupplier current) throws Exception {
        return plugin.mainValue(() -> {
            Player player = plugin.getServer().getPlayer(uuid);
            // An offline player or a grant that is no longer current runs nothing and returns
            // false, which leaves the service's receipt pending.
            if (player == null || !player.isOnline() || !current.getAsBoolean()) return false;
            // Placeholders are replaced in each command, so "give {player} diamond" becomes "give
            // Steve diamond" for a player named Steve.
            for (String command : commands)
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                        command.replace("{player}", player.getName()).replace("{uuid}", uuid.toString()));
            return true;
        });
    }

    @Override public void joins(Consumer<UUID> listener) { joins = listener; }
    @Override public void error(Throwable failure) { plugin.error(failure); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) { joins.accept(event.getPlayer().getUniqueId()); }
}
