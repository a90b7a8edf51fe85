package dev.solvatia.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.FeatureStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class TicketsTest {
    @TempDir
    Path folder;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private static String last(StandInPlayer player) {
        List<String> lines = player.received();
        return lines.get(lines.size() - 1);
    }

    private void drain(SolvaTia plugin) throws Exception {
        plugin.submit(() -> null).get(10, TimeUnit.SECONDS);
        server.await();
    }

    @Test
    void ticketCommandAndStaffRepliesWorkWithTheBotOffline() throws Exception {
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        Files.writeString(data.resolve("bot.yml"), "tickets:\n  enabled: true\n  channel-id: \"123456789012345678\"\n");
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        server.until(plugin::ready);
        StandInPlayer steve = server.join("Steve");

        server.console("ticket help");
        assertTrue(server.console().received().stream().anyMatch(line -> line.contains("Only players")));
        steve.grant("solvatia.ticket", false);
        steve.perform("ticket help");
        assertTrue(last(steve).contains("You do not have permission"), last(steve));
        steve.grant("solvatia.ticket", null);
        steve.perform("ticket &c");
        assertTrue(last(steve).contains("Usage: /ticket"), last(steve));
        steve.perform("ticket close");
        drain(plugin);
        assertTrue(last(steve).contains("You have no open ticket"), last(steve));
        // Opening needs the bot; a close word with more text is a message.
        steve.perform("ticket close my account please");
        drain(plugin);
        assertTrue(last(steve).contains("could not be sent to staff"), last(steve));
        assertEquals(List.of("close"), server.getPluginCommand("ticket").tabComplete(steve, "ticket", new String[] {"CL"}));

        // A ticket opened earlier: staff replies reach Steve online, wait for him while offline.
        FeatureStore features = new FeatureStore(data.resolve("data/features.db"));
        features.open(new FeatureStore.Ticket(steve.getUniqueId(), "Steve", "900000000000000001", Instant.now()));
        plugin.tickets().reply("900000000000000001", "Mod&c", "hello &lthere");
        drain(plugin);
        assertTrue(last(steve).endsWith("[Ticket] Mod: hello there"), last(steve));
        steve.quit();
        plugin.tickets().reply("900000000000000001", "Mod", "are you back?");
        drain(plugin);
        StandInPlayer back = server.join("Steve");
        server.until(() -> last(back).endsWith("[Ticket] Mod: are you back?"));

        // Kapat closes too; the ticket is gone even though Discord is unreachable.
        back.perform("ticket KAPAT");
        drain(plugin);
        assertTrue(last(back).contains("Your ticket was closed"), last(back));
        assertEquals(Optional.empty(), features.ticket(back.getUniqueId()));
        plugin.tickets().reply("900000000000000001", "Mod", "late");
        drain(plugin);
        assertTrue(back.received().stream().noneMatch(line -> line.endsWith("Mod: late")));
        features.close();
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }
}
