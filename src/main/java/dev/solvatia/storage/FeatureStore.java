/*
 * Keeps support tickets, queued staff replies and group grants in one SQLite file behind a single
 * lazily opened connection. Every public method is synchronized and reaches the database through
 * db(), which opens the file on first use and checks or creates the schema. Tickets are keyed by
 * player UUID, so each player has at most one open ticket, and each ticket's thread id is also
 * unique. close() releases the connection, and the next call to any method opens it again.
 */
package dev.solvatia.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** SQLite store for support tickets and ingame group grants. */
public final class FeatureStore implements AutoCloseable {
    /** Newest unread replies kept for one offline player. */
    static final int MAX_REPLIES = 20;

    /** Open support ticket. */
    public record Ticket(UUID uuid, String name, String thread, Instant opened) {}

    /** Unread Discord staff reply waiting for a player. */
    public record Reply(String author, String message) {}

    /**
     * The exact set of tables a version 1 database must contain; db() rejects a file whose tables
     * differ from this set in any way.
     */
    private static final Set<String> TABLES = Set.of("tickets", "ticket_replies", "group_grants");
    private final Path file;
    /**
     * Null until the first successful db() call and again after close(); guarded by the instance
     * lock held by each public method.
     */
    private Connection db;

    /** Prepares a SQLite database at a configured path. */
    public FeatureStore(Path file) {
        this.file = Objects.requireNonNull(file);
    }

