/*
 * Keeps account links between a Minecraft UUID and a Discord id in one SQLite connection, along
 * with player languages, two saved message locations, console message receipts, managed command
 * ids and a per-guild queue of role sync targets. The constructor checks the file, backs it up
 * when an upgrade is needed, moves it to schema version 3 in one transaction, and then returns the
 * connection to autocommit. Public methods are synchronized, so they run one at a time over the
 * shared connection. Multi-statement writes turn autocommit off, then commit or roll back, and
 * turn it back on. Several failure paths clear the writable flag, and after that every method that
 * calls requireWrite refuses to change data. Role workers fetch a target with roleNext, may
 * recheck it with roleCurrent, and close it with roleFinish, which takes effect only if nothing
 * re-queued the row in between.
 */
package dev.solvatia.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Every public method locks this instance, so one method turning autocommit off and on never
 * interleaves with statements from another method.
 */
public final class Store implements AutoCloseable {
    /**
     * Sole connection to the database; it is in autocommit mode between method calls.
     */
    private final Connection db;
    /**
     * version is a fresh random UUID string for each link() call; unlink and updateDiscordName
     * match on it, so a Link read before a relink no longer matches the row.
     */
    public record Link(UUID uuid,String discord,String name,Instant linkedAt,String version,String discordName){
        /**
         * Shorter form that leaves the Discord display name empty.
         */
        public Link(UUID uuid,String discord,String name,Instant linkedAt,String version){this(uuid,discord,name,linkedAt,version,"");}
        /**
         * Turns a null discordName into "" so the NOT NULL discord_name column never receives
         * null.
         */
        public Link{discordName=discordName==null?"":discordName;}
    }
    public record Panel(String guild,String channel,String message){}
    /**
     * Pairs a lookup with a generation read under the same lock, so a caller can later compare it
     * with linkGeneration() or rewardGeneration() to see whether the link changed since.
     */
    public record LinkSnapshot(Optional<Link>link,long generation){}
    /**
     * revision is the optimistic token checked by roleCurrent and roleFinish; due is read from
     * epoch milliseconds.
     */
    public record RoleTarget(String guild,String discord,long revision,Instant due,String status,boolean cleanup,long batch){}
    /**
     * Holds resume cursors and a phase for a sweep; batch together with cleanup identifies which
     * sweep a progress update belongs to.
     */
    public record RoleSweep(String guild,boolean cleanup,String linkCursor,String targetCursor,int phase,long batch){}
    /**
     * Thrown by link() when its validity check fails just before commit; it rolls back but does
     * not disable writes.
     */
    public static final class Revoked extends SQLException{public Revoked(){super("Owner context revoked before commit");}}
    /**
     * Rises by one on each change made through linkChanged, which is called by link, unlink and
     * updateName.
     */
    private final AtomicLong linkGeneration=new AtomicLong();
    /**
     * Single source for reward generation values, so the values rise across all Discord ids
     * together and a reassigned value never repeats an old one.
     */
    private final AtomicLong rewardSequence=new AtomicLong();
    /**
     * Tracks only ids that were passed to rewardSnapshot, with at most 256 entries; ids not
     * present read as -1.
     */
    private final ConcurrentHashMap<String,Long> rewardGenerations=new ConcurrentHashMap<>();
    /**
     * Receives the Discord id after each link change; it runs while the store lock is held, and
     * its exceptions are not caught here.
     */
    private volatile Consumer<String> linkListener=id->{};
    public long linkGeneration(){return linkGeneration.get();}
    /**
     * The lookup and the generation are read under the lock that also guards every change, so the
     * pair is consistent.
     */
    public synchronized LinkSnapshot snapshotByDiscord(String id)throws SQLException{return new LinkSnapshot(byDiscord(id),linkGeneration.get());}
    public void linkListener(Consumer<String>listener){linkListener=Objects.requireNonNull(listener);}
    private volatile BiConsumer<Link,Boolean>accountListener=(l,linked)->{};
    public void accountListener(BiConsumer<Link,Boolean>listener){accountListener=Objects.requireNonNull(listener);}
    /**
     * Listener failures are swallowed so that an account listener cannot turn an already committed
     * link or unlink into a thrown error.
     */
    private void announce(Link link,boolean linked){try{accountListener.accept(link,linked);}catch(RuntimeException ignored){}}
    /**
     * Returns -1 for ids that were never snapshotted or that were evicted from the cache.
     */
    public long rewardGeneration(String discord){return rewardGenerations.getOrDefault(discord,-1L);}
    /**
     * Starts tracking an id on its first snapshot. For example, with the sequence at 5, the first
     * snapshot of "A" gets 6; a later link change for A moves it to 7, so a caller holding 6 sees
     * a mismatch.
     */
    public synchronized LinkSnapshot rewardSnapshot(String discord)throws SQLException{
        var link=byDiscord(discord);
        if(!rewardGenerations.containsKey(discord)){
            // keep the generation cache bounded by evicting an arbitrary entry
            if(rewardGenerations.size()>=256)rewardGenerations.remove(rewardGenerations.keys().nextElement());
            // Runs only on first sight of an id; later snapshots reuse the stored value, so two
            // snapshots with no change between them compare equal.
            rewardGenerations.put(discord,rewardSequence.incrementAndGet());
        }
        return new LinkSnapshot(link,rewardGeneration(discord));
    }
    /**
     * computeIfPresent bumps only ids that are already tracked, so untracked ids stay at -1 and
     * are not added here.
     */
    private void linkChanged(String discord){
        linkGeneration.incrementAndGet();
        rewardGenerations.computeIfPresent(discord,(id,old)->rewardSequence.incrementAndGet());
        linkListener.accept(discord);
    }
    /**
     * Starts true and is only ever set to false in this class; once it is false, mutating methods
     * throw until a new Store is opened.
     */
    private volatile boolean writable=true;

