/*
 * Static helpers that turn player and Discord text into the form each side expects. plain() is the
 * base cleaner: it strips legacy color codes and control characters, collapses whitespace and caps
 * the length. The Discord-bound builders then escape markdown, and substitute() fills {slot}
 * templates. The Minecraft-bound builders return BungeeCord TextComponents: template literals are
 * colored through Colors.color while slot values stay literal, and attachments() adds click links
 * only for https URLs on the two Discord media hosts.
 */
package dev.solvatia.chat;

import dev.solvatia.language.Messages;
import dev.solvatia.util.Colors;

import java.awt.Color;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.utils.MarkdownSanitizer;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

public final class ChatText {
    /**
     * Slot names are lowercase letters and underscores only, so "{Name}" is left in place as text.
     */
    private static final Pattern SLOT = Pattern.compile("\\{([a-z_]+)}");
    /**
     * The &x&r&r&g&g&b&b form must be removed before CODE runs; CODE would strip only the six
     * digit codes and leave the x behind.
     */
    private static final Pattern HEX_X = Pattern.compile("(?i)[&§]x(?:[&§][0-9a-f]){6}");
    private static final Pattern HEX = Pattern.compile("(?i)[&§]#[0-9a-f]{6}");
    /**
     * Single legacy codes: colors 0-9 and a-f plus formats k-o and r.
     */
    private static final Pattern CODE = Pattern.compile("(?i)[&§][0-9a-fk-or]");
    /**
     * Control, format and line or paragraph separator characters; each becomes a space before
     * whitespace is collapsed.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}]");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Characters escaped with a backslash by markdown().
     */
    private static final Pattern MARKDOWN = Pattern.compile("([#>+!()\\-])");
    private static final Pattern NEWLINES = Pattern.compile("[\\r\\n]");
    private static final Pattern DISCORD_WORD = Pattern.compile("(?i)discord");
    private static final Pattern CLYDE = Pattern.compile("(?i)clyde");
    public static final int MAX_ATTACHMENTS = 5;

    public record Attachment(String kind, String name, String url) {}

    private static final Set<String> MEDIA_HOSTS = Set.of(
            "cdn.discordapp.com", "media.discordapp.net");

    /**
     * Null gives "", as does a limit of zero or less. Over-limit text is cut to limit-1 code
     * points and ends in "…". Example with limit 10 and "hello brave new world": the cut is "hello
     * bra", its last space at 5 is at least max(1, 9/3)=3, so the result is "hello…".
     */
    public static String plain(String text, int limit) {
        if (text == null) return "";
        // Order matters: hex forms, then single codes, then controls. Any § left over is turned
        // into a space so no broken code survives.
        String value = SPACE.matcher(CONTROL.matcher(CODE.matcher(HEX.matcher(HEX_X.matcher(text)
                .replaceAll("")).replaceAll("")).replaceAll("")).replaceAll(" ").replace('§', ' '))
                .replaceAll(" ").trim();
        if (limit <= 0) return "";
        if (value.codePointCount(0, value.length()) > limit) {
            var cut = value.substring(0, value.offsetByCodePoints(0, limit - 1));
            var space = cut.lastIndexOf(' ');
            // The cut moves back to a word break only when that space lies past the first third;
            // otherwise the hard cut is kept.
            if (space >= Math.max(1, cut.length() / 3)) cut = cut.substring(0, space);
            value = cut.stripTrailing() + "…";
        }
        return value;
    }

    /**
     * The rank slot is bold with a trailing space, or empty when the rank cleans to nothing; the
     * message is capped at 800 code points.
     */
    public static String discord(String template, String rank, String name, String message) {
        var prefix = plain(rank, 64);
        var values = Map.of(
                "rank", prefix.isEmpty() ? "" : "**" + markdown(prefix) + "** ",
                "name", markdown(plain(name, 64)),
                "message", markdown(plain(message, 800)));
        return substitute(template, values);
    }

    /**
     * Applies Messages.safeDiscord first, then prefixes each MARKDOWN character with one
     * backslash, so "a-b" becomes "a\-b".
     */
    private static String markdown(String value) {
        return MARKDOWN.matcher(Messages.safeDiscord(value)).replaceAll("\\\\$1");
    }

    public static String event(String template, String name, String death) {
        return substitute(template, Map.of("name", markdown(plain(name, 64)), "death", markdown(plain(death, 1200))));
    }

    public static String advancement(String template, String name, String title) {
        return substitute(template, Map.of("name", markdown(plain(name, 64)), "advancement", markdown(plain(title, 128))));
    }

    /**
     * The prefix is capped at 32 and the whole name at 80 code points. "discord" becomes "Dc" and
     * "clyde" becomes "Cly" in any case.
     */
    public static String webhookName(String rank, String name) {
        var prefix = plain(rank, 32);
        var value = plain((prefix.isEmpty() ? "" : prefix + " ") + name, 80);
        return CLYDE.matcher(DISCORD_WORD.matcher(value).replaceAll("Dc")).replaceAll("Cly");
    }

    public static String webhookBody(String message) {
        return markdown(plain(message, 800));
    }

    /**
     * URLEncoder encodes spaces as "+", which is then rewritten to %20.
     */
    public static String avatar(String template, UUID id, String name) {
        return template.replace("{uuid}", id.toString())
                .replace("{name}", URLEncoder.encode(plain(name, 64), StandardCharsets.UTF_8)
                        .replace("+", "%20"));
    }

