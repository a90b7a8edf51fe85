// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit;

import java.util.regex.Pattern;

/** Only the colours the project uses. */
public enum ChatColor {
    RED('c');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() { return new String(new char[]{COLOR_CHAR, code}); }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }
}
