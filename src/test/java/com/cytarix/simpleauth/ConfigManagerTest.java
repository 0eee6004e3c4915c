/*
 * Checks ConfigManager's static state by writing a JSON file into a config folder relative to the
 * working directory, calling init, and then reading the file back or querying the getters. The
 * setup first loads a file with no settings, which returns every static setting to its default,
 * and then deletes the folder, so each test sees a first start. Tests that write a file must do so
 * before calling init. Within one test, a later init reloads over the earlier state, which lets a
 * single test compare two file versions.
 */
package com.cytarix.simpleauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Surefire runs these in target/test-work, so the relative config path stays out of the
 * repository. Each test starts from an empty config folder and the built-in settings.
 */
class ConfigManagerTest {

    /**
     * Relative path, resolved against the working directory, so it names the same file that
     * ConfigManager.init reads and writes.
     */
    private static final Path DIR = Paths.get("config/simpleauth");
    private static final Path FILE = DIR.resolve("simpleauth_config.json");
    /**
     * The file name the tests expect for the pre-migration copy of the config.
     */
    private static final Path BACKUP = DIR.resolve("simpleauth_config.json.bak");

    @BeforeEach
    void startFromEmptyFolder() throws IOException {
        // A file with no settings loads every setting at its default, so a fresh file written
        // later holds the defaults again, whatever an earlier test loaded.
        write("{\"configVersion\": 5.0, \"messages\": {\"en\": {}}}");
        // Loading here resets the static fields; deleting the folder alone would leave the values
        // from the previous test in memory.
        ConfigManager.init();
        try (Stream<Path> paths = Files.walk(DIR.getParent())) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted. The Iterable cast lets a plain loop throw the checked
            // IOException from Files.delete, which a forEach lambda could not.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    private static void write(String json) throws IOException {
        Files.createDirectories(DIR);
        Files.writeString(FILE, json);
    }

    private static JsonObject readFile() throws IOException {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }

    @Test
    void firstStartWritesDefaultFileAndLoadsIt() throws IOException {
        ConfigManager.init();

        JsonObject config = readFile();
        assertEquals("en", config.get("language").getAsString());
        assertEquals(60, config.get("authCountdown").getAsInt());
        assertEquals(10, config.get("invulnerability").getAsInt());
        assertFalse(config.get("cancelInvulnerabilityOnWalk").getAsBoolean());
        assertFalse(config.get("kickOnWrongPassword").getAsBoolean());
        assertEquals(5.0, config.get("configVersion").getAsDouble());
        // The default file also carries a human-readable comment key next to the settings.
        assertEquals("Default mod language (en,es,fr,ru,ua,pl)", config.get("_comment_language").getAsString());
        assertEquals(Set.of("en", "es", "fr", "ru", "ua", "pl"), config.getAsJsonObject("messages").keySet());
        // A first start writes a new file, so there is nothing to back up.
        assertFalse(Files.exists(BACKUP));
        assertEquals("Login successful!", ConfigManager.getTranslation("login_successful"));
    }

    @Test
    void readsEditedSettingsAndKeepsDefaultsForAbsentKeys() throws IOException {
        // cancelInvulnerabilityOnWalk is left out on purpose; it must stay at its default of
        // false.
        write("{\"language\": \"fr\", \"authCountdown\": 30, \"invulnerability\": 5,"
                + " \"kickOnWrongPassword\": true, \"configVersion\": 5.0,"
                + " \"messages\": {\"en\": {\"a\": \"A\"}, \"fr\": {\"a\": \"Fa\"}}}");
        ConfigManager.init();

        assertEquals("fr", ConfigManager.getLanguage());
        assertEquals(30, ConfigManager.getAuthCountdown());
        assertEquals(5, ConfigManager.getInvulnerabilityTimer());
        assertFalse(ConfigManager.isCancelInvulnerabilityOnWalk());
        assertTrue(ConfigManager.isKickOnWrongPassword());
        assertEquals("Fa", ConfigManager.getTranslation("a"));
    }

    @Test
    void wrongTypedSettingFailsInit() throws IOException {
        write("{\"authCountdown\": true, \"configVersion\": 5.0, \"messages\": {\"en\": {\"a\": \"A\"}}}");

        // init wraps the type error in a RuntimeException with a fixed message instead of passing
        // the parse error through.
        RuntimeException e = assertThrows(RuntimeException.class, ConfigManager::init);
        assertEquals("Failed to load config file", e.getMessage());
    }