    /**
     * Unknown slots become empty text; quoteReplacement keeps any $ or \ in values literal.
     */
    public static String substitute(String template, Map<String, String> values) {
        var m = SLOT.matcher(template);
        var out = new StringBuffer();
        while (m.find()) m.appendReplacement(out,
                Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Without an author the cleaned body is returned alone; with one the line reads "↪ name —
     * body", capped at 800 code points.
     */
    public static String reply(String author, String message) {
        var name = identity(author);
        return name.isEmpty() ? body(message) : plain("↪ " + name + " — " + body(message), 800);
    }

    private static String body(String value) {
        // Cleans, runs JDA's MarkdownSanitizer, then cleans again to recap the sanitizer's output.
        return plain(MarkdownSanitizer.sanitize(plain(value, 800)), 800);
    }

    private static String identity(String value) {
        return plain(value, 64).replace("**", "");
    }

    /**
     * Case-insensitive whole-word test in which letters, digits and underscores count as word
     * characters. "Steve" matches "hi steve!" but not "steve_2"; the name is quoted, so regex
     * characters in it are literal.
     */
    public static boolean names(String message, String name) {
        return name != null && !name.isBlank() && Pattern
                .compile("(?i)(?<![a-z0-9_])" + Pattern.quote(name) + "(?![a-z0-9_])")
                .matcher(message).find();
    }

    public static TextComponent minecraft(String template, String role, int color, String name, String message) {
        return minecraft(template, role, color, name, message, "");
    }

    /**
     * Literal template text is parsed as legacy color text, and each slot value is added as plain
     * text. The role slot takes readableColor(color); other slots inherit the color of the last
     * literal part. Bold is turned off on every part.
     */
    public static TextComponent minecraft(String template, String role, int color, String name, String message,
                                          String replyAuthor) {
        Map<String, String> values = Map.of("role", identity(role), "name", identity(name),
                "message", reply(replyAuthor, message));
        var result = new TextComponent();
        // Template newlines become spaces before the slots are found; no slot can hold one.
        template = NEWLINES.matcher(template).replaceAll(" ");
        var slots = SLOT.matcher(template);
        int end = 0;
        var current = ChatColor.WHITE;
        while (slots.find()) {
            var literal = template.substring(end, slots.start());
            var parts = TextComponent.fromLegacyText(Colors.color(literal));
            for (var part : parts) {
                part.setBold(false);
                result.addExtra(part);
                // current carries forward, so a slot with no literal before it keeps the previous
                // color, WHITE at the start.
                current = part.getColor();
            }
            var value = values.getOrDefault(slots.group(1), "");
            // The trailing space separates a non-empty role from what follows; an empty role adds
            // nothing.
            if (slots.group(1).equals("role") && !value.isEmpty()) value += " ";
            var part = new TextComponent(value);
            part.setBold(false);
            part.setColor(slots.group(1).equals("role") ? readableColor(color) : current);
            result.addExtra(part);
            end = slots.end();
        }
        // Text after the last slot, or the whole template when it has no slots.
        for (var part : TextComponent.fromLegacyText(Colors.color(template.substring(end)))) {
            part.setBold(false);
            result.addExtra(part);
        }
        return result;
    }

    /**
     * Zero means no color and maps to gray. Otherwise the top byte is masked off, so 0xFF3366CC
     * gives #3366CC.
     */
    public static ChatColor readableColor(int rgb) {
        return rgb == 0 ? ChatColor.GRAY
                : ChatColor.of(new Color(rgb & 0xFFFFFF));
    }

    public static boolean discordMedia(String url) {
        // Rejects null, URLs over 2048 characters and any space or control character at or below
        // 0x20 before parsing.
        if (url == null || url.length() > 2048 || url.chars().anyMatch(c -> c <= 0x20)) return false;
        try {
            var uri = new URI(url);
            // Requires https, a host from MEDIA_HOSTS in any case, no user info and no explicit
            // port.
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && MEDIA_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT))
                    && uri.getRawUserInfo() == null && uri.getPort() == -1;
        } catch (URISyntaxException invalid) {
            return false;
        }
    }

    public static TextComponent attachments(
            TextComponent line, List<Attachment> items,
            Function<String, String> labels, String hover) {
        // Counts links added; invalid URLs are skipped without counting, so up to MAX_ATTACHMENTS
        // valid items appear even if earlier ones were rejected.
        int shown = 0;
        for (var item : items) {
            if (shown >= MAX_ATTACHMENTS || !discordMedia(item.url())) continue;
            var link = new TextComponent();
            for (var part : TextComponent.fromLegacyText(
                    Colors.color(NEWLINES.matcher(labels.apply(item.kind())).replaceAll(" "))))
                link.addExtra(part);
            link.setClickEvent(new ClickEvent(
                    ClickEvent.Action.OPEN_URL, item.url()));
            link.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT, new Text(
                    substitute(Colors.color(hover), Map.of("name", plain(item.name(), 64))))));
            // Each link is preceded by a space and appended to the caller's line, which is
            // returned.
            line.addExtra(new TextComponent(" "));
            line.addExtra(link);
            shown++;
        }
        return line;
    }
}
