/*
 * Runs a Bukkit plugin that links Minecraft players to Discord accounts and wires every feature
 * service around that link. onEnable registers commands and listeners at once, then queues the
 * blocking startup (configuration, database files under data/, bot, role and group sync) on a
 * single-thread io executor, hopping to the main thread through mainValue for Bukkit-bound steps.
 * Join and quit handlers keep the sessions map and the onlineLinks cache, which the store's
 * account listener also updates. Commands reach execute, which hands them to community or role
 * handlers or runs them on io through submit, with permission checks done on the main thread.
 * onDisable stops producers, drains io for up to five seconds, then closes the stores.
 */
package dev.solvatia;

import dev.solvatia.alerts.Alerts;
import dev.solvatia.api.SolvaTiaAPI;
import dev.solvatia.api.event.AccountLinkEvent;
import dev.solvatia.api.event.AccountUnlinkEvent;
import dev.solvatia.boost.BoostBridge;
import dev.solvatia.boost.BoostStore;
import dev.solvatia.boost.BukkitBoostHost;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatEvents;
import dev.solvatia.chat.ShutdownNotice;
import dev.solvatia.command.Definition;
import dev.solvatia.command.Router;
import dev.solvatia.command.Words;
import dev.solvatia.community.CommunityCommands;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.console.Audit;
import dev.solvatia.console.ConsoleBridge;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.discord.StatusCard;
import dev.solvatia.giveaway.GiveawayService;
import dev.solvatia.hook.PlaceholderHook;
import dev.solvatia.hook.PluginLogs;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.language.Messages;
import dev.solvatia.linking.Linking;
import dev.solvatia.moderation.AccountSync;
import dev.solvatia.moderation.CheatCheck;
import dev.solvatia.moderation.JoinGate;
import dev.solvatia.moderation.Reports;
import dev.solvatia.reward.BukkitLinkRewardHost;
import dev.solvatia.reward.LinkRewardService;
import dev.solvatia.reward.LinkRewardStore;
import dev.solvatia.roles.DiscordGroups;
import dev.solvatia.roles.GroupProvider;
import dev.solvatia.roles.JdaRoleTransport;
import dev.solvatia.roles.LuckPermsGroups;
import dev.solvatia.roles.LuckPermsWriter;
import dev.solvatia.roles.RoleCommands;
import dev.solvatia.roles.RoleEngine;
import dev.solvatia.storage.FeatureStore;
import dev.solvatia.storage.Store;
import dev.solvatia.support.Tickets;
import dev.solvatia.update.UpdateChecker;
import dev.solvatia.util.Colors;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point. Owns lifecycle, Bukkit event registration and service wiring. */
public final class SolvaTia extends JavaPlugin implements Listener {
    /**
     * One UTC clock shared with Linking, Audit, RoleEngine, DiscordGroups, BoostBridge and
     * LinkRewardService, so their timestamps come from the same source.
     */
    private final Clock clock = Clock.systemUTC();
    /**
     * Created on first use by scheduling(); volatile so a Tasks built on one thread is visible to
     * the others that schedule through it.
     */
    private volatile Tasks tasks;

    /** Lazily created scheduler. */
    public Tasks tasks() {
        // Delegates to scheduling(), so callers never see a null scheduler.
        return scheduling();
    }

    /**
     * Reads the field once into a local so the null check and the returned value refer to the same
     * instance, and builds a Tasks bound to this plugin only when none exists yet.
     */
    private Tasks scheduling() {
        Tasks current = tasks;
        if (current == null) tasks = current = new Tasks(this);
        return current;
    }

    /**
     * Created synchronously in onEnable, registered both as the /cheatcheck executor and as a
     * listener, and closed first in onDisable.
     */
    private CheatCheck cheatCheck;

    public CheatCheck cheatCheck() {
        return cheatCheck;
    }
    /**
     * Executor and tab completer for /report, created in onEnable.
     */
    private Reports reports;
    /**
     * Registered as a listener in onEnable; notifyLinked tells it about each new link.
     */
    private AccountSync accountSync;

    /**
     * Shared single-threaded, bounded queue for blocking work. Tasks run in submission order.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256),
            PluginThreads.factory("SolvaTia-io"),
            new ThreadPoolExecutor.AbortPolicy());

    /** Player language preferences, loaded from the store during startup. */
    private final Map<UUID, String> preferences = new ConcurrentHashMap<>();

    /** Players online right now, keyed to a per-session id. */
    private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();

    /**
     * Constructed at the start of onEnable but loaded only later on the io thread; message()
     * treats a null active snapshot as "not loaded yet" and answers with a fixed initializing
     * text.
     */
    private Configuration configuration;
    /**
     * Assigned on the io thread during startup and read on the main thread by join, which uses
     * null to mean the startup task has not opened the database yet.
     */
    private volatile Store store;
    /**
     * Built during startup; its cleanup runs from the periodic timer and it is invalidated after
     * every reload or setting change.
     */
    private Linking linking;
    /**
     * Receives audit records for accepted admin unlinks and for console and role policy changes.
     */
    private Audit audit;
    /**
     * Built during startup but started last, after every service it may call has been constructed.
     */
    private Bot bot;
    private ConsoleBridge console;
    private UpdateChecker updates;
    private ChatBridge chat;
    private ChatEvents chatEvents;

    /**
     * Language for console diagnostics, detected from the data folder during startup. Read on
     * arbitrary threads.
     */
    private volatile String initializationLanguage = "en";

    /**
     * Set on the main thread at the end of startup; gates the periodic cleanup timer and the late
     * provider hooks, and ready() also requires closing to be false.
     */
    private volatile boolean ready;
    /**
     * Set in onDisable; from then on submit rejects work, queued io tasks finish with
     * TimeoutException, onMain drops actions and message() and failed() send nothing.
     */
    private volatile boolean closing;
    /**
     * Set when the startup future fails; message() then renders "startup-failed" in place of any
     * requested key.
     */
    private volatile boolean initializationFailed;
    /**
     * Incremented only from onEnable and the join handler, so each join receives a fresh id; a
     * link code issued in an earlier session stops matching once the player rejoins.
     */
    private long sessionCounter;
    /**
     * Built during startup with a settings supplier, so it reads the active configuration each
     * time rather than a copy.
     */
    private RoleEngine roles;
    /**
     * Handles every command whose key starts with "roles-".
     */
    private RoleCommands roleCommands;

    /**
     * Stays null when the boost database or bridge cannot be created; every caller null-checks it.
     */
    private BoostBridge boosts;

    /**
     * Closed only after the io executor has drained, alongside the other stores.
     */
    private BoostStore boostStore;

    /**
     * Seeded from the main store's existing links when created during startup.
     */
    private LinkRewardStore rewardStore;

    /**
     * Stays null if the reward database cannot be opened or seeded; notifyLinked and onDisable
     * skip it then.
     */
    private LinkRewardService linkRewards;

    /**
     * Checked first in execute; while null, its command keys fall through to the built-in switch.
     */
    private CommunityCommands communityCommands;

    /**
     * Stays null if GiveawayService construction throws during startup.
     */
    private GiveawayService giveaways;

    /**
     * Created in onEnable before any service, so warn() can forward from the first startup failure
     * onward.
     */
    private AdminWarnings adminWarnings;

    /** bStats plugin id. */
    public static final int BSTATS_ID = 34918;

    /**
     * Links of currently online players, populated and cleared alongside {@code sessions} so
     * lookups need no database query. In-memory only — never persisted.
     */
    private final Map<UUID, Store.Link> onlineLinks = new ConcurrentHashMap<>();

