package dev.solvatia.console;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;

/**
 * Append-only audit log (logs/audit.log). One tab-separated line per write: time, actor,
 * action, target, detail. Control characters in values become spaces, so a value can never
 * start a line or a field of its own.
 */
public final class Audit {
    private final Path file;
    private final Clock clock;

    public Audit(Path logsFolder, Clock clock) {
        this.file = logsFolder.resolve("audit.log");
        this.clock = clock;
    }

    /** Throws when the line cannot be written, so the caller can refuse the audited action. */
    public synchronized void write(String actor, String action, String target, String detail) throws IOException {
        String line = clock.instant() + "\t" + clean(actor) + "\t" + clean(action) + "\t" + clean(target) + "\t"
            + clean(detail) + System.lineSeparator();
        Files.createDirectories(file.getParent());
        Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
            StandardOpenOption.WRITE, StandardOpenOption.SYNC);
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", " ");
    }
}
