package dev.solvatia.giveaway;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.PanelView;
import dev.solvatia.util.Tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.RestAction;

/**
 * Giveaways started in game and entered on Discord. State lives in SQLite (data/giveaways.db):
 * each giveaway, its entrants and, once drawn, its winners. A card that could not be shown yet
 * (bot offline, channel unavailable) stays pending and is shown by the next check.
 */
public final class GiveawayService {
    public enum State { OPEN, DRAWN, CANCELLED }

    public record Giveaway(long id, String prize, int winners, Instant ends, String channel, String message, State state) {}

    /** A refusal the command sender sees as this Minecraft message key. */
    public static final class Refused extends Exception {
        public final String key;

        Refused(String key) {
            super(key, null, false, false);
            this.key = key;
        }
    }

    private final SolvaTia plugin;
    private final Clock clock;
    private final Connection db;
    private final Random random = new SecureRandom();
    /** Giveaways whose card failed to show, so a lasting failure is logged once, not every check. */
    private final Set<Long> failing = Collections.synchronizedSet(new HashSet<>());
    private Tasks.Task timer;

    public GiveawayService(SolvaTia plugin) throws Exception {
        this.plugin = plugin;
        this.clock = plugin.clock();
        Path file = plugin.getDataFolder().toPath().resolve("data/giveaways.db");
        Files.createDirectories(file.toAbsolutePath().getParent());
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (var s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute("CREATE TABLE IF NOT EXISTS giveaways(id INTEGER PRIMARY KEY AUTOINCREMENT,prize TEXT NOT NULL,"
                    + "winners INTEGER NOT NULL,ends INTEGER NOT NULL,channel TEXT NOT NULL,message TEXT NOT NULL DEFAULT '',"
                    + "state TEXT NOT NULL DEFAULT 'OPEN',shown INTEGER NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS entries(giveaway INTEGER NOT NULL,discord TEXT NOT NULL,name TEXT NOT NULL,"
                    + "won INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(giveaway,discord))");
        } catch (SQLException e) {
            db.close();
            throw e;
        }
        // Every minute: draw what has ended and show cards still pending.
        timer = plugin.tasks().globalTimer(() -> queue(false), 1200, 1200);
    }

    /** After a reconnect or reload: draws what has ended and re-renders every open or pending card. */
    public void refresh() {
        queue(true);
    }

    private void queue(boolean all) {
        plugin.submit(() -> {
            check(all);
            return null;
        }).exceptionally(e -> {
            plugin.error(e);
            return null;
        });
    }

    public synchronized void close() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    /** Closes the database; SolvaTia calls it once the io queue has drained. */
    public synchronized void closeDatabase() {
        try {
            db.close();
        } catch (SQLException e) {
            plugin.error(e);
        }
    }

    /** Posts a new giveaway card to the configured channel; nothing is kept if the post fails. */
    public Giveaway start(Duration length, int winners, String prize) throws Exception {
        if (!usable()) throw new Refused("giveaway-bot-offline");
        String channel = plugin.settings().giveaways().channel();
        if (channel.isEmpty()) throw new Refused("giveaway-no-channel");
        long id;
        synchronized (this) {
            try (var s = db.prepareStatement("INSERT INTO giveaways(prize,winners,ends,channel) VALUES(?,?,?,?)")) {
                s.setString(1, prize);
                s.setInt(2, winners);
                s.setLong(3, clock.instant().plus(length).toEpochMilli());
                s.setString(4, channel);
                s.executeUpdate();
            }
            try (var s = db.createStatement(); var r = s.executeQuery("SELECT last_insert_rowid()")) {
                id = r.getLong(1);
            }
        }
        try {
            show(find(id).orElseThrow());
        } catch (Exception e) {
            synchronized (this) {
                try (var s = db.prepareStatement("DELETE FROM giveaways WHERE id=?")) {
                    s.setLong(1, id);
                    s.executeUpdate();
                }
            }
            throw e;
        }
        return find(id).orElseThrow();
    }

    /** Draws an open giveaway now and announces it; returns the winners' names. */
    public List<String> draw(long id) throws Exception {
        if (!usable()) throw new Refused("giveaway-bot-offline");
        if (!pick(id)) throw new Refused("giveaway-unknown");
        announce(find(id).orElseThrow());
        return winners(id);
    }

    public void cancel(long id) throws Exception {
        if (!usable()) throw new Refused("giveaway-bot-offline");
        synchronized (this) {
            try (var s = db.prepareStatement("UPDATE giveaways SET state='CANCELLED',shown=0 WHERE id=? AND state='OPEN'")) {
                s.setLong(1, id);
                if (s.executeUpdate() == 0) throw new Refused("giveaway-unknown");
            }
        }
        announce(find(id).orElseThrow());
    }

