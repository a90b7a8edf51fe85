// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import standin.discord.Discord;

/**
 * Starts the stand-in server with the built plugin jar (args[0]) in ./run (or -Dstandin.dir) and reads
 * standard input: a console command per line, join/chat/cmd/die/advance/quit/op/grant NAME ..., a Discord verb, or stop.
 * The Discord stand-in starts first; the gateway's host must resolve locally from the JVM's start, so without
 * -Djdk.net.hosts.file the example runs itself again in a JVM that has it.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(System.getProperty("standin.dir", "run"));
        if (System.getProperty("jdk.net.hosts.file") == null) {
            String path = Example.class.getClassLoader() instanceof URLClassLoader loader
                    ? Arrays.stream(loader.getURLs()).map(u -> Path.of(java.net.URI.create(u.toString())).toString())
                    .collect(Collectors.joining(java.io.File.pathSeparator)) : System.getProperty("java.class.path");
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=" + Path.of("stubs/standin/discord/hosts").toAbsolutePath(), "-Dstandin.dir=" + folder, "-cp", path, Example.class.getName()));
            if (System.getProperty("standin.tick-ms") != null) command.add(1, "-Dstandin.tick-ms=" + System.getProperty("standin.tick-ms"));
            command.addAll(List.of(args));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        Discord discord = Discord.start(folder, System.out::println);
        System.out.println("Discord stand-in: " + discord.ids());
        StandInServer server = StandInServer.start(folder);
        HostPlugins.load(server);
        server.enablePlugin(server.load(Path.of(args[0])));
        System.out.println("Ready. Verbs: join NAME | chat NAME TEXT | cmd NAME COMMAND | die NAME TEXT | advance NAME TITLE | quit NAME | op NAME | "
                + "grant NAME PERMISSION | stop; Discord: slash, press, modal, say, member, role, boost, ban, unban (see README); "
                + "any other line is a console command.");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].isEmpty() || discord.verb(line)) continue;
            try {
                StandInPlayer player = w.length > 1 ? server.player(w[1]) : null;
                boolean verb = w[0].matches("join|chat|cmd|die|advance|quit|op|grant") && w.length > 1;
                if (verb && !w[0].equals("join") && player == null) System.out.println("No player " + w[1] + " has joined.");
                else if (w[0].matches("lp|papi")) System.out.println(HostPlugins.verb(server, line.trim()));
                else if (!verb) server.console(line.trim());
                else switch (w[0]) {
                    case "join" -> server.join(w[1]);
                    case "chat" -> player.chat(w.length > 2 ? w[2] : "");
                    case "cmd" -> player.perform(w.length > 2 ? w[2] : "");
                    case "die" -> server.die(player, w.length > 2 ? w[2] : "");
                    case "advance" -> server.advance(player, w.length > 2 ? w[2] : "");
                    case "quit" -> player.quit();
                    case "op" -> player.setOp(true);
                    default -> player.grant(w.length > 2 ? w[2] : "", true);
                }
            } catch (RuntimeException failure) {
                System.out.println("Failed: " + failure);
            }
        }
        server.stop();
        discord.close();
        System.exit(0);
    }
}
