/*
 * Looks up a player's display rank through reflection, so the plugin runs without LuckPerms or
 * Vault on the classpath. rank() tries the LuckPerms meta prefix, then its primary group unless it
 * is "default", then Vault's chat prefix and group, and returns "" when none apply or anything
 * fails. call() is the shared reflective invoker, also used for Paper chat events. It picks a
 * public method by name and argument compatibility and caches it by receiver class and argument
 * classes.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Ranks {
    private final SolvaTia plugin;
    /**
     * Keeps the rank lookup error to one log line per instance.
     */
    private boolean warned;

    /**
     * Cache key made of the receiver class, the method name and the runtime argument classes, with
     * null standing for a null argument.
     */
    private record Lookup(Class<?> owner, String name, List<Class<?>> args) {}

    /**
     * Static, so it is shared by every instance. Once it holds 512 entries new methods are still
     * found but no longer cached.
     */
    private static final Map<Lookup, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Classes resolved through each owning plugin's class loader, keyed by loader and then by
     * class name.
     */
    private final Map<ClassLoader, Map<String, Class<?>>> types = new ConcurrentHashMap<>();

    private Class<?> type(String name, ClassLoader loader) throws ClassNotFoundException {
        var known = types.computeIfAbsent(loader, ignored -> new ConcurrentHashMap<>());
        var type = known.get(name);
        if (type == null) {
            type = Class.forName(name, true, loader);
            // Once more than 8 loaders are tracked the whole outer map is dropped, bounding growth
            // when new loaders keep appearing.
            if (types.size() > 8) types.clear();
            known.put(name, type);
        }
        return type;
    }

    public Ranks(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public String rank(Player player) {
        try {
            Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
            if (lp != null && lp.isEnabled()) {
                var api = type("net.luckperms.api.LuckPerms", lp.getClass().getClassLoader());
                var provider = service(api);
                if (provider != null) {
                    var manager = call(provider, "getUserManager");
                    // A null user skips to the Vault lookup.
                    var user = call(manager, "getUser", player.getUniqueId());
                    if (user != null) {
                        var contexts = call(provider, "getContextManager");
                        // Query options for the player's current contexts are passed so the cached
                        // metadata matches where the player is.
                        var query = call(contexts, "getQueryOptions", player);
                        var cached = call(user, "getCachedData");
                        var meta = call(cached, "getMetaData", query);
                        var prefix = clean(call(meta, "getPrefix"));
                        if (!prefix.isEmpty()) return prefix;
                        var group = clean(call(user, "getPrimaryGroup"));
                        // A default LuckPerms group falls through to Vault
                        if (!group.equalsIgnoreCase("default")) return group;
                    }
                }
            }
            Plugin vault = plugin.getServer().getPluginManager().getPlugin("Vault");
            if (vault == null || !vault.isEnabled()) return "";
            var api = type("net.milkbowl.vault.chat.Chat", vault.getClass().getClassLoader());
            var provider = service(api);
            if (provider == null) return "";
            // Vault methods are resolved on the API type itself rather than through call().
            var prefix = clean(api.getMethod("getPlayerPrefix", Player.class).invoke(provider, player));
            if (!prefix.isEmpty()) return prefix;
            var group = clean(api.getMethod("getPrimaryGroup", Player.class).invoke(provider, player));
            return group.equalsIgnoreCase("default") ? "" : group;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            if (!warned) {
                warned = true;
                plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-chat-ranks", Map.of()));
            }
            return "";
        }
    }

    private Object service(Class<?> type) {
        return plugin.getServer().getServicesManager().load(type);
    }

    /**
     * A null argument matches any parameter type. A cache hit invokes directly; otherwise the
     * first public method in getMethods order with a matching name, count and argument types is
     * used. NoSuchMethodException is thrown when none fits.
     */
    public static Object call(Object owner, String name, Object... args) throws ReflectiveOperationException {
        var types = new ArrayList<Class<?>>(args.length);
        for (var arg : args) types.add(arg == null ? null : arg.getClass());
        var key = new Lookup(owner.getClass(), name, types);
        var cached = METHODS.get(key);
        if (cached != null) return cached.invoke(owner, args);
        for (var method : owner.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            boolean accepts = true;
            var parameters = method.getParameterTypes();
            for (int i = 0; i < args.length; i++)
                if (args[i] != null && !parameters[i].isInstance(args[i])) accepts = false;
            if (accepts) {
                // Public methods declared on a non-public class may be refused; trySetAccessible
                // is attempted, and if it fails, invoke raises the access error.
                if (!method.canAccess(owner)) method.trySetAccessible();
                if (METHODS.size() < 512) METHODS.put(key, method);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Non-string results such as null become "", and strings are cleaned and capped at 64 code
     * points.
     */
    private static String clean(Object value) {
        return ChatText.plain(value instanceof String s ? s : "", 64);
    }
}