    /** A card that fails to show stays pending for the next check; the draw itself stands. */
    private void announce(Giveaway giveaway) throws SQLException {
        try {
            show(giveaway);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            if (failing.add(giveaway.id())) plugin.error(e);
        }
    }

    /** Draws giveaways that have ended, then shows pending cards (and, when {@code all}, every open one). */
    void check(boolean all) throws SQLException {
        List<Giveaway> shown = new ArrayList<>();
        synchronized (this) {
            try (var s = db.prepareStatement("SELECT id FROM giveaways WHERE state='OPEN' AND ends<=?")) {
                s.setLong(1, clock.instant().toEpochMilli());
                try (var r = s.executeQuery()) {
                    List<Long> due = new ArrayList<>();
                    while (r.next()) due.add(r.getLong(1));
                    for (long id : due) pick(id);
                }
            }
            try (var s = db.prepareStatement("SELECT * FROM giveaways WHERE shown=0 OR (?=1 AND state='OPEN') ORDER BY id")) {
                s.setInt(1, all ? 1 : 0);
                try (var r = s.executeQuery()) {
                    while (r.next()) shown.add(giveaway(r));
                }
            }
        }
        if (!usable()) return;
        for (Giveaway giveaway : shown) announce(giveaway);
    }

    /** Renders the card for the giveaway's state and records the message it is shown in. */
    private void show(Giveaway giveaway) throws Exception {
        String message = show(giveaway.channel(), giveaway.message(),
                GiveawayView.card(this::text, giveaway, winners(giveaway.id())));
        synchronized (this) {
            // Only the state that was rendered counts as shown: a draw in between leaves it pending.
            try (var s = db.prepareStatement("UPDATE giveaways SET message=?,shown=1 WHERE id=? AND state=?")) {
                s.setString(1, message);
                s.setLong(2, giveaway.id());
                s.setString(3, giveaway.state().name());
                s.executeUpdate();
            }
        }
        failing.remove(giveaway.id());
    }

    /**
     * Chooses min(winners, entrants) distinct entrants at random and closes the giveaway. False
     * when it is not open.
     */
    synchronized boolean pick(long id) throws SQLException {
        Optional<Giveaway> found = find(id);
        if (found.isEmpty() || found.get().state() != State.OPEN) return false;
        List<String> entrants = new ArrayList<>();
        try (var s = db.prepareStatement("SELECT discord FROM entries WHERE giveaway=? ORDER BY discord")) {
            s.setLong(1, id);
            try (var r = s.executeQuery()) {
                while (r.next()) entrants.add(r.getString(1));
            }
        }
        Collections.shuffle(entrants, random);
        db.setAutoCommit(false);
        try (var won = db.prepareStatement("UPDATE entries SET won=1 WHERE giveaway=? AND discord=?");
                var state = db.prepareStatement("UPDATE giveaways SET state='DRAWN',shown=0 WHERE id=?")) {
            for (String discordId : entrants.subList(0, Math.min(found.get().winners(), entrants.size()))) {
                won.setLong(1, id);
                won.setString(2, discordId);
                won.executeUpdate();
            }
            state.setLong(1, id);
            state.executeUpdate();
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
        return true;
    }

    /** Enters a Discord member; returns the key of the reply they see. */
    synchronized String enter(long id, String discordId, String name) throws SQLException {
        if (!open(id)) return "giveaway-closed";
        // Store lookup: only a linked account may enter when the settings require one.
        if (plugin.settings().giveaways().requireLink() && plugin.store().byDiscord(discordId).isEmpty())
            return "giveaway-link-required";
        try (var s = db.prepareStatement("INSERT OR IGNORE INTO entries(giveaway,discord,name) VALUES(?,?,?)")) {
            s.setLong(1, id);
            s.setString(2, discordId);
            s.setString(3, name);
            return s.executeUpdate() == 1 ? "giveaway-entered" : "giveaway-already-entered";
        }
    }

    /** Withdraws an entry; returns the key of the reply. */
    synchronized String leave(long id, String discordId) throws SQLException {
        if (!open(id)) return "giveaway-closed";
        try (var s = db.prepareStatement("DELETE FROM entries WHERE giveaway=? AND discord=?")) {
            s.setLong(1, id);
            s.setString(2, discordId);
            return s.executeUpdate() == 1 ? "giveaway-left" : "giveaway-not-entered";
        }
    }

    synchronized boolean entered(long id, String discordId) throws SQLException {
        try (var s = db.prepareStatement("SELECT 1 FROM entries WHERE giveaway=? AND discord=?")) {
            s.setLong(1, id);
            s.setString(2, discordId);
            try (var r = s.executeQuery()) {
                return r.next();
            }
        }
    }

    /** Open and not yet past its end time. */
    private boolean open(long id) throws SQLException {
        Optional<Giveaway> found = find(id);
        return found.isPresent() && found.get().state() == State.OPEN && clock.instant().isBefore(found.get().ends());
    }

    synchronized Optional<Giveaway> find(long id) throws SQLException {
        try (var s = db.prepareStatement("SELECT * FROM giveaways WHERE id=?")) {
            s.setLong(1, id);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(giveaway(r)) : Optional.empty();
            }
        }
    }

