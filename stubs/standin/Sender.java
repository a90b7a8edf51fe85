// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/** A command sender of the stand-in server: permissions, and the messages it received (colour codes stripped). */
public abstract class Sender implements CommandSender {
    final StandInServer server;
    private final String name;
    private final List<String> received = new ArrayList<>();
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private volatile boolean op;

    Sender(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    /** The tag printed before each message, e.g. "to Steve". */
    abstract String tag();

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        String plain = ChatColor.stripColor(message);
        synchronized (received) {
            received.add(plain);
        }
        System.out.println("[" + tag() + "] " + plain);
    }

    /** Everything this sender was sent so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    @Override public String getName() { return name; }
    @Override public void setOp(boolean value) { op = value; }

    /** Sets (or with null removes) a permission granted to this sender. */
    public void grant(String node, Boolean value) {
        if (value == null) grants.remove(node.toLowerCase(Locale.ROOT));
        else grants.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = grants.getOrDefault(node.toLowerCase(Locale.ROOT), server.byDefault(node, op));
        return value != null ? value : op;
    }

    static final class Console extends Sender implements ConsoleCommandSender {
        Console(StandInServer server) {
            super(server, "CONSOLE", true);
        }

        @Override String tag() { return "console"; }
    }
}
