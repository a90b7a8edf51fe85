/*
 * Tests Configuration, which writes its default files on load and holds the active settings as an
 * immutable Snapshot. change() writes one key to one file and swaps in new settings only after a
 * validator accepts them. preview() reads the files again without applying them, and apply() makes
 * a preview active. The second test checks that a broken file is named in the error, that no
 * secret from it leaks, and that the active settings stay as they were.
 */
package dev.solvatia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {
  @TempDir Path folder;

  @Test
  void changeIsWrittenAndAppliedOnlyWhenTheValidatorAccepts() throws Exception {
    Configuration configuration = new Configuration(folder);
    configuration.load();
    // load() creates the default files, including the message file for each language.
    assertTrue(Files.exists(folder.resolve("bot.yml")) && Files.exists(folder.resolve("discord/messages_ru.yml")));
    Configuration.Snapshot before = configuration.active();
    String file = Files.readString(folder.resolve("config.yml"));

    // When the validator throws, the exception reaches the caller, the file keeps its old bytes
    // and the very same Snapshot stays active.
    assertThrows(IllegalStateException.class, () -> configuration.change("config.yml", "prefix", "&aNew",
        next -> { throw new IllegalStateException("rejected"); }));
    assertEquals(file, Files.readString(folder.resolve("config.yml")));
    assertSame(before, configuration.active());

    // The validator is passed the settings that would result, before they are applied.
    configuration.change("config.yml", "prefix", "&aNew", next -> assertEquals("&aNew", next.prefix()));
    assertEquals("&aNew", configuration.active().settings().prefix());
    Map<String, Object> written = Configuration.read(folder.resolve("config.yml"));
    assertEquals("&aNew", written.get("prefix"));
    // Other keys survive the write: the link-code expiry still reads as 300 through the
    // dotted-path getter.
    assertEquals(300, Settings.get(written, "linking.code-expiry-seconds", null));

    // A nested path keeps its siblings; ids stay strings after the round trip.
    configuration.change("bot.yml", "console.commands.allowed-role-ids", List.of("123456789012345678"), next -> {});
    // A list of role ids is enough for commandsEnabled to report true.
    assertEquals(Set.of("123456789012345678"), configuration.active().settings().roles());
    assertTrue(configuration.active().settings().commandsEnabled());
    // Reading again from disk and applying gives the same roles, so the ids were written as
    // strings, not numbers.
    configuration.apply(configuration.preview());
    assertEquals(Set.of("123456789012345678"), configuration.active().settings().roles());

    // The bot's invite is saved once, for the configured guild only.
    assertThrows(IllegalStateException.class,
        () -> configuration.inviteIfMissing("123456789012345678", "https://discord.gg/other", next -> {}));
    // The first invite saved for an empty guild id sticks; the second call leaves it alone.
    configuration.inviteIfMissing("", "https://discord.gg/first", next -> {});
    configuration.inviteIfMissing("", "https://discord.gg/second", next -> {});
    assertEquals("https://discord.gg/first", configuration.active().settings().invite());
  }

  @Test
  void reloadOfABrokenFileNamesItAndKeepsTheActiveSettings() throws Exception {
    Configuration configuration = new Configuration(folder);
    configuration.load();
    Configuration.Snapshot active = configuration.active();
    Path bot = folder.resolve("bot.yml");

    // An id written as a number instead of a string; the message names the file.
    Files.writeString(bot, "guild-id: 123456789012345678\n");
    assertEquals("Invalid setting: bot.yml: guild-id",
        assertThrows(IllegalArgumentException.class, configuration::preview).getMessage());
    // Parser messages quote the broken line; the token there must not reach the log.
    Files.writeString(bot, "token: \"secret-token\"\nguild-id: [\n");
    // Parser errors surface as IOException, with the file and line but not the token text.
    String broken = assertThrows(IOException.class, configuration::preview).getMessage();
    assertTrue(broken.contains("bot.yml") && broken.contains("line"), broken);
    assertFalse(broken.contains("secret"), broken);
    assertSame(active, configuration.active());

    // An empty bot.yml is valid, and config.yml alone sets the language and the server name.
    Files.writeString(bot, "");
    Files.writeString(folder.resolve("config.yml"), "lang: de\nserver-name: Test\n");
    configuration.apply(configuration.preview());
    assertEquals("de", configuration.active().settings().language());
    assertEquals("Test", configuration.active().settings().serverName());
  }
}
