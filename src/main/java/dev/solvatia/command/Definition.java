/*
 * Fixed table of sub-commands, each describing the words that select it, the permission it needs,
 * its argument bounds, and its help topic and usage text. Player entries are built through
 * player() and admin entries through admin(), so shared fields such as permission, topic and the
 * admin flag are set in one place per kind. Some entries share their words and differ only in the
 * admin flag or in argument bounds. For example, status and admin-status both use "status", while
 * roles-sync (0 arguments) and roles-sync-player (1 argument) both use "roles sync". accepts() is
 * the argument-count check against min and max.
 */
package dev.solvatia.command;

import java.util.List;

/**
 * One sub-command. words are Words keys typed before the arguments (after the admin word when
 * admin is set); min/max bound the argument count, max -1 lets the last argument run to the end
 * of the line. usage is the argument part of the usage line, e.g. "<uuid> <reason...>". topic
 * groups the help pages.
 */
public record Definition(String key, String permission, List<String> words, int min, int max, boolean admin,
                         boolean playerOnly, String topic, String usage) {
    /**
     * Permission given to every entry built by player().
     */
    static final String LINK = "solvatia.link";
    /**
     * Default admin permission. Some admin entries use narrower nodes instead:
     * solvatia.admin.unlink, solvatia.admin.roles and solvatia.admin.giveaway.
     */
    static final String ADMIN = "solvatia.admin";
    /**
     * Usage text shared by the three language commands; it is only displayed and does not restrict
     * the argument here.
     */
    static final String LANGUAGES = "<en|tr|de|es|ru|auto>";

    /** Every sub-command, in help order. */
    static final List<Definition> ALL = List.of(
        player("link", List.of("link"), 0, 0, true, ""),
        player("status", List.of("status"), 0, 0, true, ""),
        player("unlink", List.of("unlink"), 0, 0, true, ""),
        player("invite-show", List.of("invite"), 0, 0, false, ""),
        player("language", List.of("language"), 1, 1, true, LANGUAGES),
        player("confirm", List.of("confirm"), 1, 1, false, "<token>"),
        player("cancel", List.of("cancel"), 0, 0, false, ""),
        player("help", List.of("help"), 0, 1, false, "[page|topic]"),
        admin("reload", ADMIN, "server", List.of("reload"), 0, 0, ""),
        admin("admin-status", ADMIN, "server", List.of("status"), 0, 0, ""),
        admin("doctor", ADMIN, "server", List.of("doctor"), 0, 0, ""),
        admin("admin-unlink", "solvatia.admin.unlink", "server", List.of("unlink"), 2, -1, "<uuid> <reason...>"),
        admin("invite", ADMIN, "server", List.of("invite"), 1, 1, "<url>"),
        admin("prefix", ADMIN, "server", List.of("prefix"), 1, -1, "<text...>"),
        admin("global-language", ADMIN, "server", List.of("language"), 1, 1, LANGUAGES),
        admin("chat-channel", ADMIN, "server", List.of("chat", "channel"), 1, 1, "<channel-id>"),
        admin("bot-enable", ADMIN, "bot", List.of("bot", "enable"), 0, 0, ""),
        admin("bot-disable", ADMIN, "bot", List.of("bot", "disable"), 0, 0, ""),
        admin("bot-restart", ADMIN, "bot", List.of("bot", "restart"), 0, 0, ""),
        admin("bot-language", ADMIN, "bot", List.of("bot", "language"), 1, 1, LANGUAGES),
        admin("bot-guild", ADMIN, "bot", List.of("bot", "guild"), 1, 1, "<guild-id>"),
        admin("panel-enable", ADMIN, "panel", List.of("panel", "enable"), 0, 0, ""),
        admin("panel-disable", ADMIN, "panel", List.of("panel", "disable"), 0, 0, ""),
        admin("panel-channel", ADMIN, "panel", List.of("panel", "channel"), 1, 1, "<channel-id>"),
        admin("panel-send", ADMIN, "panel", List.of("panel", "send"), 0, 0, ""),
        admin("panel-refresh", ADMIN, "panel", List.of("panel", "refresh"), 0, 0, ""),
        admin("console-channel", ADMIN, "console", List.of("console", "channel"), 1, 1, "<channel-id>"),
        admin("console-enable", ADMIN, "console", List.of("console", "enable"), 0, 0, ""),
        admin("console-disable", ADMIN, "console", List.of("console", "disable"), 0, 0, ""),
        admin("commands-enable", ADMIN, "console", List.of("commands", "enable"), 0, 0, ""),
        admin("commands-disable", ADMIN, "console", List.of("commands", "disable"), 0, 0, ""),
        admin("administrator-on", ADMIN, "console", List.of("administrator", "on"), 0, 0, ""),
        admin("administrator-off", ADMIN, "console", List.of("administrator", "off"), 0, 0, ""),
        admin("role-list", ADMIN, "console", List.of("role", "list"), 0, 0, ""),
        admin("role-add", ADMIN, "console", List.of("role", "add"), 1, 1, "<role-id>"),
        admin("role-remove", ADMIN, "console", List.of("role", "remove"), 1, 1, "<role-id>"),
        admin("roles-status", "solvatia.admin.roles", "roles", List.of("roles", "status"), 0, 0, ""),
        admin("roles-sync", "solvatia.admin.roles", "roles", List.of("roles", "sync"), 0, 0, ""),
        admin("roles-sync-player", "solvatia.admin.roles", "roles", List.of("roles", "sync"), 1, 1, "<player>"),
        admin("roles-preview", "solvatia.admin.roles", "roles", List.of("roles", "preview"), 1, 1, "<player>"),
        admin("roles-cleanup", "solvatia.admin.roles", "roles", List.of("roles", "cleanup"), 0, 0, ""),
        admin("roles-cleanup-confirm", "solvatia.admin.roles", "roles", List.of("roles", "cleanup", "confirm"), 0, 0, ""),
        admin("giveaway-start", "solvatia.admin.giveaway", "giveaway", List.of("giveaway", "start"), 3, -1,
            "<duration> <winners> <prize...>"),
        admin("giveaway-draw", "solvatia.admin.giveaway", "giveaway", List.of("giveaway", "draw"), 1, 1, "<id>"),
        admin("giveaway-cancel", "solvatia.admin.giveaway", "giveaway", List.of("giveaway", "cancel"), 1, 1, "<id>"));

    /**
     * Player entries always have admin false and the topic "account". playerOnly is passed through
     * and is set on link, status, unlink and language.
     */
    private static Definition player(String key, List<String> words, int min, int max, boolean playerOnly, String usage) {
        return new Definition(key, LINK, words, min, max, false, playerOnly, "account", usage);
    }

    /**
     * Admin entries always have admin true and playerOnly false; topic is one of server, bot,
     * panel, console, roles or giveaway and groups them in help.
     */
    private static Definition admin(String key, String permission, String topic, List<String> words, int min, int max,
                                    String usage) {
        return new Definition(key, permission, words, min, max, true, false, topic, usage);
    }

    /** Whether count arguments fit. */
    public boolean accepts(int count) {
        // A negative max removes the upper bound. admin-unlink (2, -1) accepts 2 or 20 arguments
        // but rejects 1. help (0, 1) accepts 0 or 1 and rejects 2.
        return count >= min && (max < 0 || count <= max);
    }
}
