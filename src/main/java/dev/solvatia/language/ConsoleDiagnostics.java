package dev.solvatia.language;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Configuration;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Console texts for errors and startup problems. They come from the bundled Minecraft message
 * files, so they work before any configuration is active or when the data folder is broken.
 */
public final class ConsoleDiagnostics {
    private static final Pattern SLOT = Pattern.compile("\\{([a-z_]+)}");
    private static final Pattern CODES = Pattern.compile("(?i)[&§](#[0-9a-f]{6}|[0-9a-fk-orx])|<#[0-9a-fA-F]{6}>");
    /** The shape of a Discord bot token, redacted even when it is not the configured one. */
    public static final Pattern TOKEN = Pattern.compile("[\\w-]{23,28}\\.[\\w-]{6,7}\\.[\\w-]{27,}");
    private static final Pattern CONTROL = Pattern.compile("\\p{Cntrl}");
    /** Parsed bundled files by language; an absent or unreadable file is an empty map. */
    private static final Map<String, Map<String, Object>> BUNDLED = new ConcurrentHashMap<>();

    private ConsoleDiagnostics() {
    }

    /** The text of key in the diagnostic language, then English, then the key itself. */
    public static String text(SolvaTia plugin, String key, Map<String, String> values) {
        Object template = bundled(plugin.diagnosticLanguage()).get(key);
        if (!(template instanceof String)) template = bundled("en").get(key);
        String plain = template instanceof String s ? CODES.matcher(s).replaceAll("") : key;
        Matcher m = SLOT.matcher(plain);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
        m.appendTail(out);
        return out.toString();
    }

    private static Map<String, Object> bundled(String lang) {
        return BUNDLED.computeIfAbsent(lang, l -> {
            try (InputStream in = ConsoleDiagnostics.class.getClassLoader().getResourceAsStream("messages_" + l + ".yml")) {
                return in == null ? Map.of() : Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException unreadable) {
                return Map.of();
            }
        });
    }

    /** The lang of the data folder's config.yml when it names a language, otherwise "en". */
    public static String detectLanguage(Path dataFolder) {
        try {
            Object lang = Configuration.read(dataFolder.resolve("config.yml")).get("lang");
            return lang instanceof String s && Messages.LANGUAGES.contains(s) ? s : "en";
        } catch (IOException | RuntimeException unreadable) {
            return "en";
        }
    }

    /**
     * The exception class, plus its message for the types whose messages this plugin and its
     * libraries fill with paths and codes. Tokens are redacted from the message.
     */
    public static String reason(SolvaTia plugin, Throwable failure) {
        String name = failure.getClass().getSimpleName().isEmpty() ? failure.getClass().getName() : failure.getClass().getSimpleName();
        String message = failure.getMessage();
        if (message == null || !(failure instanceof IllegalArgumentException || failure instanceof IllegalStateException
                || failure instanceof IOException || failure instanceof SQLException || failure instanceof ErrorResponseException))
            return name;
        var configuration = plugin.configuration();
        String token = configuration == null || configuration.active() == null ? "" : configuration.active().settings().token();
        String env = System.getenv(Configuration.TOKEN_ENV);
        if (!token.isBlank()) message = message.replace(token, "[redacted]");
        if (env != null && !env.isBlank()) message = message.replace(env, "[redacted]");
        message = CONTROL.matcher(TOKEN.matcher(message).replaceAll("[redacted]")).replaceAll(" ");
        return name + ": " + (message.length() > 300 ? message.substring(0, 300) + "..." : message);
    }
}
