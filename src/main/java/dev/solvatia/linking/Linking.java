package dev.solvatia.linking;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Link codes and unlink confirmations. State lives only in memory: codes, confirmations and
 * cooldowns vanish on restart, and invalidate() voids every pending code and confirmation.
 * Nothing here holds a lock while the store runs, because the link guard may wait for the main
 * thread.
 */
public final class Linking {
    /** Letters and digits without the look-alikes 0/O and 1/I/L. */
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** A pending code. Session -2 marks a code issued without an online session. */
    public record Code(String code, UUID uuid, String name, long session, Instant expires) {}
    public record Issued(String code, int seconds) {}
    public record Confirmation(String actor, Store.Link target, String permission, String reason, Instant expires) {}

    /** An expected refusal, shown to the user through its message key and values. */
    public static final class Rejected extends Exception {
        public final String key;
        public final Map<String, String> values;

        public Rejected(String key) {
            this(key, Map.of());
        }

        public Rejected(String key, Map<String, String> values) {
            super(key, null, false, false);
            this.key = key;
            this.values = Map.copyOf(values);
        }
    }

    private final Store store;
    private final Clock clock;
    private final SecureRandom random;
    /** Codes by their text; one per player. */
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Confirmation> confirmations = new ConcurrentHashMap<>();
    /** When each player may generate the next code. */
    private final Map<UUID, Instant> cooldowns = new ConcurrentHashMap<>();
    /** Redeem attempts per Discord account, each stored as the instant it stops counting. */
    private final Map<String, List<Instant>> attempts = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    public Linking(Store store, Clock clock, SecureRandom random) {
        this.store = store;
        this.clock = clock;
        this.random = random;
    }

    /**
     * Issues a code for a player. Within the cooldown the player's still valid code of the same
     * session is shown again; without one the request is refused. A code is issued even while the
     * bot is not usable (botUsable): it stays redeemable until it expires, so the bot may return
     * in the meantime.
     */
    public Issued issue(UUID uuid, String name, long session, Settings settings, boolean botUsable) throws Exception {
        if (!settings.linking()) throw new Rejected("linking-disabled");
        Optional<Store.Link> linked = store.byUuid(uuid);
        if (linked.isPresent()) throw already(linked.get());
        Instant now = clock.instant();
        Instant allowed = cooldowns.get(uuid);
        if (allowed != null && now.isBefore(allowed)) {
            Optional<Code> current = codes.values().stream()
                .filter((c) -> c.uuid().equals(uuid) && c.session() == session && now.isBefore(c.expires()))
                .findFirst();
            if (current.isPresent())
                return new Issued(current.get().code(), (int) Math.max(1, current.get().expires().getEpochSecond() - now.getEpochSecond()));
            throw new Rejected("link-cooldown", Map.of("seconds", Long.toString(Math.max(1, allowed.getEpochSecond() - now.getEpochSecond()))));
        }
        codes.values().removeIf((c) -> c.uuid().equals(uuid));
        String text;
        do text = random(ALPHABET, settings.codeLength()); while (codes.containsKey(text));
        codes.put(text, new Code(text, uuid, name, session, now.plusSeconds(settings.codeExpiry())));
        cooldowns.put(uuid, now.plusSeconds(settings.cooldown()));
        return new Issued(text, settings.codeExpiry());
    }

    /** The pending, unexpired code with this text (case and surrounding spaces ignored). */
    public Optional<Code> inspect(String code) {
        Code found = codes.get(normalize(code));
        return found != null && clock.instant().isBefore(found.expires()) ? Optional.of(found) : Optional.empty();
    }

