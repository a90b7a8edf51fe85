/*
 * Runs the plugin's Discord bot: it starts and stops one JDA client and stamps each connection
 * with a generation number. Every listener, async task, REST check and panel transport keeps the
 * generation it began with and calls alive(g) before acting, so work from a stopped or replaced
 * session is dropped. The Events listener sends slash commands, panel buttons, link modals and
 * guild messages to linking, account views, information embeds, tickets, console relay and chat.
 * Before settings changes are accepted, the bot checks channels and roles. It registers guild
 * slash commands when ready, keeps the account panel message in sync through
 * PanelService.Transport, and builds the diagnostics lines.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ShutdownNotice;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.linking.Linking;
import dev.solvatia.storage.Store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Invite;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.PermissionOverride;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.GuildBanEvent;
import net.dv8tion.jda.api.events.guild.GuildUnbanEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberUpdateEvent;
import net.dv8tion.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.role.update.RoleUpdatePermissionsEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.events.session.SessionDisconnectEvent;
import net.dv8tion.jda.api.events.session.SessionRecreateEvent;
import net.dv8tion.jda.api.events.session.SessionResumeEvent;
import net.dv8tion.jda.api.events.session.ShutdownEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.modals.Modal;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestAction;

/**
 * Two locks are used. The lifecycle lock orders start, stop and restart. The instance monitor
 * guards the swap of jda, state, generation and activeLanguage. Both are always taken in that
 * order, lifecycle first and then this.
 */
public final class Bot {
    /**
     * usable() accepts only CONNECTED and DEGRADED. DISABLED means the bot is switched off or a
     * stop has finished. FAILED comes from incomplete setup, a failed client build or an
     * unrecovered shutdown.
     */
    public enum State { DISABLED, STARTING, CONNECTED, DEGRADED, STOPPING, FAILED }
    private final SolvaTia plugin;
    private final PanelService panel;
    /**
     * The counter goes up on every start, every stop and every intent fallback. A closure that
     * captured an older value then sees alive(g) return false and gives up.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * This is the outer lock for the whole lifecycle, so a restart cannot interleave with another
     * start or stop.
     */
    private final Object lifecycle = new Object();
    /**
     * Holds pending link modals, keyed by the random UUID embedded in the modal id. Each entry
     * records the actor, the generation, an expiry and the source panel. The map is cleared on
     * stop and on intent fallback, and form() caps it at 4096 entries.
     */
    private final Map<String, Form> forms = new ConcurrentHashMap<>();
    private volatile JDA jda;
    private volatile State state = State.DISABLED;
    /**
     * This snapshot of the settings was taken at connect time. Guild checks compare against it
     * rather than the live settings, so a guild change only takes effect after a restart.
     */
    private volatile Settings applied;
    /**
     * Stays empty until register() finishes. usable() is false while it is empty, so commands,
     * channels and the panel stay unavailable until slash registration completes.
     */
    private volatile String activeLanguage = "";
    /**
     * These two flags track the privileged intents actually in effect. They start from the
     * requested values and the intent fallback in onShutdown clears them.
     */
    private volatile boolean content;
    private volatile boolean members;
    /**
     * Limits the disconnect warning to one every 60 seconds.
     */
    private volatile java.time.Instant lastWarning = java.time.Instant.EPOCH;
    /**
     * Together with inviteGuild, this throttles automatic invite creation to one attempt per guild
     * every 60 seconds.
     */
    private volatile java.time.Instant nextInviteAttempt = java.time.Instant.EPOCH;
    private volatile String inviteGuild = "";
    /**
     * Supplies the permission model, used with the applied settings, for channel permissions and
     * role availability checks.
     */
    private final DiscordAccess access = new DiscordAccess();
    /**
     * Each kind of input has its own rate limiter, so slash or button spam does not use up a
     * user's modal or prefix allowance. All three are cleared on stop.
     */
    private final IngressLimit prefixLimit;
    private final IngressLimit interactionLimit;
    private final IngressLimit modalLimit;
    private final StaffNotices staff;
    private final TicketThreads tickets;
    private static final String WEBHOOK_NAME = "SolvaTia";
    /**
     * The webhook cache belongs to one channel and is reset after any webhook failure.
     * webhookWarned makes the fallback warning print once until a webhook send succeeds again.
     */
    private volatile net.dv8tion.jda.api.entities.Webhook chatWebhook;
    private volatile boolean webhookWarned;

    /**
     * Member-driven role events are trusted only when the member intent is really in effect and
     * the bot is usable.
     */
    public boolean roleMemberEvents() { return members && usable(); }
    /**
     * Every requested intent must be granted. After the fallback clears content or members, a
     * requested intent is missing, so this returns false and the state stays DEGRADED.
     */
    private boolean intentsReady() { return (!applied.contentIntentRequested() || content)
            && (!applied.memberIntentRequested() || members); }

    public StaffNotices staff() { return staff; }

    public TicketThreads tickets() { return tickets; }

    JDA client() { return jda; }

    /**
     * Only builds the helpers and rate limiters; no connection is made until start() or
     * connectIfConfigured().
     */
    public Bot(SolvaTia plugin) throws Exception {
        this.plugin = plugin;
        staff = new StaffNotices(plugin, this);
        tickets = new TicketThreads(plugin, this);
        panel = new PanelService(plugin.store());
        prefixLimit = new IngressLimit(plugin.clock());
        interactionLimit = new IngressLimit(plugin.clock());
        modalLimit = new IngressLimit(plugin.clock());
    }
    public State state() { return state; }
    public long generation() { return generation.get(); }
    public Settings applied() { return applied; }
    /**
     * Reads jda once into a local variable, so a concurrent stop that sets the field to null
     * cannot cause a null dereference between the check and getStatus().
     */
    public boolean usable() { JDA client = jda; return client != null && client.getStatus() == JDA.Status.CONNECTED
            && !activeLanguage.isEmpty() && (state == State.CONNECTED || state == State.DEGRADED); }
    public PanelService panel() { return panel; }
    public boolean content() { return content; }
    /**
     * Called before and after every blocking step. It fails as soon as a stop, restart or fallback
     * bumps the generation, or when the plugin stops being ready.
     */
    public boolean alive(long g) { return generation.get() == g && plugin.ready() && jda != null; }

    public void start() {
        synchronized (lifecycle) { startLocked(); }
    }

    /**
     * Unlike startLocked, this stays silent when setup is incomplete: it only connects when the
     * bot is enabled, no client exists, and a token and guild id are set.
     */
    public void connectIfConfigured() {
        Settings s = plugin.settings();
        if (s.botEnabled() && jda == null && !s.token().isBlank() && !s.guild().isEmpty()) start();
    }

    /**
     * True once the live settings differ from the snapshot taken at connect in a way that
     * Settings.needsRestart reports.
     */
    public boolean restartRequired() { return jda != null && applied != null && applied.needsRestart(plugin.settings()); }

    /**
     * Sets applied, clears the active language and bumps the generation before calling connect, so
     * the new Events listener is bound to the new number. Setup problems set DISABLED or FAILED
     * without connecting.
     */
    private synchronized void startLocked() {
        if (!plugin.ready()) return;
        Settings s = plugin.settings();
        if (!s.botEnabled()) { state = State.DISABLED; plugin.getLogger().info("Discord bot is disabled. Configure bot.yml to connect."); return; }
        if (s.token().isBlank() || s.guild().isEmpty()) { state = State.FAILED; plugin.warn("setup-bot-unavailable"); return; }
        // A second start while a client exists does nothing; restart() stops first.
        if (jda != null) return;
        applied = s; activeLanguage = ""; state = State.STARTING; long g = generation.incrementAndGet();
        content = s.contentIntentRequested(); members = s.memberIntentRequested(); connect(s, g, content);
    }

    /**
     * Builds a light JDA client with only the needed intents. The JVM shutdown hook is disabled
     * because stop() controls shutdown. HTTP connect, read and call timeouts are 4, 8 and 10
     * seconds. A build exception clears jda, sets FAILED and logs the error.
     */
    private void connect(Settings s, long g, boolean withContent) {
        try {
            var intents = java.util.EnumSet.noneOf(GatewayIntent.class);
            // Reading guild messages and their content go together; without them prefix commands,
            // tickets, console input and chat from Discord get no text.
            if (withContent) { intents.add(GatewayIntent.GUILD_MESSAGES); intents.add(GatewayIntent.MESSAGE_CONTENT); }
            if (members) intents.add(GatewayIntent.GUILD_MEMBERS);
            // The moderation intent is requested only for Discord-to-Minecraft ban sync, which
            // onGuildBan and onGuildUnban handle.
            if (s.moderation().banFromDiscord()) intents.add(GatewayIntent.GUILD_MODERATION);
            jda = JDABuilder.createLight(s.token(), intents).setEnableShutdownHook(false).setAutoReconnect(true).setRequestTimeoutRetry(false).setHttpClientBuilder(new okhttp3.OkHttpClient.Builder().connectTimeout(4, java.util.concurrent.TimeUnit.SECONDS).readTimeout(8, java.util.concurrent.TimeUnit.SECONDS).callTimeout(10, java.util.concurrent.TimeUnit.SECONDS)).addEventListeners(new Events(g)).build();
            plugin.console().buffer().token(s.token());
        } catch (Exception e) { jda = null; state = State.FAILED; plugin.warn("setup-connection-failed"); plugin.error(e); }
    }

