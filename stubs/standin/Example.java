// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts the stand-in server with the built plugin jar (args[0]) in ./run (or -Dstandin.dir) and reads
 * standard input: a console command per line, or join/chat/cmd/quit/op/grant NAME ..., or stop.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Path.of(System.getProperty("standin.dir", "run")));
        HostPlugins.load(server);
        server.enablePlugin(server.load(Path.of(args[0])));
        System.out.println("Ready. Verbs: join NAME | chat NAME TEXT | cmd NAME COMMAND | quit NAME | op NAME | "
                + "grant NAME PERMISSION | stop; any other line is a console command.");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].isEmpty()) continue;
            try {
                StandInPlayer player = w.length > 1 ? server.player(w[1]) : null;
                boolean verb = w[0].matches("join|chat|cmd|quit|op|grant") && w.length > 1;
                if (verb && !w[0].equals("join") && player == null) System.out.println("No player " + w[1] + " has joined.");
                else if (w[0].matches("lp|papi")) System.out.println(HostPlugins.verb(server, line.trim()));
                else if (!verb) server.console(line.trim());
                else switch (w[0]) {
                    case "join" -> server.join(w[1]);
                    case "chat" -> player.chat(w.length > 2 ? w[2] : "");
                    case "cmd" -> player.perform(w.length > 2 ? w[2] : "");
                    case "quit" -> player.quit();
                    case "op" -> player.setOp(true);
                    default -> player.grant(w.length > 2 ? w[2] : "", true);
                }
            } catch (RuntimeException failure) {
                System.out.println("Failed: " + failure);
            }
        }
        server.stop();
        System.exit(0);
    }
}
