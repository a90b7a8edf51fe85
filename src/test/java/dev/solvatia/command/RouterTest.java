/*
 * Drives the /solvatia commands as a player and as the console would, through one server shared by
 * every test and started once in start(). text() renders the expected message in the sender's
 * chosen language. run() issues a command and returns the first new line that passes a check.
 * complete() asks for tab completions, and find() pulls a code or token out of a reply. The tests
 * cover linking, confirmed and audited unlinking, localized command words, usage and permission
 * replies, and admin warnings.
 */
package dev.solvatia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;
import dev.solvatia.api.event.AccountLinkEvent;
import dev.solvatia.api.event.AccountUnlinkEvent;
import dev.solvatia.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.StandInPlayer;
import standin.StandInServer;

/** The commands as players and the console use them, through SolvaTia in the stand-in server. */
class RouterTest {
    /**
     * The pattern matches six characters bounded by word breaks: capitals A–H, J, K, M, N, P–Z and
     * digits 2–9. Link codes are expected to take this shape.
     */
    static final Pattern CODE = Pattern.compile("\\b[A-HJKMNP-Z2-9]{6}\\b");
    /**
     * Confirmation tokens are twelve lowercase letters or digits.
     */
    static final Pattern TOKEN = Pattern.compile("\\b[a-z0-9]{12}\\b");

    /**
     * The folder is static because the server lives for the whole class, and each test therefore
     * uses different player names.
     */
    @TempDir static Path folder;
    static StandInServer server;
    static SolvaTia plugin;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(folder);
        plugin = server.enableClasspath();
        server.until(plugin::ready);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A message as the sender sees it, colours stripped. */
    static String text(Sender sender, String key, Map<String, String> values) {
        // The language is read on the server thread through server.call, and it depends on the
        // sender, so Ayse gets Turkish text once she has chosen tr.
        return ChatColor.stripColor(plugin.messages().render(false, server.call(() -> plugin.language(sender)), key, values));
    }

    /** Runs a command and waits for the first new line the check accepts. */
    static String run(Sender sender, String command, Predicate<String> check) throws Exception {
        // Counting the lines first means only output produced by this command is checked, even on
        // a long-lived sender.
        int before = sender.received().size();
        if (sender == server.console()) server.console(command);
        else ((StandInPlayer) sender).perform(command);
        server.until(() -> sender.received().stream().skip(before).anyMatch(check));
        // The match is searched again to return it; until has already shown that one exists.
        return sender.received().stream().skip(before).filter(check).findFirst().orElseThrow();
    }

    static String run(Sender sender, String command, String key) throws Exception {
        // This overload is for message keys without placeholders, because an empty map is
        // rendered.
        String expected = text(sender, key, Map.of());
        return run(sender, command, (line) -> line.contains(expected));
    }

    /** Tab completion of a command line (no '/'), as the client asks for it. */
    static List<String> complete(Sender sender, String line) {
        // The -1 limit keeps a trailing empty word, so "solvatia " becomes ["solvatia", ""] and
        // asks for completions of an empty first argument.
        String[] parts = line.split(" ", -1);
        return server.call(() -> plugin.getCommand(parts[0]).tabComplete(sender, parts[0],
            java.util.Arrays.copyOfRange(parts, 1, parts.length)));
    }

    static String find(Pattern pattern, String line) {
        Matcher m = pattern.matcher(line);
        // The line is passed as the failure message, so a missing code shows what the reply
        // actually was.
        assertTrue(m.find(), line);
        return m.group();
    }

    public static final class Events implements Listener {
        /**
         * The list tolerates the server thread adding while the test thread reads it.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @EventHandler public void linked(AccountLinkEvent e) { seen.add(e.getAccount()); }
        /**
         * For an unlink only the Discord id is kept, so the expected list mixes an Account with a
         * String.
         */
        @EventHandler public void unlinked(AccountUnlinkEvent e) { seen.add(e.getAccount().discordId()); }
    }

