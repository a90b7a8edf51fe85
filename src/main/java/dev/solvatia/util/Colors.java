package dev.solvatia.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns configured colour codes into Minecraft's section-sign codes. */
public final class Colors {
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern TAG = Pattern.compile("<#([0-9a-fA-F]{6})>");
    /**
     * Stands in for '<' inside escaped values until tags() has run, so a value can never form a
     * tag; tags() turns it back into '<'.
     */
    private static final char ESCAPED = '\uE000';

    private Colors() {
    }

    /** "&a" becomes "§a" and "&#rrggbb" becomes "§x§r§r§g§g§b§b". */
    public static String color(String text) {
        return LEGACY.matcher(hex(HEX, text)).replaceAll("§$1");
    }

    public static String escapeTags(String value) {
        return value.replace('<', ESCAPED);
    }

    /** "<#rrggbb>" becomes "§x§r§r§g§g§b§b"; escaped values come back unchanged. */
    public static String tags(String text) {
        return hex(TAG, text).replace(ESCAPED, '<');
    }

    private static String hex(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char c : m.group(1).toLowerCase(Locale.ROOT).toCharArray()) code.append('§').append(c);
            m.appendReplacement(out, code.toString());
        }
        m.appendTail(out);
        return out.toString();
    }
}
