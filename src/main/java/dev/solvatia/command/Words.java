package dev.solvatia.command;

import dev.solvatia.language.Messages;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Command words in every language (order of Messages.LANGUAGES: en, tr, de, es, ru). The same
 * table names the in-game sub-commands, the Discord slash and prefix commands and the slash
 * option "player". Any language's word is accepted everywhere.
 */
public final class Words {
    private static final Map<String, List<String>> WORDS = Map.ofEntries(
        // In game and on Discord.
        Map.entry("link", List.of("link", "eşle", "verknüpfen", "vincular", "привязать")),
        Map.entry("status", List.of("status", "durum", "status", "estado", "статус")),
        Map.entry("unlink", List.of("unlink", "kaldır", "trennen", "desvincular", "отвязать")),
        Map.entry("help", List.of("help", "yardım", "hilfe", "ayuda", "помощь")),
        // Discord only (slash commands and the whois option).
        Map.entry("account", List.of("account", "hesap", "konto", "cuenta", "аккаунт")),
        Map.entry("server", List.of("server", "sunucu", "server", "servidor", "сервер")),
        Map.entry("players", List.of("players", "oyuncular", "spielerliste", "jugadores", "игроки")),
        Map.entry("ip", List.of("ip", "ip", "ip", "ip", "ip")),
        Map.entry("links", List.of("links", "bağlantılar", "links", "enlaces", "ссылки")),
        Map.entry("whois", List.of("whois", "kimdir", "werist", "quienes", "ктоэто")),
        Map.entry("player", List.of("player", "oyuncu", "spieler", "jugador", "игрок")),
        // In game.
        Map.entry("invite", List.of("invite", "davet", "einladung", "invitar", "приглашение")),
        Map.entry("language", List.of("language", "dil", "sprache", "idioma", "язык")),
        Map.entry("confirm", List.of("confirm", "onayla", "bestätigen", "confirmar", "подтвердить")),
        Map.entry("cancel", List.of("cancel", "iptal", "abbrechen", "cancelar", "отмена")),
        Map.entry("admin", List.of("admin", "yönetim", "verwaltung", "administrar", "админ")),
        Map.entry("reload", List.of("reload", "yenile", "neuladen", "recargar", "перезагрузить")),
        Map.entry("doctor", List.of("doctor", "tanı", "diagnose", "diagnostico", "диагностика")),
        Map.entry("bot", List.of("bot", "bot", "bot", "bot", "бот")),
        Map.entry("restart", List.of("restart", "yenidenbaşlat", "neustart", "reiniciar", "перезапуск")),
        Map.entry("enable", List.of("enable", "aç", "aktivieren", "activar", "включить")),
        Map.entry("disable", List.of("disable", "kapat", "deaktivieren", "desactivar", "выключить")),
        Map.entry("guild", List.of("guild", "guild", "guild", "guild", "гильдия")),
        Map.entry("panel", List.of("panel", "panel", "panel", "panel", "панель")),
        Map.entry("send", List.of("send", "gönder", "senden", "enviar", "отправить")),
        Map.entry("refresh", List.of("refresh", "tazele", "aktualisieren", "actualizar", "обновить")),
        Map.entry("channel", List.of("channel", "kanal", "kanal", "canal", "канал")),
        Map.entry("role", List.of("role", "rol", "rolle", "rol", "роль")),
        Map.entry("list", List.of("list", "liste", "liste", "lista", "список")),
        Map.entry("add", List.of("add", "ekle", "hinzufügen", "añadir", "добавить")),
        Map.entry("remove", List.of("remove", "çıkar", "entfernen", "quitar", "удалить")),
        Map.entry("prefix", List.of("prefix", "önek", "präfix", "prefijo", "префикс")),
        Map.entry("chat", List.of("chat", "sohbet", "chat", "chat", "чат")),
        Map.entry("console", List.of("console", "konsol", "konsole", "consola", "консоль")),
        Map.entry("commands", List.of("commands", "komutlar", "befehle", "comandos", "команды")),
        Map.entry("administrator", List.of("administrator", "yönetici", "administrator", "administrador", "администратор")),
        Map.entry("on", List.of("on", "açık", "an", "si", "вкл")),
        Map.entry("off", List.of("off", "kapalı", "aus", "no", "выкл")),
        Map.entry("roles", List.of("roles", "roller", "rollen", "roles", "роли")),
        Map.entry("sync", List.of("sync", "eşitle", "synchronisieren", "sincronizar", "синхронизировать")),
        Map.entry("preview", List.of("preview", "önizle", "vorschau", "previsualizar", "предпросмотр")),
        Map.entry("cleanup", List.of("cleanup", "temizle", "aufräumen", "limpiar", "очистка")),
        Map.entry("giveaway", List.of("giveaway", "çekiliş", "gewinnspiel", "sorteo", "розыгрыш")),
        Map.entry("start", List.of("start", "başlat", "starten", "iniciar", "начать")),
        Map.entry("draw", List.of("draw", "çek", "ziehen", "sortear", "разыграть")));

    /** Folded word to key. A word may stand for only one key, whatever its language. */
    private static final Map<String, String> CANONICAL = new HashMap<>();

    static {
        WORDS.forEach((key, words) -> {
            for (String word : words) {
                String previous = CANONICAL.putIfAbsent(plain(word), key);
                if (previous != null && !previous.equals(key))
                    throw new IllegalStateException("Command word \"" + word + "\" used twice");
            }
        });
    }

    private Words() {}

    /** The word for key in lang; English for an unknown language, the key itself for an unknown key. */
    public static String display(String key, String lang) {
        List<String> words = WORDS.get(key);
        if (words == null) return key;
        int index = Messages.LANGUAGES.indexOf(lang);
        return words.get(Math.max(index, 0));
    }

    /** The key of a word in any language, or "" when the word is none of them. */
    public static String canonical(String word) {
        return word == null ? "" : CANONICAL.getOrDefault(plain(word), "");
    }

    /**
     * Lower case without accents, with Turkish ı/İ as i: "KAPAT", "Kapat" and "kapat" all give
     * "kapat", and "eşle" gives "esle".
     */
    public static String plain(String word) {
        String lower = word.replace('ı', 'i').replace('İ', 'i').toLowerCase(Locale.ROOT);
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
