// Stand-in helper for the example, written for this project: the other plug-ins a server owner would add.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

/** Loads the LuckPerms and PlaceholderAPI stand-ins before SolvaTia (its softdepends) and runs their verbs. */
final class HostPlugins {
    private static LuckPermsStandIn luckPerms;

    static void load(StandInServer server) throws Exception {
        luckPerms = LuckPermsStandIn.install(server);
        server.addPlugin("PlaceholderAPI");
        System.out.println("LuckPerms and PlaceholderAPI stand-ins loaded. Verbs: lp creategroup GROUP | "
                + "lp group GROUP meta setprefix TEXT | lp NAME parent add|remove GROUP | papi NAME TEXT");
    }

    /** lp ... (LuckPermsStandIn.command) or papi NAME TEXT: TEXT with the player's placeholders expanded. */
    static String verb(StandInServer server, String line) {
        if (line.startsWith("lp ")) return luckPerms.command(server, line);
        String[] w = line.split(" ", 3);
        StandInPlayer player = w.length == 3 ? server.player(w[1]) : null;
        return player == null ? "Usage: papi NAME TEXT (NAME has joined)" : PlaceholderAPI.setPlaceholders(player, w[2]);
    }
}
