package dev.solvatia.discord;

import static org.junit.jupiter.api.Assertions.*;

import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelServiceTest {
    static final String GUILD = "100000000000000001", A = "200000000000000001", B = "200000000000000002";

    /** Plays Discord's side: which messages exist, what recovery finds, and every call made. */
    static final class Discord implements PanelService.Transport {
        final Set<String> messages = new HashSet<>();
        List<String> found = List.of();
        final List<String> calls = new ArrayList<>();
        boolean failCreate;
        int next;

        @Override public boolean exists(Store.Panel p) { calls.add("exists " + p.message()); return messages.contains(p.message()); }
        @Override public void update(Store.Panel p) { calls.add("update " + p.channel() + " " + p.message()); }
        @Override public void disable(Store.Panel p) { calls.add("disable " + p.channel() + " " + p.message()); }
        @Override public List<String> recover(String channel) { calls.add("recover " + channel); return found; }
        @Override public String create(String channel) {
            calls.add("create " + channel);
            if (failCreate) throw new IllegalStateException("send failed");
            String id = "m" + ++next; messages.add(id); return id;
        }
    }

    @Test
    void refreshEditsRecoversCreatesAndDisables(@TempDir Path dir) throws Exception {
        try (Store store = new Store(dir.resolve("data.db"))) {
            PanelService panel = new PanelService(store);
            Discord discord = new Discord();
            assertNull(panel.current());
            assertEquals("", panel.url(GUILD, A));

            // No record and nothing to recover: a new panel is posted and recorded.
            panel.refresh(GUILD, A, discord);
            assertEquals(List.of("recover " + A, "create " + A), discord.calls);
            assertEquals(new Store.Panel(GUILD, A, "m1"), panel.current());
            assertEquals("https://discord.com/channels/" + GUILD + "/" + A + "/m1", panel.url(GUILD, A));
            assertEquals("", panel.url(GUILD, B));

            // Deleted: the newest recognizable panel is adopted and older duplicates disabled.
            discord.messages.clear(); discord.found = List.of("r2", "r1"); discord.calls.clear();
            panel.refresh(GUILD, A, discord);
            assertEquals(List.of("exists m1", "recover " + A, "update " + A + " r2", "disable " + A + " r1"), discord.calls);
            assertEquals(new Store.Panel(GUILD, A, "r2"), new PanelService(store).current(), "the recovered id is persisted");

            // The channel moved: a panel is created in the new channel, then the old one disabled.
            discord.found = List.of(); discord.calls.clear();
            panel.refresh(GUILD, B, discord);
            assertEquals(List.of("recover " + B, "create " + B, "disable " + A + " r2"), discord.calls);
            assertEquals(new Store.Panel(GUILD, B, "m2"), panel.current());

            // A failed post leaves "pending": no link is offered, and the next refresh recovers.
            discord.failCreate = true; discord.messages.clear();
            assertThrows(IllegalStateException.class, () -> panel.refresh(GUILD, B, discord));
            assertEquals(new Store.Panel(GUILD, B, "pending"), new PanelService(store).current());
            assertEquals("", panel.url(GUILD, B));
            discord.found = List.of("lost"); discord.calls.clear();
            panel.refresh(GUILD, B, discord);
            assertEquals(List.of("recover " + B, "update " + B + " lost"), discord.calls, "a pending id is never fetched");

            // Disabling keeps the record, so enabling again edits the same message.
            discord.calls.clear();
            panel.disable(discord);
            assertEquals(List.of("disable " + B + " lost"), discord.calls);
            assertEquals(new Store.Panel(GUILD, B, "lost"), panel.current());

            // A panel recorded in another guild is out of reach and never disabled from here.
            discord.failCreate = false; discord.found = List.of(); discord.calls.clear();
            panel.refresh("100000000000000009", A, discord);
            assertEquals(List.of("recover " + A, "create " + A), discord.calls);
        }
    }
}