    /** Shared feature database used by tickets and Discord groups. */
    private FeatureStore featureStore;

    /**
     * Opened on the main thread in onEnable against the shared feature store, and registered as
     * the /ticket executor and as a listener.
     */
    private Tickets tickets;

    /**
     * Refreshed on the main thread at the end of startup and after each settings change.
     */
    private Alerts alerts;

    /** Grants LuckPerms groups from the roles of linked Discord members. */
    private volatile DiscordGroups discordGroups;

    /**
     * Marked offline in onDisable only when a configuration was loaded.
     */
    private StatusCard statusCard;

    /** Mirrors plugin logs into the configured log channel. */
    private PluginLogs pluginLogs;
    /**
     * Non-null only while a hook is registered; placeholders() adds or drops it, and a
     * PlaceholderAPI disable clears it.
     */
    private PlaceholderHook placeholders;
    /**
     * Created at most once by startMetrics and shut down in onDisable.
     */
    private Metrics metrics;

    /** Missing translations already reported, so each one is logged only once. */
    private final Set<String> warnedTranslations = ConcurrentHashMap.newKeySet();

    public CheatCheck cheatCheckInstance() {
        return cheatCheck;
    }

    public AccountSync accountSync() {
        return accountSync;
    }

    /**
     * Returns "en" until the startup task detects the language from the data folder; volatile so
     * console diagnostics on any thread see the detected value.
     */
    public String diagnosticLanguage() {
        return initializationLanguage;
    }

    public Tickets tickets() {
        return tickets;
    }

    public DiscordGroups discordGroups() {
        return discordGroups;
    }

    /** Logs only previously unseen fallback translations. */
    private void translationWarnings() {
        // messages().missing() is filtered through warnedTranslations.add, which returns false for
        // keys seen before, so only new fallbacks are counted; e.g. missing {a, b} first logs 2,
        // and a later reload missing {a, b, c} logs 1.
        long count = messages().missing().stream()
            .filter(warnedTranslations::add)
            .count();
        // Nothing is logged when every missing translation was already reported.
        if (count > 0)
            getLogger()
                .warning(ConsoleDiagnostics.text(this, "error-translations-fallback",
                    Map.of("count", Long.toString(count))));
    }

    @Override
    public void onEnable() {
        // Only records the data folder; loading happens on the io thread because it reads files.
        configuration = new Configuration(getDataFolder().toPath());

        // Commands are registered before any blocking startup work.
        Router root = new Router(this, false);
        // requireNonNull makes enable fail fast when a command is not declared in the plugin
        // descriptor, instead of failing later on a null.
        Objects.requireNonNull(getCommand("solvatia")).setExecutor(root);
        Objects.requireNonNull(getCommand("solvatia")).setTabCompleter(root);
        // /dyda gets its own Router instance, built with an extra constructor flag.
        Router adminShortcut = new Router(this, false, true);
        Objects.requireNonNull(getCommand("dyda")).setExecutor(adminShortcut);
        Objects.requireNonNull(getCommand("dyda")).setTabCompleter(adminShortcut);
        adminWarnings = new AdminWarnings(this);
        // Only the root router is registered for events; the /dyda and /dylink routers only
        // execute and complete commands.
        getServer().getPluginManager().registerEvents(root, this);

        // /dylink is routed through a third Router built with its first flag set.
        Router shortcut = new Router(this, true);
        Objects.requireNonNull(getCommand("dylink")).setExecutor(shortcut);
        Objects.requireNonNull(getCommand("dylink")).setTabCompleter(shortcut);
        // getPluginCommand reports which plugin owns /discord; when it is not this one, operators
        // are pointed to the namespaced form.
        PluginCommand discord = getServer().getPluginCommand("discord");
        if (discord != null && discord.getPlugin() != this)
            getLogger()
                .warning("/discord is owned by another plugin. Use /solvatia or /solvatia:solvatia.");
        // Registers this class's join, quit and plugin enable/disable handlers.
        getServer().getPluginManager().registerEvents(this, this);

        // These services are created synchronously, before the main store exists, so their
        // commands and listeners are live from the first tick.
        cheatCheck = new CheatCheck(this);
        reports = new Reports(this);
        accountSync = new AccountSync(this);
        // The feature database is opened here on the main thread, unlike the main store, which is
        // opened on io.
        featureStore = new FeatureStore(getDataFolder().toPath().resolve("data/features.db"));
        tickets = new Tickets(this, featureStore);
        alerts = new Alerts(this);
        // The cast to TabExecutor gives the map a common value type so each entry can serve as
        // both executor and completer; Map.of iteration order is unspecified, which does not
        // matter since each entry is independent.
        for (var command : Map.of("cheatcheck", (TabExecutor) cheatCheck, "report", reports, "ticket",
            tickets
        ).entrySet()) {
            PluginCommand registered = Objects.requireNonNull(getCommand(command.getKey()));
            registered.setExecutor(command.getValue());
            registered.setTabCompleter(command.getValue());
        }
        // JoinGate is created inline and kept only by the plugin manager's registration.
        for (Listener listener : List.of(cheatCheck, accountSync, tickets, new JoinGate(this)))
            getServer().getPluginManager().registerEvents(listener, this);
        // Players already present when the plugin loads (e.g. after a /reload) are sessions too.
        for (Player p : getServer().getOnlinePlayers())
            sessions.put(p.getUniqueId(), ++sessionCounter);

        // Blocking initialization runs on the io queue so it never blocks the server's main thread.
        submit(() -> {
            // The diagnostic language is detected before the full configuration is loaded.
            initializationLanguage = ConsoleDiagnostics.detectLanguage(getDataFolder().toPath());
            // Any exception here or in later startup steps skips the rest and lands in the
            // exceptionally handler below.
            configuration.load();
            // Runs after load because messages() reads the active configuration.
            translationWarnings();
            // The main store is opened on io so a slow database never stalls the main thread.
            store = new Store(getDataFolder().toPath().resolve("data/solvatia.db"));
            // All stored language preferences are cached in memory; language(sender) reads only
            // this map.
            preferences.putAll(store.preferences());
            // Every link/unlink is published here, keeping the online-link cache consistent
            // regardless of the caller.
            store.accountListener(this::accountChanged);
            // Warms the link cache for players who joined before the store existed; join skips its
            // own lookup while store is null.
            for (UUID online : sessions.keySet()) {
                store.byUuid(online).ifPresent(link -> {
                    // A player who quit before this queued task ran must not leave a stale entry behind.
                    if (sessions.containsKey(online)) onlineLinks.put(online, link);
                });
            }
            // Audit records go to the logs folder under the plugin's data folder.
            audit = new Audit(getDataFolder().toPath().resolve("logs"), clock);
            // Linking is given the store, the shared clock and a SecureRandom instance for code
            // generation.
            linking = new Linking(store, clock, new SecureRandom());
            // Bot, console relay and chat objects are only constructed here; they are attached or
            // started later in this task.
            bot = new Bot(this);
            console = new ConsoleBridge(this);
            chat = new ChatBridge(this);
            chatEvents = new ChatEvents(this);

            // LuckPerms adapters are created on the main thread.
            LuckPermsGroups groups = mainValue(() -> new LuckPermsGroups(this));
            // Failures inside the role engine are routed to error(), which logs them with an event
            // id.
            roles = new RoleEngine(store, this::settings, groups, new JdaRoleTransport(this), clock,
                (e) -> error(e));
            // Role commands need the engine, so they are built right after it.
            roleCommands = new RoleCommands(this, roles);
            // Role settings are validated before the engine is started further down.
            roles.validateSettings(settings());
            LuckPermsWriter writer = mainValue(() -> new LuckPermsWriter(this));
            // A local copy gives the anonymous Members adapter an effectively final reference to
            // the bot.
            Bot client = bot;
            // DiscordGroups receives a settings supplier, both stores, an adapter that reads
            // member roles from the bot, the LuckPerms writer, a snapshot of currently online
            // UUIDs, the clock, and callbacks for rule warnings and errors.
            discordGroups = new DiscordGroups(
                this::settings,
                store,
                featureStore,
                new DiscordGroups.Members() {
                    @Override
                    public boolean available() {
                        // Members count as available exactly when the bot reports itself usable.
                        return client.usable();
                    }

                    @Override
                    public Set<String> roles(String id) throws Exception {
                        // Role lookups go straight to the bot and may throw, which DiscordGroups
                        // receives as an exception.
                        return client.memberRoles(id);
                    }
                },
                writer,
                () -> Set.copyOf(onlineLinks.keySet()),
                clock,
                this::groupWarning,
                (e) -> error(e)
            );
            // A boost storage failure must not take roles/linking down with it.
            try {
                // If the store opens but the bridge throws, boostStore stays set and is still
                // closed in onDisable, while boosts stays null.
                boostStore = new BoostStore(getDataFolder().toPath().resolve("data/boosts.db"));
                boosts = new BoostBridge(new BukkitBoostHost(this), boostStore, clock);
                // Boosts are signalled on every link change.
                store.linkListener(boosts::signal);
            } catch (Exception e) {
                // The failure is logged with an event id, then a localized warning explains that
                // boosts are unavailable.
                error(e);
                getLogger()
                    .warning(ConsoleDiagnostics.text(this, "error-boost-data", Map.of()));
            }
            try {
                // Reward data lives in its own file so a failure here leaves linking and roles
                // running.
                rewardStore = new LinkRewardStore(getDataFolder().toPath().resolve("data/rewards.db"));
                // Seeding needs the main store, which is why this follows its opening; if seeding
                // throws, rewardStore is set but linkRewards stays null.
                rewardStore.seedExisting(store);
                linkRewards = new LinkRewardService(new BukkitLinkRewardHost(this), rewardStore, clock);
            } catch (Exception e) {
                // The error is logged and startup continues without link rewards.
                error(e);
                getLogger()
                    .warning(ConsoleDiagnostics.text(this, "error-link-reward-data", Map.of()));
            }
            // Community commands are built after the stores they may use.
            communityCommands = new CommunityCommands(this);
            // A giveaway failure must neither block startup nor lose the rest.
            try {
                // GiveawayService is built against this plugin; a failure leaves giveaways null.
                giveaways = new GiveawayService(this);
            } catch (Exception e) {
                // Logged, then startup continues without giveaways.
                error(e);
                getLogger()
                    .warning(ConsoleDiagnostics.text(this, "error-giveaway-data", Map.of()));
            }
            // Status card and log mirroring are built here and refreshed or hooked in the
            // main-thread block below.
            statusCard = new StatusCard(this);
            pluginLogs = new PluginLogs(this);
            // Main-thread part of startup.
            mainValue(() -> {
                // ready is set before the integrations attach, so provider events handled on the
                // main thread after this block see the plugin as ready.
                ready = true;
                getLogger().info("SolvaTia " + getDescription().getVersion() + " enabled!");
                console.attach();
                chatEvents.register();
                chat.start();
                statusCard.refresh();
                alerts.refresh();
                pluginLogs.hookAll();
                placeholders();
                startMetrics();
                return null;
            });
            // Back on the io thread: periodic engines start only after the main-thread
            // integrations are attached.
            roles.start();
            discordGroups.start();
            // Boosts are started only when their bridge was created.
            if (boosts != null) boosts.start();
            // The update checker is created and refreshed near the end, after configuration and
            // logging are in place.
            updates = new UpdateChecker(this);
            updates.refresh();
            // The bot starts last, when every service it can call into already exists.
            bot.start();
            return null;
        }).exceptionally((e) -> {
            // From now on message() shows the startup-failed text instead of the requested
            // message.
            initializationFailed = true;
            // Queues an operator warning through AdminWarnings in addition to the console log.
            warn("startup-failed");
            error(e);
            getLogger()
                .severe(ConsoleDiagnostics.text(this, "error-startup", Map.of()));
            return null;
        });
        // The timer checks readiness on each tick, so no cleanup is queued before linking exists
        // or after shutdown begins.
        scheduling().globalTimer(() -> {
            // Cleanup runs on io so it is serialized with every other database task.
            if (ready && !closing) submit(() -> {
                linking.cleanup();
                return null;
            });
        }, 200, 200);
    }

