// Stand-in for the LuckPerms plug-in, written for this project from SolvaTia's calls behind the real LuckPerms API
// (net.luckperms:api); not the real plug-in.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import net.luckperms.api.*;
import net.luckperms.api.cacheddata.*;
import net.luckperms.api.context.*;
import net.luckperms.api.event.*;
import net.luckperms.api.event.group.GroupCreateEvent;
import net.luckperms.api.event.node.*;
import net.luckperms.api.event.user.UserLoadEvent;
import net.luckperms.api.model.data.*;
import net.luckperms.api.model.group.*;
import net.luckperms.api.model.user.*;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;
import org.bukkit.plugin.ServicePriority;

/**
 * LuckPerms in memory: groups (with a prefix), users' parent groups (permanent, true inheritance nodes with
 * contexts, one value per key) and the events SolvaTia subscribes to, fired on each change. Every API type is a
 * dynamic proxy answering the members SolvaTia calls; default members run the API's own code. Groups hold no
 * parents and no permissions here. New users inherit "default", as in LuckPerms.
 */
public final class LuckPermsStandIn {
    private static final Object NONE = new Object();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final List<Sub> subscriptions = new CopyOnWriteArrayList<>();
    /** One object serves the API and the managers, factories and event bus reached through it. */
    private final LuckPerms api;

    private interface Answer { Object apply(Object self, String member, Object[] args); }
    private record Parent(String group, Map<String, String> contexts) {}
    private record Sub(Class<?> type, Consumer<Object> handler) {}
    private static final class Holder {
        final String name; final UUID id; final List<InheritanceNode> parents = new CopyOnWriteArrayList<>();
        volatile String prefix;
        Holder(String name, UUID id) { this.name = name; this.id = id; }
        @Override public String toString() { return name; }
    }

    private LuckPermsStandIn() {
        api = (LuckPerms) proxy(this::service, "LuckPerms", LuckPerms.class, UserManager.class, GroupManager.class,
                ContextManager.class, ContextSetFactory.class, NodeBuilderRegistry.class, EventBus.class);
        groups.put("default", holder(Group.class, new Holder("default", null)));
    }

