package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;
import dev.solvatia.storage.Store;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Mirrors Discord guild bans of linked members onto the server's name ban list while
 * moderation.ban-from-discord is on. Bans made here carry SOURCE, so an unban lifts only those
 * and never a ban staff placed in game.
 */
public final class AccountSync implements Listener {
    static final String SOURCE = "SolvaTia Discord ban sync";
    private final SolvaTia plugin;

    public AccountSync(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** A guild ban (banned) or unban of this Discord user. Called on a JDA event thread. */
    public void fromDiscord(String discordId, boolean banned) {
        if (!plugin.ready() || !plugin.settings().moderation().banFromDiscord()) return;
        plugin.submit(() -> {
            Optional<Store.Link> link = plugin.store().byDiscord(discordId);
            if (link.isPresent() && banned) ban(link.get());
            else if (link.isPresent()) pardon(link.get());
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            return null;
        });
    }

    /** A new link: the account is banned at once when its Discord user is banned in the guild. */
    public void linked(Store.Link link) {
        if (!plugin.ready() || !plugin.settings().moderation().banFromDiscord()) return;
        plugin.submit(() -> {
            Bot bot = plugin.bot();
            Guild guild = bot == null || !bot.usable() ? null : bot.guild();
            // Without the bot the ban cannot be looked up, so the link is left alone.
            if (guild == null) return null;
            try {
                bot.await(guild.retrieveBan(UserSnowflake.fromId(link.discord())));
            } catch (ErrorResponseException e) {
                if (e.getErrorResponse() == ErrorResponse.UNKNOWN_BAN) return null;
                throw e;
            }
            ban(link);
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            return null;
        });
    }

    /** Bans the account by name and kicks it if online; an existing ban is kept as it is. */
    private void ban(Store.Link link) throws Exception {
        boolean made = plugin.mainValue(() -> {
            BanList<?> bans = plugin.getServer().getBanList(BanList.Type.NAME);
            if (bans.isBanned(link.name())) return false;
            // The reason is shown at every refused login, so it is in the server's language.
            String reason = plugin.messages().render(false, plugin.language(plugin.getServer().getConsoleSender()),
                    "moderation-ban-reason", Map.of());
            bans.addBan(link.name(), reason, (Date) null, SOURCE);
            Player online = plugin.getServer().getPlayer(link.uuid());
            if (online != null) online.kickPlayer(reason);
            return true;
        });
        if (made) notice("moderation-discord-ban", link);
    }

    /** Lifts the account's ban only when this sync made it. */
    private void pardon(Store.Link link) throws Exception {
        boolean lifted = plugin.mainValue(() -> {
            BanList<?> bans = plugin.getServer().getBanList(BanList.Type.NAME);
            BanEntry<?> entry = bans.getBanEntry(link.name());
            if (entry == null || !SOURCE.equals(entry.getSource())) return false;
            bans.pardon(link.name());
            return true;
        });
        if (lifted) notice("moderation-discord-unban", link);
    }

    private void notice(String key, Store.Link link) {
        Bot bot = plugin.bot();
        if (bot != null) bot.staff().post(key, Map.of("player", link.name(),
                "discord", link.discordName().isEmpty() ? link.discord() : link.discordName()));
    }
}
