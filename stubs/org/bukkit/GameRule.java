// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>(Boolean.class);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>(Boolean.class);

    private final Class<T> type;

    private GameRule(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() { return type; }
}