    public Store(Path file)throws Exception{
        // Creates the parent directory before opening, and loads the SQLite JDBC driver
        // explicitly.
        Files.createDirectories(file.getParent()); Class.forName("org.sqlite.JDBC");
        db=DriverManager.getConnection("jdbc:sqlite:"+file.toAbsolutePath());
        try(Statement s=db.createStatement()){
            // busy_timeout makes a locked database wait up to 3000 ms before failing; foreign key
            // enforcement is per connection, so it is set on each open.
            s.execute("PRAGMA busy_timeout=3000"); s.execute("PRAGMA foreign_keys=ON");
            // quick_check returns a single "ok" row for a healthy file; an empty result or any
            // other first row aborts the open.
            try(var r=s.executeQuery("PRAGMA quick_check")){if(!r.next()||!r.getString(1).equals("ok"))throw new SQLException("Database integrity check failed");}
            s.execute("CREATE TABLE IF NOT EXISTS schema_version(version INTEGER NOT NULL)");
            int schema=0;
            // With no row the database is new (schema 0); a version outside 1 to 3, or a second
            // row, is rejected.
            try(var r=s.executeQuery("SELECT version FROM schema_version")){if(r.next()){schema=r.getInt(1); if(schema<1||schema>3||r.next())throw new SQLException("Unsupported database schema");}}
            // back up the database before migrating an older schema
            if(schema>0&&schema<3){var backup=file.toAbsolutePath().resolveSibling(file.getFileName()+".backup-schema"+schema+"-"+UUID.randomUUID()); try(var p=db.prepareStatement("VACUUM INTO ?")){p.setString(1,backup.toString());p.execute();}}
            // A version 3 file that has neither reward table gets its own backup before
            // initializeLinkRewardFacts creates them; a file with only one of the two tables is
            // rejected later.
            if(schema==3){boolean need;try(var r=s.executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('link_reward_seen','link_reward_origins')")){need=r.next()&&r.getInt(1)==0;}if(need){var backup=file.toAbsolutePath().resolveSibling(file.getFileName()+".backup-reward-observations-"+UUID.randomUUID()); try(var p=db.prepareStatement("VACUUM INTO ?")){p.setString(1,backup.toString());p.execute();}}}
            // The backups and the journal mode change come before this line because SQLite cannot
            // run VACUUM or change journal_mode inside an open transaction; from here on, all
            // schema changes commit together.
            s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA synchronous=FULL"); db.setAutoCommit(false);
            // The uuid primary key and the unique discord column allow each player and each
            // Discord id to be in at most one link; version is unique as well.
            s.execute("CREATE TABLE IF NOT EXISTS links(uuid TEXT PRIMARY KEY, discord TEXT NOT NULL UNIQUE, name TEXT NOT NULL, linked_at TEXT NOT NULL, version TEXT NOT NULL UNIQUE, discord_name TEXT NOT NULL DEFAULT '')");
            // CREATE IF NOT EXISTS leaves an older table as it is, so its columns are checked
            // explicitly.
            var cols=new java.util.HashSet<String>(); try(var r=s.executeQuery("PRAGMA table_info(links)")){while(r.next())cols.add(r.getString("name"));} if(!cols.containsAll(java.util.Set.of("uuid","discord","name","linked_at","version")))throw new SQLException("Invalid database schema");
            // Only a schema 1 file may lack discord_name; a schema 2 or 3 file without the column
            // is treated as corrupt.
            if(!cols.contains("discord_name")){if(schema!=1)throw new SQLException("Invalid database schema");s.execute("ALTER TABLE links ADD COLUMN discord_name TEXT NOT NULL DEFAULT ''");}
            // A new file gets a version row, and an upgraded file has its row raised to 3.
            if(schema==0)s.execute("INSERT INTO schema_version VALUES(3)"); else if(schema<3)s.execute("UPDATE schema_version SET version=3");
            // Holds en, tr or auto; the codes de, es and ru go in player_languages, with auto
            // stored here (see preference).
            s.execute("CREATE TABLE IF NOT EXISTS player_preferences(uuid TEXT PRIMARY KEY, language TEXT NOT NULL CHECK(language IN ('en','tr','auto')))");
            // CHECK(id=1) limits the table to a single row, which is upserted by statusCard.
            s.execute("CREATE TABLE IF NOT EXISTS status_card(id INTEGER PRIMARY KEY CHECK(id=1), channel TEXT NOT NULL, message TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS player_languages(uuid TEXT PRIMARY KEY, language TEXT NOT NULL CHECK(language IN ('de','es','ru')))");
            s.execute("CREATE TABLE IF NOT EXISTS panel_state(id INTEGER PRIMARY KEY CHECK(id=1), guild TEXT NOT NULL, channel TEXT NOT NULL, message TEXT NOT NULL)");
            // result starts as 'accepted' and is replaced by result(); see the startup update
            // below.
            s.execute("CREATE TABLE IF NOT EXISTS console_receipts(message TEXT PRIMARY KEY, accepted_at TEXT NOT NULL, result TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS managed_commands(id TEXT PRIMARY KEY, guild TEXT NOT NULL)");
            // For an existing schema 3 file, the role tables must already have the required
            // columns, because the CREATE IF NOT EXISTS statements below would keep a table that
            // lacks them; a missing table gives empty table_info and also fails.
            if(schema==3){var rc=new java.util.HashSet<String>();try(var r=s.executeQuery("PRAGMA table_info(role_targets)")){while(r.next())rc.add(r.getString("name"));}if(!rc.containsAll(java.util.Set.of("guild","discord","revision","dirty","due","status","cleanup","batch")))throw new SQLException("Invalid role schema");for(var t:java.util.List.of("role_history","role_sweeps","role_cleanup_roles")){var c=new java.util.HashSet<String>();try(var r=s.executeQuery("PRAGMA table_info("+t+")")){while(r.next())c.add(r.getString("name"));}var req=t.equals("role_sweeps")?java.util.Set.of("guild","cleanup","link_cursor","target_cursor","phase","batch"):java.util.Set.of("guild","role");if(!c.containsAll(req))throw new SQLException("Invalid role schema");}}
            s.execute("CREATE TABLE IF NOT EXISTS role_history(guild TEXT NOT NULL,role TEXT NOT NULL,PRIMARY KEY(guild,role))");
            // dirty=1 marks a row as waiting for processing, and due is the earliest time in epoch
            // milliseconds; role_due indexes roleNext's filter.
            s.execute("CREATE TABLE IF NOT EXISTS role_targets(guild TEXT NOT NULL,discord TEXT NOT NULL,revision INTEGER NOT NULL,dirty INTEGER NOT NULL,due INTEGER NOT NULL,status TEXT NOT NULL,cleanup INTEGER NOT NULL,batch INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(guild,discord))");
            s.execute("CREATE INDEX IF NOT EXISTS role_due ON role_targets(dirty,due)");
            s.execute("CREATE TABLE IF NOT EXISTS role_sweeps(guild TEXT PRIMARY KEY,cleanup INTEGER NOT NULL,link_cursor TEXT NOT NULL,target_cursor TEXT NOT NULL,phase INTEGER NOT NULL,batch INTEGER NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS role_cleanup_roles(guild TEXT NOT NULL,role TEXT NOT NULL,PRIMARY KEY(guild,role))");
            initializeLinkRewardFacts(s);
            // Receipts still marked 'accepted' at startup never got a result() call before the
            // last shutdown, so their outcome is recorded as unknown.
            s.execute("UPDATE console_receipts SET result='unknown' WHERE result='accepted'");
            db.commit();
            db.setAutoCommit(true);
        }catch(Exception e){try{if(!db.getAutoCommit())db.rollback();}catch(SQLException rollback){e.addSuppressed(rollback);}db.close();throw e;}
    }

    /**
     * Creates or checks the reward tables and marks every identity in the current links as seen.
     * For example, if UUID U was linked before this ran, a later link of U with a new Discord id
     * inserts no new minecraft row, so it does not become a reward origin.
     */
    private static void initializeLinkRewardFacts(Statement statement)throws SQLException{
        var existing=new java.util.HashSet<String>();
        try(var rows=statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('link_reward_seen','link_reward_origins')")){while(rows.next())existing.add(rows.getString(1));}
        // Exactly one of the two tables existing means an earlier setup stopped halfway, so the
        // open is refused.
        if(existing.size()==1)throw new SQLException("Incomplete first-link observation schema");
        statement.execute("CREATE TABLE IF NOT EXISTS link_reward_seen(kind TEXT NOT NULL CHECK(kind IN ('minecraft','discord')),identity TEXT NOT NULL,PRIMARY KEY(kind,identity))");
        statement.execute("CREATE TABLE IF NOT EXISTS link_reward_origins(version TEXT PRIMARY KEY NOT NULL,uuid TEXT NOT NULL,discord TEXT NOT NULL)");
        for(var table:java.util.List.of("link_reward_seen","link_reward_origins")){
            var columns=new java.util.HashSet<String>();var key=new java.util.HashMap<String,Integer>();
            // The pk column gives a column's 1-based position in the primary key and 0 for columns
            // outside the key, so the map captures both the key's members and its order.
            try(var rows=statement.executeQuery("PRAGMA table_info("+table+")")){while(rows.next()){columns.add(rows.getString("name"));if(rows.getInt("pk")>0)key.put(rows.getString("name"),rows.getInt("pk"));}}
            var expectedKey=table.equals("link_reward_seen")?java.util.Map.of("kind",1,"identity",2):java.util.Map.of("version",1);var required=table.equals("link_reward_seen")?java.util.Set.of("kind","identity"):java.util.Set.of("version","uuid","discord");
            // The key must match exactly, for example (kind, identity) in that order for
            // link_reward_seen; other columns may exist as long as the required ones are present.
            if(!key.equals(expectedKey)||!columns.containsAll(required))throw new SQLException("Invalid first-link observation schema");
        }
        // INSERT OR IGNORE keeps the backfill repeatable on every open without duplicate-key
        // errors.
        statement.execute("INSERT OR IGNORE INTO link_reward_seen SELECT 'minecraft',uuid FROM links");
        statement.execute("INSERT OR IGNORE INTO link_reward_seen SELECT 'discord',discord FROM links");
    }

    /**
     * True only when an origin row matches version, uuid and discord together; relinking the same
     * pair produces a new version, which has no origin row.
     */
    public synchronized boolean firstRewardEligible(Link link)throws SQLException{try(var statement=db.prepareStatement("SELECT 1 FROM link_reward_origins WHERE version=? AND uuid=? AND discord=?")){statement.setString(1,link.version());statement.setString(2,link.uuid().toString());statement.setString(3,link.discord());try(var rows=statement.executeQuery()){return rows.next();}}}

    // a link is a reward origin only when both identities are seen for the first time
    private void observeRewardOrigin(Link link)throws SQLException{
        // Both seen rows are inserted even when only one identity is new, so either identity being
        // seen once rules out a later origin for it. For example, UUID U new (1) and Discord D
        // already seen (0) gives no origin row.
        int minecraftInserted,discordInserted;
        // Runs inside link()'s transaction, so a rollback also removes these seen marks.
        try(var statement=db.prepareStatement("INSERT OR IGNORE INTO link_reward_seen VALUES(?,?)")){
            statement.setString(1,"minecraft");statement.setString(2,link.uuid().toString());minecraftInserted=statement.executeUpdate();
            statement.setString(1,"discord");statement.setString(2,link.discord());discordInserted=statement.executeUpdate();
        }
        if(minecraftInserted==1&&discordInserted==1){
            try(var statement=db.prepareStatement("INSERT INTO link_reward_origins VALUES(?,?,?)")){
                statement.setString(1,link.version());statement.setString(2,link.uuid().toString());statement.setString(3,link.discord());statement.executeUpdate();
            }
        }
    }
    public boolean writable(){return writable;}
    /**
     * Called first by every mutating method except result().
     */
    private void requireWrite()throws SQLException{if(!writable)throw new SQLException("Data mutations unavailable");}

    public synchronized Optional<Link> byUuid(UUID uuid)throws SQLException{return find("uuid",uuid.toString());}
    public synchronized Optional<Link> byDiscord(String id)throws SQLException{return find("discord",id);}
    /**
     * Name matching ignores ASCII case; when several links share a name, the row with the greatest
     * linked_at text is returned.
     */
    public synchronized Optional<Link> byName(String name)throws SQLException{return query("SELECT * FROM links WHERE name=? COLLATE NOCASE ORDER BY linked_at DESC LIMIT 1",name);}
    /**
     * column is joined into the SQL text; it is called only with the literals "uuid" and
     * "discord".
     */
    private Optional<Link> find(String column,String value)throws SQLException{return query("SELECT * FROM links WHERE "+column+"=?",value);}
    private Optional<Link> query(String sql,String value)throws SQLException{
        try(var s=db.prepareStatement(sql)){s.setString(1,value);try(var r=s.executeQuery()){
            // A missing row gives Optional.empty(); the stored linked_at text is parsed back with
            // Instant.parse.
            return r.next()?Optional.of(new Link(UUID.fromString(r.getString("uuid")),r.getString("discord"),r.getString("name"),Instant.parse(r.getString("linked_at")),r.getString("version"),r.getString("discord_name"))):Optional.empty();
        }}
    }

    /**
     * These overloads fill in an always-true validity check and an empty Discord name.
     */
    public synchronized Link link(UUID uuid,String discord,String name,Instant now)throws SQLException{return link(uuid,discord,name,now,()->true);}
    public synchronized Link link(UUID uuid,String discord,String name,Instant now,java.util.function.BooleanSupplier valid)throws SQLException{return link(uuid,discord,name,"",now,valid);}
    public synchronized Link link(UUID uuid,String discord,String name,String discordName,Instant now)throws SQLException{return link(uuid,discord,name,discordName,now,()->true);}
    /**
     * Inserts the link, records reward observations and re-queues role targets in one transaction.
     * valid is checked last so that a revocation during these steps still aborts; listeners run
     * only after commit.
     */
    public synchronized Link link(UUID uuid,String discord,String name,String discordName,Instant now,java.util.function.BooleanSupplier valid)throws SQLException{
        requireWrite();
        // Checked before the transaction starts, so a bad name throws IllegalArgumentException
        // without touching the database.
        discordName=checkedDiscordName(discordName);
        var link=new Link(uuid,discord,name,now,UUID.randomUUID().toString(),discordName);
        db.setAutoCommit(false);
        try{try(var s=db.prepareStatement("INSERT INTO links(uuid,discord,name,linked_at,version,discord_name) VALUES(?,?,?,?,?,?)")){
            s.setString(1,uuid.toString());s.setString(2,discord);s.setString(3,name);s.setString(4,now.toString());s.setString(5,link.version);s.setString(6,discordName);s.executeUpdate();
            observeRewardOrigin(link);
            // Re-queues this Discord id's targets in every guild; the revision increase makes any
            // RoleTarget already fetched for it fail roleCurrent and roleFinish.
            try(var dirty=db.prepareStatement("UPDATE role_targets SET revision=revision+1,dirty=1,due=0,status='QUEUED' WHERE discord=?")){dirty.setString(1,discord);dirty.executeUpdate();}
            if(!valid.getAsBoolean())throw new Revoked();db.commit();linkChanged(discord);announce(link,true);return link;
        // error code 19 is a constraint violation (already linked), which leaves the store writable
        }catch(SQLException|RuntimeException e){try{db.rollback();}catch(SQLException rollback){writable=false;e.addSuppressed(rollback);}if(e instanceof SQLException sql&&!(sql instanceof Revoked)&&sql.getErrorCode()!=19)writable=false;throw e;}
        }finally{try{db.setAutoCommit(true);}catch(SQLException e){writable=false;throw e;}}
    }
    /**
     * Deletes only when uuid and version both match, so a stale Link from before a relink deletes
     * nothing and returns false; any SQLException here disables writes.
     */
    public synchronized boolean unlink(Link expected)throws SQLException{
        requireWrite();db.setAutoCommit(false);
        try(var s=db.prepareStatement("DELETE FROM links WHERE uuid=? AND version=?")){
            s.setString(1,expected.uuid.toString());s.setString(2,expected.version);var deleted=s.executeUpdate()==1;
            // Targets are re-queued only when a row was actually deleted.
            if(deleted)try(var dirty=db.prepareStatement("UPDATE role_targets SET revision=revision+1,dirty=1,due=0,status='QUEUED' WHERE discord=?")){dirty.setString(1,expected.discord());dirty.executeUpdate();}
            db.commit();if(deleted){linkChanged(expected.discord());announce(expected,false);}return deleted;
        }catch(SQLException e){try{db.rollback();}catch(SQLException rollback){e.addSuppressed(rollback);}writable=false;throw e;}finally{db.setAutoCommit(true);}
    }

    /**
     * player_languages is read second, so for a uuid stored as "auto" plus "de", the map holds
     * "de".
     */
    public synchronized java.util.Map<UUID,String> preferences()throws SQLException{
        var map=new HashMap<UUID,String>();
        try(var s=db.createStatement();var r=s.executeQuery("SELECT * FROM player_preferences")){while(r.next())map.put(UUID.fromString(r.getString(1)),r.getString(2));}
        try(var s=db.createStatement();var r=s.executeQuery("SELECT uuid,language FROM player_languages")){while(r.next())map.put(UUID.fromString(r.getString(1)),r.getString(2));}
        return map;
    }
    /**
     * en, tr and auto are stored directly and any extended entry is deleted; any other code stores
     * "auto" here plus the real code in player_languages. A code outside both CHECK lists, such as
     * "fr", fails, rolls back and disables writes.
     */
    public synchronized void preference(UUID uuid,String language)throws SQLException{
        requireWrite();
        boolean legacy=java.util.Set.of("en","tr","auto").contains(language);
        try{db.setAutoCommit(false);
            try(var s=db.prepareStatement("INSERT INTO player_preferences VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET language=excluded.language")){s.setString(1,uuid.toString());s.setString(2,legacy?language:"auto");s.executeUpdate();}
            if(legacy)try(var s=db.prepareStatement("DELETE FROM player_languages WHERE uuid=?")){s.setString(1,uuid.toString());s.executeUpdate();}
            else try(var s=db.prepareStatement("INSERT INTO player_languages VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET language=excluded.language")){s.setString(1,uuid.toString());s.setString(2,language);s.executeUpdate();}
            db.commit();
        }catch(SQLException e){try{db.rollback();}catch(SQLException rollback){e.addSuppressed(rollback);}writable=false;throw e;}finally{db.setAutoCommit(true);}
    }

    public synchronized Optional<String[]> statusCard()throws SQLException{
        try(var s=db.createStatement();var r=s.executeQuery("SELECT channel,message FROM status_card WHERE id=1")){
            // The array is {channel, message}.
            return r.next()?Optional.of(new String[]{r.getString(1),r.getString(2)}):Optional.empty();
        }
    }
    public synchronized void statusCard(String channel,String message)throws SQLException{
        requireWrite();
        // Upserts the single row; unlike panel(Panel), a failure here leaves writes enabled.
        try(var s=db.prepareStatement("INSERT INTO status_card VALUES(1,?,?) ON CONFLICT(id) DO UPDATE SET channel=excluded.channel,message=excluded.message")){s.setString(1,channel);s.setString(2,message);s.executeUpdate();}
    }

    public synchronized Optional<Panel> panel()throws SQLException{try(var s=db.createStatement();var r=s.executeQuery("SELECT guild,channel,message FROM panel_state WHERE id=1")){return r.next()?Optional.of(new Panel(r.getString(1),r.getString(2),r.getString(3))):Optional.empty();}}
    /**
     * Upserts the single row; an SQLException disables writes.
     */
    public synchronized void panel(Panel panel)throws SQLException{requireWrite();try(var s=db.prepareStatement("INSERT INTO panel_state VALUES(1,?,?,?) ON CONFLICT(id) DO UPDATE SET guild=excluded.guild,channel=excluded.channel,message=excluded.message")){s.setString(1,panel.guild);s.setString(2,panel.channel);s.setString(3,panel.message);s.executeUpdate();}catch(SQLException e){writable=false;throw e;}}
    /**
     * Returns true only the first time an id is seen in the window, so a repeated id is treated as
     * already handled. Receipts older than 30 days are removed first by comparing ISO instant
     * text. At 20000 stored receipts every new id is refused.
     */
    public synchronized boolean accept(String id,Instant now)throws SQLException{requireWrite();
        try(var clean=db.prepareStatement("DELETE FROM console_receipts WHERE accepted_at<?")){clean.setString(1,now.minus(java.time.Duration.ofDays(30)).toString());clean.executeUpdate();}
        try(var s=db.createStatement();var r=s.executeQuery("SELECT count(*) FROM console_receipts")){if(r.next()&&r.getInt(1)>=20000)throw new SQLException("Receipt capacity reached");}
        try(var s=db.prepareStatement("INSERT OR IGNORE INTO console_receipts VALUES(?,?,'accepted')")){s.setString(1,id);s.setString(2,now.toString());return s.executeUpdate()==1;}
    }
    /**
     * Does not check writable; an unknown id updates nothing without error.
     */
    public synchronized void result(String id,String result)throws SQLException{try(var s=db.prepareStatement("UPDATE console_receipts SET result=? WHERE message=?")){s.setString(1,result);s.setString(2,id);s.executeUpdate();}}
    /**
     * name<>? skips no-op updates, so linkChanged fires only when the name really changes; the old
     * row is read first to get the Discord id for the listener.
     */
    public synchronized void updateName(UUID uuid,String name)throws SQLException{requireWrite();var old=byUuid(uuid);try(var s=db.prepareStatement("UPDATE links SET name=? WHERE uuid=? AND name<>?")){s.setString(1,name);s.setString(2,uuid.toString());s.setString(3,name);if(s.executeUpdate()>0&&old.isPresent())linkChanged(old.get().discord());}}
    /**
     * Changes the name only on the exact link (uuid, discord, version), then rereads it and
     * returns it only if it is still that link; otherwise the result is empty. It does not call
     * linkChanged.
     */
    public synchronized Optional<Link> updateDiscordName(Link expected,String discordName)throws SQLException{
        requireWrite();
        discordName=checkedDiscordName(discordName);
        try(var s=db.prepareStatement("UPDATE links SET discord_name=? WHERE uuid=? AND discord=? AND version=?")){
            s.setString(1,discordName);s.setString(2,expected.uuid.toString());s.setString(3,expected.discord);s.setString(4,expected.version);
            return s.executeUpdate()==1?byUuid(expected.uuid).filter(current->current.discord.equals(expected.discord)&&current.version.equals(expected.version)):Optional.empty();
        }catch(SQLException e){writable=false;throw e;}
    }

    /**
     * null becomes ""; more than 100 UTF-16 units or any ISO control character is rejected with
     * IllegalArgumentException.
     */
    private static String checkedDiscordName(String name){if(name==null)return "";if(name.length()>100||name.chars().anyMatch(Character::isISOControl))throw new IllegalArgumentException("Invalid Discord username");return name;}
    public synchronized java.util.Set<String> commands(String guild)throws SQLException{var ids=new HashSet<String>();try(var s=db.prepareStatement("SELECT id FROM managed_commands WHERE guild=?")){s.setString(1,guild);try(var r=s.executeQuery()){while(r.next())ids.add(r.getString(1));}}return ids;}
    /**
     * Values are bound as (id, guild) to follow the table's column order, although the method
     * takes guild first.
     */
    public synchronized void command(String guild,String id)throws SQLException{requireWrite();try(var s=db.prepareStatement("INSERT OR IGNORE INTO managed_commands VALUES(?,?)")){s.setString(1,id);s.setString(2,guild);s.executeUpdate();}}
    public synchronized void forgetCommand(String id)throws SQLException{requireWrite();try(var s=db.prepareStatement("DELETE FROM managed_commands WHERE id=?")){s.setString(1,id);s.executeUpdate();}}
    /**
     * Keyset paging by uuid text: pass "" for the first page, then the last uuid returned; limit
     * must be 1 to 100.
     */
    public synchronized java.util.List<Link> linksPage(String cursor,int limit)throws SQLException{
        if(limit<1||limit>100)throw new IllegalArgumentException();var out=new ArrayList<Link>();
        try(var s=db.prepareStatement("SELECT * FROM links WHERE uuid>? ORDER BY uuid LIMIT ?")){s.setString(1,cursor);s.setInt(2,limit);try(var r=s.executeQuery()){while(r.next())out.add(new Link(UUID.fromString(r.getString("uuid")),r.getString("discord"),r.getString("name"),Instant.parse(r.getString("linked_at")),r.getString("version"),r.getString("discord_name")));}}
        return java.util.List.copyOf(out);
    }

    public synchronized java.util.Set<String>roleHistory(String guild)throws SQLException{var out=new java.util.HashSet<String>();try(var s=db.prepareStatement("SELECT role FROM role_history WHERE guild=?")){s.setString(1,guild);try(var r=s.executeQuery()){while(r.next())out.add(r.getString(1));}}return java.util.Set.copyOf(out);}
    /**
     * The capacity check uses the union of old and new ids, so 2040 stored plus 10 new distinct
     * ids gives 2050 and is refused before any insert.
     */
    public synchronized void roleRemember(String guild,java.util.Set<String>ids)throws SQLException{requireWrite();var all=new java.util.HashSet<>(roleHistory(guild));all.addAll(ids);if(all.size()>2048)throw new SQLException("Role history capacity reached");db.setAutoCommit(false);try(var s=db.prepareStatement("INSERT OR IGNORE INTO role_history VALUES(?,?)")){for(var id:ids){s.setString(1,guild);s.setString(2,id);s.addBatch();}s.executeBatch();db.commit();}catch(SQLException e){db.rollback();throw e;}finally{db.setAutoCommit(true);}}
    /**
     * A new row starts at revision 1; an existing row gets revision+1, a new due time and its
     * cleanup flag, and keeps its old batch when batch is 0.
     */
    public synchronized void roleQueue(String guild,String discord,Instant now,boolean cleanup,long batch)throws SQLException{requireWrite();try(var s=db.prepareStatement("INSERT INTO role_targets VALUES(?,?,1,1,?,'QUEUED',?,?) ON CONFLICT(guild,discord) DO UPDATE SET revision=revision+1,dirty=1,due=excluded.due,status='QUEUED',cleanup=excluded.cleanup,batch=CASE WHEN excluded.batch>0 THEN excluded.batch ELSE role_targets.batch END")){s.setString(1,guild);s.setString(2,discord);s.setLong(3,now.toEpochMilli());s.setInt(4,cleanup?1:0);s.setLong(5,batch);s.executeUpdate();}}
    public synchronized Optional<RoleTarget>roleNext(Instant now,boolean enabled)throws SQLException{return roleNext(now,enabled,"");}
    /**
     * Returns the earliest due dirty row without claiming it; enabled=false limits the result to
     * cleanup rows, and guild "" means any guild.
     */
    public synchronized Optional<RoleTarget>roleNext(Instant now,boolean enabled,String guild)throws SQLException{try(var s=db.prepareStatement("SELECT * FROM role_targets WHERE dirty=1 AND due<=? AND (?=1 OR cleanup=1) AND (?='' OR guild=?) ORDER BY due,guild,discord LIMIT 1")){s.setLong(1,now.toEpochMilli());s.setInt(2,enabled?1:0);s.setString(3,guild);s.setString(4,guild);try(var r=s.executeQuery()){return r.next()?Optional.of(roleTarget(r)):Optional.empty();}}}
    private static RoleTarget roleTarget(java.sql.ResultSet r)throws SQLException{return new RoleTarget(r.getString("guild"),r.getString("discord"),r.getLong("revision"),Instant.ofEpochMilli(r.getLong("due")),r.getString("status"),r.getInt("cleanup")==1,r.getLong("batch"));}
    /**
     * True only while the row still has the same revision, is still dirty and has the same cleanup
     * flag.
     */
    public synchronized boolean roleCurrent(RoleTarget target)throws SQLException{try(var s=db.prepareStatement("SELECT revision,dirty,cleanup FROM role_targets WHERE guild=? AND discord=?")){s.setString(1,target.guild());s.setString(2,target.discord());try(var r=s.executeQuery()){return r.next()&&r.getLong(1)==target.revision()&&r.getInt(2)==1&&(r.getInt(3)==1)==target.cleanup();}}}
    /**
     * The revision guard makes this return false if roleQueue or a link change re-queued the row,
     * so the newer request stays pending; dirty=true with a later due schedules a retry.
     */
    public synchronized boolean roleFinish(RoleTarget target,String status,Instant due,boolean dirty)throws SQLException{requireWrite();if(!java.util.Set.of("SUCCESS","PENDING","FAILED","ABSENT").contains(status))throw new IllegalArgumentException();try(var s=db.prepareStatement("UPDATE role_targets SET status=?,due=?,dirty=? WHERE guild=? AND discord=? AND revision=?")){s.setString(1,status);s.setLong(2,due.toEpochMilli());s.setInt(3,dirty?1:0);s.setString(4,target.guild());s.setString(5,target.discord());s.setLong(6,target.revision());return s.executeUpdate()==1;}}
    public synchronized java.util.List<RoleTarget>roleTargetsPage(String guild,String cursor,int limit)throws SQLException{if(limit<1||limit>100)throw new IllegalArgumentException();var out=new ArrayList<RoleTarget>();try(var s=db.prepareStatement("SELECT * FROM role_targets WHERE guild=? AND discord>? ORDER BY discord LIMIT ?")){s.setString(1,guild);s.setString(2,cursor);s.setInt(3,limit);try(var r=s.executeQuery()){while(r.next())out.add(roleTarget(r));}}return java.util.List.copyOf(out);}
    /**
     * batch 0 counts rows from every batch; a nonzero batch counts only that batch.
     */
    public synchronized java.util.Map<String,Long>roleCounts(String guild,long batch)throws SQLException{var counts=new HashMap<String,Long>();try(var s=db.prepareStatement("SELECT status,count(*) FROM role_targets WHERE guild=? AND (?=0 OR batch=?) GROUP BY status")){s.setString(1,guild);s.setLong(2,batch);s.setLong(3,batch);try(var r=s.executeQuery()){while(r.next())counts.put(r.getString(1),r.getLong(2));}}return java.util.Map.copyOf(counts);}
    /**
     * UNION removes duplicates, so a Discord id that is both linked and a target in this guild is
     * counted once; links are counted regardless of guild.
     */
    public synchronized long roleCleanupCount(String guild)throws SQLException{try(var s=db.prepareStatement("SELECT count(*) FROM (SELECT discord FROM links UNION SELECT discord FROM role_targets WHERE guild=?)")){s.setString(1,guild);try(var r=s.executeQuery()){return r.next()?r.getLong(1):0;}}}
    public synchronized Optional<RoleSweep>roleSweep(String guild)throws SQLException{try(var s=db.prepareStatement("SELECT * FROM role_sweeps WHERE guild=?")){s.setString(1,guild);try(var r=s.executeQuery()){return r.next()?Optional.of(new RoleSweep(guild,r.getInt("cleanup")==1,r.getString("link_cursor"),r.getString("target_cursor"),r.getInt("phase"),r.getLong("batch"))):Optional.empty();}}}
    public synchronized java.util.Set<String>roleCleanupRoles(String guild)throws SQLException{var roles=new java.util.HashSet<String>();try(var s=db.prepareStatement("SELECT role FROM role_cleanup_roles WHERE guild=?")){s.setString(1,guild);try(var r=s.executeQuery()){while(r.next())roles.add(r.getString(1));}}return java.util.Set.copyOf(roles);}
    /**
     * Restarts the guild's sweep at phase 0 with empty cursors and replaces its saved cleanup
     * roles; roles are stored only for a cleanup sweep.
     */
    public synchronized void roleSweepStart(String guild,boolean cleanup,long batch,java.util.Set<String>roles)throws SQLException{requireWrite();db.setAutoCommit(false);try(var s=db.prepareStatement("INSERT INTO role_sweeps VALUES(?,?,'','',0,?) ON CONFLICT(guild) DO UPDATE SET cleanup=excluded.cleanup,link_cursor='',target_cursor='',phase=0,batch=excluded.batch")){s.setString(1,guild);s.setInt(2,cleanup?1:0);s.setLong(3,batch);s.executeUpdate();try(var clear=db.prepareStatement("DELETE FROM role_cleanup_roles WHERE guild=?")){clear.setString(1,guild);clear.executeUpdate();}if(cleanup)try(var insert=db.prepareStatement("INSERT INTO role_cleanup_roles VALUES(?,?)")){for(var role:roles){insert.setString(1,guild);insert.setString(2,role);insert.addBatch();}insert.executeBatch();}db.commit();}catch(SQLException e){db.rollback();throw e;}finally{db.setAutoCommit(true);}}
    /**
     * Matching batch and cleanup means progress from a sweep that a later roleSweepStart replaced
     * updates nothing.
     */
    public synchronized void roleSweepProgress(RoleSweep sweep)throws SQLException{requireWrite();try(var s=db.prepareStatement("UPDATE role_sweeps SET link_cursor=?,target_cursor=?,phase=? WHERE guild=? AND batch=? AND cleanup=?")){s.setString(1,sweep.linkCursor());s.setString(2,sweep.targetCursor());s.setInt(3,sweep.phase());s.setString(4,sweep.guild());s.setLong(5,sweep.batch());s.setInt(6,sweep.cleanup()?1:0);s.executeUpdate();}}
    /**
     * For a cleanup sweep, roleForgetHistory runs in the same transaction; if targets are still
     * pending it throws, and the rollback keeps the sweep row.
     */
    public synchronized void roleSweepDone(String guild,boolean cleanup)throws SQLException{requireWrite();db.setAutoCommit(false);try{if(cleanup)roleForgetHistory(guild);try(var s=db.prepareStatement("DELETE FROM role_sweeps WHERE guild=?")){s.setString(1,guild);s.executeUpdate();}try(var s=db.prepareStatement("DELETE FROM role_cleanup_roles WHERE guild=?")){s.setString(1,guild);s.executeUpdate();}db.commit();}catch(SQLException e){db.rollback();throw e;}finally{db.setAutoCommit(true);}}
    /**
     * Turns this guild's cleanup targets into ordinary re-queued targets with a new revision, and
     * removes only a cleanup sweep.
     */
    public synchronized void roleCancelCleanup(String guild)throws SQLException{requireWrite();db.setAutoCommit(false);try{try(var s=db.prepareStatement("UPDATE role_targets SET cleanup=0,dirty=1,revision=revision+1,due=0,status='QUEUED' WHERE guild=? AND cleanup=1")){s.setString(1,guild);s.executeUpdate();}try(var s=db.prepareStatement("DELETE FROM role_sweeps WHERE guild=? AND cleanup=1")){s.setString(1,guild);s.executeUpdate();}try(var s=db.prepareStatement("DELETE FROM role_cleanup_roles WHERE guild=?")){s.setString(1,guild);s.executeUpdate();}db.commit();}catch(SQLException e){db.rollback();throw e;}finally{db.setAutoCommit(true);}}
    /**
     * Refuses while any target in the guild is dirty or has a status other than SUCCESS or ABSENT;
     * for example, a single FAILED row blocks it. Called directly, it runs in autocommit.
     */
    public synchronized void roleForgetHistory(String guild)throws SQLException{requireWrite();try(var pending=db.prepareStatement("SELECT count(*) FROM role_targets WHERE guild=? AND (dirty=1 OR status NOT IN ('SUCCESS','ABSENT'))")){pending.setString(1,guild);try(var r=pending.executeQuery()){if(r.next()&&r.getLong(1)!=0)throw new SQLException("Role cleanup incomplete");}}try(var s=db.prepareStatement("DELETE FROM role_history WHERE guild=?")){s.setString(1,guild);s.executeUpdate();}}
    /**
     * Closes the only connection; the listeners and in-memory generations stay as they are.
     */
    @Override public synchronized void close()throws SQLException{db.close();}
}
