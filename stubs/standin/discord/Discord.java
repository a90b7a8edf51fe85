// Stand-in for Discord (written for this project, not Discord's): one in-memory guild that answers the REST routes
// and gateway events the unchanged bot uses, and verbs that act as Discord users. Every reply is built from its state.
package standin.discord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

/**
 * The guild holds @everyone, the bot's managed role and the roles Admin, Staff and VIP, a text channel for each
 * bot.yml channel setting (the console channel is hidden from @everyone and shown to Staff), the bot and an owner.
 * Ids are handed out in order, so a new stand-in always has the same ones (see {@link #ids()}).
 */
public final class Discord implements Closeable {
    private static final long ALL = (1L << 50) - 1, VIEW = 1024, GUILD_MEMBERS = 1 << 1, MODERATION = 1 << 2,
            GUILD_MESSAGES = 1 << 9, CONTENT = 1 << 15;
    private long sequence = 1_300_000_000_000_000_000L;
    private boolean seeded;
    private final String guild = id(), app = id();
    private final Map<String, DataObject> roles = new LinkedHashMap<>(), channels = new LinkedHashMap<>(),
            members = new LinkedHashMap<>(), messages = new LinkedHashMap<>(), commands = new LinkedHashMap<>(),
            webhooks = new LinkedHashMap<>(), interactions = new HashMap<>(), modals = new HashMap<>();
    private final Map<String, DataObject> bans = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Closeable> owned = new ArrayList<>();
    private final Consumer<String> out;
    private final String owner;

    private record Session(Wire.Frames frames, long intents, int[] seq) {}

    private Discord(Consumer<String> out) {
        this.out = out;
        role(guild, "@everyone", VIEW | 2048 | 16384 | 32768 | 65536 | 1 | (1L << 31) | (1L << 35) | (1L << 38), 0);
        role(id(), "SolvaTia", 8, 4).put("managed", true).put("tags", DataObject.empty().put("bot_id", app));
        String admin = role(id(), "Admin", 8, 3).getString("id"), staff = role(id(), "Staff", 0, 2).getString("id");
        role(id(), "VIP", 0, 1);
        member(app, "SolvaTia", true).put("roles", DataArray.empty().add(roles.keySet().toArray()[1]));
        owner = id();
        member(owner, "Owner", false).getArray("roles").add(admin);
        for (String name : List.of("panel", "chat", "console", "staff", "tickets", "alerts", "status", "giveaways", "logs", "general")) {
            DataObject channel = DataObject.empty().put("id", id()).put("type", 0).put("guild_id", guild).put("name", name)
                    .put("position", channels.size()).put("rate_limit_per_user", 0).put("nsfw", false).put("permission_overwrites", DataArray.empty());
            if (name.equals("console")) channel.getArray("permission_overwrites")
                    .add(DataObject.empty().put("id", guild).put("type", 0).put("allow", "0").put("deny", Long.toString(VIEW)))
                    .add(DataObject.empty().put("id", staff).put("type", 0).put("allow", Long.toString(VIEW)).put("deny", "0"));
            channels.put(channel.getString("id"), channel);
        }
        seeded = true;
    }

    /** Starts the stand-in; the JVM must run with -Djdk.net.hosts.file=stubs/standin/discord/hosts. */
    public static Discord start(Path folder, Consumer<String> out) throws Exception {
        Discord discord = new Discord(out);
        HttpsServer rest = Wire.rest(folder, discord::rest, discord.owned::add);
        discord.owned.add(() -> rest.stop(0));
        ServerSocket gateway = Wire.gateway(discord::session);
        discord.owned.add(gateway);
        return discord;
    }

    @Override public void close() throws IOException {
        for (Session s : sessions) s.frames().socket.close();
        for (Closeable c : owned) c.close();
    }

