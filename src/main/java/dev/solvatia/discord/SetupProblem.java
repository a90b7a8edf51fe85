package dev.solvatia.discord;

import java.util.Locale;

/** A Discord setup fault an operator can fix; shown as its "setup-*" message instead of an error event. */
public final class SetupProblem extends Exception {
    public enum Code { CHANNEL_MISSING, BOT_UNAVAILABLE, CHANNEL_INVISIBLE, CHANNEL_PERMISSIONS, RESTART_REQUIRED }

    public SetupProblem(Code code) { super("setup-" + code.name().toLowerCase(Locale.ROOT).replace('_', '-')); }

    /** CHANNEL_MISSING gives "setup-channel-missing". */
    public String key() { return getMessage(); }
}
