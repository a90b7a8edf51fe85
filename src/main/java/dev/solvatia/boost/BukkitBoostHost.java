/*
 * Adapts the boost bridge to the running plugin. Settings, the link store and error reporting are
 * read from the plugin on each call, so a reload or a new bot is picked up without rebuilding the
 * host. Boost state comes from Discord through the bot, and reward commands run through the
 * link-reward host's grant. Player joins are forwarded to whatever listener the bridge registered
 * through joins().
 */
package dev.solvatia.boost;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.BoostSettings;
import dev.solvatia.discord.Bot;
import dev.solvatia.reward.BukkitLinkRewardHost;
import dev.solvatia.storage.Store;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Boost bridge host: the Discord bot for boosts, the server for players and reward commands. */
public final class BukkitBoostHost implements BoostBridge.Host, Listener {
    private final SolvaTia plugin;
    /**
     * Starts as a no-op, so joins arriving before a listener is registered are dropped. It is
     * volatile so that the main-thread join handler sees the listener set by joins().
     */
    private volatile Consumer<UUID> joins = uuid -> {};

    public BukkitBoostHost(SolvaTia plugin) {
        this.plugin = plugin;
        // Registration is handed to plugin.onMain rather than done inline.
        plugin.onMain(() -> plugin.getServer().getPluginManager().registerEvents(this, plugin));
    }

    @Override public BoostSettings settings() { return plugin.settings().boostRewards(); }
    @Override public Store links() { return plugin.store(); }
    @Override public boolean available() { Bot bot = plugin.bot(); return bot != null && bot.usable(); }
    @Override public boolean memberEvents() { Bot bot = plugin.bot(); return bot != null && bot.roleMemberEvents(); }

    @Override public Instant boostingSince(String discord) throws Exception {
        // A missing bot, an unusable bot and a null guild all end in the same
        // IllegalStateException. BoostBridge.tick catches it per Discord id and reports it without
        // marking the store unhealthy.
        Bot bot = plugin.bot(); Guild guild = bot == null || !bot.usable() ? null : bot.guild();
        if (guild == null) throw new IllegalStateException("Bot unavailable");
        try {
            // Fetched with the cache bypassed, so the boost state is Discord's current one.
            Member member = bot.await(guild.retrieveMemberById(discord).useCache(false));
            OffsetDateTime since = member.getTimeBoosted();
            return since == null ? null : since.toInstant();
        } catch (ErrorResponseException missing) {
            // A member who left the guild, or a user that no longer exists, counts as not
            // boosting. check() then skips the id instead of reporting an error. Any other Discord
            // error propagates.
            if (missing.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER || missing.getErrorResponse() == ErrorResponse.UNKNOWN_USER) return null;
            throw missing;
        }
    }

    @Override public boolean grant(UUID uuid, List<String> commands, BooleanSupplier current) throws Exception {
        return BukkitLinkRewardHost.grant(plugin, uuid, commands, current);
    }

    /**
     * Replaces any earlier listener; only the most recent one receives joins.
     */
    @Override public void joins(Consumer<UUID> listener) { joins = listener; }
    @Override public void error(Throwable failure) { plugin.error(failure); }

    /**
     * MONITOR priority runs this after the join handlers of lower priorities.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) { joins.accept(event.getPlayer().getUniqueId()); }
}
