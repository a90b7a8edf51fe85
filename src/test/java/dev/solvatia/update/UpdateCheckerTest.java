/*
 * Checks the update checker in two ways. The static UpdateChecker.release parses a feed body
 * against the running version and gives a Release or null. The second test runs the plugin end to
 * end: a local HTTP feed announces version 999.0, and the test counts how often an operator hears
 * of it across joins and rejoins. A non-operator must never hear of it.
 */
package dev.solvatia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.solvatia.SolvaTia;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class UpdateCheckerTest {
    @TempDir
    Path folder;

    @Test
    void comparesFeedWithRunningVersion() {
        String feed = "http://127.0.0.1/feed";
        // The feed is the version on line one and a download link on line two. 1.10 beats 1.9.3
        // because part 10 is greater than part 9, though as plain text "1.10" would sort below
        // "1.9.3".
        assertEquals(new UpdateChecker.Release("1.10", "https://downloads.test/solvatia"),
                UpdateChecker.release("1.10\nhttps://downloads.test/solvatia\n", feed, "1.9.3"));
        // The padded version is trimmed, and a second line that is not a link falls back to the
        // feed URL.
        assertEquals(new UpdateChecker.Release("2.0.1", feed), UpdateChecker.release(" 2.0.1 \nnot a link", feed, "2.0"));
        // The feed's 1.2 does not count as newer than the running 1.2.0-SNAPSHOT.
        assertNull(UpdateChecker.release("1.2", feed, "1.2.0-SNAPSHOT"));
        // A suffixed feed version gives no release, even against an older 1.0.
        assertNull(UpdateChecker.release("1.3-beta", feed, "1.0"));
        // A running version that cannot be compared gives no release.
        assertNull(UpdateChecker.release("9.9", feed, "unknown"));
    }

    @Test
    void adminToldOncePerSessionAboutLocalFeed() throws Exception {
        // Port 0 takes any free port, which is read back into the config URL below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/feed", exchange -> {
            byte[] body = "999.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        // The config must exist before the server starts, so that the enabled plugin reads this
        // feed URL.
        Files.writeString(data.resolve("config.yml"), "updates:\n  enabled: true\n  url: \"http://127.0.0.1:"
                + http.getAddress().getPort() + "/feed\"\n");
        StandInServer server = StandInServer.start(folder);
        try {
            SolvaTia plugin = server.enableClasspath();
            server.until(plugin::ready);
            StandInPlayer player = server.join("Steve");
            StandInPlayer admin = server.join("Admin");
            admin.setOp(true);
            // Rejoin until the first check has answered; then the admin has been told.
            for (int i = 0; i < 500 && count(admin) == 0; i++) {
                admin.quit();
                Thread.sleep(20);
                server.join("Admin");
            }
            long told = count(admin);
            assertTrue(told > 0);
            // Once per session: the join and the check's own notice never both reach the admin.
            server.await();
            assertEquals(told, count(admin));
            admin.quit();
            server.join("Admin");
            // A new session tells the admin exactly once more.
            assertEquals(told + 1, count(admin));
            // The non-operator player sees no notice at all.
            assertEquals(0, count(player));
        } finally {
            // Both servers are stopped even when an assertion fails.
            server.stop();
            http.stop(0);
        }
    }

    private static long count(StandInPlayer player) {
        // Any message that names the feed's version counts as one notice.
        return player.received().stream().filter(m -> m.contains("999.0")).count();
    }
}
