package dev.solvatia.config;

import java.util.List;
import java.util.Map;

/**
 * In-game reward for linked Discord server boosters (bot.yml boost-rewards): console commands
 * with a {player} slot, run once per boost. checkMinutes paces the pass over all linked members
 * that covers missed or unavailable member events.
 */
public record BoostSettings(boolean enabled, List<String> commands, int checkMinutes) {
    public BoostSettings {
        commands = List.copyOf(commands);
    }

    public static BoostSettings read(Map<String, Object> b) {
        boolean enabled = Settings.bool(b, "boost-rewards.enabled", false);
        List<String> commands = commands(b, "boost-rewards.commands");
        if (enabled && commands.isEmpty()) throw Settings.invalid("boost-rewards.commands");
        return new BoostSettings(enabled, commands, Settings.number(b, "boost-rewards.check-minutes", 30, 5, 1_440));
    }

    /** Up to 20 console commands, each without the leading slash. */
    static List<String> commands(Map<String, Object> file, String path) {
        if (!(Settings.get(file, path, List.of()) instanceof List<?> raw) || raw.size() > 20) throw Settings.invalid(path);
        return raw.stream().map(value -> {
            if (!(value instanceof String command) || command.isBlank() || command.length() > 256
                    || command.chars().anyMatch(Character::isISOControl)) throw Settings.invalid(path);
            return command.startsWith("/") ? command.substring(1) : command;
        }).toList();
    }
}
