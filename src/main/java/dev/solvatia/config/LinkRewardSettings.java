package dev.solvatia.config;

import java.util.List;
import java.util.Map;

/**
 * Reward for a player's first link (config.yml link-rewards): console commands with a {player}
 * slot, run once when both accounts link for the first time.
 */
public record LinkRewardSettings(boolean enabled, List<String> commands) {
    public LinkRewardSettings {
        commands = List.copyOf(commands);
    }

    public static LinkRewardSettings read(Map<String, Object> c, Map<String, Object> b) {
        boolean enabled = Settings.bool(c, "link-rewards.enabled", false);
        List<String> commands = BoostSettings.commands(c, "link-rewards.commands");
        if (enabled && commands.isEmpty()) throw Settings.invalid("link-rewards.commands");
        return new LinkRewardSettings(enabled, commands);
    }
}