    /** The ids a bot.yml needs: guild, roles, channels and members by name. */
    public synchronized String ids() {
        StringBuilder ids = new StringBuilder("guild " + guild);
        for (var all : List.of(roles, channels, members)) for (DataObject o : all.values())
            ids.append(", ").append(all == channels ? "#" : all == roles ? "@" : "").append(name(o)).append(' ').append(id(o));
        return ids.toString();
    }

    // ---- verbs ----

    /** Runs one verb line (see the README); returns false when the line is not a Discord verb. */
    public synchronized boolean verb(String line) {
        String[] w = line.trim().split(" +", 4);
        String usage = switch (w[0]) {
            case "slash" -> "slash MEMBER CHANNEL COMMAND [option=value ...]";
            case "press" -> "press MEMBER BUTTON";
            case "modal" -> "modal MEMBER field=value ...";
            case "say" -> "say MEMBER CHANNEL TEXT";
            case "member" -> "member add|remove NAME";
            case "role" -> "role give|take NAME ROLE";
            case "boost" -> "boost start|stop NAME";
            case "ban", "unban" -> w[0] + " NAME";
            default -> null;
        };
        if (usage == null) return false;
        try {
            switch (w[0]) {
                case "slash" -> slash(find(members, w[1]), find(channels, w[2]), w[3].split(" "));
                case "press" -> press(find(members, w[1]), line.trim().split(" +", 3)[2]);
                case "modal" -> submit(find(members, w[1]), line.trim().split(" +", 3)[2]);
                case "say" -> say(find(members, w[1]), find(channels, w[2]), w[3]);
                case "member" -> { if (w[1].equals("add")) join(w[2]); else leave(find(members, w[2])); }
                case "role" -> change(find(members, w[2]), id(find(roles, w[3])), w[1].equals("give"));
                case "boost" -> boost(find(members, w[2]), w[1].equals("start"));
                default -> ban(w[1], w[0].equals("ban"));
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            out.accept("[discord] usage: " + usage);
        } catch (RuntimeException failure) {
            out.accept("[discord] " + failure.getMessage());
        }
        return true;
    }

    private void join(String name) {
        DataObject member = member(id(), name, false);
        print("%s joined the guild (id %s)", name, id(member));
        dispatch(GUILD_MEMBERS, "GUILD_MEMBER_ADD", copy(member).put("guild_id", guild));
    }

    private void leave(DataObject member) {
        members.remove(id(member));
        print("%s left the guild", name(member));
        dispatch(GUILD_MEMBERS, "GUILD_MEMBER_REMOVE", DataObject.empty().put("guild_id", guild).put("user", member.getObject("user")));
    }

    private void boost(DataObject member, boolean start) {
        if (start) member.put("premium_since", OffsetDateTime.now().toString()); else member.putNull("premium_since");
        print("%s %s boosting", name(member), start ? "started" : "stopped");
        memberUpdate(member);
    }

    private void ban(String name, boolean ban) {
        DataObject user;
        if (ban) {
            DataObject member = find(members, name);
            user = member.getObject("user");
            bans.put(id(member), DataObject.empty().put("user", user).putNull("reason"));
            leave(member);
        } else user = find(bans, name).getObject("user");
        if (!ban) bans.remove(user.getString("id"));
        print("%s was %s", user.getString("username"), ban ? "banned" : "unbanned");
        dispatch(MODERATION, ban ? "GUILD_BAN_ADD" : "GUILD_BAN_REMOVE", DataObject.empty().put("guild_id", guild).put("user", user));
    }

    private void say(DataObject member, DataObject channel, String text) {
        DataObject message = message(id(channel), member.getObject("user"), DataObject.empty().put("content", text));
        messages.put(id(message), message);
        print("%s in #%s: %s", name(member), name(channel), text);
        DataObject event = copy(message).put("guild_id", guild).put("member", copy(member).remove("user"));
        // Without the MESSAGE_CONTENT intent only content is blanked, even when the message
        // mentions the bot, and embeds, attachments and components are kept. Discord exempts
        // messages that mention the bot and blanks those fields too.
        for (Session s : sessions) send(s, GUILD_MESSAGES, "MESSAGE_CREATE", (s.intents() & CONTENT) != 0 ? event : copy(event).put("content", ""));
    }

    private void slash(DataObject member, DataObject channel, String[] words) {
        DataObject command = find(commands, words[0]);
        DataArray options = DataArray.empty();
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            options.add(DataObject.empty().put("name", pair[0]).put("type", 3).put("value", pair.length > 1 ? pair[1] : ""));
        }
        print("%s used /%s in #%s", name(member), String.join(" ", words), name(channel));
        interact(member, channel, 2, DataObject.empty().put("id", id(command)).put("name", name(command)).put("type", 1)
                .put("guild_id", guild).put("options", options), null);
    }

