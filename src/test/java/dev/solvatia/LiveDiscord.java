package dev.solvatia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import standin.LuckPermsStandIn;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.discord.Discord;

/** SolvaTia in the stand-in server with its bot connected to the Discord stand-in, as the README's start joins them. */
public final class LiveDiscord implements AutoCloseable {
    public static final String GUILD = "1300000000000000001", ADMIN = "1300000000000000004", STAFF = "1300000000000000005",
            VIP = "1300000000000000006", PANEL = "1300000000000000008", CHAT = "1300000000000000009",
            CONSOLE = "1300000000000000010", STAFF_CHANNEL = "1300000000000000011", TICKETS = "1300000000000000012",
            ALERTS = "1300000000000000013", STATUS = "1300000000000000014", GIVEAWAYS = "1300000000000000015",
            LOGS = "1300000000000000016";
    public final Discord discord;
    public final StandInServer server;
    public final SolvaTia plugin;
    /** The LuckPerms stand-in (its verbs: luckPerms.command(server, "lp ...")), null without hosts. */
    public LuckPermsStandIn luckPerms;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int seen;

    /** bot.yml gets the connection settings and then botYml; config.yml is written when configYml is not empty. */
    public LiveDiscord(Path folder, String botYml, String configYml) throws Exception { this(folder, botYml, configYml, false); }

    /** With hosts, the LuckPerms and PlaceholderAPI stand-ins load before SolvaTia, as in the example. */
    public LiveDiscord(Path folder, String botYml, String configYml, boolean hosts) throws Exception {
        discord = Discord.start(Path.of("target"), lines::add);
        Path data = Files.createDirectories(folder.resolve("plugins/SolvaTia"));
        Files.writeString(data.resolve("bot.yml"), "enabled: true\ntoken: test-token\nguild-id: \"" + GUILD + "\"\n" + botYml);
        if (!configYml.isEmpty()) Files.writeString(data.resolve("config.yml"), configYml);
        server = StandInServer.start(folder);
        if (hosts) { luckPerms = LuckPermsStandIn.install(server); server.addPlugin("PlaceholderAPI"); }
        plugin = server.enableClasspath();
        server.until(() -> plugin.bot() != null && plugin.bot().usable());
    }

    /** Runs a Discord verb (see the README) as a Discord user. */
    public void verb(String line) { discord.verb(line); }

    /** Waits (at most 10 s) for the stand-in to print, after the line the last await returned, a line holding every fragment. */
    public String await(String... fragments) {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; LockSupport.parkNanos(20_000_000))
            for (int i = seen; i < lines.size(); i++)
                if (List.of(fragments).stream().allMatch(lines.get(i)::contains)) { seen = i + 1; return lines.get(i); }
        throw new AssertionError("The Discord stand-in printed no line with " + List.of(fragments) + ":\n" + String.join("\n", lines));
    }

    /** The player joins (if not online) and links through /link and its form as the Discord member, who joins the guild. */
    public void link(String player, String member) {
        StandInPlayer p = server.player(player) == null ? server.join(player) : server.player(player);
        p.perform("solvatia link");
        server.until(() -> p.received().stream().anyMatch(m -> m.contains("link code is ")));
        String said = p.received().stream().filter(m -> m.contains("link code is ")).reduce((a, b) -> b).orElseThrow();
        verb("member add " + member);
        verb("slash " + member + " #general link");
        await("opened form", member);
        verb("modal " + member + " code=" + said.replaceAll(".*link code is (\\w+).*", "$1"));
        await("now linked");
    }

    /** Everything the stand-in printed so far. */
    public List<String> lines() { return List.copyOf(lines); }

    @Override public void close() throws Exception {
        server.stop();
        discord.close();
    }
}
