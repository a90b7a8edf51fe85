package dev.solvatia.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Discord roles granted from LuckPerms groups (bot.yml role-sync). rules maps a group to the role
 * it earns; several groups may earn the same role.
 */
public record RoleSettings(boolean enabled, boolean memberEvents, Map<String, String> rules, Map<String, String> context, int recheckSeconds) {
    public RoleSettings {
        rules = Map.copyOf(rules); context = Map.copyOf(context);
    }

    /** Every Discord role id a rule can grant. */
    public Set<String> managedIds() { return Set.copyOf(rules.values()); }

    /**
     * Rule roles must be real ids, not @everyone (the guild id) and not a console authority role,
     * so role sync can never hand out console access.
     */
    public static RoleSettings read(Map<String, Object> b, String guild, Set<String> consoleRoles) {
        if (!(Settings.get(b, "role-sync", Map.of()) instanceof Map<?, ?>)) throw Settings.invalid("role-sync");
        if (!(Settings.get(b, "role-sync.rules", Map.of()) instanceof Map<?, ?> raw) || raw.size() > 50)
            throw Settings.invalid("role-sync.rules");
        Map<String, String> rules = new HashMap<>();
        for (Map.Entry<?, ?> rule : raw.entrySet()) {
            if (!(rule.getKey() instanceof String group) || !group.matches("[a-z0-9_.-]{1,36}"))
                throw Settings.invalid("role-sync.rules");
            if (!(rule.getValue() instanceof String role) || !Settings.snowflake(role) || role.equals(guild) || consoleRoles.contains(role))
                throw Settings.invalid("role-sync.rules." + group);
            rules.put(group, role);
        }
        // A fixed LuckPerms context such as server: survival limits which group nodes count.
        if (!(Settings.get(b, "role-sync.context", Map.of()) instanceof Map<?, ?> rawContext) || rawContext.size() > 10)
            throw Settings.invalid("role-sync.context");
        Map<String, String> context = new HashMap<>();
        for (Map.Entry<?, ?> entry : rawContext.entrySet()) {
            if (!(entry.getKey() instanceof String key) || !key.matches("[a-z0-9_.:-]{1,64}")
                    || !(entry.getValue() instanceof String value) || value.isEmpty() || value.length() > 64
                    || value.chars().anyMatch(Character::isISOControl)) throw Settings.invalid("role-sync.context");
            context.put(key, value);
        }
        return new RoleSettings(
                Settings.bool(b, "role-sync.enabled", false),
                Settings.bool(b, "role-sync.member-events", false),
                rules,
                context,
                Settings.number(b, "role-sync.recheck-seconds", 900, 60, 86_400));
    }
}
