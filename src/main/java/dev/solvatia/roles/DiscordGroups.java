/*
 * Keeps players' permission groups in line with the groups derived from their linked Discord
 * roles, using a bounded queue and one background thread. start schedules tick every second. Each
 * tick may enqueue all online players when the recheck time has passed, then drains up to PER_TICK
 * players and reconciles each one. reconcile compares the desired groups with the grants recorded
 * in the feature store and removes or adds groups through the current Writer, which can be
 * replaced at runtime.
 */
package dev.solvatia.roles;

import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.FeatureStore;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Bounded background reconciliation of Discord-derived permission groups. */
public final class DiscordGroups implements AutoCloseable {
  /**
   * At most this many players are reconciled per one-second tick, so a full queue of 512 takes
   * about 128 ticks to drain.
   */
  static final int PER_TICK = 4;
  /**
   * Once the queue holds this many players, enqueue drops new ones silently; a player already
   * queued adds nothing because the queue is a set.
   */
  static final int MAX_QUEUE = 512;

  /** Discord role read abstraction. */
  public interface Members {
    /** Returns whether the backend is ready. */
    boolean available();
    /** Returns current role identifiers of the given Discord member. */
    Set<String> roles(String discord) throws Exception;
  }
  /** Permission group mutation abstraction. */
  public interface Writer {
    enum Check { OK, MISSING, WILDCARD }
    boolean available();
    boolean add(UUID uuid, String group) throws Exception;
    boolean remove(UUID uuid, String group) throws Exception;
    Check check(String group) throws Exception;
  }
  private final Supplier<Settings> settings;
  private final Store links;
  private final FeatureStore grants;
  private final Members members;
  private volatile Writer writer;
  private final Supplier<Collection<UUID>> online;
  private final Clock clock;
  private final Consumer<String> warnings;
  private final Consumer<Throwable> errors;
  /**
   * The set keeps insertion order, so tick drains players in the order they arrived, and a repeat
   * keeps its first place; every access synchronizes on the set itself.
   */
  private final Set<UUID> queue = new LinkedHashSet<>();
  private final Set<String> warned = ConcurrentHashMap.newKeySet();
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
      PluginThreads.factory("SolvaTia-groups"));
  /**
   * Instant.MIN makes the first tick, and the first tick after refresh, enqueue every online
   * player at once.
   */
  private volatile Instant nextRecheck = Instant.MIN;
  private volatile boolean closed;

  public DiscordGroups(Supplier<Settings> settings, Store links, FeatureStore grants, Members members,
      Writer writer, Supplier<Collection<UUID>> online, Clock clock, Consumer<String> warnings,
      Consumer<Throwable> errors) {
    this.settings = settings; this.links = links; this.grants = grants; this.members = members;
    this.writer = writer;
    this.online = online; this.clock = clock; this.warnings = warnings; this.errors = errors;
  }

  public void start() {
    worker.scheduleWithFixedDelay(() -> {
      // Catching Throwable keeps the fixed-delay schedule running, because an exception escaping
      // the task would cancel all later runs.
      try { tick(); } catch (Throwable failure) {
        if (!closed) errors.accept(failure);
      }
    }, 1L, 1L, TimeUnit.SECONDS);
  }
  /** Replaces or removes the writer and resets issued warnings. */
  public void writer(Writer next) { writer = next; warned.clear(); }
  public void refresh() { warned.clear(); nextRecheck = Instant.MIN; }
  public boolean writerAvailable() { Writer current = writer; return current != null && current.available(); }
  public void enqueue(UUID uuid) {
    if (closed || !settings.get().features().groups().enabled()) return;
    synchronized (queue) { if (queue.size() < MAX_QUEUE) queue.add(uuid); }
  }
  public int queued() { synchronized (queue) { return queue.size(); } }
  void tick() throws Exception {
    FeatureSettings.Groups groups = settings.get().features().groups();
    if (closed) return;
    // Disabling the feature discards pending work, so nothing queued runs when it is re-enabled.
    if (!groups.enabled()) { synchronized (queue) { queue.clear(); } return; }
    Instant now = clock.instant();
    if (!now.isBefore(nextRecheck)) {
      // The next sweep is scheduled from now: with recheckSeconds 300 at t=1000s, the next full
      // enqueue happens at t=1300s.
      nextRecheck = now.plusSeconds(groups.recheckSeconds());
      for (UUID uuid : online.get()) enqueue(uuid);
    }
    List<UUID> batch = new ArrayList<>();
    synchronized (queue) {
      Iterator<UUID> it = queue.iterator();
      while (it.hasNext() && batch.size() < PER_TICK) { batch.add(it.next()); it.remove(); }
    }
    for (UUID uuid : batch) {
      if (closed) return;
      // A failure for one player is reported and the rest of the batch still runs.
      try { reconcile(uuid); } catch (Exception failure) { if (!closed) errors.accept(failure); }
    }
  }
  public void reconcile(UUID uuid) throws Exception {
    FeatureSettings.Groups groups = settings.get().features().groups();
    Writer current = writer;
    if (!groups.enabled() || current == null || !current.available()) return;
    Optional<Store.Link> link = links.byUuid(uuid);
    Set<String> desired;
    // An unlinked player desires nothing, so every group recorded as granted is revoked.
    if (link.isEmpty()) desired = Set.of();
    else {
      // When Discord is unavailable the player is skipped rather than treated as having no roles,
      // which would revoke every recorded grant.
      if (!members.available()) return;
      Set<String> roles = members.roles(link.get().discord());
      desired = roles == null ? Set.of() : groups.desired(roles);
    }
    Set<String> granted = grants.grants(uuid);
    // Only groups recorded in the grants store are removed, so groups given to the player by other
    // means are left alone.
    for (String group : granted) if (!desired.contains(group)) {
      current.remove(uuid, group); grants.revoke(uuid, group);
    }
    for (String group : desired) {
      if (granted.contains(group)) continue;
      // A desired group must pass, in order, the trust check, exist in the writer, and, if it
      // grants the wildcard, be a staff group; a failure warns once and skips it.
      if (!groups.trusted(group)) { warn("staff:" + group); continue; }
      Writer.Check check = current.check(group);
      if (check == Writer.Check.MISSING) { warn("missing:" + group); continue; }
      if (check == Writer.Check.WILDCARD && !groups.staffGroups().contains(group)) { warn("wildcard:" + group); continue; }
      // The grant is recorded only when the writer reports a change, so a group the player already
      // held is not recorded and is never revoked here.
      if (current.add(uuid, group)) grants.grant(uuid, group);
    }
  }
  /**
   * warned.add returns false for a repeated key, so each key is reported once until writer or
   * refresh clears the set.
   */
  private void warn(String key) { if (warned.add(key)) warnings.accept(key); }
  @Override public void close() {
    // closed is set first so that a running tick stops between players and does not report
    // failures caused by the interrupt from shutdownNow.
    closed = true;
    worker.shutdownNow();
    synchronized (queue) { queue.clear(); }
  }
}