    synchronized List<String> winners(long id) throws SQLException {
        List<String> names = new ArrayList<>();
        try (var s = db.prepareStatement("SELECT name FROM entries WHERE giveaway=? AND won=1 ORDER BY name")) {
            s.setLong(1, id);
            try (var r = s.executeQuery()) {
                while (r.next()) names.add(r.getString(1));
            }
        }
        return names;
    }

    private static Giveaway giveaway(ResultSet r) throws SQLException {
        return new Giveaway(r.getLong("id"), r.getString("prize"), r.getInt("winners"),
                Instant.ofEpochMilli(r.getLong("ends")), r.getString("channel"), r.getString("message"),
                State.valueOf(r.getString("state")));
    }

    /**
     * A press on the card (enter, leave) opens an ephemeral reply; a press inside that reply
     * (confirm, stay) edits it. The work runs on the plug-in's queue, never on a JDA thread.
     */
    public void button(ButtonInteractionEvent event, long generation) {
        String[] parts = event.getComponentId().split(":");
        long id;
        try {
            id = parts.length == 4 ? Long.parseLong(parts[3]) : -1;
        } catch (NumberFormatException e) {
            id = -1;
        }
        long giveaway = id;
        String action = parts.length == 4 ? parts[2] : "";
        String user = event.getUser().getId();
        String name = event.getMember() == null ? event.getUser().getName() : event.getMember().getEffectiveName();
        Bot bot = plugin.bot();
        RestAction<InteractionHook> acknowledge = Set.of("enter", "leave").contains(action)
                ? event.deferReply(true) : event.deferEdit();
        acknowledge.queue(hook -> plugin.submit(() -> {
            if (!bot.alive(generation)) return null;
            Container reply = switch (action) {
                case "enter" -> GiveawayView.reply(this::text, enter(giveaway, user, name));
                case "leave" -> !open(giveaway) ? GiveawayView.reply(this::text, "giveaway-closed")
                        : entered(giveaway, user) ? GiveawayView.leave(this::text, giveaway)
                        : GiveawayView.reply(this::text, "giveaway-not-entered");
                case "confirm" -> GiveawayView.reply(this::text, leave(giveaway, user));
                case "stay" -> GiveawayView.reply(this::text, "giveaway-leave-kept");
                default -> GiveawayView.reply(this::text, "giveaway-closed");
            };
            edit(hook, reply);
            return null;
        }).exceptionally(e -> {
            edit(hook, GiveawayView.reply(this::text, "failed", Map.of("event", plugin.error(e))));
            return null;
        }), plugin::error);
    }

    private void edit(InteractionHook hook, Container reply) {
        hook.editOriginal(PanelView.update(reply)).queue(v -> {}, plugin::error);
    }

    private boolean usable() {
        return plugin.bot() != null && plugin.bot().usable();
    }

    private String text(String key, Map<String, String> values) {
        return plugin.bot().text(key, values);
    }

    /**
     * Edits the message (or posts the card anew when there is none or it is gone) through the plug-in's bot,
     * bound to the bot session current at the call; returns its id.
     */
    private String show(String channel, String message, Container card) throws Exception {
        Bot bot = plugin.bot();
        long g = bot.generation();
        TextChannel target = bot.channel(channel);
        if (!message.isEmpty()) {
            try {
                bot.await(target.editMessageById(message, PanelView.update(card)).setCheck(() -> bot.alive(g)));
                return message;
            } catch (ErrorResponseException e) {
                // A deleted card is posted again; any other failure stands.
                if (e.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw e;
            }
        }
        return bot.await(target.sendMessage(PanelView.create(card)).setCheck(() -> bot.alive(g))).getId();
    }
}
