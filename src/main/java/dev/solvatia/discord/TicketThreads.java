package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;

import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.concrete.ThreadChannel;
import net.dv8tion.jda.api.managers.channel.concrete.ThreadChannelManager;
import net.dv8tion.jda.api.requests.restaction.ThreadChannelAction;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;

/** Opens, posts to and closes the linked Discord side of one server-ticket thread. */
public final class TicketThreads {
    private final SolvaTia plugin;
    private final Bot bot;

    public TicketThreads(SolvaTia plugin, Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    /** Formats a Discord thread title from the operator's template and the opener's name. */
    public static String title(String template, String player) {
        // The replacement is literal, so regex characters in a name need no escaping. Control
        // characters become spaces. An empty result falls back to the player name, and the title
        // is cut to 100 characters. For example, "Ticket {player}" with "Steve" gives "Ticket
        // Steve".
        String value = template.replace("{player}", player)
                .replaceAll("[\\p{Cntrl}]", " ").strip();
        if (value.isEmpty()) value = player;
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    /** Opens a thread in the configured channel and posts the first message; returns its id. */
    public String open(String player, String text) throws Exception {
        FeatureSettings.Tickets settings = plugin.settings().features().tickets();
        TextChannel channel = bot.channel(settings.channel());
        Member self = channel.getGuild().getSelfMember();
        // A private thread is used only when it is configured and permitted; otherwise a public
        // thread is created, which needs Create Public Threads.
        boolean privateThread = settings.privateThreads()
                && self.hasPermission(channel, Permission.CREATE_PRIVATE_THREADS);
        if (!self.hasPermission(channel, Permission.VIEW_CHANNEL,
                Permission.MESSAGE_SEND_IN_THREADS)
                || !privateThread && !self.hasPermission(channel, Permission.CREATE_PUBLIC_THREADS))
            throw new IllegalStateException("Ticket channel permissions unavailable");
        ThreadChannelAction action = channel.createThreadChannel(title(plugin.messages().get(
                true, bot.activeLanguage(), "ticket-thread-name"), player), privateThread);
        // Without invite rights, members of a private thread cannot add others.
        if (privateThread) action = action.setInvitable(false);
        ThreadChannel thread = bot.await(action);
        // No mentions are parsed from the text; only the configured role pings.
        String role = settings.pingRole();
        MessageCreateBuilder message = new MessageCreateBuilder()
                .setComponents(Cards.text((role.isEmpty() ? "" : "<@&" + role + ">\n") + text, 0x55AAFF))
                .useComponentsV2().setAllowedMentions(List.of());
        // This runs after the allowed mentions are cleared, so only this role is allowed to ping.
        if (!role.isEmpty()) message.mentionRoles(role);
        bot.await(thread.sendMessage(message.build()));
        return thread.getId();
    }

    /** The open thread with this id, or null when the bot is unusable or the thread is archived, locked or gone. */
    private ThreadChannel open(String threadId) {
        JDA jda = bot.client();
        if (jda == null || !bot.usable()) return null;
        ThreadChannel thread = jda.getThreadChannelById(threadId);
        // An archived or locked thread counts as closed; callers get null and treat the ticket as
        // no longer open.
        return thread == null || thread.isArchived() || thread.isLocked() ? null : thread;
    }

    /** Posts a message into an open thread; false once it is no longer open. */
    public boolean post(String threadId, String text) throws Exception {
        ThreadChannel thread = open(threadId);
        if (thread == null) return false;
        bot.await(thread.sendMessage(PanelView.create(Cards.text(text, 0x55AAFF)))
                .setAllowedMentions(List.of()));
        return true;
    }

    /** Posts the closing notice, then archives the thread and locks it when permitted. */
    public void close(String threadId, String text) throws Exception {
        ThreadChannel thread = open(threadId);
        if (thread == null) return;
        // The notice is sent before archiving, so it is the last message in the still-open thread.
        bot.await(thread.sendMessage(PanelView.create(Cards.text(text, 0xAAAAAA)))
                .setAllowedMentions(List.of()));
        ThreadChannelManager manager = thread.getManager().setArchived(true);
        // Locking needs Manage Threads on the parent channel.
        if (thread.getGuild().getSelfMember().hasPermission(
                thread.getParentChannel(), Permission.MANAGE_THREADS)) manager = manager.setLocked(true);
        // Archiving and locking go out as a single manager request.
        bot.await(manager);
    }

    /** True when the thread was created in the configured ticket channel. */
    public boolean ticketThread(ThreadChannel thread, Settings settings) {
        String channel = settings.features().tickets().channel();
        // An empty configured channel means no thread is treated as a ticket thread.
        return !channel.isEmpty() && thread != null && thread.getParentChannel() != null
                && channel.equals(thread.getParentChannel().getId());
    }
}
