/*
 * Adds or removes a LuckPerms group membership for a player and classifies a group as missing,
 * wildcard-granting or ordinary, making every API call reflectively through LuckPermsGroups.call.
 * change builds an inheritance node for the group, then applies the add or remove through
 * modifyUser. It waits up to ten seconds and reports whether the data change succeeded.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Minimal reflective LuckPerms group mutator. */
public final class LuckPermsWriter implements DiscordGroups.Writer {
  private final Object api;
  public LuckPermsWriter(SolvaTia plugin) {
    Object service = null;
    Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
    // Any failure leaves api null, so available reports false and add, remove and check throw.
    if (lp != null && lp.isEnabled()) try {
      Class<?> type = Class.forName("net.luckperms.api.LuckPerms", true, lp.getClass().getClassLoader());
      service = service(plugin, type);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) { service = null; }
    api = service;
  }
  LuckPermsWriter(Object api) { this.api = api; }
  private static Object service(SolvaTia plugin, Class<?> type) {
    return plugin.getServer().getServicesManager().load(type);
  }
  @Override public boolean available() { return api != null; }
  @Override public boolean add(UUID player, String group) throws Exception { return change(player, group, "add"); }
  @Override public boolean remove(UUID player, String group) throws Exception { return change(player, group, "remove"); }
  private boolean change(UUID player, String group, String action) throws Exception {
    if (api == null) throw new IllegalStateException("LuckPerms unavailable");
    Object node = LuckPermsGroups.call(LuckPermsGroups.call(LuckPermsGroups.call(api,
        "getNodeBuilderRegistry"), "forInheritance"), "group", group);
    Object built = LuckPermsGroups.call(node, "build");
    AtomicBoolean changed = new AtomicBoolean();
    // A lambda cannot assign a local variable, so the outcome is carried out in an AtomicBoolean;
    // the checked reflection failure is rethrown unchecked because Consumer cannot throw it.
    Consumer<Object> edit = user -> {
      try {
        changed.set(Boolean.TRUE.equals(LuckPermsGroups.call(
            LuckPermsGroups.call(LuckPermsGroups.call(user, "data"), action, built), "wasSuccessful")));
      } catch (ReflectiveOperationException failure) { throw new IllegalStateException("LuckPerms edit failed (values withheld)"); }
    };
    Object pending = LuckPermsGroups.call(LuckPermsGroups.call(api, "getUserManager"), "modifyUser", player, edit);
    // Waiting before reading changed ensures the edit has finished; a timeout or failed edit
    // reaches the caller as an exception from get.
    if (pending instanceof CompletableFuture<?> future) future.get(10, TimeUnit.SECONDS);
    else throw new IllegalStateException("LuckPerms edit unavailable");
    return changed.get();
  }
  @Override public DiscordGroups.Writer.Check check(String group) throws Exception {
    if (api == null) throw new IllegalStateException("LuckPerms unavailable");
    Object found = LuckPermsGroups.call(LuckPermsGroups.call(api, "getGroupManager"), "getGroup", group);
    if (found == null) return DiscordGroups.Writer.Check.MISSING;
    // Only a permission result named TRUE for "*" counts as wildcard; an undefined or false result
    // gives OK.
    Object state = LuckPermsGroups.call(LuckPermsGroups.call(LuckPermsGroups.call(found, "getCachedData"),
        "getPermissionData"), "checkPermission", "*");
    return state instanceof Enum<?> value && value.name().equals("TRUE")
        ? DiscordGroups.Writer.Check.WILDCARD : DiscordGroups.Writer.Check.OK;
  }
}
