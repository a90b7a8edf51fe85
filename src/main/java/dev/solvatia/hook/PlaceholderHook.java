package dev.solvatia.hook;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.Store;

import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for a player's link: %dydiscord_linked% (yes/no),
 * %dydiscord_discord_name%, %dydiscord_discord_id% and %dydiscord_minecraft_name%. Values come
 * from the online-link cache only, never the database, so placeholders stay cheap on any thread;
 * a player who is offline or unlinked gets "no" and empty values.
 */
public final class PlaceholderHook extends PlaceholderExpansion {
    private final SolvaTia plugin;

    public PlaceholderHook(SolvaTia plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "dydiscord";
    }

    @Override
    public String getAuthor() {
        return "SolvaTia";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** SolvaTia unregisters the hook itself; a PlaceholderAPI reload must not drop it. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) return null;
        Optional<Store.Link> link = plugin.cachedLink(player.getUniqueId());
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "linked" -> link.isPresent() ? "yes" : "no";
            case "discord_name" -> link.map(Store.Link::discordName).orElse("");
            case "discord_id" -> link.map(Store.Link::discord).orElse("");
            case "minecraft_name" -> link.map(Store.Link::name).orElse("");
            default -> null;
        };
    }
}
