package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatText;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.entity.Player;

/** Discord-side authorisation and the replies of the whois lookup. */
public final class Whois {
    /** A Discord user mention, whose snowflake resolves by id. */
    private static final Pattern MENTION = Pattern.compile("<@!?([0-9]{17,20})>");
    /** A plausible Minecraft player name. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.]{1,16}");

    private Whois() {}

    /**
     * Administrators always pass. Otherwise any allowlisted role suffices; an empty allowlist falls
     * back to Manage Server rights alone.
     */
    public static boolean allowed(Member member, FeatureSettings.Whois settings) {
        // A null member, such as a non-guild caller, is denied.
        if (member == null) return false;
        if (member.hasPermission(Permission.ADMINISTRATOR)) return true;
        if (settings.roles().isEmpty()) return member.hasPermission(Permission.MANAGE_SERVER);
        for (Role role : member.getRoles())
            if (settings.roles().contains(role.getId())) return true;
        return false;
    }

    /** Manage Server pre-filters for everyone when no Discord role is allowlisted, else default-open. */
    public static DefaultMemberPermissions defaultPermissions(FeatureSettings.Whois settings) {
        // This mirrors allowed(). With allowlisted roles the command stays visible to everyone,
        // and allowed() filters at run time.
        return settings.roles().isEmpty()
                ? DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER)
                : DefaultMemberPermissions.ENABLED;
    }

    /** Whether an existing registration already defines the requested command. */
    public static boolean sameShape(Command previous, SlashCommandData data) {
        // Only single-option commands are compared; any other shape counts as changed.
        if (previous.getOptions().size() != 1 || data.getOptions().size() != 1) return false;
        Command.Option old = previous.getOptions().get(0);
        OptionData next = data.getOptions().get(0);
        // Unset default permissions compare as null, so an unset value matches an unset value.
        Long oldPermissions = previous.getDefaultPermissions() == null ? null
                : previous.getDefaultPermissions().getPermissionsRaw();
        Long nextPermissions = data.getDefaultPermissions() == null ? null
                : data.getDefaultPermissions().getPermissionsRaw();
        return old.getName().equals(next.getName()) && old.getDescription().equals(next.getDescription())
                && old.isRequired() == next.isRequired() && Objects.equals(oldPermissions, nextPermissions);
    }

    /** Resolves a query — mention, Discord snowflake or exact player name — into a finished reply. */
    public static String lookup(SolvaTia plugin, String query, String lang) throws Exception {
        // A null query becomes empty. Patterns are tried as mention, snowflake, then name, so a
        // value accepted as a snowflake is never looked up as a name.
        String value = query == null ? "" : query.strip();
        Matcher mention = MENTION.matcher(value);
        Optional<Store.Link> link;
        if (mention.matches()) link = plugin.store().byDiscord(mention.group(1));
        else if (Settings.snowflake(value)) link = plugin.store().byDiscord(value);
        else if (NAME.matcher(value).matches()) link = plugin.store().byName(value);
        else return plugin.messages().render(true, lang, "whois-not-found",
                Map.of("query", ChatText.plain(value, 32)));
        // Without a link, the raw query stands in as the player name to check.
        String name = link.map(Store.Link::name).orElse(value);
        UUID known = link.map(Store.Link::uuid).orElse(null);
        // Both presence and when-seen are main-thread facts; one hop reads them together.
        Seen seen = plugin.mainValue(() -> seen(plugin, known, name));
        String seenLine = seen.online() ? plugin.messages().get(true, lang, "whois-online")
                : seen.lastPlayed() > 0
                ? plugin.messages().render(true, lang, "whois-last-seen",
                        Map.of("time", Long.toString(seen.lastPlayed() / 1000)))
                : plugin.messages().get(true, lang, "whois-never");
        if (link.isPresent()) {
            Store.Link found = link.get();
            // The id stands in when no Discord display name is stored.
            String discord = found.discordName().isBlank() ? found.discord() : found.discordName();
            return plugin.messages().render(true, lang, "whois-linked", Map.of(
                    "player", found.name(), "discord_id", found.discord(), "discord", discord,
                    "linked", Long.toString(found.linkedAt().getEpochSecond()))) + "\n" + seenLine;
        }
        // Without a link, only a visible online player is reported.
        if (!seen.online()) return plugin.messages().render(true, lang, "whois-not-found",
                Map.of("query", ChatText.plain(value, 32)));
        return plugin.messages().render(true, lang, "whois-not-linked", Map.of("player", seen.name()))
                + "\n" + seenLine;
    }

    /** Whether a player is visible presently, when last on otherwise, by the identity the store holds. */
    record Seen(boolean online, long lastPlayed, String name) {}

    /** Presence and when-seen facts. Must run on the main thread. */
    static Seen seen(SolvaTia plugin, UUID known, String name) {
        // A linked UUID is preferred; an unlinked query needs an exact name match.
        Player online = known != null ? plugin.getServer().getPlayer(known)
                : plugin.getServer().getPlayerExact(name);
        ChatBridge chat = plugin.chat();
        // Hidden players count as offline. Without a chat bridge, the static hidden check decides.
        boolean visible = online != null && online.isOnline()
                && (chat == null ? !ChatBridge.hidden(online) : chat.visible(online));
        if (visible) return new Seen(true, 0, online.getName());
        // An unlinked name has no UUID, so it reports 0 and renders as never seen.
        long last = known == null ? 0 : plugin.getServer().getOfflinePlayer(known).getLastPlayed();
        return new Seen(false, last, name);
    }
}