    /** Opens the private database and creates the fixed schema. */
    private Connection db() throws SQLException {
        // Reuses the cached connection. A failed open leaves this null, so the next call tries
        // again from scratch.
        if (db != null) return db;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException failure) {
            throw new SQLException("Feature data folder unavailable", failure);
        }
        var candidate = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (var s = candidate.createStatement()) {
            // Lets a statement wait up to 3000 ms for a lock held by another connection instead of
            // failing at once.
            s.execute("PRAGMA busy_timeout=3000");
            int version;
            try (var r = s.executeQuery("PRAGMA user_version")) {
                // A file SQLite has just created reports version 0 and no tables. That pair is the
                // only state treated as new.
                version = r.next() ? r.getInt(1) : -1;
            }
            Set<String> tables = new HashSet<>();
            try (var r = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
                while (r.next()) tables.add(r.getString(1));
            }
            // Only a new database gets WAL mode, the three tables, the reply index and version 1.
            // Any other file must already be at version 1 with exactly these tables, or opening
            // fails.
            if (tables.isEmpty() && version == 0) {
                s.execute("PRAGMA journal_mode=WAL");
                s.execute("CREATE TABLE tickets(uuid TEXT PRIMARY KEY NOT NULL,name TEXT NOT NULL," +
                        "thread TEXT UNIQUE NOT NULL,opened INTEGER NOT NULL)");
                s.execute("CREATE TABLE ticket_replies(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "uuid TEXT NOT NULL,author TEXT NOT NULL,message TEXT NOT NULL)");
                s.execute("CREATE INDEX ticket_replies_uuid ON ticket_replies(uuid)");
                s.execute("CREATE TABLE group_grants(uuid TEXT NOT NULL,grp TEXT NOT NULL,PRIMARY KEY(uuid,grp))");
                s.execute("PRAGMA user_version=1");
            } else if (version != 1 || !tables.equals(TABLES))
                throw new SQLException("Unsupported feature data schema");
        } catch (SQLException failure) {
            candidate.close();
            throw failure;
        }
        return db = candidate;
    }

    /* === Tickets === */
    /** Finds one open ticket for a player. */
    public synchronized Optional<Ticket> ticket(UUID uuid) throws SQLException {
        return ticket("uuid", uuid.toString());
    }

    /** Finds an open ticket thread. */
    public synchronized Optional<Ticket> ticketByThread(String thread) throws SQLException {
        return ticket("thread", thread);
    }

    /** Reads one ticket by a trusted column name. */
    private Optional<Ticket> ticket(String column, String value) throws SQLException {
        // The column comes only from the two public lookups, and the value is bound as a
        // parameter. At most one row can match, because uuid is the primary key and thread is
        // unique.
        try (var s = db().prepareStatement("SELECT uuid,name,thread,opened FROM tickets WHERE " + column + "=?")) {
            s.setString(1, value);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(new Ticket(UUID.fromString(r.getString(1)), r.getString(2),
                        r.getString(3), Instant.ofEpochMilli(r.getLong(4)))) : Optional.empty();
            }
        }
    }

    /** Saves an open ticket. */
    public synchronized void open(Ticket ticket) throws SQLException {
        // Opening again for the same player replaces that player's row, including the thread id. A
        // thread id already held by another player's row breaks the UNIQUE constraint and throws.
        try (var s = db().prepareStatement("INSERT INTO tickets VALUES(?,?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name,thread=excluded.thread,opened=excluded.opened")) {
            s.setString(1, ticket.uuid().toString());
            s.setString(2, ticket.name());
            s.setString(3, ticket.thread());
            s.setLong(4, ticket.opened().toEpochMilli());
            s.executeUpdate();
        }
    }

    /** Removes an open ticket. */
    public synchronized boolean close(UUID uuid) throws SQLException {
        try (var s = db().prepareStatement("DELETE FROM tickets WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            // False when the player had no ticket.
            return s.executeUpdate() > 0;
        }
    }

    /** Stores a Discord reply and keeps the newest limited copies. */
    public synchronized void queueReply(UUID uuid, String author, String message) throws SQLException {
        var c = db();
        try (var s = c.prepareStatement("INSERT INTO ticket_replies(uuid,author,message) VALUES(?,?,?)")) {
            s.setString(1, uuid.toString());
            s.setString(2, author);
            s.setString(3, message);
            s.executeUpdate();
        }
        // Trims the player's queue to the newest MAX_REPLIES rows by id. For example, after a 21st
        // insert, the row with the smallest id for that player is deleted.
        try (var s = c.prepareStatement("DELETE FROM ticket_replies WHERE uuid=? AND id NOT IN " +
                "(SELECT id FROM ticket_replies WHERE uuid=? ORDER BY id DESC LIMIT " + MAX_REPLIES + ")")) {
            s.setString(1, uuid.toString());
            s.setString(2, uuid.toString());
            s.executeUpdate();
        }
    }

    /** Reads and clears unread Discord replies. */
    public synchronized List<Reply> takeReplies(UUID uuid) throws SQLException {
        // Returns without creating the database file when nothing has been stored yet.
        if (db == null && !Files.exists(file)) return List.of();
        List<Reply> replies = new ArrayList<>();
        var c = db();
        // Ordering by the autoincrement id returns replies oldest first, in the order they were
        // queued.
        try (var s = c.prepareStatement("SELECT author,message FROM ticket_replies WHERE uuid=? ORDER BY id")) {
            s.setString(1, uuid.toString());
            try (var r = s.executeQuery()) {
                while (r.next()) replies.add(new Reply(r.getString(1), r.getString(2)));
            }
        }
        // The delete runs only after a successful read and only when something was read, so
        // nothing is cleared unless it is being returned.
        if (!replies.isEmpty()) try (var s = c.prepareStatement("DELETE FROM ticket_replies WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            s.executeUpdate();
        }
        return replies;
    }

    /* === Group grants === */
    /** Groups currently added by this plugin for a player. */
    public synchronized Set<String> grants(UUID uuid) throws SQLException {
        if (db == null && !Files.exists(file)) return Set.of();
        // A TreeSet returns the group names sorted and free of duplicates.
        Set<String> groups = new TreeSet<>();
        try (var s = db().prepareStatement("SELECT grp FROM group_grants WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (var r = s.executeQuery()) {
                while (r.next()) groups.add(r.getString(1));
            }
        }
        return groups;
    }

    /** Records a group added by this plugin. */
    public synchronized void grant(UUID uuid, String group) throws SQLException {
        // The (uuid, grp) primary key turns a repeated grant into a no-op instead of an error.
        try (var s = db().prepareStatement("INSERT OR IGNORE INTO group_grants VALUES(?,?)")) {
            s.setString(1, uuid.toString());
            s.setString(2, group);
            s.executeUpdate();
        }
    }

    /** Forgets a group added by this plugin. */
    public synchronized void revoke(UUID uuid, String group) throws SQLException {
        // Revoking a group that was never recorded changes nothing and does not fail.
        try (var s = db().prepareStatement("DELETE FROM group_grants WHERE uuid=? AND grp=?")) {
            s.setString(1, uuid.toString());
            s.setString(2, group);
            s.executeUpdate();
        }
    }

    /** Closes the database. */
    @Override
    public synchronized void close() throws SQLException {
        if (db != null) {
            db.close();
            // Clearing the field lets a later db() call reopen the file.
            db = null;
        }
    }
}
