// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.*;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * An in-process server: plugin manager, command map, players, permissions, services and ban list.
 * The test verbs wait until the main thread has handled them: call them off the main thread.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private final Path folder;
    private final Logger logger = Logger.getLogger("StandIn");
    private final Scheduler scheduler = new Scheduler(this);
    private final Sender.Console console = new Sender.Console(this);
    final World world = new StandInWorld();
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final List<Object[]> services = new CopyOnWriteArrayList<>();
    private final Bans nameBans = new Bans();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private volatile boolean stopping;

    private StandInServer(Path folder) {
        this.folder = folder;
        BiConsumer<LogRecord, String> log4j;
        try {
            log4j = Log4j.bridge();
        } catch (LinkageError | RuntimeException absent) {
            log4j = (r, text) -> {};
        }
        var forward = log4j;
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                String text = format.formatMessage(r), line = "[" + r.getLevel() + "] " + text;
                logs.add(line);
                System.out.println(line);
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
                forward.accept(r, text);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Starts a server whose plugins live in folder/plugins/NAME. bStats is switched off there (no network). */
    public static StandInServer start(Path folder) throws Exception {
        Path bstats = folder.resolve("plugins/bStats/config.yml");
        if (!Files.exists(bstats)) {
            Files.createDirectories(bstats.getParent());
            Files.writeString(bstats, "# The stand-in server keeps bStats from sending data.\nenabled: false\n");
        }
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(null);
        Bukkit.setServer(server);
        server.await();
        return server;
    }

    /** Loads a plugin from its jar (plugin.yml and main class); the jar's classes come first. */
    public Plugin load(Path jar) throws Exception {
        return load(new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException absent) {
                        return super.loadClass(name, resolve);
                    }
                }
            }

            @Override
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        });
    }

    /** Loads and enables the classpath's plugin; the caller's type picks the cast. */
    @SuppressWarnings("unchecked")
    public <T extends Plugin> T enableClasspath() throws Exception {
        Plugin plugin = load(getClass().getClassLoader());
        enablePlugin(plugin);
        return (T) plugin;
    }

    private Plugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile d;
        try (InputStream in = Objects.requireNonNull(loader.getResource("plugin.yml"), "plugin.yml").openStream()) {
            d = new PluginDescriptionFile(in);
        }
        return add((JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance(), d);
    }

    private Plugin add(JavaPlugin plugin, PluginDescriptionFile d) throws Exception {
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class,
                Logger.class);
        init.setAccessible(true);
        init.invoke(plugin, this, d, folder.resolve("plugins").resolve(d.getName()).toFile(), pluginLogger(d.getName()));
        plugins.put(d.getName(), plugin);
        plugin.onLoad();
        return plugin;
    }

    /** A logger that prefixes "[Name] " and hands on to the server's. */
    private Logger pluginLogger(String name) {
        Logger log = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                r.setMessage("[" + name + "] " + r.getMessage());
                super.log(r);
            }
        };
        log.setParent(logger);
        return log;
    }

    /** Adds an enabled plugin that does nothing but exist under the name (e.g. "PlaceholderAPI"). */
    public Plugin addPlugin(String name) throws Exception {
        Plugin plugin = add(new Bare(), new PluginDescriptionFile(name, "1.0", Bare.class.getName()));
        enablePlugin(plugin);
        return plugin;
    }

    /** Pre-login (async), login (ban list, plugins may refuse: see kickMessage()), then join. */
    public StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        if (player.online) throw new IllegalStateException(name + " is already online");
        var pre = new AsyncPlayerPreLoginEvent(name, player.getUniqueId());
        CompletableFuture.runAsync(() -> callEvent(pre), scheduler.async).join();
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            player.kicked(pre.getKickMessage());
            return player;
        }
        runMain(() -> {
            var login = new PlayerLoginEvent(player);
            BanEntry<?> ban = nameBans.getBanEntry(name);
            if (ban != null) login.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                    "You are banned from this server!\nReason: " + ban.getReason());
            callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                player.kicked(login.getKickMessage());
                return;
            }
            player.online = true;
            player.joins++;
            online.add(player);
            var join = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
            callEvent(join);
            announce(join.getJoinMessage());
        });
        return player;
    }

    void quit(StandInPlayer player) {
        runMain(() -> {
            if (!player.online) return;
            var quit = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
            callEvent(quit);
            online.remove(player);
            player.online = false;
            player.lastPlayed = System.currentTimeMillis();
            announce(quit.getQuitMessage());
        });
    }

    /** The player dies: PlayerDeathEvent, then the death message goes to everyone online. */
    void die(StandInPlayer player, String message) {
        runMain(() -> {
            if (!player.online) throw new IllegalStateException(player.getName() + " is not online");
            var death = new PlayerDeathEvent(player, message);
            callEvent(death);
            announce(death.getDeathMessage());
        });
    }

    /** The player completes an advancement with this title that announces to chat. */
    void advance(StandInPlayer player, String title) {
        runMain(() -> {
            if (!player.online) throw new IllegalStateException(player.getName() + " is not online");
            callEvent(new PlayerAdvancementDoneEvent(player, () -> new Display(title, true)));
            announce(player.getName() + " has made the advancement [" + title + "]");
        });
    }

    private record Display(String getTitle, boolean shouldAnnounceChat) implements AdvancementDisplay {}

    private void announce(String message) {
        if (message == null || message.isBlank()) return;
        logger.info(ChatColor.stripColor(message));
        for (Player p : online) p.sendMessage(message);
    }

    /** A chat line: '/' lines go through PlayerCommandPreprocessEvent, others through AsyncPlayerChatEvent. */
    void chat(StandInPlayer player, String text) {
        if (!player.online) throw new IllegalStateException(player.getName() + " is not online");
        if (text.startsWith("/")) {
            runMain(() -> {
                var event = new PlayerCommandPreprocessEvent(player, text);
                callEvent(event);
                if (!event.isCancelled()) run(player, event.getMessage().substring(1));
            });
            return;
        }
        var event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(online));
        var done = CompletableFuture.runAsync(() -> {
            callEvent(event);
            if (event.isCancelled()) return;
            String line = String.format(event.getFormat(), player.getName(), event.getMessage());
            logger.info(ChatColor.stripColor(line));
            for (Player p : event.getRecipients()) p.sendMessage(line);
        }, scheduler.async);
        if (!isPrimaryThread()) done.join();
    }

    /** Runs a command line (leading '/' optional) as the console. */
    public void console(String commandLine) {
        runMain(() -> run(console, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine));
    }

    private void run(CommandSender sender, String line) {
        try {
            dispatchCommand(sender, line);
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            failure(ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    public StandInPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public Sender console() { return console; }
    /** Every line logged so far, e.g. "[WARNING] [SolvaTia] text". */
    public List<String> logs() { return List.copyOf(logs); }
    /** Exceptions thrown by event handlers, tasks, commands and enabling. */
    public List<Throwable> errors() { return List.copyOf(errors); }

    void failure(String message, Throwable ex) {
        errors.add(ex);
        logger.log(Level.SEVERE, message, ex);
    }

    /** Runs the action on the main thread and waits for it (directly when already there). */
    public void runMain(Runnable action) {
        call(Executors.callable(action));
    }

    public <T> T call(Callable<T> action) {
        try {
            return isPrimaryThread() ? action.call() : scheduler.main.submit(action).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            if (ex.getCause() instanceof Error e) throw e;
            throw new IllegalStateException(ex.getCause());
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Waits until the main-thread tasks queued so far have run. */
    public void await() {
        runMain(() -> {});
    }

    /** Waits (at most 10 s) until the condition, checked on the main thread, holds. */
    public void until(BooleanSupplier condition) {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !call(condition::getAsBoolean); )
            if (System.nanoTime() > end) throw new IllegalStateException("Condition not met within 10 seconds");
            else LockSupport.parkNanos(20_000_000);
    }

    /** Disables the plugins (last added first), then stops the threads. */
    public void stop() {
        stopping = true;
        List<Plugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        scheduler.main.shutdownNow();
        scheduler.async.shutdownNow();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    /** Paper's TPS, read reflectively by the plugin: the main thread's measured rate. */
    public double[] getTPS() {
        // Paper's getTPS gives averages over 1, 5 and 15 minutes. This stub puts the single rate
        // measured over the scheduler's last 20 ticks into all three slots, so a slow stretch
        // shows at once instead of being averaged away.
        double tps = scheduler.tps;
        return new double[]{tps, tps, tps};
    }

    /** The plugin.yml default of node (true, or op for an operator; absent means op), or null for an unknown node. */
    Boolean byDefault(String node, boolean op) {
        Map<String, Object> entry = permissions.get(node.toLowerCase(Locale.ROOT));
        if (entry == null) return null;
        String value = String.valueOf(entry.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
        return value.equals("true") || op && value.equals("op");
    }

    @Override public String getName() { return "StandIn"; }
    /**
     * These are fixed strings, unlike a real server, which reports the build it runs. A plugin
     * reading them always sees the same values.
     */
    @Override public String getVersion() { return "standin (MC: 1.20.4)"; }
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    /**
     * Online mode and the player limit are fixed here, where a real server reads them from its
     * configuration. Offline mode matches the name-derived UUIDs of StandInPlayer, and join never
     * checks the limit of 20.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    /** A player seen before, else a fresh never-played one. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == scheduler.thread; }
    @Override public boolean isStopping() { return stopping; }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) nameBans; }

    /** Main thread only. Sends "Unknown command" and returns false for an unknown label. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] parts = commandLine.split(" ");
        Command command = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // This line is logged for every sender but the console, also when a plugin calls
        // dispatchCommand itself. A real server writes it when a player types the command, not
        // inside dispatchCommand.
        if (sender != console) logger.info(sender.getName() + " issued server command: /" + commandLine);
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin plugin = getPlugin(name); return plugin != null && plugin.isEnabled(); }

    /** Registers the plugin.yml permissions and commands, then enables; a failing onEnable disables it again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        runMain(() -> {
            if (plugin.isEnabled()) return;
            PluginDescriptionFile d = plugin.getDescription();
            // A node already declared by an earlier plugin silently keeps its first entry. A real
            // server logs a warning when a permission is registered twice.
            d.getPermissionMap().forEach((node, entry) ->
                    permissions.putIfAbsent(node.toLowerCase(Locale.ROOT), entry == null ? Map.of() : entry));
            d.getCommands().forEach((name, entry) -> register(plugin, name, entry == null ? Map.of() : entry));
            logger.info("Enabling " + d.getFullName());
            try {
                enabled(plugin, true);
            } catch (Throwable ex) {
                failure("Error occurred while enabling " + d.getFullName(), ex);
                disablePlugin(plugin);
                return;
            }
            callEvent(new PluginEnableEvent(plugin));
        });
    }

    /** PluginDisableEvent, onDisable, then its tasks, services and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        runMain(() -> {
            if (!plugin.isEnabled()) return;
            logger.info("Disabling " + plugin.getDescription().getFullName());
            callEvent(new PluginDisableEvent(plugin));
            try {
                enabled(plugin, false);
            } catch (Throwable ex) {
                failure("Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
            }
            scheduler.cancelTasks(plugin);
            services.removeIf(r -> r[2] == plugin);
            HandlerList.unregisterAll(plugin);
        });
    }

    private static void enabled(Plugin plugin, boolean value) throws Throwable {
        Method set = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        set.setAccessible(true);
        try {
            set.invoke(plugin, value);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /** A label taken by an earlier plugin stays its; "plugin:label" always works. */
    private void register(Plugin plugin, String name, Map<String, Object> entry) {
        try {
            Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            make.setAccessible(true);
            PluginCommand command = make.newInstance(name, plugin);
            // Only usage, permission and aliases are read from the plugin.yml entry. Description
            // and permission-message, which a real server also applies to the command, stay unset.
            if (entry.get("usage") != null) command.setUsage(String.valueOf(entry.get("usage")));
            command.setPermission((String) entry.get("permission"));
            Object aliases = entry.getOrDefault("aliases", List.of());
            List<Object> labels = new ArrayList<>(aliases instanceof List<?> l ? l : List.of(aliases));
            labels.add(0, name);
            for (Object label : labels) {
                String key = String.valueOf(label).toLowerCase(Locale.ROOT);
                commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + key, command);
                commands.putIfAbsent(key, command);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** By priority; a sync event only on the main thread, an async one never there. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == isPrimaryThread()) throw new IllegalStateException(event.getEventName()
                + (event.isAsynchronous() ? " cannot be triggered asynchronously from primary server thread." : " may only be triggered synchronously."));
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable ex) {
                failure("Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getDescription().getFullName(),
                        ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        for (Class<?> c = event; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass())
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                ((HandlerList) m.invoke(null)).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
                return;
            } catch (NoSuchMethodException next) {
                // the list may be declared by the superclass
            } catch (ReflectiveOperationException ex) {
                throw new IllegalPluginAccessException(ex.toString());
            }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + event.getName());
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // A bare row of service, provider, plugin and priority is stored. Unlike Bukkit's services
        // manager, no ServiceRegisterEvent is fired, and disablePlugin drops the rows without a
        // ServiceUnregisterEvent.
        services.add(new Object[]{service, provider, plugin, priority});
    }

    @Override
    public <T> T load(Class<T> service) {
        return services.stream().filter(r -> r[0] == service).max(Comparator.comparing(r -> (ServicePriority) r[3]))
                .map(r -> service.cast(r[1])).orElse(null);
    }

    /** As on a real server, log lines also reach Log4j's root logger (quietly: its console appender is removed). */
    private static final class Log4j {
        static BiConsumer<LogRecord, String> bridge() {
            var context = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            var root = context.getConfiguration().getRootLogger();
            root.getAppenders().keySet().forEach(root::removeAppender);
            root.setLevel(org.apache.logging.log4j.Level.INFO);
            context.updateLoggers();
            var target = org.apache.logging.log4j.LogManager.getLogger("StandIn");
            return (r, text) -> target.log(r.getLevel().intValue() >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                    : r.getLevel().intValue() >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                    : org.apache.logging.log4j.Level.INFO, text, r.getThrown());
        }
    }

    private static final class Bare extends JavaPlugin {
    }

    /**
     * Only two game rules exist, both fixed at true and never changeable. Any other rule gives
     * null from getGameRuleValue, where a real world returns its value.
     */
    private static final class StandInWorld implements World {
        private final Map<GameRule<?>, Object> rules = Map.of(GameRule.ANNOUNCE_ADVANCEMENTS, true, GameRule.SHOW_DEATH_MESSAGES, true);

        @Override public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(rules.get(rule)); }
    }

    /** Entries by lower-case target; an expired entry counts as absent. */
    private static final class Bans implements BanList<Object> {
        private final Map<String, BanEntry<Object>> entries = new ConcurrentHashMap<>();

        private record Entry(String getReason, String getSource, Date getExpiration) implements BanEntry<Object> {}

        @Override
        public BanEntry<Object> addBan(String target, String reason, Date expires, String source) {
            var entry = new Entry(reason == null ? "Banned by an operator." : reason, source == null ? "(Unknown)" : source, expires);
            entries.put(target.toLowerCase(Locale.ROOT), entry);
            return entry;
        }

        @Override
        public BanEntry<Object> getBanEntry(String target) {
            BanEntry<Object> entry = entries.get(target.toLowerCase(Locale.ROOT));
            return entry == null || entry.getExpiration() != null && entry.getExpiration().before(new Date()) ? null : entry;
        }

        @Override public boolean isBanned(String target) { return getBanEntry(target) != null; }
        @Override public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
    }
}
