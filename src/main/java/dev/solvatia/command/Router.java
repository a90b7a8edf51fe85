package dev.solvatia.command;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Turns localized sub-command words into Definitions. /solvatia takes the player words and the
 * admin words after "admin"; /dyda (adminShortcut) takes the admin words directly; /dylink
 * (linkShortcut) is link. The router keeps no per-player state, so as a Listener it has no
 * handlers of its own.
 */
public final class Router implements TabExecutor, Listener {
    /** Help pages, in order; each name is also a Words key. */
    private static final List<String> TOPICS = List.of("account", "server", "bot", "panel", "console", "roles", "giveaway");

    /** A definition reached by typing path (Words keys); only listed routes are completed. */
    private record Route(Definition definition, List<String> path, boolean listed) {}

    private final SolvaTia plugin;
    private final boolean linkShortcut;
    private final boolean adminShortcut;
    private final List<Route> routes = new ArrayList<>();

    public Router(SolvaTia plugin, boolean linkShortcut) {
        this(plugin, linkShortcut, false);
    }

    public Router(SolvaTia plugin, boolean linkShortcut, boolean adminShortcut) {
        this.plugin = plugin;
        this.linkShortcut = linkShortcut;
        this.adminShortcut = adminShortcut;
        Definition help = definition("help");
        if (linkShortcut) {
            routes.add(new Route(definition("link"), List.of(), true));
            return;
        }
        // A bare command (and a bare admin word) shows help; an unknown word becomes a help topic
        // that does not exist, which shows the usage.
        routes.add(new Route(help, List.of(), false));
        if (!adminShortcut) routes.add(new Route(help, List.of("admin"), false));
        if (!adminShortcut) routes.add(new Route(help, List.of("admin", "help"), false));
        for (Definition d : Definition.ALL) {
            if (d.admin()) {
                List<String> path = new ArrayList<>(d.words());
                if (!adminShortcut) path.add(0, "admin");
                routes.add(new Route(d, List.copyOf(path), true));
            } else if (!adminShortcut || d == help) routes.add(new Route(d, d.words(), true));
        }
    }

    private static Definition definition(String key) {
        return Definition.ALL.stream().filter((d) -> d.key().equals(key)).findFirst().orElseThrow();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.ready()) {
            plugin.message(sender, "busy", Map.of());
            return true;
        }
        // The longest fully typed path wins; among equal paths, the one whose arity fits. Every
        // router has a route with an empty path, so there always is one.
        Route best = null;
        for (Route route : routes) {
            int size = route.path().size();
            if (size > args.length || !typed(route.path(), args, size)) continue;
            if (best == null || size > best.path().size() || size == best.path().size()
                && !best.definition().accepts(args.length - size) && route.definition().accepts(args.length - size))
                best = route;
        }
        Definition d = best.definition();
        String[] rest = Arrays.copyOfRange(args, best.path().size(), args.length);
        if (!sender.hasPermission(d.permission())) plugin.message(sender, "no-permission", Map.of());
        else if (d.playerOnly() && !(sender instanceof Player)) plugin.message(sender, "player-only", Map.of());
        else if (!d.accepts(rest.length))
            plugin.message(sender, "usage-command", Map.of("usage", line(plugin.language(sender), label, d)));
        else switch (d.key()) {
            case "help" -> help(sender, label, rest.length == 0 ? null : rest[0], adminShortcut || best.path().contains("admin"));
            case "confirm" -> plugin.confirm(sender, rest[0]);
            case "cancel" -> plugin.cancel(sender);
            default -> plugin.execute(sender, d, rest);
        }
        return true;
    }

    /** Whether the first count arguments spell the first count words of path. */
    private static boolean typed(List<String> path, String[] args, int count) {
        for (int i = 0; i < count && i < path.size(); i++)
            if (!Words.canonical(args[i]).equals(path.get(i))) return false;
        return true;
    }

    /** The full command line of d in lang, e.g. "/solvatia yönetim roller önizle <player>". */
    private String line(String lang, String label, Definition d) {
        StringBuilder line = new StringBuilder("/");
        if (linkShortcut) line.append(label);
        else {
            if (!d.admin()) line.append(adminShortcut ? "solvatia" : label);
            else line.append(adminShortcut ? label : label + " " + Words.display("admin", lang));
            for (String word : d.words()) line.append(' ').append(Words.display(word, lang));
        }
        if (!d.usage().isEmpty()) line.append(' ').append(d.usage());
        return line.toString();
    }

    /**
     * One page per topic the sender may use: the header, the topic title and one line per
     * permitted command. page is a number or a topic word; admin pages start at the first admin
     * topic.
     */
    private void help(CommandSender sender, String label, String page, boolean admin) {
        String lang = plugin.language(sender);
        List<String> topics = TOPICS.stream()
            .filter((t) -> Definition.ALL.stream().anyMatch((d) -> d.topic().equals(t) && sender.hasPermission(d.permission())))
            .toList();
        int first = admin && topics.size() > 1 && topics.get(0).equals("account") ? 1 : 0;
        int index = page == null ? first
            : page.matches("[0-9]{1,3}") ? Integer.parseInt(page) - 1
            : topics.indexOf(Words.canonical(page));
        if (index < 0 || index >= topics.size()) {
            plugin.message(sender, "usage", Map.of());
            return;
        }
        String topic = topics.get(index);
        String helpCommand = "/" + label + (adminShortcut || !admin ? "" : " " + Words.display("admin", lang))
            + " " + Words.display("help", lang);
        plugin.helpHeader(sender);
        plugin.message(sender, "help-topic-" + topic, Map.of());
        for (Definition d : Definition.ALL)
            if (d.topic().equals(topic) && sender.hasPermission(d.permission()))
                plugin.message(sender, "help-" + d.key(), Map.of("command", line(lang, label, d)));
        if (topics.size() < 2) return;
        if (index == first)
            plugin.message(sender, "help-admin-topics", Map.of("command", helpCommand, "topics",
                String.join(", ", topics.stream().map((t) -> Words.display(t, lang)).toList())));
        plugin.message(sender, "help-page", Map.of("command", helpCommand, "page", Integer.toString(index + 1),
            "pages", Integer.toString(topics.size())));
    }

    /** Completes the next word in the sender's language (English when only that matches), filtered by permission. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!plugin.ready() || args.length == 0) return List.of();
        String lang = plugin.language(sender);
        int at = args.length - 1;
        String typed = Words.plain(args[at]);
        Set<String> out = new LinkedHashSet<>();
        for (Route route : routes) {
            Definition d = route.definition();
            List<String> path = route.path();
            if (!route.listed() || !sender.hasPermission(d.permission()) || !typed(path, args, at)) continue;
            if (at < path.size()) {
                String word = Words.display(path.get(at), lang);
                String english = Words.display(path.get(at), "en");
                if (Words.plain(word).startsWith(typed)) out.add(word);
                else if (Words.plain(english).startsWith(typed)) out.add(english);
            } else if (at == path.size() && !path.isEmpty()) {
                if (d.usage().equals(Definition.LANGUAGES))
                    Messages.CHOICES.stream().sorted().filter((c) -> c.startsWith(typed)).forEach(out::add);
                else if (d.usage().equals("<player>"))
                    for (Player p : plugin.getServer().getOnlinePlayers())
                        if (Words.plain(p.getName()).startsWith(typed)) out.add(p.getName());
            }
        }
        return new ArrayList<>(out);
    }
}