    @Test
    void migrationBacksUpAndFillsMissingKeysOfPresentLanguagesOnly() throws IOException {
        // Version 4.0 is below 5.0, which triggers migration. The unknown top-level key should be
        // dropped, edited values kept, and only the en and fr tables filled in.
        String old = "{\"language\": \"fr\", \"authCountdown\": 45, \"configVersion\": 4.0, \"oldSetting\": 1,"
                + " \"messages\": {\"en\": {\"login_successful\": \"Old text\"}, \"fr\": {\"too_many_attempts\": \"Ancien\"}}}";
        write(old);
        ConfigManager.init();

        // The backup holds the exact pre-migration text, byte for byte.
        assertEquals(old, Files.readString(BACKUP));
        JsonObject config = readFile();
        assertEquals(5.0, config.get("configVersion").getAsDouble());
        assertEquals("fr", config.get("language").getAsString());
        assertEquals(45, config.get("authCountdown").getAsInt());
        assertFalse(config.has("oldSetting"));
        JsonObject messages = config.getAsJsonObject("messages");
        // The other built-in languages are not added, so the table keeps only its two languages.
        assertEquals(2, messages.size());
        JsonObject en = messages.getAsJsonObject("en");
        assertEquals("Old text", en.get("login_successful").getAsString());
        assertEquals("Your session time has expired.", en.get("login_timeout").getAsString());
        assertEquals("Ancien", ConfigManager.getTranslation("too_many_attempts"));
        // A missing French key is filled from the built-in French text, not from English.
        assertEquals("Votre temps de connexion est écoulé.", ConfigManager.getTranslation("login_timeout"));
    }

    @Test
    void onlyOlderOrUnversionedFilesAreMigrated() throws IOException {
        // A matching version is left untouched: no backup is made and no keys are added.
        write("{\"configVersion\": 5.0, \"messages\": {\"en\": {\"a\": \"A\"}}}");
        ConfigManager.init();
        assertFalse(Files.exists(BACKUP));
        assertFalse(readFile().getAsJsonObject("messages").getAsJsonObject("en").has("login_timeout"));

        // A file with no configVersion counts as older and is migrated.
        write("{\"messages\": {\"en\": {\"a\": \"A\"}}}");
        ConfigManager.init();
        assertTrue(Files.exists(BACKUP));
        assertEquals(5.0, readFile().get("configVersion").getAsDouble());
    }

    @Test
    void translationFallsBackAndFormatsOnlyWithArguments() throws IOException {
        // The active language "de" has no table, so lookups fall back to en.
        write("{\"language\": \"de\", \"configVersion\": 5.0,"
                + " \"messages\": {\"en\": {\"login_bossbar\": \"%ds\"}}}");
        ConfigManager.init();

        // "de" is not in the messages, so English answers.
        assertEquals("42s", ConfigManager.getTranslation("login_bossbar", 42));
        // With no arguments the text is returned raw, so "%ds" is not passed through a formatter.
        assertEquals("%ds", ConfigManager.getTranslation("login_bossbar"));
        // A key missing from every table comes back as the key itself.
        assertEquals("no_such_key", ConfigManager.getTranslation("no_such_key"));
    }

    @Test
    void setLanguageWritesOnlyTheLanguage() throws IOException {
        ConfigManager.init();
        JsonObject before = readFile();

        ConfigManager.setLanguage("ru");

        assertEquals("ru", ConfigManager.getLanguage());
        assertEquals("Язык изменён на ru.", ConfigManager.getTranslation("language_changed", "ru"));
        JsonObject after = readFile();
        // Apart from the language value, the rewritten file must equal the earlier one, with no
        // other key added, dropped or changed.
        before.addProperty("language", "ru");
        assertEquals(before, after);
    }

    @Test
    void refusedLanguageChangesNothing() throws IOException {
        ConfigManager.init();
        byte[] before = Files.readAllBytes(FILE);

        // "xx" is not one of the six built-in codes, so the call throws; the checks below confirm
        // that neither the memory nor the file changed.
        assertThrows(IllegalArgumentException.class, () -> ConfigManager.setLanguage("xx"));

        assertEquals("en", ConfigManager.getLanguage());
        assertArrayEquals(before, Files.readAllBytes(FILE));
    }

    @Test
    void languageTableIsACopyWithEnglishFallback() throws IOException {
        ConfigManager.init();

        // The built-in Polish table has 29 keys. An unknown code returns the English table instead
        // of failing.
        JsonObject pl = ConfigManager.loadLanguageFile("pl");
        assertEquals(29, pl.size());
        assertEquals("Pomoc SimpleAuth", pl.get("help_title").getAsString());
        assertEquals("SimpleAuth Help", ConfigManager.loadLanguageFile("xx").get("help_title").getAsString());

        // Changing the returned object must not reach ConfigManager, so each call has to hand out
        // a separate copy.
        pl.addProperty("help_title", "changed");
        ConfigManager.setLanguage("pl");
        assertEquals("Pomoc SimpleAuth", ConfigManager.getTranslation("help_title"));
        assertEquals("Pomoc SimpleAuth", ConfigManager.loadLanguageFile("pl").get("help_title").getAsString());
    }

    @Test
    void missingOrEmptyMessagesFailInit() throws IOException {
        // A config that has no messages object, or whose messages object is empty, fails init with
        // the same wrapped message as a type error.
        write("{\"configVersion\": 5.0}");
        RuntimeException missing = assertThrows(RuntimeException.class, ConfigManager::init);
        assertEquals("Failed to load config file", missing.getMessage());

        write("{\"configVersion\": 5.0, \"messages\": {}}");
        RuntimeException empty = assertThrows(RuntimeException.class, ConfigManager::init);
        assertEquals("Failed to load config file", empty.getMessage());
    }
}
