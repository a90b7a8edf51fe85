package dev.solvatia.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.SolvaTia;

import java.nio.file.Path;
import java.time.Instant;

import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class PlaceholderHookTest {
    @TempDir
    Path folder;

    @Test
    void linkedAndUnlinkedOnlinePlayers() throws Exception {
        StandInServer server = StandInServer.start(folder);
        try {
            server.addPlugin("PlaceholderAPI");
            SolvaTia plugin = server.enableClasspath();
            server.until(() -> plugin.ready() && PlaceholderAPI.isRegistered("dydiscord"));
            StandInPlayer steve = server.join("Steve");
            StandInPlayer alex = server.join("Alex");
            plugin.store().link(steve.getUniqueId(), "100000000000000001", "Steve", "steve_dc", Instant.now());
            server.until(() -> plugin.cachedLink(steve.getUniqueId()).isPresent());
            String text = "%dydiscord_linked%|%dydiscord_discord_name%|%dydiscord_discord_id%|%dydiscord_minecraft_name%";
            assertEquals("yes|steve_dc|100000000000000001|Steve", PlaceholderAPI.setPlaceholders(steve, text));
            assertEquals("no|||", PlaceholderAPI.setPlaceholders(alex, text));
            // Off the online cache once the player leaves: no database lookup answers for them.
            steve.quit();
            assertEquals("no", PlaceholderAPI.setPlaceholders(steve, "%dydiscord_linked%"));
        } finally {
            server.stop();
        }
    }
}
