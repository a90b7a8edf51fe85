/*
 * Carries out RoleTransport through the plugin's Discord bot. It reports availability, the guild
 * id and the bot's generation as the session. It reads a member's current roles, along with the
 * guild roles the bot may assign and those that grant administrator, and it adds or removes single
 * roles. Every guild-bound call goes through guild(id), which throws when the bot is missing or
 * unusable, or when its guild is not the one asked for. describe builds the Member view used both
 * by validate and by inspect.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

/** Role transport over the plugin's Discord bot. */
public final class JdaRoleTransport implements RoleTransport {
    private final SolvaTia plugin;

    public JdaRoleTransport(SolvaTia plugin) { this.plugin = plugin; }

    @Override public boolean available() { Bot bot = plugin.bot(); return bot != null && bot.usable() && bot.guild() != null; }

    @Override public String guild() {
        // Unlike guild(id), this does not require a usable bot, and it gives an empty string when
        // there is no guild.
        Bot bot = plugin.bot(); Guild guild = bot == null ? null : bot.guild();
        return guild == null ? "" : guild.getId();
    }

    /**
     * -1 stands for no bot. Otherwise the bot's generation serves as the session.
     */
    @Override public long session() { Bot bot = plugin.bot(); return bot == null ? -1 : bot.generation(); }

    @Override public void validate(Settings settings) throws Exception {
        // This fails when the configured guild is not the bot's current guild. Passing a null
        // member to describe means only the bot's own abilities and the guild's roles are checked.
        Guild guild = guild(settings.guild());
        RolePolicy.validate(describe(guild, null), settings.roleSync().managedIds(), settings.roles(), settings.guild());
    }

    @Override public Member inspect(String guild, String discord) throws Exception {
        Guild target = guild(guild);
        net.dv8tion.jda.api.entities.Member member;
        // Fetched with the cache bypassed, so the roles are the ones Discord holds now.
        try { member = plugin.bot().await(target.retrieveMemberById(discord).useCache(false)); }
        catch (ErrorResponseException missing) {
            // A member or user Discord does not know means the person is not in the guild. This is
            // reported as an absent member, while every other error is rethrown.
            if (missing.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER || missing.getErrorResponse() == ErrorResponse.UNKNOWN_USER) return Member.absent();
            throw missing;
        }
        return describe(target, member);
    }

    @Override public void change(String guild, String discord, String roleId, boolean add, BooleanSupplier current) throws Exception {
        Guild target = guild(guild); Role role = target.getRoleById(roleId);
        // A role id the guild does not resolve is treated as a policy block, not as a transport
        // failure.
        if (role == null) throw new RolePolicy.Blocked("role-unmanageable");
        UserSnowflake user = UserSnowflake.fromId(discord);
        // The check runs again right before the request is sent, so a stale change is dropped.
        plugin.bot().await((add ? target.addRoleToMember(user, role) : target.removeRoleFromMember(user, role)).reason("SolvaTia role sync").setCheck(current));
    }

    private Guild guild(String id) {
        Bot bot = plugin.bot(); Guild guild = bot == null || !bot.usable() ? null : bot.guild();
        if (guild == null || !guild.getId().equals(id)) throw new IllegalStateException("Discord guild unavailable");
        return guild;
    }

    /** The bot's own member is fetched fresh too, so its current roles decide what it may assign. */
    private Member describe(Guild guild, net.dv8tion.jda.api.entities.Member member) throws Exception {
        net.dv8tion.jda.api.entities.Member self = plugin.bot().await(guild.retrieveMemberById(guild.getJDA().getSelfUser().getId()).useCache(false));
        Set<String> manageable = new HashSet<>(); Set<String> elevated = new HashSet<>();
        // A role is manageable only when the bot holds MANAGE_ROLES, and the role is not the
        // public role, not managed by an integration, and within the bot's reach by role position.
        // Administrator roles are collected whatever the bot may do.
        boolean manager = self.hasPermission(Permission.MANAGE_ROLES);
        for (Role role : guild.getRoles()) {
            if (role.hasPermission(Permission.ADMINISTRATOR)) elevated.add(role.getId());
            if (manager && !role.isPublicRole() && !role.isManaged() && self.canInteract(role)) manageable.add(role.getId());
        }
        Set<String> roles = new HashSet<>();
        if (member != null) for (Role role : member.getRoles()) roles.add(role.getId());
        // With no member, the result is not present, not a bot, and has no roles. The manageable
        // and elevated sets are still filled.
        return new Member(member != null, member != null && member.getUser().isBot(), roles, manageable, elevated);
    }
}
