package dev.solvatia.discord;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import dev.solvatia.config.Settings;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.Permission;

import org.junit.jupiter.api.Test;

class DiscordAccessTest {
    static final String GUILD = "100000000000000001", CHANNEL = "200000000000000001", FOREIGN = "200000000000000002",
            OWNER = "300000000000000001", MEMBER = "300000000000000002", BOT = "300000000000000003",
            SPEAKER = "400000000000000001", MUTED = "400000000000000002", ADMIN = "400000000000000003",
            BOT_ROLE = "400000000000000004", LOW = "400000000000000005", HIGH = "400000000000000006", MANAGED = "400000000000000007";
    static final long VIEW = Permission.VIEW_CHANNEL.getRawValue(), SEND = Permission.MESSAGE_SEND.getRawValue(),
            EMBED = Permission.MESSAGE_EMBED_LINKS.getRawValue(), HISTORY = Permission.MESSAGE_HISTORY.getRawValue();

    static String role(String id, long permissions, int position, boolean managed) {
        return "{\"id\":\"" + id + "\",\"permissions\":\"" + permissions + "\",\"position\":" + position + ",\"managed\":" + managed + "}";
    }

    static String overwrite(String id, int type, long allow, long deny) {
        return "{\"id\":\"" + id + "\",\"type\":" + type + ",\"allow\":\"" + allow + "\",\"deny\":\"" + deny + "\"}";
    }

    @Test
    void computesChannelPermissionsAndRoleAccessFromTheRestApi() throws Exception {
        Map<String, String> routes = Map.of(
                "/guilds/" + GUILD, "{\"id\":\"" + GUILD + "\",\"owner_id\":\"" + OWNER + "\",\"roles\":["
                        + String.join(",", role(GUILD, VIEW | SEND | HISTORY, 0, false), role(SPEAKER, EMBED, 2, false),
                        role(MUTED, 0, 1, false), role(ADMIN, Permission.ADMINISTRATOR.getRawValue(), 3, false),
                        role(BOT_ROLE, Permission.MANAGE_ROLES.getRawValue(), 5, false), role(LOW, 0, 4, false),
                        role(HIGH, 0, 6, false), role(MANAGED, 0, 1, true)) + "]}",
                // @everyone loses view; a role grants view and send while another denies send (the
                // allow wins); the member's own overwrite then removes embeds again.
                "/channels/" + CHANNEL, "{\"id\":\"" + CHANNEL + "\",\"guild_id\":\"" + GUILD + "\",\"permission_overwrites\":["
                        + String.join(",", overwrite(GUILD, 0, 0, VIEW | SEND), overwrite(SPEAKER, 0, VIEW | SEND, 0),
                        overwrite(MUTED, 0, 0, SEND | HISTORY), overwrite(MEMBER, 1, 0, EMBED)) + "]}",
                "/channels/" + FOREIGN, "{\"id\":\"" + FOREIGN + "\",\"guild_id\":\"100000000000000009\"}",
                "/users/@me", "{\"id\":\"" + BOT + "\"}",
                "/guilds/" + GUILD + "/members/" + BOT, "{\"roles\":[\"" + BOT_ROLE + "\"]}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = routes.get(exchange.getRequestURI().getPath());
            if (!"Bot secret-token".equals(exchange.getRequestHeaders().getFirst("Authorization"))) body = null;
            byte[] bytes = (body == null ? "{\"message\":\"Unknown\"}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("solvatia.discord.api", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Settings settings = Settings.read(Map.of(), Map.of("token", "secret-token", "guild-id", GUILD), null);
            DiscordAccess access = new DiscordAccess();
            DiscordAccess.Channel channel = access.channel(settings, CHANNEL);
            assertEquals(OWNER, channel.owner());

            assertEquals(0, channel.permissions(MEMBER, Set.of()) & (VIEW | SEND), "@everyone overwrite");
            long both = channel.permissions(MEMBER, Set.of(SPEAKER, MUTED));
            assertEquals(VIEW | SEND, both & (VIEW | SEND), "role allows win over role denies");
            assertEquals(0, both & (EMBED | HISTORY), "role deny and member overwrite apply");
            assertEquals(EMBED, channel.permissions("300000000000000009", Set.of(SPEAKER, MUTED)) & EMBED, "member overwrite is per member");
            long all = Permission.getRaw(Permission.values());
            assertEquals(all, channel.permissions(OWNER, Set.of()));
            assertEquals(all, channel.permissions(MEMBER, Set.of(ADMIN)), "administrator ignores overwrites");
            assertTrue(channel.administrator(Set.of(MUTED, ADMIN)));
            assertFalse(channel.administrator(Set.of(SPEAKER)));

            for (String id : new String[] {FOREIGN, "200000000000000003"}) {
                SetupProblem problem = assertThrows(SetupProblem.class, () -> access.channel(settings, id));
                assertEquals("setup-channel-invisible", problem.key());
            }

            assertTrue(access.role(settings, LOW));
            assertFalse(access.role(settings, HIGH), "ranked above the bot");
            assertFalse(access.role(settings, MANAGED), "integration role");
            assertFalse(access.role(settings, GUILD), "@everyone");
            assertFalse(access.role(settings, "400000000000000099"), "missing role");
        } finally {
            server.stop(0);
            System.clearProperty("solvatia.discord.api");
        }
    }
}
