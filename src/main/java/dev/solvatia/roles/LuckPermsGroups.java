/*
 * Reads a player's effective LuckPerms groups and watches LuckPerms change events, calling the API
 * only through reflection against the LuckPerms class loader. The plugin constructor loads the API
 * service and records the constructing thread so that groups refuses to block it. groups walks the
 * inheritance graph breadth-first from the user and follows only parents backed by a true,
 * unexpired inheritance node that matches the given context. It returns their names with the
 * earliest node expiry as the validity limit. start subscribes user and node events to mark single
 * players dirty and group events to request a full sweep. close unsubscribes them under the same
 * lock.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;

import java.lang.reflect.Method;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Reflection boundary for LuckPerms group lookups and change events. */
public final class LuckPermsGroups implements GroupProvider {
  /**
   * These caps limit the holders visited and the nodes examined in one lookup, so a very large
   * graph ends with an unknown result instead of an unbounded walk.
   */
  private static final int MAX_HOLDERS = 1024;
  private static final int MAX_NODES = 16_384;
  private final Object api; private final ClassLoader loader; private final Clock clock;
  /**
   * serverThread is null after the package-private constructor, so the main-thread check in groups
   * never matches there.
   */
  private final long timeoutMillis; private final Thread serverThread;
  private final Object subscriptionLock = new Object();
  private final List<Object> subscriptions = new ArrayList<>();
  private volatile boolean closed;
  /**
   * started is only read or written while holding subscriptionLock; closed is volatile because
   * available reads it without the lock.
   */
  private boolean started;

  public LuckPermsGroups(SolvaTia plugin) {
    Object service = null; ClassLoader apiLoader = null;
    Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
    // Any reflection or service failure leaves api null, so available reports false and groups
    // returns provider-unavailable.
    if (lp != null && lp.isEnabled()) try {
      apiLoader = lp.getClass().getClassLoader();
      Class<?> type = Class.forName("net.luckperms.api.LuckPerms", true, apiLoader);
      service = service(plugin, type);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
      plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-role-provider", Map.of()));
    }
    this.api = service; this.loader = apiLoader; this.clock = Clock.systemUTC();
    // The constructing thread is taken as the server thread; groups returns unknown on it because
    // loadUser can block for up to the five-second timeout.
    this.timeoutMillis = 5_000; this.serverThread = Thread.currentThread();
  }
  LuckPermsGroups(Object api, ClassLoader loader, Clock clock, long timeoutMillis) {
    this.api = api; this.loader = loader; this.clock = Objects.requireNonNull(clock);
    if (timeoutMillis < 1) throw new IllegalArgumentException("Positive timeout required");
    this.timeoutMillis = timeoutMillis; this.serverThread = null;
  }

  private static Object service(SolvaTia plugin, Class<?> type) {
    return plugin.getServer().getServicesManager().load(type);
  }
  @Override public boolean available() { return api != null && !closed; }