    /** Adds the enabled plug-in "LuckPerms" with the stand-in as its LuckPerms service (and LuckPermsProvider's). */
    public static LuckPermsStandIn install(StandInServer server) throws Exception {
        LuckPermsStandIn lp = new LuckPermsStandIn();
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, lp.api);
        server.register(LuckPerms.class, lp.api, server.addPlugin("LuckPerms"), ServicePriority.Normal);
        return lp;
    }

    /** The example's lp verb (see usage). */
    public String command(StandInServer server, String line) {
        String[] w = line.trim().split(" +", 6);
        String usage = "Usage: lp creategroup GROUP | lp group GROUP meta setprefix TEXT"
                + " | lp PLAYER parent add|remove GROUP [key=value ...]";
        if (w.length == 3 && w[1].equals("creategroup")) {
            String name = w[2].toLowerCase(Locale.ROOT);
            Group created = holder(Group.class, new Holder(name, null));
            if (groups.putIfAbsent(name, created) != null) return name + " already exists.";
            fire(GroupCreateEvent.class, "getGroup", created);
            return name + " was created.";
        }
        // LuckPerms takes a priority before the prefix text. Here each group holds a single
        // prefix, and a new one replaces the old. The fired event answers only getTarget, so its
        // getNode throws UnsupportedOperationException.
        if (w.length == 6 && w[1].equals("group") && w[3].equals("meta") && w[4].equals("setprefix")) {
            Group group = groups.get(w[2].toLowerCase(Locale.ROOT));
            if (group == null) return w[2] + " does not exist.";
            ((Holder) state(group)).prefix = w[5];
            fire(NodeAddEvent.class, "getTarget", group);
            return group.getName() + " has the prefix " + w[5];
        }
        // Player lines have no "user" keyword, unlike LuckPerms's lp user NAME parent add GROUP.
        // Any key=value words after the group become the node's contexts.
        if (w.length < 5 || !w[2].equals("parent") || !w[3].matches("add|remove")) return usage;
        String group = w[4].toLowerCase(Locale.ROOT);
        StandInPlayer player = server.player(w[1]);
        if (player == null) return "No player " + w[1] + " has joined.";
        if (!groups.containsKey(group)) return group + " does not exist.";
        Map<String, String> contexts = new TreeMap<>();
        for (String pair : w.length == 6 ? w[5].split(" +") : new String[0]) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) return usage;
            contexts.put(kv[0], kv[1]);
        }
        NodeMap data = user(player.getUniqueId(), player.getName()).data();
        InheritanceNode node = node(new Parent(group, Map.copyOf(contexts)));
        return w[3] + " " + group + (contexts.isEmpty() ? "" : " " + contexts) + " for " + player.getName() + ": "
                + (w[3].equals("add") ? data.add(node) : data.remove(node));
    }

    @SuppressWarnings("unchecked")
    private Object service(Object self, String m, Object[] a) {
        return switch (m) {
            case "getUserManager", "getGroupManager", "getContextManager", "getContextSetFactory", "getEventBus",
                 "getNodeBuilderRegistry" -> api;
            // Gives null until loadUser or the lp verb has created the user, whereas LuckPerms
            // loads each online player itself when they join.
            case "getUser" -> users.get((UUID) a[0]);
            // Both futures complete at once. Unlike LuckPerms, loadUser reads no storage and only
            // creates an unknown user, and saveUser writes nothing: all data lives in these maps
            // only.
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) a[0], a.length > 1 ? (String) a[1] : null));
            case "saveUser" -> CompletableFuture.completedFuture(null);
            case "getGroup" -> groups.get(((String) a[0]).toLowerCase(Locale.ROOT));
            // No context calculators are registered: every subject is in the empty context.
            case "getQueryOptions" -> query(Map.of());
            case "queryOptionsBuilder" -> {
                Map<String, String> contexts = new HashMap<>();
                // Flags are ignored: groups hold no parents here, so RESOLVE_INHERITANCE changes nothing.
                yield proxy((s, n, b) -> switch (n) {
                    case "context" -> { contexts.putAll(contexts(b[0])); yield s; }
                    case "flag" -> s;
                    case "build" -> query(Map.copyOf(contexts));
                    default -> NONE;
                }, contexts, QueryOptions.Builder.class);
            }
            case "immutableBuilder" -> {
                Map<String, String> contexts = new HashMap<>();
                yield proxy((s, n, b) -> switch (n) {
                    case "add" -> { contexts.put((String) b[0], (String) b[1]); yield s; }
                    case "build" -> contextSet(Map.copyOf(contexts));
                    default -> NONE;
                }, contexts, ImmutableContextSet.Builder.class);
            }
            case "forInheritance" -> {
                String[] group = {null};
                yield proxy((s, n, b) -> switch (n) {
                    case "group" -> { group[0] = ((String) b[0]).toLowerCase(Locale.ROOT); yield s; }
                    case "build" -> node(new Parent(group[0], Map.of()));
                    default -> NONE;
                }, group, InheritanceNode.Builder.class);
            }
            case "subscribe" -> {
                Sub sub = new Sub((Class<?>) a[a.length - 2], (Consumer<Object>) a[a.length - 1]);
                subscriptions.add(sub);
                yield proxy((s, n, b) -> {
                    if (!n.equals("close")) return NONE;
                    subscriptions.remove(sub);
                    return null;
                }, sub, EventSubscription.class);
            }
            default -> NONE;
        };
    }

    private User user(UUID id, String name) {
        User user = holder(User.class, new Holder(name, id)), known = users.putIfAbsent(id, user);
        if (known != null) return known;
        ((Holder) state(user)).parents.add(node(new Parent("default", Map.of())));
        fire(UserLoadEvent.class, "getUser", user);
        return user;
    }

    private <T> T holder(Class<T> type, Holder h) {
        return type.cast(proxy((self, m, a) -> switch (m) {
            case "getUniqueId" -> h.id;
            case "getName" -> h.name;
            case "getNodes" -> List.copyOf(h.parents);
            case "getInheritedGroups" -> parents(h, (QueryOptions) a[0]);
            // Gives the newest parent valid in the empty context, or "default" if there is none.
            // For example, default then vip gives vip. LuckPerms instead uses its configured
            // primary-group calculation, not the order in which parents were added.
            case "getPrimaryGroup" -> parents(h, query(Map.of())).stream().reduce((x, y) -> y).map(Group::getName).orElse("default");
            case "data" -> proxy((s, n, b) -> n.matches("add|remove") ? change(self, h, (InheritanceNode) b[0], n.equals("add"))
                    : NONE, h, NodeMap.class);
            // Prefixes carry no weight here. LuckPerms would choose the highest-priority prefix
            // rather than the newest.
            case "getCachedData" -> proxy((s, n, b) -> switch (n) {
                // The newest parent with a prefix gives it.
                case "getMetaData" -> proxy((t, k, c) -> k.equals("getPrefix") ? parents(h, b.length > 0 ? (QueryOptions) b[0]
                        : query(Map.of())).stream().map(g -> ((Holder) state(g)).prefix).filter(Objects::nonNull)
                        .reduce((x, y) -> y).orElse(null) : NONE, h, CachedMetaData.class);
                // Always UNDEFINED for any permission, because holders here carry only inheritance
                // nodes. LuckPerms evaluates the holder's permission nodes.
                case "getPermissionData" -> proxy((t, k, c) -> k.equals("checkPermission") ? Tristate.UNDEFINED : NONE, h,
                        CachedPermissionData.class);
                default -> NONE;
            }, h, CachedDataManager.class);
            default -> NONE;
        }, h, type));
    }

    /** The groups h inherits directly under the query: existing groups of nodes whose contexts it satisfies. */
    private List<Group> parents(Holder h, QueryOptions query) {
        List<Group> found = new ArrayList<>();
        for (InheritanceNode node : h.parents) {
            Group group = groups.get(node.getGroupName());
            if (group != null && query.satisfies(node.getContexts()) && !found.contains(group)) found.add(group);
        }
        return found;
    }

    /** NodeMap.add/remove: fails when the node is already held (lacking), else changes h and fires the event. */
    private DataMutateResult change(Object holder, Holder h, InheritanceNode node, boolean add) {
        synchronized (h) {
            InheritanceNode held = h.parents.stream().filter(n -> state(n).equals(state(node))).findFirst().orElse(null);
            if (add == (held != null)) return add ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.FAIL_LACKS;
            if (add) h.parents.add(node); else h.parents.remove(held);
        }
        fire(add ? NodeAddEvent.class : NodeRemoveEvent.class, "getTarget", holder, "getNode", node);
        return DataMutateResult.SUCCESS;
    }

    private InheritanceNode node(Parent p) {
        return (InheritanceNode) proxy((s, m, a) -> switch (m) {
            case "getGroupName" -> p.group();
            case "getValue" -> true;
            case "getExpiry" -> null;
            case "getContexts" -> contextSet(p.contexts());
            default -> NONE;
        }, p, InheritanceNode.class);
    }

    private static QueryOptions query(Map<String, String> contexts) {
        return (QueryOptions) proxy((s, m, a) -> m.equals("satisfies") ? contexts.entrySet().containsAll(contexts(a[0]).entrySet())
                : NONE, contexts, QueryOptions.class);
    }

    private static ImmutableContextSet contextSet(Map<String, String> contexts) {
        return (ImmutableContextSet) proxy((s, m, a) -> NONE, contexts, ImmutableContextSet.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> contexts(Object set) { return (Map<String, String>) state(set); }

    /** Calls each subscriber of the event type with an event answering the given member/value pairs. */
    private void fire(Class<? extends LuckPermsEvent> type, Object... values) {
        Object event = proxy((s, m, a) -> {
            for (int i = 0; i < values.length; i += 2) if (values[i].equals(m)) return values[i + 1];
            return NONE;
        }, type.getSimpleName(), type);
        for (Sub sub : subscriptions) if (sub.type().isInstance(event)) sub.handler().accept(event);
    }

    private record Handler(Answer answer, Object state) implements InvocationHandler {
        @Override
        public Object invoke(Object self, Method m, Object[] args) throws Throwable {
            Object result = answer.apply(self, m.getName(), args == null ? new Object[0] : args);
            if (result != NONE) return result;
            if (m.isDefault()) return InvocationHandler.invokeDefault(self, m, args);
            return switch (m.getName()) {
                // Identity equality, so two nodes for the same group and contexts are unequal,
                // unlike LuckPerms nodes, which compare by value. This is why change() compares
                // their Parent states instead.
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> String.valueOf(state);
                // Any API member not answered above throws UnsupportedOperationException, where
                // the real plug-in would act.
                default -> throw new UnsupportedOperationException(m + " (LuckPerms stand-in)");
            };
        }
    }

    private static Object proxy(Answer answer, Object state, Class<?>... types) {
        return Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), types, new Handler(answer, state));
    }

    private static Object state(Object proxy) { return ((Handler) Proxy.getInvocationHandler(proxy)).state(); }
}