    /**
     * The instance monitor is held only while services are invalidated, the generation is bumped
     * and jda is detached. The client is shut down after that monitor is released, because
     * onShutdown and other Events handlers synchronize on Bot.this and would block awaitShutdown.
     * With the generation already bumped, the old listener's onShutdown sees alive(g) false and
     * leaves the state alone.
     */
    public void stop() {
        synchronized (lifecycle) {
            JDA old;
            long stopped;
            synchronized (this) {
                if (plugin.roles() != null) plugin.roles().refresh();
                if (plugin.boosts() != null) plugin.boosts().refresh();
                if (plugin.chat() != null) plugin.chat().invalidate();
                if (plugin.linking() != null) plugin.linking().invalidate();
                if (plugin.console() != null) plugin.console().invalidate();
                stopped = generation.incrementAndGet(); state = State.STOPPING;
                forms.clear(); prefixLimit.clear(); interactionLimit.clear(); modalLimit.clear();
                activeLanguage = ""; old = jda; jda = null;
            }
            if (old != null) {
                // Listeners are detached before shutdownNow so late events from the old client
                // never reach the old Events instance.
                old.removeEventListener(old.getRegisteredListeners().toArray());
                old.shutdownNow();
                // Waits up to 4 seconds and only logs a warning on timeout. An interrupt restores
                // the thread's flag instead of being swallowed.
                try { if (!old.awaitShutdown(4, java.util.concurrent.TimeUnit.SECONDS)) plugin.getLogger().warning(dev.solvatia.language.ConsoleDiagnostics.text(plugin, "error-discord-shutdown", java.util.Map.of())); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // DISABLED is set only if the generation is still the one this stop produced, so a
            // newer session's state is never overwritten.
            synchronized (this) { if (generation() == stopped) state = State.DISABLED; }
        }
    }

    public void restart() { synchronized (lifecycle) { stop(); start(); } }

    /**
     * Puts a 10-second REST timeout inside a 12-second wait on the future. It unwraps
     * ExecutionException so callers can catch the real cause, such as ErrorResponseException;
     * causes that are Errors are rethrown still wrapped.
     */
    public <T> T await(RestAction<T> action) throws Exception {
        try {
            return action.timeout(10, TimeUnit.SECONDS).submit().get(12, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    /**
     * Looks up the applied guild, not the configured one. Returns null while disconnected or
     * before the first start.
     */
    public Guild guild() { JDA client = jda; return client == null || applied == null ? null : client.getGuildById(applied.guild()); }

    /**
     * The checks run in a fixed order with distinct codes: an empty id gives CHANNEL_MISSING even
     * when the bot is offline, then BOT_UNAVAILABLE, then CHANNEL_INVISIBLE when the channel
     * cannot be resolved.
     */
    public TextChannel channel(String id) throws Exception {
        if (id.isEmpty()) throw new SetupProblem(SetupProblem.Code.CHANNEL_MISSING);
        if (!usable()) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        TextChannel channel = guild() == null ? null : guild().getTextChannelById(id);
        if (channel == null) throw new SetupProblem(SetupProblem.Code.CHANNEL_INVISIBLE);
        return channel;
    }

    public void validateChannel(String id, boolean console) throws Exception { validateChannel(id, console, plugin.settings()); }
    /**
     * Fetches the bot's own member fresh with the cache off, then computes its effective channel
     * permissions from the access model using its current role ids. Console channels need view and
     * send only; every other channel also needs embed links and message history.
     */
    private void validateChannel(String id, boolean console, dev.solvatia.config.Settings policy) throws Exception {
        TextChannel channel = channel(id);
        Member self = await(channel.getGuild().retrieveMemberById(jda.getSelfUser().getId()).useCache(false));
        var current = access.channel(applied, id);
        Set<String> roles = self.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        long required = console ? Permission.getRaw(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
                : Permission.getRaw(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS, Permission.MESSAGE_HISTORY);
        // Every required bit must be present. For example, if only MESSAGE_HISTORY is missing, the
        // masked value differs from required and CHANNEL_PERMISSIONS is thrown.
        if ((current.permissions(self.getId(), roles) & required) != required) throw new SetupProblem(SetupProblem.Code.CHANNEL_PERMISSIONS);
    }

    /** Private means publicly hidden and hidden from every role outside the configured authorities. */
    public static boolean privateChannel(TextChannel channel, Settings settings) {
        // The everyone baseline is the role's permissions, with the channel override applied as
        // deny first and then allow. If that grants view, the channel is public and the method
        // returns false.
        Guild guild = channel.getGuild();
        Role everyone = guild.getPublicRole();
        long view = Permission.VIEW_CHANNEL.getRawValue();
        long base = everyone.getPermissionsRaw();
        PermissionOverride publicOverride = channel.getPermissionOverride(everyone);
        if (publicOverride != null) base = (base & ~publicOverride.getDeniedRaw()) | publicOverride.getAllowedRaw();
        if ((base & view) != 0) return false;
        // Each other role is checked by itself, on top of the everyone permissions, with the
        // public override and then the role's own override applied. Any role that can then view
        // the channel and is not among the configured roles makes the channel non-private.
        for (Role role : guild.getRoles()) {
            if (role.isPublicRole()) continue;
            // Skips the bot's own integration role, found as the first managed role on the self
            // member. When there is none, the lookup gives an empty string and matches no role.
            if (role.isManaged() && role.getId().equals(guild.getSelfMember().getRoles().stream().filter(Role::isManaged).map(ISnowflake::getId).findFirst().orElse("")))
                continue;
            // Administrator roles are skipped, because overrides cannot hide a channel from them.
            if (role.hasPermission(Permission.ADMINISTRATOR)) continue;
            long effective = everyone.getPermissionsRaw() | role.getPermissionsRaw();
            if (publicOverride != null) effective = (effective & ~publicOverride.getDeniedRaw()) | publicOverride.getAllowedRaw();
            PermissionOverride own = channel.getPermissionOverride(role);
            if (own != null) effective = (effective & ~own.getDeniedRaw()) | own.getAllowedRaw();
            if ((effective & view) != 0 && !settings.roles().contains(role.getId())) return false;
        }
        // Finally, any member-specific override that allows view makes the channel non-private,
        // except one for the bot itself.
        return channel.getMemberPermissionOverrides().stream().noneMatch(o -> (o.getAllowedRaw() & view) != 0
                && !o.getId().equals(guild.getSelfMember().getId()));
    }

    /**
     * Fails when the bot is unusable or the access model does not report the role as available;
     * the two cases are not told apart.
     */
    public void validateRole(String id) throws Exception { if (!usable() || !access.role(applied, id)) throw new IllegalArgumentException("Role unavailable"); }

    /**
     * Returns an empty string when the member cannot view the console channel. If the policy
     * allows administrators, the guild owner or an admin gets "administrator". Otherwise the
     * answer is the smallest configured role id in string order. For example, roles {"200","1000"}
     * both configured give "role:1000", because "1000" sorts before "200".
     */
    public String consoleAuthority(Member member, dev.solvatia.config.Settings policy) throws Exception {
        var current = access.channel(applied, policy.consoleChannel());
        Set<String> roles = member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        if ((current.permissions(member.getId(), roles) & Permission.VIEW_CHANNEL.getRawValue()) == 0) return "";
        if (policy.administrator() && (current.owner().equals(member.getId()) || current.administrator(roles)))
            return "administrator";
        return roles.stream().filter(policy.roles()::contains).sorted().findFirst().map(id -> "role:" + id).orElse("");
    }

    /**
     * Returns a placeholder instead of null, so callers can print the result directly.
     */
    public String roleName(String id) { Guild guild = guild(); Role r = guild == null ? null : guild.getRoleById(id); return r == null ? "(unavailable)" : r.getName(); }

    /**
     * Only changes that widen exposure count. A new chat channel or a relay toggle switched on
     * triggers validation; switching something off never does. Role sync validation runs first and
     * always.
     */
    public void validateChanges(dev.solvatia.config.Settings before, dev.solvatia.config.Settings next) throws Exception {
        if (plugin.roles() != null) plugin.roles().validateSettings(next);
        boolean chatChanged = !before.chat().channel().equals(next.chat().channel())
                || (!before.chat().toDiscord() && next.chat().toDiscord())
                || (!before.chat().toMinecraft() && next.chat().toMinecraft())
                || (!before.chat().join() && next.chat().join()) || (!before.chat().quit() && next.chat().quit())
                || (!before.chat().death() && next.chat().death());
        boolean sensitive = chatChanged || !before.panelChannel().equals(next.panelChannel())
                || !before.consoleChannel().equals(next.consoleChannel()) || !before.roles().equals(next.roles())
                || before.administrator() != next.administrator()
                || (!before.consoleEnabled() && next.consoleEnabled())
                || (!before.commandsEnabled() && next.commandsEnabled());
        // When the bot is offline, sensitive changes are accepted without Discord checks.
        if (sensitive && !usable()) return;
        if (sensitive) {
            // Channel and role ids from another guild cannot be checked against the applied guild,
            // so a guild change demands a restart.
            if (!next.guild().equals(applied.guild())) throw new SetupProblem(SetupProblem.Code.RESTART_REQUIRED);
            if (chatChanged && !next.chat().channel().isEmpty()) validateChannel(next.chat().channel(), false);
            if (!before.panelChannel().equals(next.panelChannel()) && !next.panelChannel().isEmpty()) validateChannel(next.panelChannel(), false);
            boolean consolePolicy = !before.consoleChannel().equals(next.consoleChannel()) || !before.roles().equals(next.roles())
                    || before.administrator() != next.administrator() || (!before.consoleEnabled() && next.consoleEnabled())
                    || (!before.commandsEnabled() && next.commandsEnabled());
            // The console channel is checked with console-level permissions against the new policy
            // whenever access to it could change.
            if (consolePolicy && next.consoleEnabled() && !next.consoleChannel().isEmpty()) validateChannel(next.consoleChannel(), true, next);
            if (!before.roles().equals(next.roles())) for (String role : next.roles()) validateRole(role);
        }
    }

    /**
     * Builds human-readable status lines in English, or with Turkish labels when language is "tr".
     * Doctor mode adds missing-setting hints and live channel validation.
     */
    public List<String> diagnostics(boolean doctor, String language) {
        Settings s = plugin.settings(); List<String> lines = new ArrayList<>();
        boolean tr = language.equals("tr");
        lines.add("SolvaTia " + plugin.getDescription().getVersion() + " | "
                + (tr ? "Bot: " : "Bot: ") + plugin.messages().get(false, language, "state-" + state.name().toLowerCase(Locale.ROOT))
                + " | " + (tr ? "Hesap kayıtları: " : "Data: ") + (plugin.store().writable() ? (tr ? "kullanılabilir" : "healthy") : (tr ? "yalnızca okunabiliyor" : "read-only")));
        String source = tr ? switch (s.tokenSource()) { case "environment" -> "ortam değişkeni"; case "file" -> "bot.yml dosyası"; default -> "ayarlanmamış"; } : s.tokenSource();
        lines.add((tr ? "Bot anahtarının kaynağı: " : "Token source: ") + source + (tr ? " (gizli) | Kullanılan dil: " : " (hidden) | Applied language: ") + (activeLanguage.isEmpty() ? (tr ? "henüz uygulanmadı" : "pending") : plugin.messages().get(false, language, "language-name-" + activeLanguage)) + (tr ? " | Seçilen dil: " : " | Requested language: ") + plugin.messages().get(false, language, "language-name-" + s.botLanguage()));
        // Panel status reads "disabled", "missing" when no message is recorded, "repair required"
        // when the stored message id is the "pending" marker, and otherwise "recorded".
        lines.add("Panel: " + (!s.panelEnabled() ? (tr ? "kapalı" : "disabled") : panel.current() == null ? (tr ? "henüz gönderilmedi" : "missing") : panel.current().message().equals("pending") ? (tr ? "yenilenmesi gerekiyor" : "repair required") : (tr ? "kayıtlı" : "recorded")) + (tr ? " | Konsol kayıtları: " : " | Console relay: ") + toggle(s.consoleEnabled(), tr) + (tr ? " | Discord'dan komut çalıştırma: " : " | Commands: ") + toggle(s.commandsEnabled(), tr) + " | Message Content: " + toggle(content, tr));
        if (!plugin.console().attached()) lines.add(tr
                ? "Sunucu kayıtları Discord'a aktarılamıyor; kayıt altyapısına erişilemiyor."
                : "Log relay: logging backend unavailable.");
        if (applied != null && applied.needsRestart(s)) lines.add(tr ? "Bot yeniden başlatılmalı." : "Bot restart required.");
        // Chat problems are only asked for when Minecraft-to-Discord relay is on; a problem shows
        // chat as paused and adds its own line.
        String chatProblem = s.chat().toDiscord() && plugin.chatEvents() != null ? plugin.chatEvents().problem(language) : "";
        lines.add((tr ? "Sohbet: " : "Chat: ") + (chatProblem.isEmpty() ? toggle(s.chat().toDiscord(), tr) : (tr ? "duraklatıldı" : "paused")) + " MC → DC | " + toggle(s.chat().toMinecraft(), tr) + " DC → MC" + (plugin.chatEvents() == null ? "" : " | " + plugin.chatEvents().adapter()));
        if (!chatProblem.isEmpty()) lines.add(chatProblem);
        if (doctor) {
            if (s.token().isEmpty()) lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml token");
            if (s.guild().isEmpty()) lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml guild-id");
            if (s.panelEnabled() && s.panelChannel().isEmpty()) lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml panel.channel-id");
            if (!content && s.contentIntentRequested()) lines.add(tr
                    ? "Developer Portal'da Message Content iznini açın. Bu izin olmadan yalnızca / komutları ve hesap paneli kullanılabilir."
                    : "Enable Message Content intent or use slash/panel only.");
            // The panel channel is included only when the panel is enabled, and empty ids are
            // skipped. The console channel gets the lighter console check, and failures are summed
            // up without details.
            if (usable()) for (String id : List.of(s.panelEnabled() ? s.panelChannel() : "", s.consoleChannel(), s.chat().channel())) {
                if (id.isEmpty()) continue;
                try {
                    validateChannel(id, id.equals(s.consoleChannel()));
                    lines.add((tr ? "Kanal " : "Channel ") + id + (tr ? ": doğrulandı" : ": validated"));
                } catch (Exception e) {
                    lines.add((tr ? "Kanal " : "Channel ") + id + (tr
                            ? ": erişilemiyor, izin eksik veya görünürlük güvenli değil"
                            : ": unavailable, missing permissions or unsafe visibility"));
                }
            }
        }
        if (s.roleSync().enabled()) {
            boolean available = plugin.roles() != null && plugin.roles().failure().isEmpty() && usable();
            lines.add((tr ? "Rol eşitlemesi: " : "Role synchronization: ")
                    + (available ? (tr ? "kullanılabilir" : "available") : (tr ? "bekliyor veya kurulum sorunu var" : "waiting or setup issue")));
        }
        FeatureSettings features = s.features();
        if (features.tickets().enabled()) {
            lines.add((tr ? "Destek talepleri: " : "Tickets: ")
                    + (content && usable() ? (tr ? "kullanılabilir" : "available")
                    : (tr ? "bekliyor veya Message Content izni yok" : "waiting or Message Content unavailable")));
        }
        if (features.alerts().enabled()) lines.add((tr ? "Sunucu uyarıları: " : "Health alerts: ") + toggle(true, tr));
        if (features.groups().enabled()) lines.add((tr ? "Discord → Minecraft grupları: " : "Discord → Minecraft groups: ")
                + (plugin.discordGroups() != null && plugin.discordGroups().writerAvailable()
                ? (tr ? "kullanılabilir" : "available") : (tr ? "LuckPerms bekleniyor" : "waiting for LuckPerms")));
        if (s.linkRewards().enabled()) {
            lines.add((tr ? "İlk eşleme ödülleri: " : "First-link rewards: ")
                    + (plugin.linkRewards() != null && plugin.linkRewards().healthy()
                    ? (tr ? "kayıt sistemi kullanılabilir" : "receipt store available")
                    : (tr ? "kayıt sistemi kullanılamıyor" : "receipt store unavailable")));
        }
        if (s.boostRewards().enabled()) {
            boolean healthy = plugin.boosts() != null && plugin.boosts().healthy();
            int pending = plugin.boosts() == null ? 0 : plugin.boosts().pending();
            lines.add(tr
                    ? "Boost ödülleri: " + (healthy ? "kullanılabilir" : "kayıt sorunu") + " | Bekleyen: " + pending
                    : "Boost rewards: " + (healthy ? "available" : "receipt store unavailable") + " | Pending: " + pending);
            if (!members) lines.add(tr
                    ? "Server Members intent kullanılamıyor; boost değişimleri aralıklı kontrol ediliyor. Developer Portal ayarını kontrol edin."
                    : "Server Members intent unavailable; boost changes use periodic checks. Check Developer Portal.");
        }
        return lines;
    }

    /**
     * English output is the raw "true"/"false" value.
     */
    private static String toggle(boolean enabled, boolean tr) {
        return tr ? (enabled ? "açık" : "kapalı") : Boolean.toString(enabled);
    }

    /**
     * Settings are compared by identity, so any reload, even one that gives equal values, expires
     * an in-flight information request.
     */
    private boolean informationCurrent(long session, dev.solvatia.config.Settings settings, String channel) {
        return alive(session) && usable() && plugin.settings() == settings && settings.guild().equals(applied.guild())
                && settings.community().allows("server", channel);
    }

    /**
     * The capture goes through plugin.mainValue and may wait, so currency is checked both before
     * and after rendering. An embed built for an expired session or for replaced settings is
     * dropped with an exception.
     */
    private MessageEmbed information(String action, long session, dev.solvatia.config.Settings settings, String channel) throws Exception {
        if (!informationCurrent(session, settings, channel)) throw new IllegalStateException("Information request expired");
        MessageEmbed embed = switch (action) {
            case "server" -> {
                var snapshot = plugin.mainValue(() -> ServerInfo.capture(plugin));
                yield ServerInfo.render(plugin.messages(), activeLanguage(), snapshot, settings.community());
            }
            case "players" -> {
                var snapshot = plugin.mainValue(() -> ServerInfo.capturePlayers(plugin));
                yield CommunityInfo.players(plugin.messages(), activeLanguage(), snapshot);
            }
            case "ip" -> CommunityInfo.addresses(plugin.messages(), activeLanguage(), settings.community());
            case "links" -> CommunityInfo.links(plugin.messages(), activeLanguage(), settings.community());
            default -> throw new IllegalArgumentException("Unknown information command");
        };
        if (!informationCurrent(session, settings, channel)) throw new IllegalStateException("Information request expired");
        return embed;
    }

    /**
     * Returns 0 when the chat channel cannot be resolved and never returns a negative value.
     */
    public int chatSlowmodeSeconds() {
        Guild guild = guild(); TextChannel target = guild == null ? null : guild.getTextChannelById(plugin.settings().chat().channel());
        return target == null ? 0 : Math.max(0, target.getSlowmode());
    }

    /**
     * Before registration completes, the configured bot language is used.
     */
    public String activeLanguage() { return activeLanguage.isEmpty() ? plugin.settings().botLanguage() : activeLanguage; }

    /**
     * A configured invite always wins. While the bot is unusable the configured value is returned
     * as is, possibly empty.
     */
    public String invitation() {
        Settings captured = plugin.settings();
        if (!captured.invite().isEmpty() || !usable()) return captured.invite();
        long session = generation(); Guild guild = guild(); if (guild == null || !guild.getId().equals(captured.guild())) return "";
        java.time.Instant now = plugin.clock().instant();
        // Per guild, at most one attempt is made every 60 seconds. For example, an attempt at t
        // sets the next allowed time to t+60, so a call at t+30 returns "" without a request.
        if (inviteGuild.equals(captured.guild()) && now.isBefore(nextInviteAttempt)) return "";
        inviteGuild = captured.guild(); nextInviteAttempt = now.plusSeconds(60);
        // Prefers the panel channel. It falls back to the first text channel that is not the
        // console channel and where the bot can view and create invites, so the console channel is
        // never used for invites.
        TextChannel target = captured.panelChannel().isEmpty() ? null : guild.getTextChannelById(captured.panelChannel());
        if (target == null || target.getId().equals(captured.consoleChannel())
                || !guild.getSelfMember().hasPermission(target, Permission.VIEW_CHANNEL, Permission.CREATE_INSTANT_INVITE))
            target = guild.getTextChannels().stream()
                    .filter(c -> !c.getId().equals(captured.consoleChannel()) && guild.getSelfMember()
                            .hasPermission(c, Permission.VIEW_CHANNEL, Permission.CREATE_INSTANT_INVITE))
                    .findFirst().orElse(null);
        if (target == null) { plugin.getLogger().warning(plugin.messages().get(false, captured.botLanguage(), "invite-auto-unavailable")); return ""; }
        try {
            // Creates a permanent, unlimited, reusable invite. The check aborts the request if the
            // session ended, an invite got configured meanwhile, or the guild changed.
            Invite invite = await(target.createInvite().setMaxAge(0).setMaxUses(0).setUnique(false)
                    .setCheck(() -> alive(session) && plugin.settings().invite().isEmpty()
                            && plugin.settings().guild().equals(captured.guild())));
            String url = invite.getUrl(); Settings.validateInvite(url);
            if (!alive(session) || !plugin.settings().guild().equals(captured.guild())) return "";
            // Stores the URL only if no invite is configured yet. The callback rejects the write
            // when the session or guild changed and runs validateChanges on the result. The
            // returned value is then read back from the live settings.
            if (plugin.settings().invite().isEmpty()) plugin.configuration().inviteIfMissing(captured.guild(), url, next -> {
                if (!alive(session) || !next.guild().equals(captured.guild())) throw new IllegalStateException("Expired invitation setup");
                validateChanges(plugin.settings(), next);
            });
            return plugin.settings().invite();
        } catch (Exception failure) {
            plugin.error(failure); plugin.getLogger().warning(plugin.messages().get(false, captured.botLanguage(), "invite-auto-unavailable"));
            return "";
        }
    }

    /**
     * Needs view and send in the chat channel, plus embed links for coloured messages. A message
     * with a username first tries the webhook. Otherwise it goes out as plain text or a coloured
     * embed with mentions disabled. The caller's supplier can cancel it, and it waits 2 seconds
     * for the request and 3 seconds for the result.
     */
    public void sendChat(ChatBridge.Outgoing message, java.util.function.BooleanSupplier current) throws Exception {
        TextChannel target = channel(plugin.settings().chat().channel());
        Member self = target.getGuild().getSelfMember();
        if (!self.hasPermission(target, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
                || message.color() != null && !self.hasPermission(target, Permission.MESSAGE_EMBED_LINKS))
            throw new IllegalStateException("Chat channel unavailable");
        if (message.username() != null && sendWebhook(target, self, message, current)) return;
        var action = message.color() == null
                ? target.sendMessage(message.text())
                : target.sendMessageEmbeds(new net.dv8tion.jda.api.EmbedBuilder().setDescription(message.text())
                        .setColor(message.color()).build());
        action.setAllowedMentions(java.util.List.of()).mentionRepliedUser(false).setCheck(current::getAsBoolean)
                .timeout(2, java.util.concurrent.TimeUnit.SECONDS).submit().get(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Posts as the Minecraft player through one bot-owned webhook; false means "send as the bot". */
    private boolean sendWebhook(TextChannel target, Member self, ChatBridge.Outgoing message, java.util.function.BooleanSupplier current) {
        // Without Manage Webhooks this warns once and falls back to sending as the bot.
        if (!self.hasPermission(target, Permission.MANAGE_WEBHOOKS)) {
            if (!webhookWarned) {
                webhookWarned = true;
                plugin.getLogger().warning("chat.webhook needs the Manage Webhooks permission in the chat channel; chat is sent as the bot instead.");
            }
            return false;
        }
        try {
            var hook = chatWebhook;
            // The cached webhook is reused only for the same channel. Otherwise an existing
            // webhook with this name and a token, owned by the bot user, is looked up, and one is
            // created if none exists. Webhooks of the same name made by others are never used.
            if (hook == null || !hook.getChannel().getId().equals(target.getId())) {
                hook = target.retrieveWebhooks().timeout(2, java.util.concurrent.TimeUnit.SECONDS).submit().get(3, java.util.concurrent.TimeUnit.SECONDS).stream()
                        .filter(w -> WEBHOOK_NAME.equals(w.getName()) && w.getToken() != null && w.getOwnerAsUser() != null && w.getOwnerAsUser().getId().equals(self.getId()))
                        .findFirst().orElse(null);
                if (hook == null) hook = target.createWebhook(WEBHOOK_NAME).timeout(2, java.util.concurrent.TimeUnit.SECONDS).submit().get(3, java.util.concurrent.TimeUnit.SECONDS);
                chatWebhook = hook;
            }
            hook.sendMessage(message.body()).setUsername(message.username()).setAvatarUrl(message.avatar())
                    .setAllowedMentions(java.util.List.of()).mentionRepliedUser(false).setCheck(current::getAsBoolean)
                    .timeout(2, java.util.concurrent.TimeUnit.SECONDS).submit().get(3, java.util.concurrent.TimeUnit.SECONDS);
            // A success resets the warning flag, so a later failure warns again.
            webhookWarned = false;
            return true;
        } catch (Exception failure) {
            // After a failure the cache is cleared, so the next message looks up or recreates the
            // webhook.
            chatWebhook = null;
            if (!webhookWarned) {
                webhookWarned = true;
                plugin.getLogger().warning("The chat webhook could not be used (" + failure.getClass().getSimpleName() + "); chat is sent as the bot instead.");
            }
            return false;
        }
    }

    /**
     * Posts a stopping notice to the console channel only during a real stop with a usable bot. A
     * single-thread worker does the work under a 2-second deadline, and ShutdownNotice.send is
     * given 2000 as its wait. If it reports no confirmation, shutdown just logs and goes on.
     */
    public void serverShutdownNotice(boolean stopping) {
        dev.solvatia.config.Settings settings = plugin.settings();
        if (!stopping || settings.consoleChannel().isEmpty() || !usable()) return;
        long session = generation();
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(2);
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor(
                dev.solvatia.util.PluginThreads.factory("SolvaTia-shutdown-notice"));
        try {
            boolean sent = ShutdownNotice.send(true, true,
                    () -> java.util.concurrent.CompletableFuture.runAsync(() -> {
                        try {
                            validateChannel(settings.consoleChannel(), true);
                            // The deadline and generation are checked again after validation,
                            // because validation itself is a REST round trip.
                            if (System.nanoTime() >= deadline || generation() != session)
                                throw new java.util.concurrent.TimeoutException();
                            TextChannel target = channel(settings.consoleChannel());
                            if (!target.getGuild().getSelfMember().hasPermission(target, Permission.MESSAGE_EMBED_LINKS))
                                throw new IllegalStateException("Shutdown embed permission unavailable");
                            // The request cancels itself if it has not gone out before the
                            // deadline or the session changed, and each wait is bounded below the
                            // remaining 2 seconds.
                            target.sendMessage(PanelView.create(Cards.text(text("server-stopping", java.util.Map.of()), 0xFFAA00)))
                                    .setAllowedMentions(java.util.List.of()).mentionRepliedUser(false)
                                    .setCheck(() -> System.nanoTime() < deadline && generation() == session)
                                    .timeout(1, java.util.concurrent.TimeUnit.SECONDS).submit()
                                    .get(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
                        } catch (Exception failure) {
                            // Wrapping the failure lets the future complete exceptionally, so the
                            // sender sees a failure instead of a hang.
                            throw new java.util.concurrent.CompletionException(failure);
                        }
                    }, worker),
                    2000);
            if (!sent) plugin.getLogger().info("Shutdown notice could not be confirmed before its deadline; server shutdown continues.");
        } finally {
            // Interrupts the worker, so a stuck send cannot outlive the server's shutdown.
            worker.shutdownNow();
        }
    }

    /**
     * Uses the registered language once set, and the configured bot language before that.
     */
    public String text(String key, Map<String, String> v) {
        String lang = activeLanguage.isEmpty() ? plugin.settings().botLanguage() : activeLanguage;
        return plugin.messages().render(true, lang, key, v);
    }
    private MessageEmbed embed(String key, Map<String, String> v) { return new EmbedBuilder().setColor(0xFF55FF).setDescription(text(key, v)).build(); }

    /**
     * The configured panel image wins; otherwise the guild icon URL is used.
     */
    private Container panelCard() {
        String lang = activeLanguage.isEmpty() ? plugin.settings().botLanguage() : activeLanguage;
        String image = plugin.settings().panelImage().isEmpty() ? guild().getIconUrl() : plugin.settings().panelImage();
        return PanelView.card(plugin.messages(), lang, plugin.settings().serverName(), image);
    }

    /**
     * The channel is validated before PanelService changes anything, and the transport is bound to
     * the generation current at the call, so a restart mid-refresh aborts its Discord writes.
     */
    public void refreshPanel() throws Exception {
        if (!plugin.settings().panelEnabled()) throw new Linking.Rejected("panel-disabled");
        if (!usable()) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        long g = generation(); Settings s = plugin.settings();
        validateChannel(s.panelChannel(), false);
        panel.refresh(applied.guild(), s.panelChannel(), transport(g));
    }

    /**
     * Runs only while the applied guild still matches the configured guild. It disables an
     * existing panel when the panel is switched off, and refreshes it when a channel is set. A
     * stored panel from another guild, or any failure, is logged as panel-pending instead of being
     * thrown.
     */
    public void reconcilePanelMode() {
        if (!usable() || applied == null || !applied.guild().equals(plugin.settings().guild())) return;
        try {
            if (panel.current() != null && !panel.current().guild().equals(applied.guild()))
                throw new IllegalStateException("Panel guild mismatch");
            if (!plugin.settings().panelEnabled()) {
                if (panel.current() != null) panel.disable(transport(generation()));
            } else if (!plugin.settings().panelChannel().isEmpty()) {
                refreshPanel();
            }
        } catch (Exception failure) {
            plugin.error(failure);
            plugin.getLogger().warning(dev.solvatia.language.ConsoleDiagnostics.text(plugin, "error-panel-pending", java.util.Map.of()));
        }
    }

    /**
     * Only the three account actions are accepted. The slash name is shown in the active language,
     * for example "/" plus the localized word for link.
     */
    public String commandPrompt(String action) {
        if (!Set.of("link", "account", "unlink").contains(action)) throw new IllegalArgumentException();
        return text("commands-prompt", Map.of("command", "/" + dev.solvatia.command.Words.display(action, activeLanguage())));
    }

    /** Account help points to the slash commands when the panel is disabled. */
    private String accountHelp() { return text(plugin.settings().panelEnabled() ? "help" : "commands-help", Map.of()); }

    /**
     * Discord limits message content to 2000 characters. Longer help keeps 1999 characters plus an
     * ellipsis, so 2100 characters become exactly 2000.
     */
    private String completeHelp() {
        String help = accountHelp() + "\n\n" + text("help-server", Map.of())
                + "\n" + text("help-community", Map.of());
        return help.length() > 2000 ? help.substring(0, 1999) + "…" : help;
    }

    /**
     * Every operation first checks alive(g) and also passes it as the request check, so panel work
     * from an old session fails instead of editing messages.
     */
    private PanelService.Transport transport(long g) {
        return new PanelService.Transport() {
            private void check() { if (!alive(g)) throw new IllegalStateException("Expired bot session"); }
            private TextChannel ch(String id) throws Exception { check(); return channel(id); }
            // Only UNKNOWN_MESSAGE counts as absent; other errors propagate. A recorded message by
            // another author is treated as an ownership conflict, not as the panel.
            @Override public boolean exists(Store.Panel p) throws Exception {
                try { Message m=await(ch(p.channel()).retrieveMessageById(p.message()).setCheck(() -> alive(g))); if(!m.getAuthor().getId().equals(jda.getSelfUser().getId())) throw new IllegalStateException("Panel ownership mismatch"); return true; }
                catch(ErrorResponseException e){ if(e.getErrorResponse()==net.dv8tion.jda.api.requests.ErrorResponse.UNKNOWN_MESSAGE) return false; throw e; }
            }
            @Override public void update(Store.Panel p) throws Exception {
                await(ch(p.channel()).editMessageById(p.message(), PanelView.update(panelCard())).setAllowedMentions(List.of()).setCheck(() -> alive(g)));
            }
            @Override public void disable(Store.Panel p) throws Exception {
                // The "pending" marker stands for a panel whose message id was never stored, so it
                // cannot be disabled by id and needs repair.
                if(p.message().equals("pending")) throw new IllegalStateException("Pending old panel requires repair");
                // Turns the old panel's components off while keeping its components-v2 mode; a
                // message that is already gone counts as done.
                try{Message old=await(ch(p.channel()).retrieveMessageById(p.message()).setCheck(() -> alive(g))); if(!old.getAuthor().getId().equals(jda.getSelfUser().getId())) throw new IllegalStateException("Panel ownership mismatch"); await(old.editMessageComponents(old.getComponentTree().asDisabled()).useComponentsV2(old.isUsingComponentsV2()).setAllowedMentions(List.of()).setCheck(() -> alive(g)));}catch(ErrorResponseException e){if(e.getErrorResponse()!=net.dv8tion.jda.api.requests.ErrorResponse.UNKNOWN_MESSAGE) throw e;}
            }
            // Searches only the last 100 messages for bot-authored panels that PanelView
            // recognizes.
            @Override public List<String> recover(String channel) throws Exception { return await(ch(channel).getHistory().retrievePast(100).setCheck(() -> alive(g))).stream()
                    .filter(m -> PanelView.recognizable(m, jda.getSelfUser().getId())).map(ISnowflake::getId).toList(); }
            @Override public String create(String channel) throws Exception {
                return await(ch(channel).sendMessage(PanelView.create(panelCard())).setAllowedMentions(List.of()).setCheck(() -> alive(g))).getId();
            }
        };
    }
    /**
     * The whole registration shares a 90-second deadline. Commands not recorded as owned in the
     * store are never changed, and a name collision with one aborts. An unchanged command (same
     * type, description and options) keeps its id with no request; others are upserted and their
     * ids recorded. Owned commands no longer produced are then deleted. For example, after a
     * language change the localized "link" name differs, a new command is created, and the old
     * owned id gets deleted.
     */
    private void register(long g) throws Exception {
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(90);
        Guild guild = guild();
        if(guild==null) throw new IllegalStateException("Configured guild is unavailable");
        Set<String> owned=plugin.store().commands(guild.getId()); List<Command> existing=awaitRegistration(guild.retrieveCommands(), g, deadline); Set<String> newIds=new java.util.HashSet<>(); String lang=applied.botLanguage();
        // Nine base commands are always registered; whois is added only when that feature is
        // enabled.
        List<String> functions = new ArrayList<>(List.of("help", "link", "account", "unlink", "status", "server", "players", "ip", "links"));
        if (applied.features().whois().enabled()) functions.add("whois");
        for(String function:functions){
            if(!alive(g)) throw new IllegalStateException("Expired bot session");
            String name=dev.solvatia.command.Words.display(function, lang);
            if(existing.stream().anyMatch(c->c.getName().equals(name)&&!owned.contains(c.getId()))) throw new IllegalStateException("Unmanaged slash name collision");
            String description=plugin.messages().get(true, lang, "slash-" + function);
            Command previous=existing.stream().filter(c->c.getName().equals(name)).findFirst().orElse(null);
            SlashCommandData data=Commands.slash(name,description);
            boolean whois = function.equals("whois");
            if (whois) {
                data.addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING,
                        dev.solvatia.command.Words.display("player", lang), plugin.messages().get(true, lang, "whois-option"), true);
                // whois also gets default member permissions from its feature settings, and its
                // option shape is compared through Whois.sameShape.
                data.setDefaultPermissions(dev.solvatia.discord.Whois.defaultPermissions(applied.features().whois()));
            }
            if(previous!=null && previous.getType()==net.dv8tion.jda.api.interactions.commands.Command.Type.SLASH
                    && description.equals(previous.getDescription())
                    && (whois ? dev.solvatia.discord.Whois.sameShape(previous, data) : previous.getOptions().isEmpty())) {
                newIds.add(previous.getId());
                continue;
            }
            Command command=awaitRegistration(guild.upsertCommand(data), g, deadline);
            // The store is updated only after Discord confirms, and only while the session is
            // still alive.
            if(!alive(g)) throw new IllegalStateException("Expired bot session"); plugin.store().command(guild.getId(),command.getId());newIds.add(command.getId());
        }
        for(Command command:existing) if(owned.contains(command.getId()) && !newIds.contains(command.getId())) {
            awaitRegistration(guild.deleteCommandById(command.getId()), g, deadline);
            if(!alive(g)) throw new IllegalStateException("Expired bot session"); plugin.store().forgetCommand(command.getId());
        }
        // Setting the language under the monitor is the step that makes usable() true for this
        // session.
        synchronized(this){ if(!alive(g)) throw new IllegalStateException("Expired bot session"); activeLanguage=lang; }
    }

    /** Waits for one registration request, bounded by the shared deadline and the bot session. */
    private <T> T awaitRegistration(RestAction<T> action, long session, long deadline) throws Exception {
        // Each request gets only the time left before the shared deadline. The future wait adds 2
        // seconds of grace over the REST timeout, and on timeout or interrupt the request is
        // cancelled and the interrupt flag restored.
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new java.util.concurrent.TimeoutException("Command registration deadline exceeded");
        if (!alive(session)) throw new IllegalStateException("Expired bot session");
        var pending = action.setCheck(() -> alive(session) && System.nanoTime() < deadline)
                .timeout(remaining, java.util.concurrent.TimeUnit.NANOSECONDS).submit();
        try {
            return pending.get(remaining + java.util.concurrent.TimeUnit.SECONDS.toNanos(2),
                    java.util.concurrent.TimeUnit.NANOSECONDS);
        } catch (java.util.concurrent.ExecutionException failure) {
            if (failure.getCause() instanceof Exception cause) throw cause;
            throw failure;
        } catch (java.util.concurrent.TimeoutException | InterruptedException failure) {
            pending.cancel(true);
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            throw failure;
        }
    }

    /**
     * Both the feature switch and the member's permission are checked before deferring. The
     * language is captured first, the lookup runs through plugin.submit, and a failure replies
     * with the reference plugin.error returns.
     */
    private void whois(SlashCommandInteractionEvent event, long g) {
        dev.solvatia.config.Settings policy = plugin.settings();
        if (!policy.features().whois().enabled() || !dev.solvatia.discord.Whois.allowed(event.getMember(), policy.features().whois())) {
            event.reply(PanelView.create(Cards.text(text("no-permission", Map.of())))).setEphemeral(true)
                    .setAllowedMentions(List.of()).queue(v -> {}, plugin::error);
            return;
        }
        // An empty query is passed when the required option is somehow absent.
        String query = event.getOptions().isEmpty() ? "" : event.getOptions().get(0).getAsString();
        String lang = activeLanguage();
        event.deferReply(true).queue(h -> plugin.submit(() -> {
            if (!alive(g)) return null;
            String body = dev.solvatia.discord.Whois.lookup(plugin, query, lang);
            h.editOriginal(PanelView.update(Cards.text(body))).setAllowedMentions(List.of())
                    .timeout(10, java.util.concurrent.TimeUnit.SECONDS).queue(v -> {}, plugin::error);
            return null;
        }).exceptionally(e -> {
            reply(h, "failed", Map.of("event", plugin.error(failureCause(e))));
            return null;
        }), plugin::error);
    }

    /** Null means the user is no longer a member; other failures are thrown. */
    public Set<String> memberRoles(String discordId) throws Exception {
        // Fetches the member fresh with the cache off. Returns null when Discord reports an
        // unknown member or user, and throws on every other error.
        Guild guild = guild();
        if (guild == null || !usable()) throw new IllegalStateException("Bot unavailable");
        try {
            Member member = await(guild.retrieveMemberById(discordId).useCache(false));
            Set<String> ids = new java.util.HashSet<>();
            for (Role role : member.getRoles()) ids.add(role.getId());
            return ids;
        } catch (ErrorResponseException missing) {
            if (missing.getErrorResponse() == net.dv8tion.jda.api.requests.ErrorResponse.UNKNOWN_MEMBER
                    || missing.getErrorResponse() == net.dv8tion.jda.api.requests.ErrorResponse.UNKNOWN_USER) return null;
            throw missing;
        }
    }
    /**
     * Accepts only interactions from the applied guild that carry a member, come from a non-bot
     * user, and arrive during the live, usable session.
     */
    private boolean context(net.dv8tion.jda.api.interactions.Interaction i,long g){return alive(g)&&usable()&&i.isFromGuild()&&i.getGuild()!=null&&i.getGuild().getId().equals(applied.guild())&&i.getMember()!=null&&!i.getUser().isBot();}
    /**
     * Unwraps nested wrapper chains. For example,
     * CompletionException(ExecutionException(Rejected)) becomes the Rejected itself.
     */
    private static Throwable failureCause(Throwable failure) { while((failure instanceof java.util.concurrent.CompletionException||failure instanceof java.util.concurrent.ExecutionException)&&failure.getCause()!=null) failure=failure.getCause(); return failure; }
    /**
     * Session and code validity are checked both before and after validOwner, which may block.
     * Exceptions are logged and count as not owned.
     */
    private boolean codeOwner(Linking.Code code,long g){ if(!alive(g)||!plugin.sessionValid(code)) return false; try { return plugin.validOwner(code)&&alive(g)&&plugin.sessionValid(code); } catch(Exception failure){ plugin.error(failure); return false; } }
    /**
     * Forms from the slash command have no source and are always current. Panel forms need the
     * panel to still be enabled, the same recorded panel, the applied guild and the configured
     * channel.
     */
    private boolean formCurrent(Form form) {
        return form.source == null || plugin.settings().panelEnabled()
                && form.source.equals(panel.current()) && form.source.guild().equals(applied.guild())
                && form.source.channel().equals(plugin.settings().panelChannel());
    }

    /**
     * The actor's earlier forms and all expired forms are removed first, so each user holds at
     * most one form. A form lives 300 seconds, its modal id embeds the UUID, and the code field
     * takes 6 to 16 characters.
     */
    private Modal form(String actor,long g,Store.Panel source){ forms.entrySet().removeIf(e->e.getValue().actor.equals(actor)||!plugin.clock().instant().isBefore(e.getValue().expires)); if(forms.size()>=4096) throw new IllegalStateException("Modal capacity reached"); String id=UUID.randomUUID().toString(); forms.put(id,new Form(actor,g,plugin.clock().instant().plusSeconds(300),source));
        return Modal.create("dd:form:"+id,text("modal-title",Map.of())).addComponents(Label.of(text("code-label",Map.of()),TextInput.create("code",TextInputStyle.SHORT).setMinLength(6).setMaxLength(16).setRequired(true).build())).build(); }
    private void reply(net.dv8tion.jda.api.interactions.InteractionHook h,String key,Map<String,String> values){
        Container card = Cards.text(text(key, values));
        h.editOriginal(PanelView.update(card)).timeout(10,TimeUnit.SECONDS).queue(v->{},plugin::error);
    }

    /**
     * Runs off the event thread. Fetching the member fresh fails for users who left the guild.
     * When the Discord name changed and the store is writable, the stored name is updated; an SQL
     * failure is only logged and the old link is shown. A view shows linked details with only the
     * managed role names. An unlink creates a confirmation token keyed "dc:"+actor and shows the
     * confirm card.
     */
    private void account(net.dv8tion.jda.api.interactions.InteractionHook hook, String actor, boolean unlink, long g) {
        plugin.submit(() -> {
            if (!alive(g)) throw new Linking.Rejected("confirmation-invalid");
            Guild guild = guild();
            Member member = await(guild.retrieveMemberById(actor).useCache(false));
            if (!alive(g) || !usable()) throw new Linking.Rejected("confirmation-invalid");
            var record = plugin.store().byDiscord(actor);
            if (record.isEmpty()) { reply(hook, "not-linked", Map.of()); return null; }
            Store.Link link = record.get();
            String username = member.getUser().getName();
            if (!link.discordName().equals(username) && plugin.store().writable()) {
                try {
                    link = plugin.store().updateDiscordName(link, username)
                            .orElseThrow(() -> new Linking.Rejected("confirmation-invalid"));
                } catch (java.sql.SQLException cacheFailure) { plugin.error(cacheFailure); }
            }
            if (!unlink) {
                Set<String> managed = plugin.settings().roleSync().managedIds();
                var roles = member.getRoles().stream().filter(r -> managed.contains(r.getId())).map(Role::getName).toList();
                String body = AccountView.details(plugin.messages(), activeLanguage(), link, username, plugin.settings().accounts(), roles);
                Container card = Cards.text(body);
                hook.editOriginal(PanelView.update(card)).timeout(10, java.util.concurrent.TimeUnit.SECONDS).queue(v -> {}, plugin::error);
            } else {
                String token = plugin.linking().confirm("dc:" + actor, link, "discord-owner", "", plugin.settings().confirmationTimeout());
                hook.editOriginal(PanelView.update(AccountView.confirmation(plugin.messages(), activeLanguage(), token, plugin.settings().confirmationTimeout())))
                        .timeout(10, java.util.concurrent.TimeUnit.SECONDS).queue(v -> {}, plugin::error);
            }
            return null;
        }).exceptionally(e -> {
            var cause = failureCause(e);
            reply(hook, cause instanceof Linking.Rejected r ? r.key : "failed",
                    cause instanceof Linking.Rejected ? Map.of() : Map.of("event", plugin.error(cause)));
            return null;
        });
    }

    private record Form(String actor,long generation,Instant expires,Store.Panel source){}
    /**
     * Each listener instance is tied to one generation. Handlers drop events once alive(g) fails,
     * so events from a replaced client are ignored.
     */
    private final class Events extends ListenerAdapter {
        private final long g; Events(long g){this.g=g;}
        @Override public void onReady(ReadyEvent event) {
            // Registration runs through plugin.submit, off the gateway thread. The state becomes
            // CONNECTED or DEGRADED depending on intents. Dependent services are refreshed, then
            // the panel is reconciled and an invite tried. Any failure marks the session DEGRADED.
            if(generation()!=g) return; plugin.submit(() -> { if(!alive(g))return null; try{ register(g); synchronized(Bot.this){ if(!alive(g)) return null; state=intentsReady()?State.CONNECTED:State.DEGRADED; plugin.getLogger().info("Discord bot connected to "+dev.solvatia.language.Messages.safeMinecraft(guild().getName())+"."); } if(plugin.roles()!=null) plugin.roles().refresh(); if(plugin.boosts()!=null) plugin.boosts().refresh();
                if(plugin.giveaways()!=null) plugin.giveaways().refresh();
                reconcilePanelMode();
                invitation(); return null;} catch(Exception e){degraded(e); return null;}});
        }
        /**
         * A new member is queued for role sync and signalled for boost rewards.
         */
        @Override public void onGuildMemberJoin(GuildMemberJoinEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.roles() != null) plugin.roles().enqueueMember(event.getUser().getId());
            if (plugin.boosts() != null) plugin.boosts().signal(event.getUser().getId());
        }
        /**
         * Leaves, member updates and boost-time changes only signal the boost service, which
         * re-checks the user.
         */
        @Override public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.boosts() == null) return;
            plugin.boosts().signal(event.getUser().getId());
        }
        @Override public void onGuildMemberUpdate(GuildMemberUpdateEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.boosts() == null) return;
            plugin.boosts().signal(event.getUser().getId());
        }
        @Override public void onGuildMemberUpdateBoostTime(GuildMemberUpdateBoostTimeEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.boosts() == null) return;
            plugin.boosts().signal(event.getUser().getId());
        }
        /**
         * A ban is passed to account sync as true, and onGuildUnban passes false.
         */
        @Override public void onGuildBan(GuildBanEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.accountSync() == null) return;
            plugin.accountSync().fromDiscord(event.getUser().getId(), true);
        }
        @Override public void onGuildUnban(GuildUnbanEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.accountSync() == null) return;
            plugin.accountSync().fromDiscord(event.getUser().getId(), false);
        }
        /**
         * A role permission change may alter what the bot can manage, so a full role sweep is
         * requested.
         */
        @Override public void onRoleUpdatePermissions(RoleUpdatePermissionsEvent event) {
            if (!alive(g) || !usable() || !event.getGuild().getId().equals(applied.guild()) || plugin.roles() == null) return;
            plugin.roles().requestSweep();
        }
        private void degraded(Exception failure){ synchronized(Bot.this){ if(!alive(g))return; state=State.DEGRADED; plugin.warn("setup-connection-failed"); plugin.error(failure); } }
        /**
         * Marks the session DEGRADED and invalidates the services that depend on the connection.
         * The warning is logged only if more than 60 seconds have passed since the last one.
         */
        @Override public void onSessionDisconnect(SessionDisconnectEvent event){ synchronized(Bot.this){ if(!alive(g))return; state=State.DEGRADED; if(plugin.roles()!=null) plugin.roles().refresh(); if(plugin.boosts()!=null) plugin.boosts().refresh(); plugin.linking().invalidate(); plugin.console().invalidate(); if(plugin.chat()!=null) plugin.chat().invalidate(); java.time.Instant now=plugin.clock().instant(); if(now.isAfter(lastWarning.plusSeconds(60))){lastWarning=now; plugin.getLogger().warning(dev.solvatia.language.ConsoleDiagnostics.text(plugin, "error-discord-disconnected", java.util.Map.of())); } } }
        /**
         * CONNECTED needs both the requested intents and a finished registration. A resume before
         * onReady's registration completes stays DEGRADED until onReady sets the state. The panel
         * is then reconciled asynchronously.
         */
        private void recovered(){ synchronized(Bot.this){ if(!alive(g))return; state=intentsReady()&&!activeLanguage.isEmpty()?State.CONNECTED:State.DEGRADED; } if(plugin.roles()!=null) plugin.roles().refresh(); if(plugin.boosts()!=null) plugin.boosts().refresh();
            if(plugin.giveaways()!=null) plugin.giveaways().refresh();
            if(usable()) plugin.submit(() -> { if(!alive(g))return null; reconcilePanelMode(); return null; }); }
        @Override public void onSessionResume(SessionResumeEvent event){ recovered(); }
        @Override public void onSessionRecreate(SessionRecreateEvent event){ recovered(); }
        /**
         * The guard ignores shutdowns of clients that stop() already replaced.
         */
        @Override public void onShutdown(ShutdownEvent event) { synchronized(Bot.this){if(!alive(g)) return;
            // On close code 4014 while content or member intents were requested, a new generation
            // is started, forms and limits are cleared, services invalidated, and the bot
            // reconnects with both flags false, so neither privileged intent is requested. Any
            // other shutdown clears jda and marks FAILED.
            if(event.getCode()==4014&&(content||members)){plugin.submit(()->{synchronized(Bot.this){if(!alive(g))return null;jda=null;content=false;members=false;state=State.STARTING;long fallback=generation.incrementAndGet();forms.clear();prefixLimit.clear();interactionLimit.clear();modalLimit.clear();if(plugin.linking()!=null)plugin.linking().invalidate();if(plugin.console()!=null)plugin.console().invalidate();if(plugin.chat()!=null)plugin.chat().invalidate();plugin.warn("setup-intents-denied");connect(applied,fallback,false);return null;}});} else{jda=null;state=State.FAILED;plugin.warn("setup-connection-failed");}}}
        @Override public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            if(!context(event,g)){event.reply(PanelView.create(Cards.text(text("no-permission",Map.of())))).setEphemeral(true).queue(v->{},plugin::error);return;}
            // The name is mapped back to its canonical action, so localized command names dispatch
            // the same way.
            String action=dev.solvatia.command.Words.canonical(event.getName()); dev.solvatia.config.Settings policy=plugin.settings();
            // Information commands are limited to the channels the community settings allow.
            if(Set.of("server","players","ip","links").contains(action)&&!policy.community().allows(action,event.getChannel().getId())){event.reply(PanelView.create(Cards.text(text("information-channel-only",Map.of())))).setEphemeral(true).setAllowedMentions(List.of()).timeout(2, java.util.concurrent.TimeUnit.SECONDS).queue(v->{},plugin::error);return;}
            // The rate limit key is user plus action, so each command has its own allowance.
            if(!interactionLimit.admit(event.getUser().getId()+":"+action)){event.reply(PanelView.create(Cards.text(text("rate-limit",Map.of())))).setEphemeral(true).setAllowedMentions(List.of()).timeout(2, java.util.concurrent.TimeUnit.SECONDS).queue(v->{},plugin::error);return;}
            switch(action){case "link"->event.replyModal(form(event.getUser().getId(),g,null)).queue(v->{},plugin::error);
                case "account", "unlink" -> event.deferReply(true).queue(h -> account(h, event.getUser().getId(), action.equals("unlink"), g), plugin::error);
                case "help" -> event.reply(PanelView.create(Cards.of(HelpView.card(plugin.messages(), activeLanguage(), plugin.settings().panelEnabled()))))
                        .setEphemeral(true).setAllowedMentions(List.of()).queue(v -> {}, plugin::error);
                // The channel and policy are captured when the command arrives. The edit's check
                // cancels the reply if the session or settings change before it is sent.
                case "server", "players", "ip", "links" -> { String channel = event.getChannel().getId(); event.deferReply(true).queue(h -> plugin.submit(() -> {
                    if (informationCurrent(g, policy, channel)) h.editOriginal(PanelView.update(Cards.of(information(action,g,policy,channel)))).setAllowedMentions(List.of())
                            .setCheck(() -> informationCurrent(g, policy, channel)).timeout(10, java.util.concurrent.TimeUnit.SECONDS).queue(v -> {}, plugin::error);
                    return null; }).exceptionally(e -> { reply(h, "failed", Map.of("event", plugin.error(failureCause(e)))); return null; }), plugin::error); }
                case "whois" -> whois(event, g);
                case "status"->event.reply(PanelView.create(Cards.of(embed("status",Map.of("version",plugin.getDescription().getVersion(),"state",text("state-"+state.name().toLowerCase(Locale.ROOT),Map.of())))))).setEphemeral(true).queue(v->{},plugin::error);
                default->event.reply(PanelView.create(Cards.text(text("no-permission",Map.of())))).setEphemeral(true).queue(v->{},plugin::error);
            }
        }
        /**
         * Only "dd:"-prefixed ids are handled. Giveaway presses use their own limiter key and are
         * answered even without the giveaway service.
         */
        @Override public void onButtonInteraction(net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent event) {
            if(!event.getComponentId().startsWith("dd:"))return;
            if(!context(event,g)){event.reply(PanelView.create(Cards.text(text("no-permission",Map.of())))).setEphemeral(true).queue(v->{},plugin::error);return;}
            if(event.getComponentId().startsWith("dd:giveaway:")){
                // Giveaway presses are answered even when giveaways are unavailable.
                if(plugin.giveaways()==null){event.replyComponents(dev.solvatia.giveaway.GiveawayView.reply(Bot.this::text,"giveaway-unavailable")).useComponentsV2().setEphemeral(true).setAllowedMentions(List.of()).queue(v->{},plugin::error);return;}
                if(!interactionLimit.admit(event.getUser().getId()+":giveaway")){event.replyComponents(dev.solvatia.giveaway.GiveawayView.reply(Bot.this::text,"rate-limit")).useComponentsV2().setEphemeral(true).setAllowedMentions(List.of()).queue(v->{},plugin::error);return;}
                plugin.giveaways().button(event,g);return;
            }
            String id=event.getComponentId(),actor=event.getUser().getId(); Store.Panel p=panel.current();
            // The prefix lengths drive the substrings: "dd:panel:" is 9 characters, "dd:cancel:"
            // 10 and "dd:confirm:" 11.
            String actionKey=id.startsWith("dd:panel:")?id.substring(9):id.startsWith("dd:confirm:")?"confirm":id.startsWith("dd:cancel:")?"cancel":"unknown";
            if(!interactionLimit.admit(actor+":"+actionKey)){event.reply(PanelView.create(Cards.text(text("rate-limit",Map.of())))).setEphemeral(true).setAllowedMentions(List.of()).timeout(2, java.util.concurrent.TimeUnit.SECONDS).queue(v->{},plugin::error);return;}
            // Panel buttons count only when pressed on the recorded panel message in the
            // configured channel. A confirm or cancel needs a token still pending for "dc:"+actor,
            // and the member is re-fetched before the link is cancelled or removed.
            if(id.startsWith("dd:panel:")){if(!plugin.settings().panelEnabled()){event.reply(PanelView.create(Cards.text(text("panel-disabled",Map.of())))).setEphemeral(true).setAllowedMentions(List.of()).queue(v->{},plugin::error);return;}if(p==null||!p.message().equals(event.getMessageId())||!p.channel().equals(event.getChannel().getId())||!p.channel().equals(plugin.settings().panelChannel())){event.reply(PanelView.create(Cards.text(text("panel-missing",Map.of())))).setEphemeral(true).queue(v->{},plugin::error);return;}String action=id.substring(9); if(action.equals("link")) event.replyModal(form(actor,g,p)).queue(v->{},plugin::error); else if(Set.of("account","unlink").contains(action)) event.deferReply(true).queue(h->account(h,actor,action.equals("unlink"),g),plugin::error);} else if(id.startsWith("dd:confirm:")||id.startsWith("dd:cancel:")){boolean cancel=id.startsWith("dd:cancel:");String token=id.substring(cancel?10:11);event.deferEdit().queue(h->plugin.submit(()->{if(!alive(g)||plugin.linking().pending(token,"dc:"+actor).isEmpty())throw new Linking.Rejected("confirmation-invalid");await(guild().retrieveMemberById(actor).useCache(false));if(cancel){plugin.linking().cancel("dc:"+actor);reply(h,"cancelled",Map.of());}else{plugin.linking().remove(token,"dc:"+actor,c->alive(g),c->{});reply(h,"unlinked",Map.of());}return null;}).exceptionally(e->{Throwable cause=failureCause(e);reply(h,cause instanceof Linking.Rejected r?r.key:"failed",cause instanceof Linking.Rejected?Map.of():Map.of("event",plugin.error(cause)));return null;}),plugin::error);} }
        @Override public void onModalInteraction(ModalInteractionEvent event) {
            // Removing the form on first submit means a replayed modal finds nothing and gets the
            // invalid-code reply.
            if(!event.getModalId().startsWith("dd:form:"))return; Form form=forms.remove(event.getModalId().substring(8)); String actor=event.getUser().getId();
            if(!context(event,g)||form==null||!form.actor.equals(actor)||form.generation!=g||!plugin.clock().instant().isBefore(form.expires)||!formCurrent(form)){event.reply(PanelView.create(Cards.text(text("invalid-code",Map.of())))).setEphemeral(true).queue(v->{},plugin::error);return;}
            if(!modalLimit.admit(actor)){event.reply(PanelView.create(Cards.text(text("rate-limit",Map.of())))).setEphemeral(true).setAllowedMentions(List.of()).timeout(2, java.util.concurrent.TimeUnit.SECONDS).queue(v->{},plugin::error);return;}
            // Redemption needs the code to still match what inspect returned, the form to be
            // current and the code owner to be valid. Rejections show their key and values; other
            // failures show "data-unavailable" and are logged.
            String code=event.getValue("code")==null?"":event.getValue("code").getAsString(); event.deferReply(true).queue(h->plugin.submit(()->{await(guild().retrieveMemberById(actor).useCache(false));java.util.Optional<Linking.Code> pending=plugin.linking().inspect(code);Store.Link saved=plugin.linking().redeem(code,actor,event.getUser().getName(),plugin.settings(),alive(g),c->pending.isPresent()&&c.equals(pending.get())&&formCurrent(form)&&codeOwner(c,g));reply(h,"linked",Map.of("name",saved.name(),"discord",saved.discordName()));plugin.notifyLinked(saved);return null;}).exceptionally(e->{Throwable cause=failureCause(e);reply(h,cause instanceof Linking.Rejected r?r.key:"data-unavailable",cause instanceof Linking.Rejected rejected?rejected.values:Map.of());if(!(cause instanceof Linking.Rejected))plugin.error(cause);return null;}),plugin::error); }
        @Override public void onMessageReceived(MessageReceivedEvent event) {
            // Bots, webhooks and other guilds are ignored, as is everything without the content
            // intent. This also keeps the bot's own chat webhook posts from coming back into
            // Minecraft.
            if (!alive(g) || !usable() || !content || !event.isFromGuild() || !event.getGuild().getId().equals(applied.guild()) || event.getAuthor().isBot() || event.isWebhookMessage()) return;
            Settings s = plugin.settings();
            // Messages in ticket threads go only to the ticket service and are not treated as
            // commands.
            if (event.isFromThread() && s.features().tickets().enabled() && plugin.tickets() != null
                    && tickets.ticketThread(event.getChannel().asThreadChannel(), s)) {
                plugin.tickets().reply(event.getChannel().getId(),
                        event.getMember() == null ? event.getAuthor().getName() : event.getMember().getEffectiveName(),
                        event.getMessage().getContentDisplay());
                return;
            }
            // The console channel is handled only by the console relay; chat-channel messages are
            // relayed and can then still match a prefix command.
            if (event.getChannel().getId().equals(s.consoleChannel())) { plugin.console().receive(event, g); return; }
            if (event.getChannel().getId().equals(s.chat().channel()) && plugin.chat() != null) plugin.chat().receive(event, g);
            if (!s.prefixEnabled()) return;
            // Only single-word input of at most 128 characters that starts with the prefix is
            // handled. For example, with prefix "!", "!link" gives the word "link".
            String input = event.getMessage().getContentRaw(); if(!input.startsWith(s.botPrefix())||input.length()>128)return;
            String word = input.substring(s.botPrefix().length());
            if (word.contains(" ")) return; String action=dev.solvatia.command.Words.canonical(word);
            if(!Set.of("link","account","unlink","help","status","server","players","ip","links").contains(action)
                    ||!s.community().allows(action,event.getChannel().getId())||!prefixLimit.admit(event.getAuthor().getId()))return;
            // Information replies are built asynchronously and sent publicly in the channel,
            // unlike the ephemeral slash replies.
            if (Set.of("server", "players", "ip", "links").contains(action)) {
                String channel = event.getChannel().getId();
                plugin.submit(() -> { if (informationCurrent(g, s, channel))
                    event.getChannel().sendMessage(PanelView.create(Cards.of(information(action,g,s,channel)))).setAllowedMentions(List.of())
                            .mentionRepliedUser(false).setCheck(() -> informationCurrent(g, s, channel))
                            .timeout(10, java.util.concurrent.TimeUnit.SECONDS).queue(v -> {}, plugin::error);
                    return null; }).exceptionally(e -> { plugin.error(e); return null; });
                return;
            }
            String message = switch (action) {
                case "help" -> completeHelp();
                case "status" -> text("status", Map.of("version", plugin.getDescription().getVersion(), "state",
                        text("state-" + state.name().toLowerCase(Locale.ROOT), Map.of())));
                // Account actions never run in public: they point to the panel URL, or to the
                // slash command when the panel is disabled.
                default -> {
                    if (!s.panelEnabled()) yield commandPrompt(action);
                    String url = panel.url(applied.guild(), s.panelChannel());
                    yield url.isEmpty() ? text("panel-missing", Map.of()) : text("private-prompt", Map.of("url", url));
                }
            };
            // Help is sent as the same card as the slash command.
            MessageEmbed card = action.equals("help") ? HelpView.card(plugin.messages(), activeLanguage(), s.panelEnabled())
                    : new EmbedBuilder().setColor(Cards.COLOR).setDescription(message).build();
            // Unlike the information path, this check compares settings with equals, so a reload
            // with equal values does not cancel the reply.
            event.getChannel().sendMessage(PanelView.create(Cards.of(card))).setAllowedMentions(List.of()).mentionRepliedUser(false)
                    .setCheck(() -> alive(g) && usable() && s.equals(plugin.settings()))
                    .timeout(10,java.util.concurrent.TimeUnit.SECONDS).queue(v->{},plugin::error); }
    }
}