    @Test
    void linkRedeemStatusUnlinkConfirmAndAuditedAdminUnlink() throws Exception {
        Events events = new Events();
        // Listeners are registered on the main thread through runMain.
        server.runMain(() -> server.registerEvents(events, plugin));
        StandInPlayer steve = server.join("Steve");
        UUID uuid = steve.getUniqueId();
        String code = find(CODE, run(steve, "dylink", CODE.asPredicate()));
        // Redeemed as the Discord form does it.
        Store.Link saved = plugin.submit(() -> plugin.linking().redeem(code, "123456789012345678", "steve_dc",
            plugin.settings(), true, (c) -> {
                try {
                    // An owner check that throws counts as failed instead of aborting the
                    // redemption.
                    return plugin.validOwner(c);
                } catch (Exception e) {
                    return false;
                }
            })).get(10, TimeUnit.SECONDS);
        // notifyLinked is what tells the player and fires AccountLinkEvent; redeem alone is not
        // expected to do either.
        plugin.notifyLinked(saved);
        String linked = text(steve, "linked", Map.of("name", "Steve", "discord", "steve_dc"));
        server.until(() -> steve.received().stream().anyMatch((line) -> line.contains(linked)));
        server.until(() -> events.seen.size() == 1);
        assertEquals(uuid, ((dev.solvatia.api.SolvaTiaAPI.Account) events.seen.get(0)).uuid());
        String account = text(steve, "account", Map.of("name", "Steve", "discord", "steve_dc"));
        run(steve, "solvatia status", (line) -> line.contains(account));
        // Unlinking first answers with a token; the link stays until "solvatia confirm" is given
        // that token.
        String token = find(TOKEN, run(steve, "solvatia unlink", TOKEN.asPredicate()));
        run(steve, "solvatia confirm " + token, "unlinked");
        assertTrue(plugin.store().byUuid(uuid).isEmpty());
        // The unlink event appends the Discord id after the account seen at link time.
        server.until(() -> events.seen.equals(List.of(events.seen.get(0), "123456789012345678")));

        // The console's admin unlink is confirmed and audited.
        plugin.submit(() -> plugin.store().link(uuid, "223456789012345678", "Steve", plugin.clock().instant()))
            .get(10, TimeUnit.SECONDS);
        // The account is linked again straight in the store, with another Discord id, so that the
        // console can unlink it.
        Sender console = server.console();
        // The words after the UUID make up the reason, here "spam bot", which reappears in the
        // audit line.
        String adminToken = find(TOKEN, run(console, "solvatia admin unlink " + uuid + " spam bot", TOKEN.asPredicate()));
        run(console, "solvatia confirm " + adminToken, "unlinked");
        String audit = Files.readString(plugin.getDataFolder().toPath().resolve("logs/audit.log"));
        // Audit entries are tab-separated: the action, the UUID, and then the outcome with its
        // reason.
        assertTrue(audit.contains("\tunlink\t" + uuid + "\taccepted reason=spam bot"), audit);
        assertTrue(plugin.store().byUuid(uuid).isEmpty());
        steve.quit();
    }

    @Test
    void localizedWordsArityPermissionsHelpAndCompletion() throws Exception {
        StandInPlayer ayse = server.join("Ayse");
        // The reply is already in Turkish, which shows the preference takes effect at once.
        run(ayse, "solvatia language tr", (line) -> line.contains("Dil tercihiniz kaydedildi: Türkçe"));
        // Turkish words, any case; English words work too.
        run(ayse, "solvatia DURUM", "not-linked");
        run(ayse, "solvatia status", "not-linked");
        // Wrong arity shows the localized usage line; an unknown word the general usage.
        run(ayse, "solvatia dil", (line) -> line.contains("/solvatia dil <en|tr|de|es|ru|auto>"));
        run(ayse, "solvatia nonsense", "usage");
        // Admin words need the permission (checked before the arity), player commands a player.
        run(ayse, "solvatia yönetim yenile fazla", "no-permission");
        // Player commands from the console are refused before any linking starts.
        run(server.console(), "solvatia link", "player-only");
        List<String> words = complete(ayse, "solvatia ");
        // Completion offers the player's Turkish words and hides admin words from anyone who is
        // not an operator.
        assertTrue(words.contains("eşle") && !words.contains("yönetim"), words.toString());
        ayse.setOp(true);
        assertTrue(complete(ayse, "solvatia ").contains("yönetim"));
        // The dyda alias completes too: "ön" narrows the roles subcommands to önizle.
        assertEquals(List.of("önizle"), complete(ayse, "dyda roller ön"));
        run(ayse, "dyda yenile", "reload-success");
        // English admin words with the wrong arity get the usage line in Ayse's language.
        run(ayse, "solvatia admin roles sync a b", (line) -> line.contains("/solvatia yönetim roller eşitle"));
        // Help lists the commands in the player's words, with the admin topics for an operator.
        String link = text(ayse, "help-link", Map.of("command", "/solvatia eşle"));
        run(ayse, "solvatia help", (line) -> line.contains(link));
        ayse.quit();
    }

    @Test
    void adminWarningsAreLoggedOnceAndShownToAdmins() throws Exception {
        StandInPlayer op = server.join("Operator");
        op.setOp(true);
        StandInPlayer player = server.join("Player");
        // The same warning is raised twice, but is expected to be logged only once.
        plugin.warn("setup-connection-failed");
        plugin.warn("setup-connection-failed");
        String warning = text(op, "setup-connection-failed", Map.of());
        server.until(() -> op.received().stream().anyMatch((line) -> line.contains(warning)));
        // Exactly one WARNING log line carries the text, and the operator was shown it as well.
        assertEquals(1, server.logs().stream().filter((line) -> line.contains("[WARNING]") && line.contains(warning)).count());
        // A player who is not an operator never receives admin warnings.
        assertFalse(player.received().stream().anyMatch((line) -> line.contains(warning)));
        op.quit();
        player.quit();
    }
}