    /**
     * Links the code's player to a Discord account. Every call counts against the account's
     * attempt limit. The store commits only while alive, the code is still the pending one, no
     * invalidate() happened meanwhile and the guard accepts it; otherwise the link rolls back.
     */
    public Store.Link redeem(String code, String discordId, String discordName, Settings settings, boolean alive,
                             Predicate<Code> guard) throws Exception {
        if (!settings.linking()) throw new Rejected("linking-disabled");
        Instant now = clock.instant();
        List<Instant> tries = attempts.computeIfAbsent(discordId, (id) -> new ArrayList<>());
        synchronized (tries) {
            tries.removeIf((until) -> !now.isBefore(until));
            if (tries.size() >= settings.attempts()) throw new Rejected("link-attempts", Map.of("seconds",
                Long.toString(Math.max(1, tries.get(0).getEpochSecond() - now.getEpochSecond()))));
            tries.add(now.plusSeconds(settings.attemptWindow()));
        }
        Optional<Code> pending = inspect(code);
        if (!alive || pending.isEmpty()) throw new Rejected("invalid-code");
        Code found = pending.get();
        Optional<Store.Link> taken = store.byDiscord(discordId);
        if (taken.isEmpty()) taken = store.byUuid(found.uuid());
        if (taken.isPresent()) throw already(taken.get());
        long started = generation.get();
        Store.Link link;
        try {
            link = store.link(found.uuid(), discordId, found.name(), discordName, now,
                () -> generation.get() == started && codes.get(found.code()) == found && guard.test(found));
        } catch (Store.Revoked revoked) {
            throw new Rejected("invalid-code");
        }
        codes.remove(found.code(), found);
        return link;
    }

    /** Opens a confirmation for removing target; the actor's older confirmations are dropped. */
    public String confirm(String actor, Store.Link target, String permission, String reason, int seconds) {
        confirmations.values().removeIf((c) -> c.actor().equals(actor));
        String token;
        do token = random(TOKEN, 12); while (confirmations.containsKey(token));
        confirmations.put(token, new Confirmation(actor, target, permission, reason, clock.instant().plusSeconds(seconds)));
        return token;
    }

    /** The unexpired confirmation with this token, only for the actor who opened it. */
    public Optional<Confirmation> pending(String token, String actor) {
        Confirmation c = confirmations.get(token);
        return c != null && c.actor().equals(actor) && clock.instant().isBefore(c.expires()) ? Optional.of(c) : Optional.empty();
    }

    /**
     * Uses up the confirmation, then unlinks exactly its link once the permission predicate
     * passes and the accepted consumer returns normally. False when the token is not the
     * actor's, expired, refused, or the link has changed since.
     */
    public boolean remove(String token, String actor, Predicate<String> permission, Consumer<Confirmation> accepted)
            throws Exception {
        Optional<Confirmation> found = pending(token, actor);
        if (found.isEmpty() || !confirmations.remove(token, found.get())) return false;
        if (!permission.test(found.get().permission())) return false;
        accepted.accept(found.get());
        return store.unlink(found.get().target());
    }

    /** Drops the actor's confirmations, and a player's pending code. */
    public void cancel(String actor) {
        confirmations.values().removeIf((c) -> c.actor().equals(actor));
        if (actor.startsWith("mc:")) {
            UUID uuid = UUID.fromString(actor.substring(3));
            codes.values().removeIf((c) -> c.uuid().equals(uuid));
        }
    }

    /**
     * A player left: codes bound to the session and the player's confirmations go. Codes issued
     * without a session (-2) stay, since they are meant for a player who is not online.
     */
    public void leave(UUID uuid) {
        codes.values().removeIf((c) -> c.uuid().equals(uuid) && c.session() != -2L);
        confirmations.values().removeIf((c) -> c.actor().equals("mc:" + uuid));
    }

    /** Forgets everything that has expired. */
    public void cleanup() {
        Instant now = clock.instant();
        codes.values().removeIf((c) -> !now.isBefore(c.expires()));
        confirmations.values().removeIf((c) -> !now.isBefore(c.expires()));
        cooldowns.values().removeIf((until) -> !now.isBefore(until));
        attempts.values().removeIf((tries) -> {
            synchronized (tries) {
                return tries.stream().noneMatch(now::isBefore);
            }
        });
    }

    /**
     * Voids pending codes and confirmations (settings or the bot session changed); a redeem in
     * flight rolls back. Attempt limits survive.
     */
    public void invalidate() {
        generation.incrementAndGet();
        codes.clear();
        confirmations.clear();
        cooldowns.clear();
    }

    private static Rejected already(Store.Link link) {
        return new Rejected("already-linked", Map.of("name", link.name(),
            "discord", link.discordName().isBlank() ? link.discord() : link.discordName()));
    }

    private static String normalize(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    private String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }
}
