package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.linking.Linking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * While moderation.require-link is on, refuses unlinked players at login and hands them a link
 * code (session -2: no online player owns it) to redeem in Discord before joining again.
 */
public final class JoinGate implements Listener {
    private final SolvaTia plugin;

    public JoinGate(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Runs on the login thread, so it may wait for the io queue. */
    @EventHandler(priority = EventPriority.HIGH)
    public void login(AsyncPlayerPreLoginEvent event) {
        // Logins already refused (for example by the ban list) are left alone.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // Before the configuration is loaded nobody can tell whether the gate is on. Refusing then
        // would lock every server out after a failed start, so such logins pass.
        if (plugin.configuration().active() == null || !plugin.settings().moderation().requireLink()) return;
        String lang = plugin.language(plugin.getServer().getConsoleSender());
        String refusal;
        // The gate is on, but without the link store (starting or stopping) nobody can be verified.
        if (!plugin.ready()) refusal = plugin.messages().render(false, lang, "require-link-unavailable", Map.of());
        else try {
            refusal = plugin.submit(() -> refusal(event.getUniqueId(), event.getName(), lang)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.error(e);
            refusal = plugin.messages().render(false, lang, "require-link-unavailable", Map.of());
        }
        if (refusal != null) event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, refusal);
    }

    /** Null for a linked player; otherwise the refusal text carrying a code. Runs on the io queue. */
    private String refusal(UUID uuid, String name, String lang) throws Exception {
        if (plugin.store().byUuid(uuid).isPresent()) return null;
        try {
            // Within the code cooldown, Linking hands out the same pending code again.
            Linking.Issued issued = plugin.linking().issue(uuid, name, -2L, plugin.settings(), plugin.bot().usable());
            // Rounded up, so a code with 90 s left reads "2 minutes" rather than "1".
            return plugin.messages().render(false, lang, "require-link-kick", Map.of("code", issued.code(),
                    "minutes", Long.toString(Math.max(1, (issued.seconds() + 59) / 60))));
        } catch (Linking.Rejected rejected) {
            return plugin.messages().render(false, lang, rejected.key, rejected.values);
        }
    }
}