  @Override public GroupProvider.Result groups(UUID player, Map<String,String> fixedContext) {
    Objects.requireNonNull(player); Objects.requireNonNull(fixedContext);
    if (!available()) return GroupProvider.Result.unknown("provider-unavailable");
    if (Thread.currentThread() == serverThread) return GroupProvider.Result.unknown("main-thread");
    try {
      Object manager = call(api, "getUserManager");
      Object user = call(manager, "getUser", player);
      if (user == null) {
        // A user not in memory is loaded, waiting at most timeoutMillis; a timeout yields
        // load-timeout and a failed load yields lookup-failed.
        Object pending = call(manager, "loadUser", player);
        if (!(pending instanceof CompletableFuture<?> future)) return GroupProvider.Result.unknown("load-unavailable");
        user = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
      }
      // The UUID comparison rejects a returned user that belongs to a different player.
      if (user == null || !player.equals(call(user, "getUniqueId"))) return GroupProvider.Result.unknown("user-unavailable");
      // Map.copyOf rejects null keys or values, and the RuntimeException it throws ends in
      // lookup-failed.
      Object query = query(Map.copyOf(fixedContext));
      Class<?> inheritance = type("node.types.InheritanceNode");
      Instant now = clock.instant(); Instant validUntil = Instant.MAX; Set<String> names = new LinkedHashSet<>();
      // holders counts every holder taken from the queue, the user included, and nodes counts
      // nodes across all holders.
      Deque<Object> pending = new ArrayDeque<>(); pending.add(user); int holders = 0; int nodes = 0;
      while (!pending.isEmpty()) {
        // Checked on every step so that a close during a long walk aborts it.
        if (!available()) return GroupProvider.Result.unknown("provider-unavailable");
        if (++holders > MAX_HOLDERS) return GroupProvider.Result.unknown("graph-limit");
        Object holder = pending.removeFirst(); Set<String> validParents = new HashSet<>();
        for (Object node : collection(call(holder, "getNodes"))) {
          if (++nodes > MAX_NODES) return GroupProvider.Result.unknown("node-limit");
          // A node counts only if it is an inheritance node, its value is true, and the query
          // satisfies its contexts; negated or out-of-context nodes are skipped.
          if (!inheritance.isInstance(node) || !Boolean.TRUE.equals(call(node, "getValue"))
              || !Boolean.TRUE.equals(call(query, "satisfies", call(node, "getContexts")))) continue;
          Instant expiry = (Instant) call(node, "getExpiry");
          if (expiry != null && !expiry.isAfter(now)) continue;
          // The earliest remaining expiry bounds the result: parents expiring in 10 and 60 minutes
          // give a validity of 10 minutes from now, and permanent nodes leave Instant.MAX.
          if (expiry != null && expiry.isBefore(validUntil)) validUntil = expiry;
          validParents.add(((String) call(node, "getGroupName")).toLowerCase(Locale.ROOT));
        }
        for (Object group : collection(call(holder, "getInheritedGroups", query))) {
          String name = ((String) call(group, "getName")).toLowerCase(Locale.ROOT);
          // Only inherited groups named by a valid node on this holder are followed, and names.add
          // keeps any group from being queued twice, which also ends cycles.
          if (validParents.contains(name) && names.add(name)) pending.addLast(group);
        }
      }
      // validUntil was compared against the earlier now, so a fresh instant catches a node that
      // expired while the walk ran.
      if (!validUntil.isAfter(clock.instant())) return GroupProvider.Result.unknown("expired-during-lookup");
      return available() ? GroupProvider.Result.known(names, validUntil) : GroupProvider.Result.unknown("provider-unavailable");
    } catch (InterruptedException failure) { Thread.currentThread().interrupt(); return GroupProvider.Result.unknown("interrupted"); }
    catch (TimeoutException failure) { return GroupProvider.Result.unknown("load-timeout"); }
    catch (ReflectiveOperationException | ExecutionException | LinkageError | RuntimeException failure) { return GroupProvider.Result.unknown("lookup-failed"); }
  }
  /**
   * The query options are contextual and built from the given context, with the
   * RESOLVE_INHERITANCE flag off, so the breadth-first walk in groups does the resolution itself.
   */
  private Object query(Map<String,String> context) throws ReflectiveOperationException {
    Object contextBuilder = type("context.ImmutableContextSet").getMethod("builder").invoke(null);
    for (Map.Entry<String,String> entry : context.entrySet()) call(contextBuilder, "add", entry.getKey(), entry.getValue());
    Object contexts = call(contextBuilder, "build"); Class<?> mode = type("query.QueryMode");
    Object builder = type("query.QueryOptions").getMethod("builder", mode).invoke(null, enumValue(mode, "CONTEXTUAL"));
    call(builder, "context", contexts); call(builder, "flag", enumValue(type("query.Flag"), "RESOLVE_INHERITANCE"), false);
    return call(builder, "build");
  }
  private Class<?> type(String name) throws ClassNotFoundException { return Class.forName("net.luckperms.api." + name, true, loader); }
  private static Object enumValue(Class<?> type, String name) {
    // If the constant is missing, the IllegalArgumentException reaches groups as lookup-failed, or
    // start as a subscription failure.
    for (Object constant : type.getEnumConstants()) if (((Enum<?>) constant).name().equals(name)) return constant;
    throw new IllegalArgumentException("Unsupported LuckPerms API");
  }
  private static Collection<?> collection(Object value) {
    if (value instanceof Collection<?> items) return items; throw new IllegalStateException("Invalid LuckPerms collection");
  }
  @Override public void start(Consumer<UUID> dirty, Runnable sweep) {
    Objects.requireNonNull(dirty); Objects.requireNonNull(sweep);
    synchronized (subscriptionLock) {
      // Calling start twice, or after close, does nothing.
      if (!available() || started) return;
      try {
        Object bus = call(api, "getEventBus");
        // User events expose the holder through getUser and node events through getTarget;
        // userSignal marks a user dirty and requests a sweep for any other holder, such as a
        // group.
        for (String name : List.of("user.UserDataRecalculateEvent", "user.UserLoadEvent"))
          subscribe(bus, name, event -> userSignal(event, "getUser", dirty, sweep));
        for (String name : List.of("node.NodeAddEvent", "node.NodeRemoveEvent", "node.NodeClearEvent"))
          subscribe(bus, name, event -> userSignal(event, "getTarget", dirty, sweep));
        for (String name : List.of("group.GroupDataRecalculateEvent", "group.GroupLoadEvent", "group.GroupCreateEvent", "group.GroupDeleteEvent"))
          subscribe(bus, name, event -> sweepSignal(sweep));
        started = true;
      } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
        // close tears down any subscriptions already made and marks the provider closed before the
        // failure is reported.
        close(); throw new IllegalStateException("LuckPerms role subscriptions unavailable (values withheld)");
      }
    }
  }
  private void subscribe(Object bus, String name, Consumer<Object> callback) throws ReflectiveOperationException {
    // Callbacks run under subscriptionLock and check closed, so none can run once close has
    // released the lock.
    Consumer<Object> guarded = event -> { synchronized (subscriptionLock) { if (!closed) callback.accept(event); } };
    subscriptions.add(call(bus, "subscribe", type("event." + name), guarded));
  }
  private void userSignal(Object event, String accessor, Consumer<UUID> dirty, Runnable sweep) {
    try {
      Object holder = call(event, accessor);
      if (type("model.user.User").isInstance(holder)) dirty.accept((UUID) call(holder, "getUniqueId"));
      else sweepSignal(sweep);
    }
    catch (ReflectiveOperationException | LinkageError | RuntimeException failure) { sweepSignal(sweep); }
  }
  private void sweepSignal(Runnable sweep) { sweep.run(); }
  @Override public void close() {
    synchronized (subscriptionLock) {
      // Each subscription gets a close attempt even if earlier ones fail; one exception is thrown
      // only after the list is cleared.
      closed = true; RuntimeException error = null;
      for (Object subscription : subscriptions) try { call(subscription, "close"); }
      catch (ReflectiveOperationException | LinkageError | RuntimeException failure) { if (error == null) error = new IllegalStateException("LuckPerms subscription cleanup failed (values withheld)"); }
      subscriptions.clear(); if (error != null) throw error;
    }
  }
  /** Invokes a matching method declared on one of the owner's interfaces. */
  static Object call(Object owner, String name, Object... args) throws ReflectiveOperationException {
    // Only interface methods are searched: first the interfaces of the runtime class and its
    // superclasses, then their superinterfaces breadth-first. The first method whose name, arity
    // and argument types fit is invoked.
    Objects.requireNonNull(owner); Deque<Class<?>> types = new ArrayDeque<>();
    for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) types.addAll(Arrays.asList(current.getInterfaces()));
    Set<Class<?>> seen = new HashSet<>();
    while (!types.isEmpty()) {
      Class<?> type = types.removeFirst(); if (!seen.add(type)) continue;
      for (Method method : type.getMethods()) if (accepts(method, name, args)) return method.invoke(owner, args);
      types.addAll(Arrays.asList(type.getInterfaces()));
    }
    throw new NoSuchMethodException(name);
  }
  private static boolean accepts(Method method, String name, Object[] args) {
    if (!method.getName().equals(name) || method.getParameterCount() != args.length) return false;
    Class<?>[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++) {
      // A boolean parameter needs a Boolean argument; a null argument fits any reference type;
      // other primitive parameters never match, because isInstance is false for primitive classes.
      if (types[i] == boolean.class) { if (!(args[i] instanceof Boolean)) return false; }
      else if (args[i] != null && !types[i].isInstance(args[i])) return false;
    }
    return true;
  }
}