    @Override
    public void onDisable() {
        // Stop producers and detach relays first, then the bot and the io queue; the stores close last.
        if (cheatCheck != null) cheatCheck.close();
        if (adminWarnings != null) adminWarnings.close();
        if (alerts != null) alerts.close();
        if (discordGroups != null) discordGroups.close();
        if (giveaways != null) giveaways.close();
        if (linkRewards != null) linkRewards.close();
        if (boosts != null) boosts.close();
        // Setting closing makes submit reject new work and makes queued io tasks complete with
        // TimeoutException instead of running.
        closing = true;
        ready = false;
        if (roleCommands != null) roleCommands.close();
        if (roles != null) roles.close();
        if (chat != null) chat.close();
        // Both notices need a loaded configuration, so they are skipped when startup never loaded
        // one.
        if (statusCard != null && configuration.active() != null) statusCard.offline();
        if (bot != null && configuration.active() != null)
            bot.serverShutdownNotice(ShutdownNotice.stopping(getServer()));
        // The hook is unregistered and cleared so a later enable starts from a clean state.
        if (placeholders != null) {
            placeholders.unregister();
            placeholders = null;
        }
        if (metrics != null) metrics.shutdown();
        // Pending link codes and confirmations are invalidated before the bot stops.
        if (linking != null) linking.invalidate();
        if (console != null) console.close();
        if (updates != null) updates.close();
        if (bot != null) bot.stop();
        // shutdown accepts no new tasks; queued ones still run, and each completes with
        // TimeoutException because closing is set.
        io.shutdown();
        try {
            // Waits up to 5 seconds for the running task; after that, shutdownNow interrupts it.
            if (!io.awaitTermination(5, TimeUnit.SECONDS)) {
                io.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the server thread that called onDisable, then forces
            // the executor down.
            Thread.currentThread().interrupt();
            io.shutdownNow();
        }
        // Close only after the bounded executor has drained: queued role/link commands may still use
        // the stores below.
        if (giveaways != null) giveaways.closeDatabase();
        // Each store closes in its own try, so one failing close does not keep the others open.
        if (rewardStore != null) {
            try {
                rewardStore.close();
            } catch (Exception e) {
                error(e);
            }
        }
        if (boostStore != null) {
            try {
                boostStore.close();
            } catch (Exception e) {
                error(e);
            }
        }
        if (featureStore != null) {
            try {
                featureStore.close();
            } catch (Exception e) {
                error(e);
            }
        }
        // The main store closes last, after every service that reads from it.
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
                error(e);
            }
        }
        // Printed even if some closes failed; those failures were logged through error().
        getLogger().info("SolvaTia disabled!");
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        // The new session id is stored first so anything queued below sees this session.
        Player p = event.getPlayer();
        sessions.put(p.getUniqueId(), ++sessionCounter);
        UUID uuid = p.getUniqueId();
        String name = p.getName();
        // Each service is skipped while it is still null during startup.
        if (updates != null) updates.notify(p);
        // Queues a role sync for this player.
        if (roles != null) roles.enqueue(uuid);
        // Queues a Discord group re-check for this player.
        if (discordGroups != null) discordGroups.enqueue(uuid);
        // Until startup opens the store it is null, and the startup loop over sessions caches this
        // player's link. Once it is open, this task queues behind startup on the io thread.
        if (store != null) submit(() -> {
            // Keeps the stored Minecraft name current.
            store.updateName(uuid, name);
            // Warm this player's cached link while still online. Conditional so a queued lookup for
            // a player who has since left never resurrects a cache entry the quit handler already removed.
            store.byUuid(uuid).ifPresent(link -> {
                if (sessions.containsKey(uuid)) onlineLinks.put(uuid, link);
            });
            return null;
        }).exceptionally((e) -> {
            error(e);
            return null;
        });
    }

    // Re-attach features when a provider starts or stops after startup: without this, a slower
    // provider plugin would be missed forever.
    @EventHandler
    public void providerEnabled(PluginEnableEvent event) {
        // Log hooks and placeholders need objects built during startup, so they are only attached
        // once ready.
        if (ready) {
            if (pluginLogs != null) pluginLogs.hook(event.getPlugin());
            // A freshly enabled PlaceholderAPI lets placeholders() register the hook if the
            // settings want it.
            if (event.getPlugin().getName().equals("PlaceholderAPI")) placeholders();
        }
        // The LuckPerms branch is not gated on ready; it only needs the engines to exist, and
        // replaces their adapters with ones bound to the new instance.
        if (event.getPlugin().getName().equalsIgnoreCase("LuckPerms")) {
            if (roles != null) roles.provider(new LuckPermsGroups(this));
            if (discordGroups != null) discordGroups.writer(new LuckPermsWriter(this));
        }
    }

    @EventHandler
    public void providerDisabled(PluginDisableEvent event) {
        // Runs for any disabled plugin; only LuckPerms affects groups and roles.
        if (discordGroups != null && event.getPlugin().getName().equalsIgnoreCase("LuckPerms"))
            // Without LuckPerms there is nothing to write groups to.
            discordGroups.writer(null);
        // Stops mirroring logs from the disabled plugin.
        if (pluginLogs != null) pluginLogs.unhook(event.getPlugin());
        // Only the reference is dropped; with the field null again, a later PlaceholderAPI enable
        // lets placeholders() register a fresh hook.
        if (event.getPlugin().getName().equals("PlaceholderAPI")) placeholders = null;
        // The stub reports itself unavailable and answers each lookup with an unknown result
        // tagged "provider-unavailable", so the role engine keeps running without LuckPerms.
        if (roles != null && event.getPlugin().getName().equalsIgnoreCase("LuckPerms"))
            roles.provider(new GroupProvider() {
                @Override
                public boolean available() {
                    return false;
                }

                @Override
                public GroupProvider.Result groups(UUID uuid, Map<String, String> context) {
                    return GroupProvider.Result.unknown("provider-unavailable");
                }
            });
    }

    @EventHandler
    public void leave(PlayerQuitEvent event) {
        // The session is removed before the cache entry, so an io lookup queued by join that runs
        // later finds the player gone and skips its put.
        UUID uuid = event.getPlayer().getUniqueId();
        sessions.remove(uuid);
        // The online-link cache holds only online players; a disconnect isn't an unlink.
        if (onlineLinks != null) onlineLinks.remove(uuid);
        // Forget per-player update-notification state.
        if (updates != null) updates.leave(uuid);
        // Pending linking state for this player is dropped on io, but only once linking exists.
        if (linking != null) submit(() -> {
            linking.leave(uuid);
            return null;
        });
    }

    /** Cancels pending linking work started by the sender. */
    public void cancel(CommandSender sender) {
        // The actor key is computed on the caller's thread, and the cancel itself runs on io in
        // order with other linking work.
        String actor = actor(sender);
        submit(() -> {
            linking.cancel(actor);
            message(sender, "cancelled", Map.of());
            return null;
        }).exceptionally((e) -> {
            // Rejections and errors are turned into a chat message for the sender.
            failed(sender, e);
            return null;
        });
    }

    /**
     * False during startup, after a startup failure and from the start of shutdown.
     */
    public boolean ready() {
        return ready && !closing;
    }

    /**
     * Reads the active snapshot on every call, so results change after a reload or a change()
     * write.
     */
    public Settings settings() {
        return configuration.active().settings();
    }

    public Messages messages() {
        return configuration.active().messages();
    }

    public Configuration configuration() {
        return configuration;
    }

    public RoleEngine roles() {
        return roles;
    }

    /** The current link for a player who is online right now, with no database call. */
    public Optional<Store.Link> cachedLink(UUID uuid) {
        // Answers only from memory: empty for offline players, and for online ones until their
        // link is cached by startup, join or accountChanged.
        return onlineLinks == null ? Optional.empty() : Optional.ofNullable(onlineLinks.get(uuid));
    }

    /**
     * Called by the store's account listener for every link and unlink, on whichever thread
     * performed the change.
     */
    private void accountChanged(Store.Link link, boolean linked) {
        if (onlineLinks == null) return;
        if (linked) {
            // New links are cached only for players currently online, so the cache never holds
            // offline accounts.
            if (sessions.containsKey(link.uuid())) onlineLinks.put(link.uuid(), link);
        } else {
            // An unlink removes the cached entry only when its version matches; e.g. a cached
            // newer link with a different version survives an unlink event for an older link.
            onlineLinks.computeIfPresent(link.uuid(),
                (id, cached) -> cached.version().equals(link.version()) ? null : cached);
        }
        // Link/unlink change group membership: re-diff just this account rather than waiting for
        // the periodic pass.
        if (discordGroups != null) discordGroups.enqueue(link.uuid());
        // API events are fired on the main thread.
        SolvaTiaAPI.Account account = SolvaTiaAPI.account(link);
        onMain(() -> getServer().getPluginManager().callEvent(linked
            ? new AccountLinkEvent(account)
            : new AccountUnlinkEvent(account)));
    }

    /**
     * Hooks PlaceholderAPI while the integration is both enabled and present, and drops it
     * otherwise, so placeholders can be toggled or installed without a restart.
     */
    private void placeholders() {
        // Placeholders are wanted only when the integration setting is on and PlaceholderAPI is
        // enabled.
        boolean wanted = settings().integrations().placeholders()
            && getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        // register() returning false leaves the field null, so the next call tries again.
        if (wanted && placeholders == null) {
            try {
                PlaceholderHook hook = new PlaceholderHook(this);
                if (hook.register()) {
                    placeholders = hook;
                    getLogger()
                        .info("PlaceholderAPI placeholders registered (%dydiscord_...%).");
                }
            } catch (LinkageError | RuntimeException unavailable) {
                getLogger()
                    .warning(
                        "PlaceholderAPI placeholders could not be registered.");
            }
        } else if (!wanted && placeholders != null) {
            // Dropped when the setting is turned off while a hook is registered.
            placeholders.unregister();
            placeholders = null;
        }
    }

    /** Starts bStats once, if metrics are enabled in the settings. */
    private void startMetrics() {
        // Only startup calls this, so a later settings change neither starts nor stops bStats.
        if (!settings().integrations().metrics() || metrics != null) return;
        try {
            metrics = new Metrics(this, BSTATS_ID);
            // Each chart lambda reads settings() when bStats samples it, so reported values follow
            // reloads.
            metrics.addCustomChart(new SimplePie("language_mode", () -> settings().language()));
            metrics.addCustomChart(
                new SimplePie("bot_language", () -> settings().botLanguage()));
            metrics.addCustomChart(new SimplePie("chat_bridge",
                () -> settings().chat().channel().isEmpty() ? "Off" : "On"));
            // The console relay counts as on only when it is enabled and has a channel.
            metrics.addCustomChart(new SimplePie("console_relay",
                () -> settings().consoleEnabled() && !settings().consoleChannel().isEmpty()
                    ? "On"
                    : "Off"));
            metrics.addCustomChart(new SimplePie("role_sync",
                () -> settings().roleSync().enabled() ? "On" : "Off"));
            metrics.addCustomChart(new SimplePie("status_card",
                () -> settings().integrations().statusCard() ? "On" : "Off"));
            metrics.addCustomChart(new SimplePie("plugin_logs",
                () -> settings().integrations().logChannel().isEmpty() ? "Off" : "On"));
            metrics.addCustomChart(
                new SimplePie("placeholderapi", () -> placeholders != null ? "Yes" : "No"));
        } catch (RuntimeException failure) {
            // A bStats failure is logged with its message and the plugin keeps running without
            // metrics.
            getLogger().warning("bStats could not start: " + failure.getMessage());
        }
    }

    /** Settings changed: synchronizes every provider and card with the new configuration. */
    private void applyIntegrations() {
        // The group refresh runs on the calling thread; only the Bukkit-facing refreshes are moved
        // to the main thread.
        if (discordGroups != null) discordGroups.refresh();
        // Bukkit-facing refreshes run on the main thread.
        onMain(() -> {
            if (statusCard != null) statusCard.refresh();
            if (alerts != null) alerts.refresh();
            placeholders();
        });
    }

    /** A Discord group rule problem surfaces as a warning, never as a stack trace. */
    private void groupWarning(String key) {
        // Keys are "kind:group"; the text after the first colon names the group, e.g.
        // "staff:admin" yields group "admin" and the staff warning.
        String group = key.substring(key.indexOf(':') + 1);
        getLogger().warning(
            switch (key.substring(0, key.indexOf(':'))) {
                case "staff" -> "Discord groups: \"" + group + "\" looks like a staff group and is not"
                    + " granted. List it in discord-groups.staff-groups to allow it.";
                case "wildcard" -> "Discord groups: \"" + group + "\" has the * permission and is not"
                    + " granted unless it is listed in discord-groups.staff-groups.";
                // Any other kind, such as "missing:vip", gets the no-such-group message.
                default -> "Discord groups: LuckPerms has no group \"" + group + "\"; the rule is"
                    + " skipped.";
            });
    }

    public BoostBridge boosts() {
        return boosts;
    }

    public LinkRewardService linkRewards() {
        return linkRewards;
    }

    public GiveawayService giveaways() {
        return giveaways;
    }

    public ChatBridge chat() {
        return chat;
    }

    public ChatEvents chatEvents() {
        return chatEvents;
    }

    /**
     * Null until the startup task opens the database.
     */
    public Store store() {
        return store;
    }

    public Linking linking() {
        return linking;
    }

    public Audit audit() {
        return audit;
    }

    public Bot bot() {
        return bot;
    }

    public ConsoleBridge console() {
        return console;
    }

    public Clock clock() {
        return clock;
    }

    /**
     * Players become "mc:" plus their UUID and every other sender "local:" plus its name; linking
     * uses this key to tie pending codes and confirmations to one sender.
     */
    public String actor(CommandSender sender) {
        return sender instanceof Player p
            ? "mc:" + p.getUniqueId()
            : "local:" + sender.getName();
    }

    /**
     * Passes the global language setting, the player's stored preference (null when none is saved)
     * or "auto" for non-players, and the bot language to Messages.language.
     */
    public String language(CommandSender sender) {
        return Messages.language(
            settings().language(),
            sender instanceof Player p
                ? preferences.get(p.getUniqueId())
                : "auto",
            settings().botLanguage()
        );
    }

    public <T> CompletableFuture<T> submit(Callable<T> action) {
        // The returned future completes with the callable's result or with whatever it threw,
        // including Errors.
        CompletableFuture<T> result = new CompletableFuture<>();
        // The 30-second deadline is measured from submission, so a task that waits longer in the
        // queue never runs.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Once shutdown begins, callers get an already failed future and nothing is queued.
        if (closing) {
            result.completeExceptionally(new RejectedExecutionException());
            return result;
        }
        try {
            // With one worker and a queue of 256, the 258th pending task is refused by
            // AbortPolicy; the RejectedExecutionException lands in the future rather than being
            // thrown to the caller.
            io.execute(() -> {
                // Tasks that start after shutdown began or past their deadline complete with
                // TimeoutException without calling the action.
                if (closing || System.nanoTime() > deadline) {
                    result.completeExceptionally(new TimeoutException());
                    return;
                }
                try {
                    result.complete(action.call());
                } catch (Throwable e) {
                    result.completeExceptionally(e);
                }
            });
        } catch (RejectedExecutionException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    public void onMain(Runnable action) {
        // Actions are dropped both when shutdown began before scheduling and when it begins before
        // the action runs.
        if (closing) return;
        try {
            scheduling().global(() -> {
                if (!closing) action.run();
            });
        } catch (IllegalStateException e) {
            // A scheduling failure during shutdown is expected and not logged.
            if (!closing) error(e);
        }
    }

    public <T> T mainValue(Callable<T> action) throws Exception {
        // Refused outright during shutdown, since onMain would drop the action and the wait could
        // only time out.
        if (closing) throw new RejectedExecutionException();
        CompletableFuture<T> future = new CompletableFuture<>();
        // The 3-second deadline also bounds how late the main thread may still run the action.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        onMain(() -> {
            // After a timeout, cancel(false) marks the future done, so a late main-thread run
            // completes it exceptionally and skips the action; e.g. a 4-second main-thread stall
            // makes the caller fail at 3 seconds and the action never run.
            if (future.isDone() || System.nanoTime() > deadline) {
                future.completeExceptionally(new TimeoutException());
                return;
            }
            try {
                future.complete(action.call());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        try {
            // Every caller in this class invokes this from io tasks, blocking the io thread for at
            // most 3 seconds.
            return future.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(false);
            throw e;
        }
    }

    /**
     * A code is owned only if the player is online, still in the session the code was issued for,
     * and still holds solvatia.link; e.g. a code from session 5 fails once a rejoin moved the
     * player to session 7.
     */
    public boolean validOwner(Linking.Code code) throws Exception {
        // Codes with session -2 skip the online-player check.
        if (code.session() == -2L) return true;
        // Player state is read on the main thread, where Bukkit player lookups belong.
        return mainValue(() -> {
            Player p = getServer().getPlayer(code.uuid());
            return p != null
                && p.isOnline()
                && sessions.getOrDefault(code.uuid(), -1L) == code.session()
                && p.hasPermission("solvatia.link");
        });
    }

    public boolean sessionValid(Linking.Code code) {
        // Same session comparison without the permission check, answerable on any thread because
        // sessions is concurrent; an offline player's -1 never equals a real session id.
        return code.session() == -2L
            || sessions.getOrDefault(code.uuid(), -1L) == code.session();
    }

    public void notifyLinked(Store.Link link) {
        // Role sync, account sync and rewards are notified first; the chat confirmation follows on
        // the main thread.
        if (roles != null) roles.enqueue(link.uuid());
        if (accountSync != null) accountSync.linked(link);
        // Reward failures are logged with an event id and do not affect the link.
        if (linkRewards != null) linkRewards.afterLinked(link).exceptionally((e) -> {
            error(e);
            return null;
        });
        onMain(() -> {
            // The player may have left by the time this runs, in which case no message is sent.
            Player p = getServer().getPlayer(link.uuid());
            if (p != null)
                message(p, "linked", Map.of("name", link.name(), "discord", discordName(link, language(p))));
        });
    }

    // Messages are always sent from the primary thread; off-thread callers are rescheduled there.
    public void message(CommandSender sender, String key, Map<String, String> values) {
        // Re-dispatches itself through onMain, so the checks below always run on the primary
        // thread.
        if (!Bukkit.isPrimaryThread()) {
            onMain(() -> message(sender, key, values));
            return;
        }
        // Offline players are skipped, so late messages to departed players are dropped.
        if (sender instanceof Player p && !p.isOnline()) return;
        if (closing) return;
        // Without a loaded configuration no translations exist, so a fixed Turkish or English text
        // is chosen from the client locale prefix "tr".
        if (configuration.active() == null) {
            boolean tr = sender instanceof Player p
                && p.getLocale() != null
                && p.getLocale().toLowerCase(Locale.ROOT).startsWith("tr");
            sender.sendMessage(
                initializationFailed
                    ? tr
                        ? "SolvaTia başlatılamadı. Sunucu kaydındaki başlangıç hatasını kontrol edin."
                        : "SolvaTia could not start. Check the startup error in the server log."
                    : tr
                        ? "SolvaTia hazırlanıyor. Biraz sonra tekrar deneyin."
                        : "SolvaTia is initializing. Please try again shortly."
            );
            return;
        }
        // Only the rendered key is replaced; prefix, colour and click handling still follow the
        // requested key.
        String shown = initializationFailed ? "startup-failed" : key;
        String prefix = Colors.color(settings().prefix());
        // The prefix is left off for invites and when blank; keys starting with "setup-" get the
        // "§c" colour code before the rendered text.
        String text = (key.equals("invite") || prefix.isBlank() ? "" : prefix + " ")
                + (key.startsWith("setup-") ? "§c" : "")
                + messages().render(false, language(sender), shown, values);
        // Players get a clickable component; other senders get the same text with colour codes
        // stripped.
        if (sender instanceof Player p) {
            TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
            // Invite, update and panel messages open the URL taken from the matching value.
            if (key.equals("invite"))
                component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("invite_url")));
            if (key.equals("update-available"))
                component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("url")));
            if (key.equals("panel-link"))
                component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("url")));
            // Clicking a link code copies it to the clipboard, and hovering shows a localized
            // hint.
            if (key.equals("link-code")) {
                component.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, values.get("code")));
                component.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[] {
                        new Text(messages().get(false, language(sender), "copy-code-hint"))
                    }
                ));
            }
            // Clicking a confirm prompt runs "/solvatia" with the confirm word in the sender's
            // language and the token, reproducing the typed confirm command.
            if (key.equals("confirm"))
                component.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/solvatia " + Words.display("confirm", language(sender))
                        + " "
                        + values.get("token")
                ));
            if (key.equals("confirm"))
                component.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[] {
                        new Text(messages().get(false, language(sender), "confirm-click-hint"))
                    }
                ));
            if (key.equals("invite"))
                component.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[] {
                        new Text(messages().get(false, language(sender), "invite-click-hint"))
                    }
                ));
            // Sent through the spigot API so click and hover events survive.
            p.spigot().sendMessage(component);
        } else
            sender.sendMessage(ChatColor.stripColor(text));
    }

    /** Sends the help header line. */
    public void helpHeader(CommandSender sender) {
        // Uses the same coloured prefix as message() between two struck-through rules.
        sender.sendMessage("§7§m----------§r "
                + Colors.color(settings().prefix())
                + " §e"
                + messages().get(false, language(sender), "help")
                + " §7§m----------");
    }

    /** Records an operator-visible warning. */
    public void warn(String key) {
        // Warnings raised before onEnable created AdminWarnings are dropped.
        if (adminWarnings != null) adminWarnings.warn(key);
    }

    /** Logs an error event and returns its identifier for chat correlation. */
    public String error(Throwable failure) {
        Throwable e = failure;
        // Unwrap future wrappers iteratively, at most 16 levels deep.
        for (int depth = 0;
          depth < 16
            && (e instanceof CompletionException
            || e instanceof ExecutionException)
            && e.getCause() != null;
          e = e.getCause(), depth++);
        // A setup problem becomes an admin warning instead of a logged event.
        SetupProblem problem = setupProblem(e);
        // Setup problems become admin warnings only once a configuration is loaded; before that
        // they are logged like any other error.
        if (problem != null && configuration != null && configuration.active() != null) {
            warn(problem.key());
            return "setup";
        }
        // The event id is the first 8 characters of a random UUID, logged here and shown to the
        // player through the "failed" message so both can be matched.
        String id = UUID.randomUUID().toString().substring(0, 8);
        getLogger()
            .warning(ConsoleDiagnostics.text(this, "error-console-event", Map.of("event",
              id, "reason", ConsoleDiagnostics.reason(this, e)
            )));
        return id;
    }

    /** Depth-bounded lookup of a SetupProblem in the cause chain. */
    private static SetupProblem setupProblem(Throwable failure) {
        // Walks at most 16 causes and returns the first SetupProblem, or null.
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause())
            if (failure instanceof SetupProblem problem) return problem;
        return null;
    }

    private void failed(CommandSender sender, Throwable failure) {
        // During shutdown failures are not reported to senders.
        if (closing) return;
        // Unwrap future wrappers to reach the actual cause.
        Throwable e = failure;
        // Stops at the first cause that is not a CompletionException or ExecutionException.
        while (e.getCause() != null
          && (e instanceof CompletionException
          || e instanceof ExecutionException))
            e = e.getCause();
        SetupProblem problem = setupProblem(e);
        // Order matters: linking rejections show their own key and values, setup problems are
        // logged and shown, IllegalArgumentException shows usage, and anything else is logged with
        // an event id; e.g. a malformed UUID in admin-unlink shows the usage text.
        if (e instanceof Linking.Rejected r) message(sender, r.key, r.values);
        else if (problem != null) {
            error(e);
            message(sender, problem.key(), Map.of());
        }
        else if (e instanceof IllegalArgumentException) message(sender, "usage", Map.of());
        else message(sender, "failed", Map.of("event", error(e)));
    }

    public void execute(CommandSender sender, Definition d, String[] args) {
        // Community commands take precedence over every built-in key.
        if (communityCommands != null && communityCommands.handles(d.key())) {
            communityCommands.execute(sender, d, args);
            return;
        }
        // All "roles-" keys are delegated without entering the io queue here.
        if (d.key().startsWith("roles-")) {
            roleCommands.execute(sender, d, args);
            return;
        }
        UUID uuid = sender instanceof Player p
            ? p.getUniqueId()
            : null;
        String name = sender.getName();
        String actor = actor(sender);
        String effectiveLanguage = language(sender);
        // The session is captured when the command is typed; a rejoin before the io task runs
        // makes the check below fail.
        long session = uuid == null ? -1 : sessions.getOrDefault(uuid, -1L);
        // Showing the invite needs no permission check.
        if (d.key().equals("invite-show")) {
            submit(() -> {
                String invite = bot.invitation();
                message(
                    sender,
                    invite.isEmpty() ? "invite-not-set" : "invite",
                    invite.isEmpty()
                        ? Map.of()
                        : Map.of("invite_url", invite)
                );
                return null;
            }).exceptionally((e) -> {
                failed(sender, e);
                return null;
            });
            return;
        }
        submit(() -> {
            // Checked on the main thread: the sender needs the permission, and a player must still
            // be online in the same session, where an absent session defaults to -2 and never
            // matches.
            if (!mainValue(() -> sender.hasPermission(d.permission())
                && (!(sender instanceof Player p) || p.isOnline() && sessions.getOrDefault(uuid, -2L)
                == session)))
                throw new Linking.Rejected("no-permission");
            switch (d.key()) {
                case "link" -> {
                    // Rechecked on io right before issuing, so a session change after the
                    // permission check still rejects.
                    if (sessions.getOrDefault(uuid, -2L) != session) throw new Linking.Rejected(
                        "invalid-code");
                    // The code is tied to this player's UUID, name and session, and issuance also
                    // receives whether the bot is usable.
                    Linking.Issued issued = linking.issue(
                        uuid,
                        name,
                        session,
                        settings(),
                        bot.usable()
                    );
                    message(
                        sender,
                        "link-code",
                        Map.of("code", issued.code(), "minutes",
                            Integer.toString(issued.seconds() / 60)
                        )
                    );
                    // When an invite is configured, it follows the code so the player can join the
                    // server.
                    String invite = bot.invitation();
                    if (invite != null && !invite.isEmpty())
                        message(sender, "invite", Map.of("invite_url", invite));
                }
                case "status" -> {
                    // Reads the store directly rather than the online cache.
                    Optional<Store.Link> found = store.byUuid(uuid);
                    if (found.isEmpty()) message(sender, "not-linked", Map.of());
                    else account(sender, found.get());
                }
                case "unlink", "admin-unlink" -> {
                    Store.Link target;
                    if (d.key().equals("admin-unlink")) {
                        // Reject overlong or control-character arguments.
                        if (args[1].length() > 256 || Arrays.stream(args)
                            .anyMatch((s) -> s.chars().anyMatch(Character::isISOControl)))
                            throw new IllegalArgumentException();
                        // The target UUID comes from args[0]; a malformed one throws
                        // IllegalArgumentException and also yields usage.
                        target = store.byUuid(UUID.fromString(args[0]))
                            .orElseThrow(() -> new Linking.Rejected("not-linked"));
                    } else
                        target = store.byUuid(uuid)
                            .orElseThrow(() -> new Linking.Rejected("not-linked"));
                    // The reason is every argument after the UUID joined by spaces, e.g.
                    // ["<uuid>", "spam", "alt"] gives "spam alt"; self unlinks have none.
                    String reason = d.key().equals("admin-unlink")
                        ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                        : "";
                    if (reason.length() > 256) throw new IllegalArgumentException();
                    // Nothing is removed yet: this only issues a token, and confirm() performs the
                    // removal within the configured timeout.
                    String token = linking.confirm(
                        actor,
                        target,
                        d.permission(),
                        reason,
                        settings()
                            .confirmationTimeout()
                    );
                    message(
                        sender,
                        "confirm",
                        Map.of("token", token, "seconds",
                            Integer.toString(settings().confirmationTimeout())
                        )
                    );
                }
                case "language" -> {
                    // Only listed language choices are accepted; anything else yields the usage
                    // text.
                    if (!Messages.CHOICES.contains(args[0])) throw new IllegalArgumentException();
                    store.preference(uuid, args[0]);
                    // The cache is updated after the store write, so the confirmation below
                    // renders in the newly chosen language.
                    preferences.put(uuid, args[0]);
                    message(
                        sender,
                        "language-saved",
                        Map.of("language", messages().get(
                            false,
                            language(sender),
                            "language-name-" + args[0]
                        ))
                    );
                    // When a global language is forced, the player is told in the language that
                    // applied before this change.
                    if (!settings().language().equals("auto"))
                        message(
                            sender,
                            "language-forced",
                            Map.of("language",
                                messages()
                                .get(false, effectiveLanguage,
                                    "language-name-" + settings().language()
                                )
                            )
                        );
                }
                case "reload" -> {
                    try {
                        // The new configuration is validated against the bot before it is applied.
                        Configuration.Snapshot preview = configuration.preview();
                        bot.validateChanges(settings(), preview.settings());
                        // Captured before applying, to detect whether the bot was switched on or
                        // off.
                        Settings before = settings();
                        configuration.apply(preview);
                        // Every dependent service is refreshed or invalidated so it picks up the
                        // new snapshot.
                        if (roles != null) roles.refresh();
                        if (boosts != null) boosts.refresh();
                        if (chat != null) chat.invalidate();
                        if (updates != null) updates.refresh();
                        if (giveaways != null) giveaways.refresh();
                        translationWarnings();
                        linking.invalidate();
                        console.invalidate();
                        applyIntegrations();
                        // Toggling the bot restarts or stops it; otherwise it only connects if it
                        // is configured to.
                        if (before.botEnabled() != settings().botEnabled())
                            if (settings().botEnabled()) bot.restart();
                            else bot.stop();
                        else
                            bot.connectIfConfigured();
                        bot.reconcilePanelMode();
                        // Some changes need a server restart, which is reported alongside the
                        // success message.
                        if (bot.restartRequired())
                            message(sender, "restart-required", Map.of());
                        // Warns that Discord validation is not finished when the bot is not yet
                        // usable.
                        if (!bot.usable()) message(sender, "discord-validation-pending", Map.of());
                        message(sender, "reload-success", Map.of());
                        getLogger()
                            .info("Configuration reloaded successfully!");
                    } catch (Exception e) {
                        message(sender, "reload-invalid", Map.of());
                        error(e);
                    }
                }
                case "admin-status", "doctor" -> {
                    // The doctor key asks for the extended diagnostics; each line is sent as its
                    // own message.
                    for (String line : bot.diagnostics(d.key().equals("doctor"), effectiveLanguage))
                        message(sender, "status-line", Map.of("status", line));
                }
                case "bot-restart" -> {
                    // Pending codes and console state are invalidated before the bot reconnects.
                    linking.invalidate();
                    console.invalidate();
                    bot.restart();
                    message(sender, "saved", Map.of());
                }
                case "panel-send", "panel-refresh" -> {
                    // Sending and refreshing the panel share one bot call.
                    bot.refreshPanel();
                    message(sender, "saved", Map.of());
                }
                case "role-list" -> {
                    // Each configured role id is listed with the name the bot resolves for it.
                    for (String id : settings().roles())
                        message(sender, "status-line", Map.of("status",
                            id + " " + bot.roleName(id)
                        ));
                }
                // Any other key is a setting write handled by change().
                default -> change(sender, actor, d.key(), args);
            }
            return null;
        }).exceptionally((e) -> {
            failed(sender, e);
            return null;
        });
    }

    /** Falls back to a localized label when the Discord name is blank. */
    private String discordName(Store.Link link, String language) {
        // A blank Discord name is shown as the localized "discord-account" label.
        return link.discordName().isBlank()
            ? messages().get(false, language, "discord-account")
            : link.discordName();
    }

    private void account(CommandSender sender, Store.Link link) {
        message(sender, "account", Map.of("name", link.name(), "discord", discordName(
            link,
            language(sender)
        )));
    }

    public void confirm(CommandSender sender, String token) {
        String actor = actor(sender);
        submit(() -> {
            // A token unknown for this actor is rejected with "confirmation-invalid".
            Linking.Confirmation pending = linking.pending(token, actor)
                .orElseThrow(() -> new Linking.Rejected("confirmation-invalid"));
            // The permission is checked now and again when the removal is performed.
            boolean permitted = mainValue(() -> sender.hasPermission(pending.permission())
                && (!(sender instanceof Player p) || p.isOnline()));
            boolean success = linking.remove(
                token,
                actor,
                (permission) -> {
                    try {
                        // Removal is allowed only if the first check passed, the permission
                        // matches the pending one, and a fresh main-thread check passes; any
                        // exception denies it.
                        return permitted && permission.equals(pending.permission())
                            && mainValue(() -> sender.hasPermission(
                            permission
                        ) && (!(sender instanceof Player p) || p.isOnline()));
                    } catch (Exception e) {
                        return false;
                    }
                },
                (confirmation) -> {
                    // Accepted admin unlinks record the acting account with the target identity.
                    if (confirmation.permission().equals("solvatia.admin.unlink"))
                        try {
                            // The reason is passed through the console buffer's sanitizer before
                            // it is written.
                            audit.write(
                                actor,
                                "unlink",
                                confirmation.target().uuid().toString(),
                                "accepted reason=" + console.buffer()
                                    .sanitize(confirmation.reason())
                            );
                        } catch (Exception e) {
                            // Audit failures are wrapped so failed() can unwrap them and report an
                            // event id.
                            throw new CompletionException(e);
                        }
                }
            );
            // A false result from remove is reported like an invalid token.
            message(sender, success
                ? "unlinked"
                : "confirmation-invalid", Map.of());
            return null;
        }).exceptionally((e) -> {
            failed(sender, e);
            return null;
        });
    }

    private void change(CommandSender sender, String actor, String key, String[] args) throws Exception {
        // Settings default to bot.yml; keys that belong in config.yml switch the file.
        String file = "bot.yml";
        Settings before = settings();
        String path;
        Object value;
        switch (key) {
            case "invite" -> {
                file = "config.yml";
                path = "discord.invite-url";
                // An invalid invite makes validateInvite throw before anything is written.
                Settings.validateInvite(args[0]);
                value = args[0];
            }
            case "bot-language" -> {
                path = "bot.language";
                if (!Messages.CHOICES.contains(args[0])) throw new IllegalArgumentException();
                value = args[0];
            }
            case "prefix" -> {
                file = "config.yml";
                path = "prefix";
                // The prefix may span several arguments; rejoin them.
                value = String.join(" ", args);
            }
            case "bot-guild" -> {
                path = "guild-id";
                // Guild and channel ids must pass the snowflake check or the usage text is shown.
                if (!Settings.snowflake(args[0])) throw new IllegalArgumentException();
                value = args[0];
            }
            case "chat-channel" -> {
                path = "chat.channel-id";
                if (!Settings.snowflake(args[0])) throw new IllegalArgumentException();
                value = args[0];
            }
            case "global-language" -> {
                file = "config.yml";
                path = "lang";
                if (!Messages.CHOICES.contains(args[0])) throw new IllegalArgumentException();
                value = args[0];
            }
            case "bot-enable", "bot-disable" -> {
                path = "enabled";
                value = key.equals("bot-enable");
                // Enabling is refused while the token is blank or the guild id is empty, before
                // anything is written.
                if ((boolean) value && (before.token().isBlank() || before.guild()
                    .isEmpty())) throw new Linking.Rejected("bot-setup-incomplete");
            }
            case "panel-enable", "panel-disable" -> {
                path = "panel.enabled";
                value = key.equals("panel-enable");
            }
            case "panel-channel", "console-channel" -> {
                if (!Settings.snowflake(args[0])) throw new IllegalArgumentException();
                path = key.equals("panel-channel")
                    ? "panel.channel-id"
                    : "console.channel-id";
                value = args[0];
                // One channel, one surface: the panel must not write into the staff console (and vice versa).
                if (key.equals("panel-channel") && args[0].equals(before.consoleChannel())
                  || key.equals("console-channel") && args[0].equals(before.panelChannel()))
                    throw new IllegalArgumentException();
            }
            case "console-enable", "console-disable" -> {
                path = "console.enabled";
                value = key.equals("console-enable");
                // On enable, prove the staff channel works now, not when the next command lands.
                if ((boolean) value) bot.validateChannel(before.consoleChannel(), true);
            }
            case "commands-enable", "commands-disable" -> {
                path = "console.commands.enabled";
                value = key.equals("commands-enable");
                // Enabling console commands validates the same staff channel.
                if ((boolean) value) bot.validateChannel(before.consoleChannel(), true);
            }
            case "administrator-on", "administrator-off" -> {
                path = "console.commands.allow-administrator";
                value = key.equals("administrator-on");
            }
            case "role-add", "role-remove" -> {
                // Role ids must be snowflakes and the bot must be usable; added roles are also
                // validated with the bot.
                if (!Settings.snowflake(args[0]) || !bot.usable())
                    throw new IllegalArgumentException();
                if (key.equals("role-add")) bot.validateRole(args[0]);
                // A TreeSet drops duplicates and keeps ids sorted, so adding an existing id or
                // removing an absent one leaves the list as it was.
                Set<String> roles = new TreeSet<>(before.roles());
                if (key.equals("role-add")) roles.add(args[0]);
                else roles.remove(args[0]);
                path = "console.commands.allowed-role-ids";
                value = new ArrayList<>(roles);
            }
            default -> throw new IllegalArgumentException();
        }
        // Nothing is written when the stored value already matches.
        if (Objects.equals(
            Settings.get(Configuration.read(configuration.folder().resolve(file)), path, null),
            value
        )) {
            message(sender, "setting-unchanged", Map.of());
            return;
        }
        // Console and role policy changes are audited before they are written.
        if (key.startsWith("console")
          || key.startsWith("commands")
          || key.startsWith("role")
          || key.startsWith("administrator"))
            audit.write(actor, "policy-change", path, "accepted");
        // The candidate configuration is validated against the bot before it replaces the current
        // one.
        configuration.change(file, path, value, (candidate) -> bot.validateChanges(before, candidate));
        // The same services as reload are refreshed so they pick up the written value.
        if (roles != null) roles.refresh();
        if (boosts != null) boosts.refresh();
        if (chat != null) chat.invalidate();
        translationWarnings();
        linking.invalidate();
        console.invalidate();
        applyIntegrations();
        // Only panel changes re-render the panel.
        if (before.panelEnabled() != settings().panelEnabled()
          || !before.panelChannel().equals(settings().panelChannel())
          || !before.panelImage().equals(settings().panelImage()))
            bot.reconcilePanelMode();
        // A global language change restarts the bot only when it is usable and the settings report
        // a restart is needed.
        boolean languageRestart = key.equals("global-language")
            && bot.usable()
            && before.needsRestart(settings());
        // Bot keys restart the bot if it is enabled afterwards and stop it otherwise.
        if (key.startsWith("bot-") || languageRestart)
            if (settings().botEnabled()) bot.restart();
            else bot.stop();
        // The restart notice is skipped when the bot was already restarted here.
        if (before.needsRestart(settings()) && !key.startsWith("bot-") && !languageRestart)
            message(sender, "restart-required", Map.of());
        message(sender, "saved", Map.of());
    }
}