    private void press(DataObject member, String button) {
        List<DataObject> newest = new ArrayList<>(messages.values());
        Collections.reverse(newest);
        for (DataObject message : newest) {
            if (message.hasKey("for") && !message.getString("for").equals(id(member))) continue;
            List<Map<String, Object>> found = new ArrayList<>();
            buttons(message.toMap(), found);
            for (Map<String, Object> b : found) if (button.equals(b.get("label")) || button.equals(b.get("custom_id"))) {
                if (Boolean.TRUE.equals(b.get("disabled"))) throw new IllegalStateException("That button is disabled.");
                print("%s pressed %s", name(member), b.get("label"));
                DataObject sent = copy(message);
                sent.remove("for");
                interact(member, channels.get(message.getString("channel_id")), 3, DataObject.empty()
                        .put("custom_id", b.get("custom_id")).put("component_type", 2), sent);
                return;
            }
        }
        throw new IllegalArgumentException("No button " + button + " is shown to " + name(member) + ".");
    }

    private void submit(DataObject member, String fields) {
        DataObject modal = modals.remove(id(member));
        if (modal == null) throw new IllegalStateException("No form is open for " + name(member) + ".");
        Map<String, String> values = new HashMap<>();
        for (String pair : fields.split(" ")) values.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        DataArray components = DataArray.empty();
        for (int i = 0; i < modal.getArray("components").length(); i++) {
            DataObject label = modal.getArray("components").getObject(i), input = label.getObject("component");
            components.add(DataObject.empty().put("type", label.getInt("type")).put("id", i * 2 + 1).put("component",
                    DataObject.empty().put("type", 4).put("id", i * 2 + 2).put("custom_id", input.getString("custom_id"))
                            .put("value", values.getOrDefault(input.getString("custom_id"), ""))));
        }
        print("%s submitted %s", name(member), fields);
        interact(member, channels.get(modal.getString("channel")), 5,
                DataObject.empty().put("custom_id", modal.getString("custom_id")).put("components", components), null);
    }

    private void interact(DataObject member, DataObject channel, int type, DataObject data, DataObject message) {
        String id = id(), token = "token-" + id;
        // Permissions come from roles alone, and the channel's permission overwrites are ignored,
        // whereas Discord's interaction member permissions include them. app_permissions is always
        // every bit, ALL, rather than the bot's computed permissions.
        long permissions = permissions(member);
        DataObject event = DataObject.empty().put("id", id).put("token", token).put("type", type).put("version", 1)
                .put("application_id", app).put("guild_id", guild).put("channel_id", id(channel)).put("channel", channel)
                .put("guild", DataObject.empty().put("id", guild).put("locale", "en-US").put("features", DataArray.empty()))
                .put("member", copy(member).put("permissions", Long.toString(permissions)))
                .put("app_permissions", Long.toString(ALL)).put("locale", "en-US").put("guild_locale", "en-US")
                .put("authorizing_integration_owners", DataObject.empty().put("0", guild)).put("context", 0)
                .put("entitlements", DataArray.empty()).put("data", data);
        if (message != null) event.put("message", message);
        interactions.put(token, DataObject.empty().put("member", id(member)).put("channel", id(channel))
                .put("message", message == null ? null : id(message)));
        dispatch(0, "INTERACTION_CREATE", event);
    }

