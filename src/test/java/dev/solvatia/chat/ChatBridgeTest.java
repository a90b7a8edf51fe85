/*
 * Exercises the bridge between in-game chat and a Discord channel. The first test connects the
 * plugin to the LiveDiscord harness: game events such as join, chat, death, advancement, vanish,
 * mute and quit must show as bot posts in #chat, and Discord posts must reach players. It then
 * switches webhooks on by appending to bot.yml and reloading. The second test starts a server
 * without a bot and hands hand-built JDA messages straight to ChatBridge.receive, each tagged with
 * a bot session number. The third checks the static publicChat rule by itself. The proxy and event
 * helpers build the JDA objects the second test needs.
 */
package dev.solvatia.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;
import dev.solvatia.SolvaTia;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class ChatBridgeTest {
    @TempDir
    Path folder;
    /**
     * Only the second test assigns this; the first test's server belongs to LiveDiscord and closes
     * with its try-with-resources block.
     */
    private StandInServer server;

    @AfterEach
    void stop() {
        // The null check lets stop() run after tests that never start a server of their own.
        if (server != null) server.stop();
    }

    @Test
    void chatGoesBothWaysPlainAndByWebhookWithTheGameNotices() throws Exception {
        // With an invite set, the bot saves none, which would make chat captured before that save stale.
        try (var live = new LiveDiscord(folder, "chat:\n  channel-id: \"" + LiveDiscord.CHAT + "\"\n",
                "discord:\n  invite-url: \"https://discord.gg/standin\"\n")) {
            SolvaTia plugin = live.plugin;
            StandInPlayer steve = live.server.join("Steve");
            live.await("bot posted in #chat", "**Steve** joined the server for the first time!");
            // The expected post puts U+200B after '@', so Discord cannot read the forwarded text
            // as an everyone mention.
            steve.chat("hello @everyone");
            live.await("bot posted in #chat", "**Steve**: hello @\u200beveryone");
            // The Discord member Owner posts "hi steve" in the chat channel; the player's line is
            // expected to carry the [Discord] tag, the role name Admin, and then the member name.
            live.verb("say Owner chat hi steve");
            live.server.until(() -> steve.received().stream().anyMatch(line -> line.contains("[Discord] Admin Owner: hi steve")));
            // The stand-in server has no verb for deaths and advancements: its events are called as the game would.
            live.server.runMain(() -> live.server.callEvent(new PlayerDeathEvent(steve, "Steve fell from a high place")));
            // The death message is expected to be posted as it was passed to the event.
            live.await("bot posted in #chat", "Steve fell from a high place");
            // shouldAnnounceChat returns true so the bridge treats the advancement as one to
            // announce; the title is the text the post is checked for.
            AdvancementDisplay display = new AdvancementDisplay() {
                public String getTitle() { return "Stone Age"; }
                public boolean shouldAnnounceChat() { return true; }
            };
            // The Advancement argument is a lambda that only returns the display above.
            live.server.runMain(() -> live.server.callEvent(new PlayerAdvancementDoneEvent(steve, () -> display)));
            live.await("bot posted in #chat", "Stone Age");

            // Vanished and muted players stay in the game: the next post is the quit.
            steve.setMetadata("vanished", new FixedMetadataValue(plugin, true));
            steve.chat("hidden");
            // Waiting here lets the chat event be handled while the vanished flag is still set;
            // clearing the flag first could let the message be handled as visible.
            live.server.await();
            steve.setMetadata("vanished", new FixedMetadataValue(plugin, false));
            steve.setMetadata("muted", new FixedMetadataValue(plugin, true));
            steve.chat("muted");
            live.server.await();
            steve.setMetadata("muted", new FixedMetadataValue(plugin, false));
            steve.quit();
            // await returns the next post in #chat, so finding the quit there shows that neither
            // "hidden" nor "muted" was posted before it.
            assertTrue(live.await("in #chat").contains("**Steve** left the server."));
            // A post captured before invalidate() is dropped: the next one sent is the later join.
            live.server.runMain(() -> {
                // The context is taken before invalidate(), so the quit built from it below counts
                // as stale, while the join uses a fresh capture made after invalidation.
                var context = plugin.chat().capture();
                plugin.chat().invalidate();
                plugin.chat().event("quit", steve, "", context);
                plugin.chat().event("join", steve, "", plugin.chat().capture());
            });
            assertTrue(live.await("in #chat").contains("**Steve** joined the server."));

            // The two-space indent puts webhook under the chat section; the check after the reload
            // confirms that it was read that way.
            Files.writeString(folder.resolve("plugins/SolvaTia/bot.yml"), "  webhook:\n    enabled: true\n", StandardOpenOption.APPEND);
            live.server.console("solvatia admin reload");
            // The reload is not awaited by the console call, so the test polls until the new
            // settings report the webhook as on.
            live.server.until(() -> plugin.settings().chat().webhook());
            // Steve quit earlier, so this is a new player object, and this join is not his first
            // one.
            StandInPlayer back = live.server.join("Steve");
            live.await("bot posted in #chat", "**Steve** joined the server.");
            back.chat("through the hook");
            // The first webhook post makes the bot create a webhook named SolvaTia in #chat before
            // it posts as the player.
            live.await("bot made webhook SolvaTia in #chat");
            live.await("webhook posted as Steve in #chat", "through the hook");
            assertTrue(live.server.errors().isEmpty(), live.server.errors().toString());
        }
    }

    @Test
    void discordChatReachesPlayersOnlyForTheCurrentSession() throws Exception {
        // bot.yml is written before the server starts so the first load already has a chat
        // channel.
        Path data = Files.createDirectories(folder.resolve("plugins/SolvaTia"));
        Files.writeString(data.resolve("bot.yml"), "chat:\n  channel-id: \"123456789012345678\"\n");
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        server.until(plugin::ready);
        StandInPlayer steve = server.join("Steve");
        // getColorRaw answers with a raw RGB int; the role name Admin is expected to prefix
        // Alice's name in the game line.
        Role role = proxy(Role.class, Map.of("getName", "Admin", "getColorRaw", 0xE74C3C));
        Member alice = proxy(Member.class, Map.of("getEffectiveName", "Alice", "getRoles", List.of(role)));
        // The replied-to message only knows its member Bob, which is enough for the reply target
        // to show in the line.
        Message replied = proxy(Message.class, Map.of("getMember", proxy(Member.class, Map.of("getEffectiveName", "Bob"))));
        // Both attachments are PNG images. Only the first is on Discord's CDN, and that one is the
        // one expected to produce an [Image] marker.
        var image = new Message.Attachment(1, "https://cdn.discordapp.com/attachments/1/2/cat.png", null, "cat.png",
                "image/png", null, 10, 10, 10, 0, false, null, 0, null, null);
        var link = new Message.Attachment(2, "https://example.com/x.png", null, "x.png",
                "image/png", null, 10, 10, 10, 0, false, null, 0, null, null);
        // The current generation is read once, and every receive call passes it or a different
        // value.
        long generation = plugin.bot().generation();
        plugin.chat().receive(event("hi steve", alice, replied, List.of(image, link)), generation);
        // An event of an older bot session is dropped, so "late" never shows.
        plugin.chat().receive(event("late", alice, null, List.of()), generation + 1);
        plugin.chat().receive(event("after", alice, null, List.of()), generation);
        // The test waits for exactly two [Discord] lines: "hi steve" and "after". "late" is never
        // among them.
        server.until(() -> discord(steve).size() == 2);
        String line = discord(steve).get(0);
        assertTrue(line.contains("Admin Alice") && line.contains("Bob") && line.contains("hi steve"), line);
        // Only the Discord media link is shown.
        assertEquals(1, line.split("\\[Image]", -1).length - 1, line);
        assertTrue(discord(steve).get(1).contains("after"));
        // The same Discord line is also expected on the server console.
        assertTrue(server.console().received().stream().anyMatch(text -> text.contains("hi steve")));
    }

    @Test
    void publicChatNeedsAnUncancelledVisibleUnmutedMessageToEveryone() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), hidden = UUID.randomUUID();
        // Hidden and muted senders are covered through the game above.
        assertTrue(ChatBridge.publicChat(false, false, false, Set.of(a, b, hidden), Set.of(a, b)));
        // The case that follows gives recipient a only, against a and b, so a message that misses
        // a player is not public.
        assertFalse(ChatBridge.publicChat(true, false, false, Set.of(a, b), Set.of(a, b)));
        // A message narrowed to some players (party, staff or local chat) is not public.
        assertFalse(ChatBridge.publicChat(false, false, false, Set.of(a), Set.of(a, b)));
    }

    /**
     * Keeps only the lines that came from Discord, in order, so get(0) and get(1) follow the order
     * of receipt.
     */
    private static List<String> discord(StandInPlayer player) {
        return player.received().stream().filter(text -> text.contains("[Discord]")).toList();
    }

    private static MessageReceivedEvent event(String text, Member member, Message replied, List<Message.Attachment> files) {
        // Map.of rejects null values, so the optional reply is added to this mutable copy only
        // when one exists.
        var values = new java.util.HashMap<String, Object>(Map.of("getContentDisplay", text, "getMember", member,
                "getAttachments", files));
        if (replied != null) values.put("getReferencedMessage", replied);
        // The event gets no JDA instance and response number 0; the bridge is expected to read
        // only the message from it.
        return new MessageReceivedEvent(null, 0, proxy(Message.class, values));
    }

    /** A JDA entity answering the given getters; other calls return null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            // A getter is matched by method name alone, whatever its arguments.
            if (values.containsKey(method.getName())) return values.get(method.getName());
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            // The cast to Object keeps the boxed Long or Integer, which the proxy unboxes to the
            // declared primitive return type.
            return result == long.class ? (Object) 0L : result == int.class ? (Object) 0 : null;
        });
    }
}
