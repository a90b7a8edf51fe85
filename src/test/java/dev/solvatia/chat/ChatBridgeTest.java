package dev.solvatia.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class ChatBridgeTest {
    @TempDir
    Path folder;
    private StandInServer server;

    /** The bot stays disabled, so every post reaches Bot.sendChat with Discord offline. */
    private SolvaTia start() throws Exception {
        Path data = folder.resolve("plugins/SolvaTia");
        Files.createDirectories(data);
        Files.writeString(data.resolve("bot.yml"), "chat:\n  channel-id: \"123456789012345678\"\n  webhook:\n    enabled: true\n");
        server = StandInServer.start(folder);
        SolvaTia plugin = server.enableClasspath();
        server.until(plugin::ready);
        return plugin;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void publicChatAndEventsReachTheSendPointAndOfflineBotIsReportedOnce() throws Exception {
        SolvaTia plugin = start();
        // Records what reaches the send point, then lets the real (offline) bot fail it.
        var sent = new LinkedBlockingQueue<ChatBridge.Outgoing>();
        ChatBridge.Sender bot = plugin.chat().sender;
        plugin.chat().sender = (message, current) -> {
            sent.add(message);
            bot.send(message, current);
        };
        StandInPlayer steve = server.join("Steve");
        assertEquals(0xFFAA00, next(sent).color());
        steve.chat("hello @everyone");
        ChatBridge.Outgoing chat = next(sent);
        assertTrue(chat.text().contains("Steve") && chat.text().contains("@\u200beveryone"), chat.text());
        assertNull(chat.color());
        assertEquals("Steve", chat.username());
        assertEquals("hello @\u200beveryone", chat.body());
        assertEquals("https://mc-heads.net/avatar/" + steve.getUniqueId() + "/64", chat.avatar());

        // Vanished and muted players stay in the game; the next post is Alex's first join.
        steve.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        steve.chat("hidden");
        steve.setMetadata("vanished", new FixedMetadataValue(plugin, false));
        steve.setMetadata("muted", new FixedMetadataValue(plugin, true));
        steve.chat("muted");
        StandInPlayer alex = server.join("Alex");
        ChatBridge.Outgoing join = next(sent);
        assertEquals(0xFFAA00, join.color());
        assertTrue(join.text().contains("Alex"), join.text());
        assertNull(join.username());
        alex.quit();
        ChatBridge.Outgoing quit = next(sent);
        assertEquals(0xFF5555, quit.color());
        assertTrue(quit.text().contains("Alex"), quit.text());
        // Four posts failed against the offline bot; the failure was reported once.
        assertEquals(1, server.logs().stream().filter(line -> line.contains("Chat could not be sent")).count());

        // A post captured before invalidate() is dropped: the next one sent is the later join.
        server.runMain(() -> {
            var context = plugin.chat().capture();
            plugin.chat().invalidate();
            plugin.chat().event("quit", steve, "", context);
            plugin.chat().event("join", steve, "", plugin.chat().capture());
        });
        assertEquals(0x55FF55, next(sent).color());
        assertTrue(server.errors().isEmpty(), server.errors().toString());
    }

    private static ChatBridge.Outgoing next(LinkedBlockingQueue<ChatBridge.Outgoing> sent) throws InterruptedException {
        ChatBridge.Outgoing message = sent.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        return message;
    }

    @Test
    void discordChatReachesPlayersOnlyForTheCurrentSession() throws Exception {
        SolvaTia plugin = start();
        StandInPlayer steve = server.join("Steve");
        Role role = proxy(Role.class, Map.of("getName", "Admin", "getColorRaw", 0xE74C3C));
        Member alice = proxy(Member.class, Map.of("getEffectiveName", "Alice", "getRoles", List.of(role)));
        Message replied = proxy(Message.class, Map.of("getMember", proxy(Member.class, Map.of("getEffectiveName", "Bob"))));
        var image = new Message.Attachment(1, "https://cdn.discordapp.com/attachments/1/2/cat.png", null, "cat.png",
                "image/png", null, 10, 10, 10, 0, false, null, 0, null, null);
        var link = new Message.Attachment(2, "https://example.com/x.png", null, "x.png",
                "image/png", null, 10, 10, 10, 0, false, null, 0, null, null);
        long generation = plugin.bot().generation();
        plugin.chat().receive(event("hi steve", alice, replied, List.of(image, link)), generation);
        // An event of an older bot session is dropped, so "late" never shows.
        plugin.chat().receive(event("late", alice, null, List.of()), generation + 1);
        plugin.chat().receive(event("after", alice, null, List.of()), generation);
        server.until(() -> discord(steve).size() == 2);
        String line = discord(steve).get(0);
        assertTrue(line.contains("Admin Alice") && line.contains("Bob") && line.contains("hi steve"), line);
        // Only the Discord media link is shown.
        assertEquals(1, line.split("\\[Image]", -1).length - 1, line);
        assertTrue(discord(steve).get(1).contains("after"));
        assertTrue(server.console().received().stream().anyMatch(text -> text.contains("hi steve")));
    }

    @Test
    void publicChatNeedsAnUncancelledVisibleUnmutedMessageToEveryone() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), hidden = UUID.randomUUID();
        // Hidden and muted senders are covered through the game above.
        assertTrue(ChatBridge.publicChat(false, false, false, Set.of(a, b, hidden), Set.of(a, b)));
        assertFalse(ChatBridge.publicChat(true, false, false, Set.of(a, b), Set.of(a, b)));
        // A message narrowed to some players (party, staff or local chat) is not public.
        assertFalse(ChatBridge.publicChat(false, false, false, Set.of(a), Set.of(a, b)));
    }

    private static List<String> discord(StandInPlayer player) {
        return player.received().stream().filter(text -> text.contains("[Discord]")).toList();
    }

    private static MessageReceivedEvent event(String text, Member member, Message replied, List<Message.Attachment> files) {
        var values = new java.util.HashMap<String, Object>(Map.of("getContentDisplay", text, "getMember", member,
                "getAttachments", files));
        if (replied != null) values.put("getReferencedMessage", replied);
        return new MessageReceivedEvent(null, 0, proxy(Message.class, values));
    }

    /** A JDA entity answering the given getters; other calls return null, false or 0. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (values.containsKey(method.getName())) return values.get(method.getName());
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            return result == long.class ? (Object) 0L : result == int.class ? (Object) 0 : null;
        });
    }
}