    private void change(DataObject member, String role, boolean give) {
        DataArray list = member.getArray("roles");
        if (give == list.stream(DataArray::getString).toList().contains(role)) return;
        if (give) list.add(role); else list.remove(role);
        print("%s %s %s %s", name(member), give ? "now has" : "no longer has", "role", name(roles.get(role)));
        memberUpdate(member);
    }

    private void memberUpdate(DataObject member) {
        dispatch(GUILD_MEMBERS, "GUILD_MEMBER_UPDATE", copy(member).put("guild_id", guild));
    }

    // ---- REST ----

    private void rest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "");
        String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        Object answer;
        synchronized (this) {
            try {
                // Only a JSON body is read here. A multipart upload with payload_json and files,
                // which Discord accepts for attachments, fails to parse and is answered 400 with
                // code 50035.
                DataObject body = raw.length == 0 ? DataObject.empty() : DataObject.fromJson(raw);
                answer = route(method, path.split("/"), query, body);
            } catch (NoSuchElementException unknown) {
                answer = new Error(404, Integer.parseInt(unknown.getMessage()));
            } catch (RuntimeException failure) {
                out.accept("[discord] failed " + method + " " + path + ": " + failure);
                answer = new Error(400, 50035);
            }
        }
        int status = answer instanceof Error e ? e.status() : answer == null ? 204 : 200;
        byte[] json = answer instanceof Error e ? DataObject.empty().put("code", e.code()).put("message", "stand-in: " + method + " " + path).toJson()
                : answer instanceof DataObject o ? o.toJson() : answer instanceof DataArray a ? a.toJson() : null;
        // Only Content-Type is set. Unlike Discord, no X-RateLimit headers are sent and no request
        // is ever answered 429.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : json.length);
        if (json != null) exchange.getResponseBody().write(json);
        exchange.close();
    }

    private record Error(int status, int code) {}

    private Object route(String method, String[] p, String query, DataObject body) {
        String route = method + " " + String.join("/", p).replaceAll("\\d{17,20}|token-\\d+", "#");
        return switch (route) {
            case "GET users/@me" -> user(app);
            case "GET applications/#/guilds/#/commands" -> DataArray.fromCollection(commands.values());
            case "POST applications/#/guilds/#/commands" -> {
                DataObject old = commands.values().stream().filter(c -> name(c).equals(body.getString("name"))).findFirst().orElse(null);
                DataObject command = body.put("id", old == null ? id() : id(old)).put("application_id", app).put("guild_id", guild).put("version", id());
                commands.put(id(command), command);
                yield command;
            }
            case "DELETE applications/#/guilds/#/commands/#" -> { get(commands, p[5], 10063); commands.remove(p[5]); yield null; }
            case "GET guilds/#" -> guildObject(false);
            case "GET guilds/#/members/#" -> get(members, p[3], 10007);
            case "PUT guilds/#/members/#/roles/#", "DELETE guilds/#/members/#/roles/#" -> {
                // Any role may be given or taken, even a managed one or one above the bot's own.
                // Discord refuses those with a missing-permissions error.
                change(get(members, p[3], 10007), id(get(roles, p[5], 10011)), method.equals("PUT"));
                yield null;
            }
            case "GET guilds/#/bans/#" -> get(bans, p[3], 10026);
            case "GET channels/#" -> get(channels, p[1], 10003);
            case "PATCH channels/#" -> {
                DataObject thread = get(channels, p[1], 10003), meta = thread.getObject("thread_metadata");
                // Only archived and locked are applied. Other fields Discord lets a bot change on
                // a channel, such as name, are ignored.
                for (String key : List.of("archived", "locked")) if (body.hasKey(key)) meta.put(key, body.getBoolean(key));
                print("bot %s thread %s", meta.getBoolean("locked") ? "archived and locked" : "updated", name(thread));
                // THREAD_UPDATE here and THREAD_CREATE below are dispatched with intent 0, so they
                // reach every session whatever its intents. Discord sends thread events only with
                // the GUILDS intent.
                dispatch(0, "THREAD_UPDATE", thread);
                yield thread;
            }
            case "POST channels/#/threads" -> {
                DataObject parent = get(channels, p[1], 10003);
                DataObject thread = DataObject.empty().put("id", id()).put("type", body.getInt("type", 11)).put("guild_id", guild)
                        .put("parent_id", id(parent)).put("name", body.getString("name")).put("owner_id", app)
                        .put("member_count", 1).put("message_count", 0).put("rate_limit_per_user", 0)
                        .put("thread_metadata", DataObject.empty().put("archived", false).put("locked", false)
                                .put("auto_archive_duration", 1440).put("archive_timestamp", OffsetDateTime.now().toString())
                                .put("invitable", body.getBoolean("invitable", true)));
                channels.put(id(thread), thread);
                print("bot opened %s thread %s (id %s) in #%s", thread.getInt("type") == 12 ? "private" : "public", name(thread), id(thread), name(parent));
                dispatch(0, "THREAD_CREATE", copy(thread).put("newly_created", true));
                yield thread;
            }
            case "GET channels/#/messages" -> {
                // limit is not held to Discord's 1 to 100 range, and before, after and around are
                // ignored, so the newest messages are always the ones returned.
                int limit = Integer.parseInt(param(query, "limit", "50"));
                List<DataObject> list = messages.values().stream().filter(m -> m.getString("channel_id").equals(p[1]) && !m.hasKey("for")).toList();
                List<DataObject> newest = new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size()));
                Collections.reverse(newest);
                yield DataArray.fromCollection(newest);
            }
            case "GET channels/#/messages/#" -> {
                DataObject message = get(messages, p[3], 10008);
                if (!message.getString("channel_id").equals(p[1])) throw new NoSuchElementException("10008");
                yield message;
            }
            // Posting, editing and deleting through REST dispatch no MESSAGE_CREATE,
            // MESSAGE_UPDATE or MESSAGE_DELETE event here. Discord also sends those events for the
            // bot's own messages.
            case "POST channels/#/messages" -> post(get(channels, p[1], 10003), user(app), body, "bot posted");
            case "PATCH channels/#/messages/#" -> edit(get(messages, p[3], 10008), body, "bot edited");
            case "DELETE channels/#/messages/#" -> {
                DataObject message = messages.remove(get(messages, p[3], 10008).getString("id"));
                print("bot deleted message %s in #%s", id(message), name(channels.get(message.getString("channel_id"))));
                yield null;
            }
            case "POST channels/#/invites" -> {
                DataObject channel = get(channels, p[1], 10003);
                String code = Long.toString(Long.parseLong(id()) % 1_000_000_007L, 36);
                print("bot made invite https://discord.gg/%s for #%s", code, name(channel));
                yield DataObject.empty().put("code", code).put("type", 0).put("max_age", body.getInt("max_age", 86400))
                        .put("max_uses", body.getInt("max_uses", 0)).put("uses", 0).put("temporary", false)
                        .put("created_at", OffsetDateTime.now().toString()).put("inviter", user(app))
                        .put("guild", DataObject.empty().put("id", guild).put("name", "Stand-in Guild"))
                        .put("channel", DataObject.empty().put("id", id(channel)).put("name", name(channel)).put("type", 0));
            }
            case "GET channels/#/webhooks" -> DataArray.fromCollection(webhooks.values().stream().filter(h -> h.getString("channel_id").equals(p[1])).toList());
            case "POST channels/#/webhooks" -> {
                DataObject channel = get(channels, p[1], 10003);
                String id = id();
                DataObject hook = DataObject.empty().put("id", id).put("type", 1).put("name", body.getString("name")).put("token", "token-" + id)
                        .put("channel_id", id(channel)).put("guild_id", guild).put("user", user(app)).putNull("avatar").putNull("application_id");
                webhooks.put(id, hook);
                print("bot made webhook %s in #%s", name(hook), name(channel));
                yield hook;
            }
            case "POST webhooks/#/#" -> {
                // A follow-up is posted for everyone in the channel. Unlike Discord, its ephemeral
                // flag 64 is not honoured, since post never sets "for".
                if (p[1].equals(app)) {
                    DataObject origin = get(interactions, p[2], 10015);
                    yield post(channels.get(origin.getString("channel")), user(app), body, "bot followed up");
                }
                DataObject hook = get(webhooks, p[1], 10015);
                DataObject author = DataObject.empty().put("id", id(hook)).put("username", body.getString("username", name(hook)))
                        .put("discriminator", "0000").put("bot", true).putNull("avatar");
                yield post(channels.get(hook.getString("channel_id")), author, body.put("webhook_id", id(hook)), "webhook posted as " + name(author));
            }
            case "PATCH webhooks/#/#/messages/@original" -> {
                DataObject origin = get(interactions, p[2], 10015);
                yield edit(get(messages, origin.getString("message"), 10008), body, "bot answered");
            }
            case "POST interactions/#/#/callback" -> callback(get(interactions, p[2], 10015), body);
            default -> throw new IllegalArgumentException("no such route in the stand-in");
        };
    }

    private Object callback(DataObject origin, DataObject body) {
        DataObject data = body.optObject("data").orElse(DataObject.empty());
        DataObject member = members.get(origin.getString("member"));
        switch (body.getInt("type")) {
            case 4, 5 -> {
                boolean ephemeral = (data.getInt("flags", 0) & 64) != 0;
                DataObject reply = post(channels.get(origin.getString("channel")), user(app), data, (body.getInt("type") == 5 ? "bot deferred a reply"
                        : "bot replied") + (ephemeral ? " privately to " + name(member) : ""));
                origin.put("message", id(reply));
                if (ephemeral) reply.put("for", id(member));
            }
            case 6 -> { }
            case 7 -> edit(messages.get(origin.getString("message")), data, "bot updated");
            case 9 -> {
                modals.put(id(member), data.put("channel", origin.getString("channel")));
                List<String> fields = new ArrayList<>();
                for (int i = 0; i < data.getArray("components").length(); i++) {
                    DataObject label = data.getArray("components").getObject(i);
                    fields.add(label.getString("label", "") + " (" + label.getObject("component").getString("custom_id") + ")");
                }
                print("bot opened form \"%s\" for %s: %s", data.getString("title"), name(member), String.join(", ", fields));
            }
            // Only callback types 4, 5, 6, 7 and 9 are taken. Other types Discord accepts, such as
            // 8 for autocomplete, end here and are answered 400.
            default -> throw new IllegalArgumentException("callback type " + body.getInt("type"));
        }
        return null;
    }

    private DataObject post(DataObject channel, DataObject author, DataObject body, String what) {
        DataObject message = message(id(channel), author, body);
        messages.put(id(message), message);
        print("%s in #%s (message %s): %s", what, name(channel), id(message), describe(message));
        return message;
    }

    private DataObject edit(DataObject message, DataObject body, String what) {
        for (String key : body.keys()) message.put(key, body.get(key));
        print("%s in #%s (message %s): %s", what, name(channels.get(message.getString("channel_id"))), id(message), describe(message));
        return message;
    }

    private DataObject message(String channel, DataObject author, DataObject body) {
        DataObject message = DataObject.empty().put("id", id()).put("channel_id", channel).put("author", author).put("type", 0)
                .put("content", "").put("timestamp", OffsetDateTime.now().toString()).put("tts", false).put("pinned", false)
                .put("mention_everyone", false).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("attachments", DataArray.empty()).put("embeds", DataArray.empty()).put("components", DataArray.empty()).put("flags", 0);
        // mentions and mention_roles stay empty and message_reference is dropped. Discord fills
        // mentions from the content and keeps the reply reference.
        for (String key : body.keys()) if (!key.equals("allowed_mentions") && !key.equals("message_reference") && !body.isNull(key)) message.put(key, body.get(key));
        message.getArray("embeds").stream(DataArray::getObject).filter(e -> !e.hasKey("type")).forEach(e -> e.put("type", "rich"));
        return message;
    }

    // ---- gateway ----

    private void session(Wire.Frames frames) throws Exception {
        frames.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
        Session session = null;
        try {
            for (String text; (text = frames.read()) != null; ) {
                DataObject payload = DataObject.fromJson(text);
                switch (payload.getInt("op")) {
                    case 1 -> frames.send("{\"op\":11}");
                    case 2 -> {
                        synchronized (this) {
                            session = new Session(frames, payload.getObject("d").getLong("intents", 0), new int[1]);
                            send(session, 0, "READY", DataObject.empty().put("v", 10).put("user", user(app)).put("session_id", id())
                                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", guild).put("unavailable", true)))
                                    .put("private_channels", DataArray.empty()).put("resume_gateway_url", "wss://gateway.discord.gg")
                                    .put("application", DataObject.empty().put("id", app).put("flags", 0)));
                            send(session, 0, "GUILD_CREATE", guildObject(true));
                            sessions.add(session);
                        }
                        out.accept("[discord] the bot connected to the gateway");
                    }
                    // Every resume is refused with a non-resumable invalid session, so the bot
                    // must identify again. Discord instead resumes a valid session and replays the
                    // events that were missed.
                    case 6 -> frames.send("{\"op\":9,\"d\":false}");
                    default -> { }
                }
            }
        } finally {
            sessions.remove(session);
        }
    }

    private void dispatch(long intent, String type, DataObject data) {
        for (Session s : sessions) send(s, intent, type, data);
    }

    private void send(Session s, long intent, String type, DataObject data) {
        if (intent != 0 && (s.intents() & intent) == 0) return;
        try {
            s.frames().send(DataObject.empty().put("op", 0).put("t", type).put("s", ++s.seq()[0]).put("d", data).toString());
        } catch (IOException closed) {
            sessions.remove(s);
        }
    }

    private DataObject guildObject(boolean create) {
        DataObject guildObject = DataObject.empty().put("id", guild).put("name", "Stand-in Guild").put("owner_id", owner).putNull("icon")
                .put("roles", DataArray.fromCollection(roles.values())).put("features", DataArray.empty()).put("emojis", DataArray.empty())
                .put("stickers", DataArray.empty()).put("premium_subscription_count", members.values().stream().filter(m -> !m.isNull("premium_since")).count())
                .put("preferred_locale", "en-US").put("afk_timeout", 300).put("verification_level", 0).put("member_count", members.size());
        if (create) guildObject.put("channels", DataArray.fromCollection(channels.values().stream().filter(c -> c.getInt("type") == 0).toList()))
                .put("threads", DataArray.fromCollection(channels.values().stream().filter(c -> c.getInt("type") != 0).toList()))
                .put("voice_states", DataArray.empty()).put("guild_scheduled_events", DataArray.empty()).put("presences", DataArray.empty())
                .put("members", DataArray.empty().add(members.get(app))).put("large", false).put("joined_at", OffsetDateTime.now().toString());
        return guildObject;
    }

    // ---- state helpers ----

    /** The seeded guild counts up from a fixed id; later ids are snowflakes of now, as JDA reads their age from them. */
    private String id() {
        sequence = seeded ? Math.max(sequence + 1, (System.currentTimeMillis() - 1_420_070_400_000L) << 22) : sequence + 1;
        return Long.toString(sequence);
    }

    private DataObject role(String id, String name, long permissions, int position) {
        DataObject role = DataObject.empty().put("id", id).put("name", name).put("permissions", Long.toString(permissions))
                .put("position", position).put("color", 0).put("colors", DataObject.empty().put("primary_color", 0).putNull("secondary_color").putNull("tertiary_color")).put("hoist", false).put("managed", false).put("mentionable", false);
        roles.put(id, role);
        return role;
    }

    private DataObject member(String id, String name, boolean bot) {
        DataObject member = DataObject.empty().put("user", DataObject.empty().put("id", id).put("username", name).put("global_name", name)
                        .put("discriminator", "0").put("bot", bot).putNull("avatar")).put("roles", DataArray.empty())
                .put("joined_at", OffsetDateTime.now().toString()).putNull("premium_since").put("deaf", false).put("mute", false)
                .put("flags", 0).put("pending", false);
        members.put(id, member);
        return member;
    }

    private DataObject user(String id) { return copy(members.get(id).getObject("user")).put("verified", true).put("mfa_enabled", false); }

    private long permissions(DataObject member) {
        long permissions = Long.parseLong(roles.get(guild).getString("permissions"));
        for (Object role : member.getArray("roles")) permissions |= Long.parseLong(roles.get((String) role).getString("permissions"));
        return id(member).equals(owner) || (permissions & 8) != 0 ? ALL : permissions;
    }

    /** By id, by name (members: username; channels: name, with or without #), else a readable failure. */
    private static DataObject find(Map<String, DataObject> all, String key) {
        String name = key.startsWith("#") || key.startsWith("@") ? key.substring(1) : key;
        if (all.containsKey(name)) return all.get(name);
        return all.values().stream().filter(o -> name.equalsIgnoreCase(name(o))).reduce((a, b) -> b)
                .orElseThrow(() -> new IllegalArgumentException("Nothing named " + key + " here."));
    }

    private static DataObject get(Map<String, DataObject> all, String id, int code) {
        DataObject found = all.get(id);
        if (found == null) throw new NoSuchElementException(Integer.toString(code));
        return found;
    }

    private static String id(DataObject o) { return o.hasKey("user") ? o.getObject("user").getString("id") : o.getString("id"); }

    private static String name(DataObject o) {
        return o.hasKey("user") ? o.getObject("user").getString("username") : o.hasKey("name") ? o.getString("name") : o.getString("username");
    }

    private static DataObject copy(DataObject o) { return o == null ? null : DataObject.fromJson(o.toJson()); }

    private static String param(String query, String key, String fallback) {
        for (String pair : query.split("&")) if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return fallback;
    }

    private void print(String format, Object... values) { out.accept("[discord] " + String.format(format, values)); }

    /** A message's text, embed text, and buttons as label [custom id], on one line. */
    private static String describe(DataObject message) {
        List<String> parts = new ArrayList<>();
        text(message.toMap(), parts);
        List<Map<String, Object>> found = new ArrayList<>();
        buttons(message.toMap(), found);
        for (Map<String, Object> b : found) parts.add("[" + b.get("label") + (b.containsKey("custom_id") ? " | " + b.get("custom_id") : "")
                + (Boolean.TRUE.equals(b.get("disabled")) ? " | disabled" : "") + "]");
        return String.join(" | ", parts).replace('\n', ' ');
    }

    private static void text(Object node, List<String> parts) {
        if (node instanceof List<?> list) for (Object o : list) text(o, parts);
        if (!(node instanceof Map<?, ?> map) || Objects.equals(map.get("type"), 2)) return;
        for (String key : List.of("content", "title", "description", "value"))
            if (map.get(key) instanceof String s && !s.isBlank() && !(key.equals("value") && !map.containsKey("name"))) parts.add(s);
        for (Object value : map.values()) if (value instanceof Map || value instanceof List) text(value, parts);
    }

    @SuppressWarnings("unchecked")
    private static void buttons(Object node, List<Map<String, Object>> found) {
        if (node instanceof List<?> list) for (Object o : list) buttons(o, found);
        if (!(node instanceof Map<?, ?> map)) return;
        if (Objects.equals(map.get("type"), 2)) found.add((Map<String, Object>) map);
        else for (Object value : map.values()) buttons(value, found);
    }
}
