package dev.solvatia.reward;

import dev.solvatia.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite receipts of first-link rewards (data/rewards.db), one per link version. A receipt is
 * SEEDED for links that predate the feature, PENDING until the player received the reward, then
 * DONE, or DROPPED when the link changed before delivery. Any receipt blocks a second grant.
 */
public final class LinkRewardStore implements AutoCloseable {
    public record Receipt(String version, String discord) {}

    private final Connection db;

    public LinkRewardStore(Path file) throws Exception {
        db = open(file, "CREATE TABLE IF NOT EXISTS link_receipts(version TEXT PRIMARY KEY NOT NULL,uuid TEXT NOT NULL,discord TEXT NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN ('SEEDED','PENDING','DONE','DROPPED')),at INTEGER NOT NULL)");
    }

    /** Opens the SQLite file (and its folder) and creates its table; the boost receipts use it too. */
    public static Connection open(Path file, String table) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent()); Class.forName("org.sqlite.JDBC");
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (var s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute(table);
        } catch (SQLException failure) { db.close(); throw failure; }
        return db;
    }

    /** Records every existing link, so links made before the feature never earn. */
    public synchronized void seedExisting(Store links) throws SQLException {
        db.setAutoCommit(false);
        try (var s = db.prepareStatement("INSERT OR IGNORE INTO link_receipts VALUES(?,?,?,'SEEDED',0)")) {
            String cursor = "";
            while (true) {
                List<Store.Link> page = links.linksPage(cursor, 100);
                for (Store.Link link : page) {
                    s.setString(1, link.version()); s.setString(2, link.uuid().toString()); s.setString(3, link.discord()); s.addBatch();
                }
                s.executeBatch();
                if (page.size() < 100) break;
                cursor = page.get(page.size() - 1).uuid().toString();
            }
            db.commit();
        } catch (SQLException failure) { db.rollback(); throw failure; }
        finally { db.setAutoCommit(true); }
    }

    /** Opens a PENDING receipt; false when this link already has one. */
    public synchronized boolean claim(Store.Link link, Instant now) throws SQLException {
        try (var s = db.prepareStatement("INSERT OR IGNORE INTO link_receipts VALUES(?,?,?,'PENDING',?)")) {
            s.setString(1, link.version()); s.setString(2, link.uuid().toString()); s.setString(3, link.discord()); s.setLong(4, now.toEpochMilli());
            return s.executeUpdate() == 1;
        }
    }

    public synchronized List<Receipt> pending(UUID uuid) throws SQLException {
        List<Receipt> out = new ArrayList<>();
        try (var s = db.prepareStatement("SELECT version,discord FROM link_receipts WHERE uuid=? AND state='PENDING'")) {
            s.setString(1, uuid.toString());
            try (var r = s.executeQuery()) { while (r.next()) out.add(new Receipt(r.getString(1), r.getString(2))); }
        }
        return out;
    }

    /** Closes a PENDING receipt as DONE or DROPPED. */
    public synchronized void finish(Receipt receipt, String state) throws SQLException {
        try (var s = db.prepareStatement("UPDATE link_receipts SET state=? WHERE version=? AND state='PENDING'")) {
            s.setString(1, state); s.setString(2, receipt.version()); s.executeUpdate();
        }
    }

    @Override public synchronized void close() throws SQLException { db.close(); }
}
