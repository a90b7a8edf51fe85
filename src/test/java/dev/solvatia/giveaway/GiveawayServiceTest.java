package dev.solvatia.giveaway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class GiveawayServiceTest {
    @TempDir
    Path folder;
    private StandInServer server;
    private SolvaTia plugin;
    private final Instant start = Instant.parse("2030-01-01T00:00:00Z");
    private Instant now = start;
    private final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    private final List<Container> shown = new ArrayList<>();
    private boolean usable = true;

    /** Discord as the service sees it: cards are recorded, texts come from the plug-in's messages. */
    private final GiveawayService.Discord discord = new GiveawayService.Discord() {
        @Override public boolean usable() { return usable; }
        @Override public String text(String key, Map<String, String> values) {
            return plugin.messages().render(true, "en", key, values);
        }
        @Override public String show(String channel, String message, Container card) {
            assertEquals("300000000000000001", channel);
            shown.add(card);
            return message.isEmpty() ? "40000000000000000" + shown.size() : message;
        }
    };

    @BeforeEach
    void start() throws Exception {
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        Files.writeString(data.resolve("bot.yml"),
                "giveaways:\n  channel-id: \"300000000000000001\"\n  require-linked-account: true\n");
        server = StandInServer.start(folder);
        plugin = server.enableClasspath();
        server.until(() -> plugin.ready() && plugin.giveaways() != null);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void commandWithBotOfflineIsRefused() {
        server.console("solvatia admin giveaway start 30m 1 Diamond sword");
        server.until(() -> server.console().received().stream().anyMatch(m -> m.contains("bot is offline")));
        assertTrue(server.errors().isEmpty());
    }

    @Test
    void entriesDrawAndCancel() throws Exception {
        GiveawayService service = new GiveawayService(plugin, folder.resolve("test.db"), clock, discord);
        List<String> members = List.of("100000000000000001", "100000000000000002", "100000000000000003", "100000000000000004");
        for (int i = 0; i < members.size(); i++)
            plugin.store().link(UUID.randomUUID(), members.get(i), "Player" + i, "member" + i, start);

        GiveawayService.Giveaway one = service.start(Duration.ofHours(1), 5, "Diamond sword");
        assertTrue(buttons(shown.get(0)).contains("dd:giveaway:enter:" + one.id()));
        assertEquals("giveaway-entered", service.enter(one.id(), members.get(0), "member0"));
        assertEquals("giveaway-already-entered", service.enter(one.id(), members.get(0), "member0"));
        assertEquals("giveaway-link-required", service.enter(one.id(), "100000000000000009", "stranger"));
        assertEquals("giveaway-entered", service.enter(one.id(), members.get(1), "member1"));
        assertEquals("giveaway-left", service.leave(one.id(), members.get(1)));
        assertEquals("giveaway-not-entered", service.leave(one.id(), members.get(1)));
        // Five winners wanted, one entrant: one winner, announced on the card.
        assertEquals(List.of("member0"), service.draw(one.id()));
        assertTrue(text(shown.get(shown.size() - 1)).contains("member0"));
        assertEquals("giveaway-closed", service.enter(one.id(), members.get(1), "member1"));
        assertEquals("giveaway-unknown", assertThrows(GiveawayService.Refused.class, () -> service.draw(one.id())).key);

        // Two of three entrants win, never anyone else.
        GiveawayService.Giveaway two = service.start(Duration.ofHours(1), 2, "Emerald");
        for (int i = 0; i < 3; i++) service.enter(two.id(), members.get(i), "member" + i);
        List<String> winners = service.draw(two.id());
        assertEquals(2, new HashSet<>(winners).size());
        assertTrue(Set.of("member0", "member1", "member2").containsAll(winners));

        GiveawayService.Giveaway three = service.start(Duration.ofHours(1), 1, "Gold");
        service.enter(three.id(), members.get(3), "member3");
        service.cancel(three.id());
        assertEquals(GiveawayService.State.CANCELLED, service.find(three.id()).orElseThrow().state());
        assertTrue(text(shown.get(shown.size() - 1)).contains("cancelled"));
        assertEquals("giveaway-unknown", assertThrows(GiveawayService.Refused.class, () -> service.cancel(three.id())).key);
        service.close();
    }

    @Test
    void dueGiveawayDrawnOnRefresh() throws Exception {
        GiveawayService service = new GiveawayService(plugin, folder.resolve("test.db"), clock, discord);
        plugin.store().link(UUID.randomUUID(), "100000000000000001", "Steve", "steve", start);
        GiveawayService.Giveaway giveaway = service.start(Duration.ofMinutes(30), 1, "Diamond");
        service.enter(giveaway.id(), "100000000000000001", "steve");
        service.refresh();
        plugin.submit(() -> null).get();
        assertEquals(GiveawayService.State.OPEN, service.find(giveaway.id()).orElseThrow().state());

        // Past its end while the bot is away: drawn at once, announced when the bot is back.
        now = start.plus(Duration.ofHours(1));
        usable = false;
        int cards = shown.size();
        service.refresh();
        plugin.submit(() -> null).get();
        assertEquals(GiveawayService.State.DRAWN, service.find(giveaway.id()).orElseThrow().state());
        assertEquals(cards, shown.size());
        usable = true;
        service.refresh();
        plugin.submit(() -> null).get();
        assertTrue(text(shown.get(shown.size() - 1)).contains("steve"));
        service.close();
    }

    @Test
    void checkRunningWhenStopBeginsKeepsItsDatabase() throws Exception {
        var running = new CountDownLatch(1);
        var job = plugin.submit(() -> {
            running.countDown();
            while (plugin.ready()) Thread.sleep(10);
            plugin.giveaways().check(true);
            return null;
        });
        assertTrue(running.await(10, TimeUnit.SECONDS));
        server.disablePlugin(plugin);
        job.get(10, TimeUnit.SECONDS);
    }

    private static String text(Container card) {
        return card.getComponents().stream().filter(c -> c instanceof TextDisplay)
                .map(c -> ((TextDisplay) c).getContent()).collect(Collectors.joining("\n"));
    }

    private static List<String> buttons(Container card) {
        return card.getComponents().stream().filter(c -> c instanceof net.dv8tion.jda.api.components.actionrow.ActionRow)
                .flatMap(c -> ((net.dv8tion.jda.api.components.actionrow.ActionRow) c).getButtons().stream())
                .map(b -> b.getCustomId()).toList();
    }
}
