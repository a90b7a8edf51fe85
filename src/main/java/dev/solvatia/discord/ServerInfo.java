package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;

import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.entity.Player;

/** Server facts captured on the main thread and rendered later for the server command. */
public final class ServerInfo {
    /** players is empty unless taken by capturePlayers. */
    public record Snapshot(String serverName, int online, int maximum, String version, List<String> players) {}

    private ServerInfo() {}

    /** Counts and version only; runs on the main thread. */
    public static Snapshot capture(SolvaTia plugin) {
        var server = plugin.getServer();
        // "1.21.1-R0.1-SNAPSHOT" is shown as "1.21.1".
        String version = server.getBukkitVersion().split("-", 2)[0];
        return new Snapshot(plugin.settings().serverName(), server.getOnlinePlayers().size(), server.getMaxPlayers(), version, List.of());
    }

    /** capture() plus the online players' names in alphabetical order; runs on the main thread. */
    public static Snapshot capturePlayers(SolvaTia plugin) {
        Snapshot counts = capture(plugin);
        List<String> names = plugin.getServer().getOnlinePlayers().stream().map(Player::getName).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        return new Snapshot(counts.serverName(), names.size(), counts.maximum(), counts.version(), names);
    }

    public static MessageEmbed render(Messages messages, String lang, Snapshot snapshot, CommunitySettings community) {
        EmbedBuilder card = new EmbedBuilder().setColor(0x55AA55)
                .setTitle(messages.render(true, lang, "server-info-title", Map.of("server_name", snapshot.serverName())))
                .addField(messages.get(true, lang, "server-info-players"), snapshot.online() + "/" + snapshot.maximum(), true)
                .addField(messages.get(true, lang, "server-info-version"), Messages.safeDiscord(snapshot.version()), true);
        CommunityInfo.addressFields(messages, lang, community, card);
        return card.build();
    }
}
