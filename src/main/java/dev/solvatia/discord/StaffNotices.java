package dev.solvatia.discord;

import dev.solvatia.SolvaTia;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

/** Posts moderation notices (reports, cheat checks, ban sync) to the configured staff channel. */
public final class StaffNotices {
    private final SolvaTia plugin;
    private final Bot bot;
    /** Set when a notice could not be sent, so the reason is logged once until one succeeds again. */
    private final AtomicBoolean warned = new AtomicBoolean();

    public StaffNotices(SolvaTia plugin, Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    /**
     * Renders a Discord message key in the bot's language and posts it from the io queue. The
     * future completes with false when nothing was sent (no staff channel set, bot offline,
     * channel missing, request failed) and never completes exceptionally.
     */
    public CompletableFuture<Boolean> post(String key, Map<String, String> values) {
        return plugin.submit(() -> send(key, values)).exceptionally(e -> {
            if (!warned.getAndSet(true)) plugin.error(e);
            return false;
        });
    }

    private boolean send(String key, Map<String, String> values) throws Exception {
        String id = plugin.settings().moderation().staffChannel();
        // No staff channel configured means Discord notices are off; that is not a failure.
        if (id.isEmpty()) return false;
        if (!bot.usable()) {
            if (!warned.getAndSet(true))
                plugin.getLogger().warning("A staff notice was not sent to Discord: the bot is unavailable.");
            return false;
        }
        // A missing or invisible channel surfaces as a SetupProblem, which plugin.error turns into
        // an admin warning.
        TextChannel channel = bot.channel(id);
        if (!channel.getGuild().getSelfMember().hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND))
            throw new SetupProblem(SetupProblem.Code.CHANNEL_PERMISSIONS);
        // PanelView.create mentions no one, whatever a player wrote into the text.
        bot.await(channel.sendMessage(PanelView.create(Cards.text(bot.text(key, values), 0xFF5555))));
        warned.set(false);
        return true;
    }
}
