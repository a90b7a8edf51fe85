package dev.solvatia.boost;

import dev.solvatia.reward.LinkRewardStore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite receipts of rewarded boosts (data/boosts.db). A boost is one Discord id with one boost
 * start time; its row is written when the reward is earned and marked delivered once the linked
 * player received it, so an offline player gets it on a later join.
 */
public final class BoostStore implements AutoCloseable {
    public record Receipt(String discord, long since) {}

    private final Connection db;

    public BoostStore(Path file) throws Exception {
        db = LinkRewardStore.open(file, "CREATE TABLE IF NOT EXISTS boost_receipts(discord TEXT NOT NULL,since INTEGER NOT NULL,uuid TEXT NOT NULL,"
                + "earned INTEGER NOT NULL,delivered INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(discord,since))");
    }

    /** Records the boost for this account; false when the boost already has a receipt. */
    public synchronized boolean claim(String discord, long since, UUID uuid, Instant now) throws SQLException {
        try (var s = db.prepareStatement("INSERT OR IGNORE INTO boost_receipts(discord,since,uuid,earned) VALUES(?,?,?,?)")) {
            s.setString(1, discord); s.setLong(2, since); s.setString(3, uuid.toString()); s.setLong(4, now.toEpochMilli());
            return s.executeUpdate() == 1;
        }
    }

    /** Withdraws a claim whose link changed before the reward could be granted. */
    public synchronized void forget(String discord, long since) throws SQLException {
        try (var s = db.prepareStatement("DELETE FROM boost_receipts WHERE discord=? AND since=? AND delivered=0")) {
            s.setString(1, discord); s.setLong(2, since); s.executeUpdate();
        }
    }

    /** Earned rewards not yet delivered to this player. */
    public synchronized List<Receipt> waiting(UUID uuid) throws SQLException {
        List<Receipt> out = new ArrayList<>();
        try (var s = db.prepareStatement("SELECT discord,since FROM boost_receipts WHERE uuid=? AND delivered=0 ORDER BY earned")) {
            s.setString(1, uuid.toString());
            try (var r = s.executeQuery()) { while (r.next()) out.add(new Receipt(r.getString(1), r.getLong(2))); }
        }
        return out;
    }

    public synchronized void delivered(Receipt receipt) throws SQLException {
        try (var s = db.prepareStatement("UPDATE boost_receipts SET delivered=1 WHERE discord=? AND since=?")) {
            s.setString(1, receipt.discord()); s.setLong(2, receipt.since()); s.executeUpdate();
        }
    }

    public synchronized int waitingCount() throws SQLException {
        try (var s = db.createStatement(); var r = s.executeQuery("SELECT count(*) FROM boost_receipts WHERE delivered=0")) {
            return r.next() ? r.getInt(1) : 0;
        }
    }

    @Override public synchronized void close() throws SQLException { db.close(); }
}
