/*
 * Loads per-language message packs for two surfaces, in-game and Discord (the "discord/" prefix),
 * then checks and renders them. load reads each user YAML file and lets upgradeDefaults fill in
 * and migrate old shipped texts from bundled classpath resources, which are cached in BUNDLED. It
 * then checks every key of the bundled English file for type, length and placeholder
 * compatibility, and stores immutable packs keyed by surface prefix plus language. render fills
 * {slot} templates with values escaped for the target surface. validatePanel checks rendered
 * Discord texts against size limits, and language picks a language code from settings and the
 * client locale.
 */
package dev.solvatia.language;

import dev.solvatia.config.Configuration;
import dev.solvatia.discord.HelpView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Messages {
    /**
     * LANGUAGES sets the order in which load builds packs and validatePanel checks them; CHOICES
     * adds "auto" for settings that defer to preference or locale.
     */
    public static final List<String> LANGUAGES = List.of("en", "tr", "de", "es", "ru");
    public static final Set<String> CHOICES = Set.of("en", "tr", "de", "es", "ru", "auto");
    /**
     * A slot name is lowercase letters and underscores only, so "{server_name}" yields server_name
     * while "{Name}" is left as plain text.
     */
    private static final java.util.regex.Pattern SLOT = java.util.regex.Pattern.compile("\\{([a-z_]+)}");
    /**
     * Matches an ampersand followed by one colour or format character; render turns "&c" into "§c"
     * for in-game text only.
     */
    private static final java.util.regex.Pattern LEGACY = java.util.regex.Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final java.util.regex.Pattern CONTROL = java.util.regex.Pattern.compile("[\\p{Cntrl}]");
    /**
     * An empty Optional records a resource that is absent, so later lookups skip the classpath;
     * putIfAbsent keeps the first stored result if two loads overlap.
     */
    private static final Map<String, Optional<Map<String, Object>>> BUNDLED = new ConcurrentHashMap<>();
    /**
     * Returns null when the resource does not exist; a parsed map is unmodifiable, so callers copy
     * before changing anything.
     */
    private static Map<String, Object> bundled(String resource) throws IOException {
        Optional<Map<String, Object>> cached = BUNDLED.get(resource);
        if (cached != null) return cached.orElse(null);
        try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(resource)) {
            Optional<Map<String, Object>> parsed = in == null ? Optional.<Map<String, Object>>empty() : Optional.<Map<String, Object>>of(Collections.unmodifiableMap(Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)))); BUNDLED.putIfAbsent(resource, parsed);
            return parsed.orElse(null);
        }
    }
    /**
     * packs is keyed by "" or "discord/" plus the language code; missing holds "file:key" entries
     * for keys a user file did not define.
     */
    private final Map<String, Map<String, String>> packs; private final Set<String> missing;

    private Messages(Map<String, Map<String, String>> packs, Set<String> missing) {
        this.packs = Map.copyOf(packs); this.missing = Set.copyOf(missing);
    }
    public Set<String> missing() { return missing; }

    /**
     * Keys for which this returns true are added from the bundled defaults when absent (see
     * upgradeDefaults); prefix matching means "log-join" or "ticket-closed" qualify without being
     * listed.
     */
    public static boolean releaseKey(String key) {
        if (key.startsWith("chat-compatibility-") || Set.of("account-date", "account-roles", "copy-code-hint", "confirm-click-hint", "invite-click-hint", "help-admin-topics", "help-bot-language", "invite-auto-unavailable").contains(key)) return true;
        if (List.of("language-name-", "status-card-", "log-", "cheatcheck-", "player-report-", "require-link-", "moderation-", "error-", "chat-personal-", "chat-already-", "chat-enabled", "chat-disabled", "setting-unchanged", "help-prefix", "help-bot-guild", "help-topic-", "setup-", "startup-", "help-page", "help-card-", "giveaway-", "players-", "addresses-", "address-", "links-", "notice-", "help-chat-", "help-announce", "help-giveaway-", "ticket-", "whois-", "alert-", "chat-attachment-").stream().anyMatch(key::startsWith)) return true;
        return Set.of("slash-players", "slash-ip", "slash-links", "help-community", "server-started",
            "information-channel-only", "link-welcome", "community-notice", "report-saved", "validation-result", "setup-guide", "reward-preview", "help-maintenance", "help-restart-notice", "help-support-report", "help-config-validate", "help-translations-validate", "help-setup", "help-rewards-preview",
            "chat-first-join", "chat-advancement", "slash-whois").contains(key);
    }

    /**
     * Each language is checked in LANGUAGES order, and the first failure stops with an
     * IllegalArgumentException naming the file; both HelpView card variants must build first.
     */
    public void validatePanel(String serverName) {
        for (String lang : LANGUAGES) {
            try {
                HelpView.card(this, lang, true); HelpView.card(this, lang, false);
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Invalid message: discord/messages_" + lang + ".yml:help-card");
            }
            // Title, players and version texts must be non-blank and at most 256 characters; the
            // help message budget is the longer of help and commands-help plus 2 plus help-server,
            // for example 900 + 2 + 1000 = 1902, which fits under 2000.
            String serverTitle = render(true, lang, "server-info-title", Map.of("server_name", serverName)); if (serverTitle.isBlank() || serverTitle.length() > 256 || get(true, lang, "server-info-players").isBlank() || get(true, lang, "server-info-players").length() > 256 || get(true, lang, "server-info-version").isBlank() || get(true, lang, "server-info-version").length() > 256 || Math.max(get(true, lang, "help").length(), get(true, lang, "commands-help").length()) + 2 + get(true, lang, "help-server").length() > 2000) throw new IllegalArgumentException("Invalid server/help text: discord/messages_" + lang + ".yml");
            // Worst-case inputs: after safeDiscord escapes each "*", the 200-character prize
            // becomes 400 characters and the winners list of 20 × 32 stars plus 19 separators
            // becomes 1280 + 38 = 1318 characters.
            Map<String, String> giveawayBounds = Map.of("prize", "*".repeat(200), "winners", String.join(", ", java.util.Collections.nCopies(20, "*".repeat(32))), "ends", "x".repeat(48));
            for (String key : List.of("giveaway-open", "giveaway-drawn", "giveaway-cancelled")) if (render(true, lang, key, giveawayBounds).length() > 4096) throw new IllegalArgumentException("Invalid message: discord/messages_" + lang + ".yml:" + key);
            String title = render(true, lang, "panel-title", Map.of("server_name", serverName));
            String body = get(true, lang, "panel-description");
            String privacy = get(true, lang, "panel-privacy");
            // Six characters are reserved on top of title, description and privacy, so these three
            // together may use at most 3994 characters.
            if (title.isBlank() || body.isBlank() || privacy.isBlank() || title.length() > 256 || 6 + title.length() + body.length() + privacy.length() > 4000)
                throw new IllegalArgumentException("Invalid panel text: discord/messages_" + lang + ".yml");
        }
    }

    /**
     * A fixed global language always wins. Under "auto", an unset or "auto" preference falls back
     * to the locale: "de_DE" gives de, "pt-BR" gives en because pt is not listed, and "deu" gives
     * en. Any other preference is returned as it is.
     */
    public static String language(String global, String preference, String locale) {
        if (!global.equals("auto")) return global;
        if (preference == null || preference.equals("auto")) {
            if (locale != null && locale.length() >= 2 && (locale.length() == 2 || locale.charAt(2) == '_' || locale.charAt(2) == '-')) {
                String code = locale.substring(0, 2).toLowerCase(java.util.Locale.ROOT); if (LANGUAGES.contains(code)) return code;
            }
            return "en";
        }
        return preference;
    }
    /**
     * A key missing from the pack renders as the key itself.
     */
    public String get(boolean discord, String lang, String key) { return packs.get((discord ? "discord/" : "") + lang).getOrDefault(key, key); }
    public String render(boolean discord, String lang, String key, Map<String, String> values) {
        String template = get(discord, lang, key);
        // Colour codes are converted before substitution, so an "&" typed inside a value is never
        // turned into a code here.
        if (!discord) template = LEGACY.matcher(template).replaceAll("§$1");
        java.util.regex.Matcher m = SLOT.matcher(template); StringBuffer out = new StringBuffer();
        while (m.find()) {
            // An unknown slot keeps its literal text, but that text is still escaped, so on
            // Discord "{server_name}" comes out as "{server\_name}".
            String v = values.getOrDefault(m.group(1), m.group());
            v = discord ? safeDiscord(v) : dev.solvatia.util.Colors.escapeTags(safeMinecraft(v));
            // quoteReplacement stops "$" and "\" inside values from being read as group references
            // by appendReplacement.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(v));
        } m.appendTail(out);
        // In-game output goes through Colors.tags once, after every value was passed through
        // Colors.escapeTags.
        return discord ? out.toString() : dev.solvatia.util.Colors.tags(out.toString());
    }
    /**
     * Strips "§" and turns control characters into spaces, so "a§cb\n" becomes "acb ".
     */
    public static String safeMinecraft(String s) { return CONTROL.matcher(s.replace("§", "")).replaceAll(" "); }
    /**
     * Backslashes are doubled first, so the escape backslashes added afterwards are not doubled;
     * "@" gets a zero-width space to break mentions, and "`" and "<" are swapped for look-alike
     * characters; for example "a_b" becomes "a\_b".
     */
    public static String safeDiscord(String s) { return CONTROL.matcher(s.replace("\\", "\\\\").replace("@", "@\u200b").replace("`", "ˋ").replace("*", "\\*").replace("_", "\\_").replace("~", "\\~").replace("|", "\\|").replace("[", "\\[").replace("]", "\\]").replace("<", "‹")).replaceAll(" "); }
    /**
     * Returns a set, so repeated slots collapse and comparisons ignore order and count.
     */
    public static Set<String> placeholders(String s) { Set<String> set = new HashSet<>(); java.util.regex.Matcher m = SLOT.matcher(s); while (m.find()) set.add(m.group(1)); return set; }

    /**
     * A value is accepted when its placeholder set matches the bundled English one, or when one of
     * the listed key-specific exceptions applies.
     */
    private static boolean compatible(String surface, String lang, String key, String value, String bundled) throws IOException {
        if (placeholders(value).equals(placeholders(bundled))) return true;
        // On Discord, "account" may use any subset of name, discord and date that still includes
        // name.
        if (!surface.isEmpty() && key.equals("account") && placeholders(value).contains("name") && Set.of("name", "discord", "date").containsAll(placeholders(value))) return true;
        if (key.equals("already-linked") && placeholders(value).isEmpty()) return true;
        if (!Set.of("linked", "account", "confirm").contains(key)) return false;
        // For linked, account and confirm, a placeholder set matching the release-101 legacy text
        // is also accepted; if that legacy file is absent, the value is rejected.
        Map<String, Object> legacy = bundled("legacy/release-101/" + surface + "messages_" + lang + ".yml"); if (legacy == null) return false;
        Object old = legacy.get(key); return old instanceof String text && placeholders(value).equals(placeholders(text));
    }

    public static Messages load(Path folder) throws IOException {
        Map<String, Map<String, String>> packs = new HashMap<>(); Set<String> missing = new HashSet<>();
        for (String surface : List.of("", "discord/")) for (String lang : LANGUAGES) {
            String file = surface + "messages_" + lang + ".yml";
            // The bundled English file defines the key set and fallback values for every language,
            // so all languages are checked against English keys.
            Map<String, Object> bundled = bundled(surface + "messages_en.yml"); if (bundled == null) throw new IOException("Missing messages");
            // Copied into a mutable map because upgradeDefaults changes it in place before
            // validation.
            Map<String, Object> custom = new HashMap<>(Configuration.read(folder.resolve(file))); Map<String, String> result = new HashMap<>();
            upgradeDefaults(surface, lang, custom);
            for (Map.Entry<String, Object> entry : bundled.entrySet()) {
                // A key is recorded as missing before the fallback is applied, so keys filled from
                // defaults still appear in missing().
                if (!custom.containsKey(entry.getKey())) missing.add(file + ":" + entry.getKey());
                Object v = custom.getOrDefault(entry.getKey(), entry.getValue()); int max = 4000;
                // Discord keys get per-key length limits; in-game keys all keep 4000.
                if (!surface.isEmpty()) max = switch (entry.getKey()) { case "panel-title", "giveaway-title", "players-title", "addresses-title", "links-title", "address-java", "address-bedrock", "players-more" -> 256; case "modal-title", "code-label" -> 45; case "link", "account-button", "unlink", "confirm-button", "cancel-button" -> 80; case "footer" -> 100;
                    // Other Discord keys: "slash-" keys get 100, the three giveaway button labels
                    // get 80, and everything else gets 3500.
                    case "help", "status", "private-prompt", "commands-prompt", "commands-help", "panel-disabled", "panel-missing", "console-prefix", "console-rejected", "console-result" -> 1600; default -> { String key = entry.getKey(); yield key.startsWith("slash-") ? 100 : Set.of("giveaway-enter", "giveaway-leave", "giveaway-leave-cancel").contains(key) ? 80 : 3500; } };
                // A non-string value, an over-long value, a blank giveaway button label or a
                // placeholder mismatch fails the whole load; user keys missing from the bundled
                // English file are dropped.
                if (!(v instanceof String s) || s.length() > max || (!surface.isEmpty() && Set.of("giveaway-enter", "giveaway-leave", "giveaway-leave-cancel").contains(entry.getKey()) && s.isBlank()) || !compatible(surface, lang, entry.getKey(), s, (String) entry.getValue())) throw new IOException("Invalid message: " + file + ":" + entry.getKey());
                result.put(entry.getKey(), s);
            }
            packs.put(surface + lang, Map.copyOf(result));
        }
        return new Messages(packs, missing);
    }

    /**
     * Changes custom in place. Later steps compare against values already rewritten by earlier
     * ones, so the order of the steps matters.
     */
    private static void upgradeDefaults(String surface, String lang, Map<String, Object> custom) throws IOException {
        Map<String, Object> current = bundled(surface + "messages_" + lang + ".yml");
        if (current == null) throw new IOException("Missing server messages");
        // These keys are filled from the same language's bundled file only when the user file
        // lacks them.
        for (String key : surface.isEmpty() ? List.of("panel-disabled", "help-panel-enable", "help-panel-disable") : List.of("server-info-title", "server-info-players", "server-info-version", "slash-server", "help-server", "panel-disabled", "commands-prompt", "commands-help")) custom.putIfAbsent(key, current.get(key));
        boolean tr = lang.equals("tr");
        // Earlier shipped texts; unchanged copies are replaced by the current defaults.
        Map<String, String> legacy = new HashMap<>();
        // Rewrites the status line only when it still equals one of the two listed older versions.
        if (!surface.isEmpty() && Set.of("SolvaTia v{version}: {state}", "SolvaTia v{version} • {state}").contains(custom.getOrDefault("status", "")))
            custom.put("status", tr ? "SolvaTia {version} • {state}" : "SolvaTia {version}: {state}");
        if (surface.isEmpty()) {
            if (tr) legacy.put("bot-setup-incomplete", "&eBotu açmadan önce bot.yml içinde token ve guild-id ayarlayın, sonra /solvatia yönetim yenile çalıştırın.");
            legacy.put("link-code", tr ? "&7Eşleme kodunuz: &e{code} &7({minutes} dakika sonra geçersiz olur)." : "&7Your linking code: &e{code} &7(expires in {minutes} minutes).");
            legacy.put("account", tr ? "&7Minecraft: &f{name} &7| Discord: &f{discord} &7| Eşleme (UTC): &f{date}" : "&7Minecraft: &f{name} &7| Discord: &f{discord} &7| Linked (UTC): &f{date}");
            legacy.put("linked", tr ? "&aMinecraft ve Discord hesaplarınız eşlendi!" : "&aYour Minecraft and Discord accounts are now linked!");
        } else {
            legacy.put("account", tr ? "Minecraft: {name}\nDiscord: {discord}\nEşleme: {date}" : "Minecraft: {name}\nDiscord: {discord}\nLinked: {date}");
            legacy.put("linked", tr ? "Hesaplarınız eşlendi." : "Your accounts are now linked.");
            legacy.put("panel-description", tr ? "Minecraft ve Discord hesaplarınızı bağlayın.\nOyunda /discord eşle yazın, ardından Hesap Eşle butonuna basıp kodunuzu girin. Hesap bilgilerinizi yalnızca siz görürsünüz." : "Connect your Minecraft and Discord accounts.\nRun /discord link in-game, then select Link Account and enter your code. Only you can see your account details.");
        }
        Map<String, Object> defaults = bundled(surface + "messages_" + lang + ".yml");
        if (defaults == null) throw new IOException("Missing messages");
        if (!surface.isEmpty() && java.util.Objects.equals(custom.get("chat-to-minecraft"), "&9[Discord] &7{role}&f{name} &8>> &7{message}")) custom.put("chat-to-minecraft", defaults.get("chat-to-minecraft"));
        // For each legacy release, a user value still identical to that release's text is replaced
        // by the current default for that key.
        for (String release : List.of("simplify-101", "release-101")) {
            Map<String, Object> shipped = bundled("legacy/" + release + "/" + surface + "messages_" + lang + ".yml"); if (shipped != null) shipped.forEach((key, value) -> { if (defaults.containsKey(key) && java.util.Objects.equals(value, custom.get(key))) custom.put(key, defaults.get(key)); });
        }
        // Adds keys in these families, and any releaseKey key, when absent, without touching
        // values the user set.
        defaults.forEach((key, value) -> { if (key.startsWith("state-") || key.startsWith("language-name-") || key.equals("update-available") || key.startsWith("chat-") || key.equals("server-stopping") || releaseKey(key)) custom.putIfAbsent(key, value); });
        if (tr) {
            Map<String, Object> shipped = bundled("legacy/" + surface + "messages_tr.yml"); if (shipped == null) throw new IOException("Missing legacy messages");
            // Computed before the replacements below; only when the user file has every legacy
            // Turkish key is each missing default then added.
            boolean complete = custom.keySet().containsAll(shipped.keySet());
            shipped.forEach((key, value) -> { if (java.util.Objects.equals(value, custom.get(key))) custom.put(key, defaults.get(key)); });
            if (complete) defaults.forEach(custom::putIfAbsent);
        }
        String numbered = tr ? "Minecraft ve Discord hesaplarınızı üç adımda bağlayın.\n\n1. Oyunda **/discord eşle** yazın.\n2. Aşağıdaki **Hesap Eşle** butonuna basın.\n3. Özel kodunuzu açılan forma girin." : "Connect your Minecraft and Discord accounts in three steps.\n\n1. Run **/discord link** in Minecraft.\n2. Select **Link Account** below.\n3. Enter your private code in the form.";
        String compact = tr ? "Minecraft hesabınızı Discord hesabınızla eşleştirmek için oyunda `/discord eşle` komutuyla kodunuzu alın ve aşağıdaki **Hesap Eşle** butonundan kodunuzu girin.\n**Hesap Eşle:** Oyun içindeki kodla hesaplarınızı bağlar.\n**Hesabım:** Eşlenen Minecraft ve Discord hesaplarınızı gösterir.\n**Eşlemeyi Kaldır:** Onayınızla mevcut bağlantıyı kaldırır." : "To connect your Minecraft and Discord accounts, get your code in-game with `/discord link`, then select **Link Account** below and enter your code.\n**Link Account:** Connects your accounts using your in-game code.\n**My Account:** Shows your linked Minecraft and Discord accounts.\n**Unlink:** Removes your existing link after confirmation.";
        // Both flags are computed before the legacy replacements below, because after them custom
        // no longer equals the old texts.
        boolean oldPanel = !surface.isEmpty() && (java.util.Objects.equals(custom.get("panel-description"), legacy.get("panel-description")) || java.util.Objects.equals(custom.get("panel-description"), numbered) || java.util.Objects.equals(custom.get("panel-description"), compact));
        boolean oldAccount = java.util.Objects.equals(custom.get("account"), legacy.get("account")) || java.util.Objects.equals(custom.get("linked"), legacy.get("linked"));
        legacy.forEach((key, value) -> { if (value.equals(custom.get(key))) custom.put(key, defaults.get(key)); });
        // Handles an older Turkish link-code text that had no {minutes} slot.
        if (tr && surface.isEmpty() && java.util.Objects.equals(custom.get("link-code"), "&7Eşleme kodunuz: &e{code}")) custom.put("link-code", defaults.get("link-code"));
        if (oldPanel) custom.put("panel-description", defaults.get("panel-description"));
        // panel-privacy is added only when the description was migrated, and a user's own privacy
        // text is kept.
        if (!surface.isEmpty() && oldPanel) custom.putIfAbsent("panel-privacy", defaults.get("panel-privacy"));
        // discord-account is added, if absent, only when the account or linked text still matched
        // the old in-game text.
        if (surface.isEmpty() && oldAccount) custom.putIfAbsent("discord-account", defaults.get("discord-account"));
    }
}
