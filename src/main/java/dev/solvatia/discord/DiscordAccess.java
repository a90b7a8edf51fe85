package dev.solvatia.discord;

import dev.solvatia.config.Settings;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

/**
 * Reads roles, owner and channel overwrites straight from Discord's REST API, so permission checks
 * see Discord's current state rather than the client's cache.
 */
public final class DiscordAccess {
    static final String API = "https://discord.com/api/v10";
    private static final long ALL = Permission.getRaw(Permission.values());
    private static final long ADMINISTRATOR = Permission.ADMINISTRATOR.getRawValue();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

    /** One overwrite's allowed and denied bits. */
    record Overwrite(long allow, long deny) {
        long apply(long permissions) { return (permissions & ~deny) | allow; }
    }

    /** A guild's owner and role permissions together with one channel's overwrites. */
    public record Channel(String guild, String owner, Map<String, Long> roles, Map<String, Overwrite> overwrites) {
        /** Whether @everyone or one of these roles carries Administrator. */
        public boolean administrator(Set<String> roleIds) { return (base(roleIds) & ADMINISTRATOR) != 0; }

        /** The member's permissions in this channel, computed in the order Discord documents. */
        public long permissions(String memberId, Set<String> roleIds) {
            if (owner.equals(memberId)) return ALL;
            long permissions = base(roleIds);
            if ((permissions & ADMINISTRATOR) != 0) return ALL;
            // @everyone's overwrite first, then all role overwrites together (denies before
            // allows), then the member's own overwrite.
            Overwrite everyone = overwrites.get(guild);
            if (everyone != null) permissions = everyone.apply(permissions);
            long allow = 0, deny = 0;
            for (String role : roleIds) {
                Overwrite o = role.equals(guild) ? null : overwrites.get(role);
                if (o != null) { allow |= o.allow(); deny |= o.deny(); }
            }
            permissions = new Overwrite(allow, deny).apply(permissions);
            Overwrite member = overwrites.get(memberId);
            return member == null ? permissions : member.apply(permissions);
        }

        private long base(Set<String> roleIds) {
            long permissions = roles.getOrDefault(guild, 0L);
            for (String role : roleIds) permissions |= roles.getOrDefault(role, 0L);
            return permissions;
        }
    }

    /** A fresh view of the channel; a channel outside the configured guild is CHANNEL_INVISIBLE. */
    public Channel channel(Settings settings, String channelId) throws Exception {
        if (channelId.isEmpty()) throw new SetupProblem(SetupProblem.Code.CHANNEL_MISSING);
        DataObject channel = get(settings, "/channels/" + channelId);
        if (channel == null || !settings.guild().equals(channel.getString("guild_id", "")))
            throw new SetupProblem(SetupProblem.Code.CHANNEL_INVISIBLE);
        DataObject guild = guild(settings);
        Map<String, Long> roles = new HashMap<>();
        DataArray list = guild.getArray("roles");
        for (int i = 0; i < list.length(); i++) roles.put(list.getObject(i).getString("id"), Long.parseUnsignedLong(list.getObject(i).getString("permissions")));
        Map<String, Overwrite> overwrites = new HashMap<>();
        DataArray raw = channel.hasKey("permission_overwrites") ? channel.getArray("permission_overwrites") : DataArray.empty();
        for (int i = 0; i < raw.length(); i++) {
            DataObject o = raw.getObject(i);
            overwrites.put(o.getString("id"), new Overwrite(Long.parseUnsignedLong(o.getString("allow")), Long.parseUnsignedLong(o.getString("deny"))));
        }
        return new Channel(settings.guild(), guild.getString("owner_id"), Map.copyOf(roles), Map.copyOf(overwrites));
    }

    /**
     * True when the role exists, is neither @everyone nor managed by an integration, and the bot can
     * manage roles and ranks above it (the owner always can).
     */
    public boolean role(Settings settings, String roleId) throws Exception {
        DataObject guild = guild(settings);
        DataObject self = get(settings, "/users/@me");
        DataObject member = self == null ? null : get(settings, "/guilds/" + settings.guild() + "/members/" + self.getString("id"));
        if (member == null) return false;
        Map<String, DataObject> roles = new HashMap<>();
        DataArray list = guild.getArray("roles");
        for (int i = 0; i < list.length(); i++) roles.put(list.getObject(i).getString("id"), list.getObject(i));
        DataObject target = roles.get(roleId);
        if (target == null || roleId.equals(settings.guild()) || target.getBoolean("managed", false)) return false;
        if (guild.getString("owner_id").equals(self.getString("id"))) return true;
        long permissions = Long.parseUnsignedLong(roles.get(settings.guild()).getString("permissions"));
        DataObject highest = null;
        DataArray own = member.getArray("roles");
        for (int i = 0; i < own.length(); i++) {
            DataObject role = roles.get(own.getString(i));
            if (role == null) continue;
            permissions |= Long.parseUnsignedLong(role.getString("permissions"));
            if (highest == null || above(role, highest)) highest = role;
        }
        boolean manage = (permissions & (ADMINISTRATOR | Permission.MANAGE_ROLES.getRawValue())) != 0;
        return manage && highest != null && above(highest, target);
    }

    /** Discord orders roles by position, and among equal positions the older (smaller) id ranks higher. */
    private static boolean above(DataObject a, DataObject b) {
        int pa = a.getInt("position"), pb = b.getInt("position");
        return pa != pb ? pa > pb : Long.parseUnsignedLong(a.getString("id")) < Long.parseUnsignedLong(b.getString("id"));
    }

    private DataObject guild(Settings settings) throws Exception {
        DataObject guild = get(settings, "/guilds/" + settings.guild());
        if (guild == null) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        return guild;
    }

    /** The JSON body, or null when Discord answers 403 or 404 (not visible to the bot). */
    private DataObject get(Settings settings, String path) throws Exception {
        if (settings.token().isBlank() || settings.guild().isEmpty()) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + path))
                .timeout(Duration.ofSeconds(8)).header("Authorization", "Bot " + settings.token())
                .header("User-Agent", "DiscordBot (https://discord.com, 1)").GET().build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 403 || response.statusCode() == 404) return null;
        // The status alone is reported, so neither the token nor the body reaches the log.
        if (response.statusCode() != 200) throw new IOException("Discord API request failed with status " + response.statusCode());
        return DataObject.fromJson(response.body());
    }
}
