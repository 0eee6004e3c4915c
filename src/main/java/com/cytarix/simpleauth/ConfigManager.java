/*
 * Loads and persists the mod's settings and localized chat messages from one JSON file under the
 * working directory, and serves them through static getters. init creates a throwaway instance
 * that first writes a default file if none exists, then reads it. Reading copies each setting into
 * a static field; a file whose configVersion is below the current one is then backed up and
 * rewritten, and finally the messages section is decoded into a language-to-key-to-text map.
 * getTranslation, loadLanguageFile and setLanguage all read that map, so they rely on init having
 * run first.
 */
package com.cytarix.simpleauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static; the instance created by init only gives access to the private instance
 * methods, and those read and write the static fields.
 */
public class ConfigManager {

    /**
     * Language code to message key to text. It is empty until loadConfigFile replaces it wholesale
     * with the decoded messages section, so the codes setLanguage accepts are whatever that
     * section holds, not a fixed list.
     */
    private static Map<String, Map<String, String>> messages = new HashMap<>();
    /**
     * This is a relative path, so the file lands under the process's working directory; the backup
     * made during migration sits beside it with a .bak suffix.
     */
    private static final String CONFIG_DIR = "config/simpleauth";
    private static final String CONFIG_FILE = CONFIG_DIR + "/simpleauth_config.json";
    /**
     * These initializers are the values generateConfigFile writes into a new file; loadConfigFile
     * then overwrites each field from the file, using the same literals as fallbacks for absent
     * keys.
     */
    private static String language = "en"; // Default language
    private static int authCountdown = 60; // Default 60 seconds countdown
    private static int invulnerabilityTimer = 10; // Default 10 seconds invulnerability
    private static boolean cancelInvulnerabilityOnWalk = false;
    private static boolean kickOnWrongPassword = false;

    /**
     * Generation must come before loading so that a first run has a file to read; an exception
     * from either step propagates out of init.
     */
    public static void init() {
        ConfigManager instance = new ConfigManager();
        instance.generateConfigFile();
        instance.loadConfigFile();
    }

    /**
     * Picks the map for the active language, or the English map if that code is absent, then the
     * text for key, or the key string itself if missing, so getTranslation("no_such_key") returns
     * "no_such_key". String.format runs only when arguments are passed, so a text with a literal
     * percent sign comes back untouched without args. With English active,
     * getTranslation("login_bossbar", 42) yields "42s"; a placeholder with no matching or
     * compatible argument makes String.format throw.
     */
    public static String getTranslation(String key, Object... args) {
        // getOrDefault falls back only when the language code is absent as a key, and it requires
        // an "en" entry in messages in that case, since the lookup on the next line needs a map.
        Map<String, String> langMap = messages.getOrDefault(language, messages.get("en"));
        String message = langMap.getOrDefault(key, key);
        return (args.length > 0) ? String.format(message, args) : message;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Validation is against the loaded messages, so before init every code is rejected. The
     * in-memory language is set before the file write, so getTranslation switches at once; if the
     * write throws, the new language stays active for this run but is not persisted.
     */
    public static void setLanguage(String lang) {
        if (!messages.containsKey(lang)) {
            throw new IllegalArgumentException("Unsupported language: " + lang);
        }
        language = lang;

        // Save the updated language back to the config file
        try (Reader reader = new InputStreamReader(new FileInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The object is fully parsed here, before the writer below opens the same path; a
            // top-level value that is not an object makes getAsJsonObject throw
            // IllegalStateException.
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            config.addProperty("language", lang);

            // FileOutputStream without append truncates the file, which is why the complete object
            // is written back rather than just the changed property.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
                gson.toJson(config, writer);
            }
        } catch (IOException e) {
            // Wraps the checked IOException so that callers need no throws clause.
            throw new RuntimeException("Failed to update language in config file", e);
        }
    }

    /**
     * Builds a new JsonObject on each call from the in-memory map, not from disk, with English as
     * fallback for an unknown code; adding to or removing from the returned object does not change
     * messages.
     */
    public static JsonObject loadLanguageFile(String lang) {
        Map<String, String> languageMap = messages.getOrDefault(lang, messages.get("en"));
        JsonObject jsonObject = new JsonObject();
        languageMap.forEach(jsonObject::addProperty);
        return jsonObject;
    }

    /**
     * Writes a complete default file only when nothing exists at CONFIG_FILE; an existing file,
     * edited or outdated, is left for loadConfigFile and its migration. Settings come from the
     * current static fields, which during init still hold their initializer values.
     */
    private void generateConfigFile() {
        File configFile = new File(CONFIG_FILE);
        if (!configFile.exists()) {
            try {
                // If the directories cannot be created, opening the stream below throws
                // FileNotFoundException, an IOException, which the catch at the end wraps.
                configFile.getParentFile().mkdirs();
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    // JSON has no comment syntax, so each setting is preceded by a _comment_
                    // string property; loadConfigFile reads only the named setting keys and
                    // ignores these.
                    JsonObject defaultConfig = new JsonObject();
                    defaultConfig.addProperty("_comment_language", "Default mod language (en,es,fr,ru,ua,pl)");
                    // The static field is still "en" from its initializer at this point, because
                    // init runs generation before any load.
                    defaultConfig.addProperty("language", language);

                    // Adding authCountdown configuration descriptor
                    defaultConfig.addProperty("_comment_authCountdown", "Time in seconds before login times out");
                    // authCountdown and invulnerability are written as JSON numbers and read back
                    // with getAsInt; a value edited to a non-integer string fails on load.
                    defaultConfig.addProperty("authCountdown", authCountdown);
                    defaultConfig.addProperty("_comment_invulnerability", "Invulnerability time (in seconds) after successful login");
                    defaultConfig.addProperty("invulnerability", invulnerabilityTimer);
                    defaultConfig.addProperty("_comment_cancelInvulnerabilityOnWalk", "If true, walking cancels invulnerability after successful login");
                    // Both flags are written as JSON booleans and read back with getAsBoolean.
                    defaultConfig.addProperty("cancelInvulnerabilityOnWalk", cancelInvulnerabilityOnWalk);
                    defaultConfig.addProperty("_comment_kickOnWrongPassword", "If true, players using the GUI are kicked when they enter a wrong password");
                    defaultConfig.addProperty("kickOnWrongPassword", kickOnWrongPassword);
                    defaultConfig.addProperty("_comment_configVersion", "Do not change this value, used internally for config updates");
                    // Stamping the current version means a freshly generated file does not trigger
                    // migration on the load that follows in the same init.
                    defaultConfig.addProperty("configVersion", CURRENT_CONFIG_VERSION);

                    // English messages
                    JsonObject enMessages = new JsonObject();
                    enMessages.addProperty("welcome_register", "Welcome! Use /register <password> <password> to register.");
                    enMessages.addProperty("welcome_back", "Welcome back! Use /login <password> to log in.");
                    enMessages.addProperty("password_mismatch", "Passwords do not match.");
                    enMessages.addProperty("already_registered", "You are already registered.");
                    enMessages.addProperty("registration_successful", "Registration successful!");
                    enMessages.addProperty("registration_failed", "Registration failed.");
                    enMessages.addProperty("not_registered", "You are not registered.");
                    enMessages.addProperty("login_successful", "Login successful!");
                    enMessages.addProperty("incorrect_password", "Incorrect password.");
                    enMessages.addProperty("must_be_logged_in", "You must be logged in to change your password.");
                    enMessages.addProperty("incorrect_old_password", "Incorrect old password.");
                    enMessages.addProperty("password_change_successful", "Password changed successfully!");
                    enMessages.addProperty("password_change_failed", "Failed to update password.");
                    enMessages.addProperty("player_not_found", "Player not found.");
                    enMessages.addProperty("must_be_logged_in_for_admin_commands", "You must be logged in to use this command.");
                    // The %s is filled from the first argument given to getTranslation, as is the
                    // %s in language_changed.
                    enMessages.addProperty("forced_login_successful", "Forced login successful for %s.");
                    enMessages.addProperty("language_changed", "Language changed to %s.");
                    enMessages.addProperty("invalid_language", "Invalid language. Choose 'en', 'es', or 'fr'.");
                    enMessages.addProperty("help_title", "SimpleAuth Help");
                    enMessages.addProperty("register_command", "/register <password> <password> - Register a new account.");
                    enMessages.addProperty("login_command", "/login <password> - Login with your account.");
                    enMessages.addProperty("changepassword_command", "/changepassword <oldpassword> <newpassword> - Change your password.");
                    enMessages.addProperty("forcelogin_command", "/forcelogin <player> - Force login for a specified player.");
                    enMessages.addProperty("changeslanguage_command", "/simpleauth language <en/es/fr> - Change the language.");
                    enMessages.addProperty("restricted_command_use", "You can only use /register or /login until you log in!");
                    // The 60 seconds in this text, in every language, is fixed wording and is not
                    // taken from authCountdown or any other setting read here.
                    enMessages.addProperty("too_many_attempts", "Too many failed login attempts. Please wait 60 seconds.");
                    enMessages.addProperty("kicked_wrong_password", "Wrong password. You have been kicked.");
                    // %d requires an integral argument such as a count of seconds, so passing 42
                    // yields "42s"; the Russian and Ukrainian versions put a Cyrillic letter after
                    // the number instead.
                    enMessages.addProperty("login_bossbar", "%ds");
                    enMessages.addProperty("login_timeout", "Your session time has expired.");

                    // Spanish messages
                    JsonObject esMessages = new JsonObject();
                    esMessages.addProperty("welcome_register", "¡Bienvenido! Usa /register <password> <password> para registrarte.");
                    esMessages.addProperty("welcome_back", "¡Bienvenido de nuevo! Usa /login <password> para iniciar sesión.");
                    esMessages.addProperty("password_mismatch", "Las contraseñas no coinciden.");
                    esMessages.addProperty("already_registered", "Ya estás registrado.");
                    esMessages.addProperty("registration_successful", "¡Registro exitoso!");
                    esMessages.addProperty("registration_failed", "Error al registrarse.");
                    esMessages.addProperty("not_registered", "No estás registrado.");
                    esMessages.addProperty("login_successful", "¡Inicio de sesión exitoso!");
                    esMessages.addProperty("incorrect_password", "Contraseña incorrecta.");
                    esMessages.addProperty("must_be_logged_in", "Debes iniciar sesión para cambiar tu contraseña.");
                    esMessages.addProperty("incorrect_old_password", "Contraseña antigua incorrecta.");
                    esMessages.addProperty("password_change_successful", "¡Cambio de contraseña exitoso!");
                    esMessages.addProperty("password_change_failed", "Error al cambiar la contraseña.");
                    esMessages.addProperty("player_not_found", "Jugador no encontrado.");
                    esMessages.addProperty("must_be_logged_in_for_admin_commands", "Debes estar logueado para usar este comando.");
                    esMessages.addProperty("forced_login_successful", "¡Inicio de sesión forzado exitoso para %s!");
                    esMessages.addProperty("language_changed", "Idioma cambiado a %s.");
                    esMessages.addProperty("invalid_language", "Idioma no válido. Elige 'en', 'es' o 'fr'.");
                    esMessages.addProperty("help_title", "Ayuda de SimpleAuth");
                    esMessages.addProperty("register_command", "/register <password> <password> - Registra una nueva cuenta.");
                    esMessages.addProperty("login_command", "/login <password> - Inicia sesión con tu cuenta.");
                    esMessages.addProperty("changepassword_command", "/changepassword <oldpassword> <newpassword> - Cambia tu contraseña.");
                    esMessages.addProperty("forcelogin_command", "/forcelogin <player> - Forza el inicio de sesión para un jugador especificado.");
                    esMessages.addProperty("changeslanguage_command", "/simpleauth changeslanguage <en/es/fr> - Cambia el idioma.");
                    esMessages.addProperty("restricted_command_use", "¡Solo puedes usar /register o /login hasta que inicies sesión!");
                    esMessages.addProperty("too_many_attempts", "Demasiados intentos fallidos. Por favor espera 60 segundos.");
                    esMessages.addProperty("kicked_wrong_password", "Contraseña incorrecta. Has sido expulsado.");
                    esMessages.addProperty("login_bossbar", "%ds");
                    esMessages.addProperty("login_timeout", "Se acabó el tiempo para iniciar sesión.");

                    // French messages
                    JsonObject frMessages = new JsonObject();
                    frMessages.addProperty("welcome_register", "Bienvenue! Utilisez /register <password> <password> pour vous inscrire.");
                    frMessages.addProperty("welcome_back", "Bienvenue de retour! Utilisez /login <password> pour vous connecter.");
                    frMessages.addProperty("password_mismatch", "Les mots de passe ne correspondent pas.");
                    frMessages.addProperty("already_registered", "Vous êtes déjà inscrit.");
                    frMessages.addProperty("registration_successful", "Inscription réussie!");
                    frMessages.addProperty("registration_failed", "Erreur lors de l'inscription.");
                    frMessages.addProperty("not_registered", "Vous n'êtes pas inscrit.");
                    frMessages.addProperty("login_successful", "Connexion réussie!");
                    frMessages.addProperty("incorrect_password", "Mot de passe incorrect.");
                    frMessages.addProperty("must_be_logged_in", "Vous devez être connecté pour changer votre mot de passe.");
                    frMessages.addProperty("incorrect_old_password", "Ancien mot de passe incorrect.");
                    frMessages.addProperty("password_change_successful", "Changement de mot de passe réussi!");
                    frMessages.addProperty("password_change_failed", "Erreur lors du changement de mot de passe.");
                    frMessages.addProperty("player_not_found", "Joueur non trouvé.");
                    frMessages.addProperty("must_be_logged_in_for_admin_commands", "Vous devez être connecté pour utiliser cette commande.");
                    frMessages.addProperty("forced_login_successful", "Connexion forcée réussie pour %s!");
                    frMessages.addProperty("language_changed", "Langue changée à %s.");
                    frMessages.addProperty("invalid_language", "Langue invalide. Choisissez 'en', 'es' ou 'fr'.");
                    frMessages.addProperty("help_title", "Aide SimpleAuth");
                    frMessages.addProperty("register_command", "/register <password> <password> - Inscrit un nouvel utilisateur.");
                    frMessages.addProperty("login_command", "/login <password> - Connectez-vous avec votre compte.");
                    frMessages.addProperty("changepassword_command", "/changepassword <oldpassword> <newpassword> - Changez votre mot de passe.");
                    frMessages.addProperty("forcelogin_command", "/forcelogin <player> - Force la connexion pour un joueur spécifique.");
                    frMessages.addProperty("changeslanguage_command", "/simpleauth changeslanguage <en/es/fr> - Changez la langue.");
                    frMessages.addProperty("restricted_command_use", "Vous ne pouvez utiliser que /register ou /login jusqu'à ce que vous vous connectiez!");
                    frMessages.addProperty("too_many_attempts", "Trop de tentatives échouées. Veuillez attendre 60 secondes.");
                    frMessages.addProperty("kicked_wrong_password", "Mot de passe incorrect. Vous avez été expulsé.");
                    frMessages.addProperty("login_bossbar", "%ds");
                    frMessages.addProperty("login_timeout", "Votre temps de connexion est écoulé.");

                    // Russian messages
                    JsonObject ruMessages = new JsonObject();
                    ruMessages.addProperty("welcome_register", "Здравствуйте! Используйте /register <пароль> <пароль> для регистрации.");
                    ruMessages.addProperty("welcome_back", "С Возвращением! Используйте /login <пароль> чтобы зайти на сервер.");
                    ruMessages.addProperty("password_mismatch", "Пароли не совпадают.");
                    ruMessages.addProperty("already_registered", "Вы уже зарегистрированы.");
                    ruMessages.addProperty("registration_successful", "Регистрация прошла успешно!");
                    ruMessages.addProperty("registration_failed", "Не удалось зарегистрироваться.");
                    ruMessages.addProperty("not_registered", "Вы не зарегистрированы.");
                    ruMessages.addProperty("login_successful", "Вход выполнен успешно!");
                    ruMessages.addProperty("incorrect_password", "Неверный пароль.");
                    ruMessages.addProperty("must_be_logged_in", "Вы должны войти на сервер, чтобы изменить пароль.");
                    ruMessages.addProperty("incorrect_old_password", "Неверный старый пароль.");
                    ruMessages.addProperty("password_change_successful", "Пароль успешно изменён!");
                    ruMessages.addProperty("password_change_failed", "Не удалось изменить пароль.");
                    ruMessages.addProperty("player_not_found", "Игрок не найден.");
                    ruMessages.addProperty("must_be_logged_in_for_admin_commands", "Вы должны войти на сервер, чтобы использовать эту команду.");
                    ruMessages.addProperty("forced_login_successful", "Принудительный вход выполнен для %s.");
                    ruMessages.addProperty("language_changed", "Язык изменён на %s.");
                    ruMessages.addProperty("invalid_language", "Неверный язык. Выберите 'en', 'ru', 'ua', 'pl', 'es' или 'fr'.");
                    ruMessages.addProperty("help_title", "Справка SimpleAuth");
                    ruMessages.addProperty("register_command", "/register <пароль> <пароль> - для регистрации нового аккаунта.");
                    ruMessages.addProperty("login_command", "/login <пароль> - войти в свой аккаунт.");
                    ruMessages.addProperty("changepassword_command", "/changepassword <старый_пароль> <новый_пароль> - изменить пароль.");
                    ruMessages.addProperty("forcelogin_command", "/forcelogin <игрок> - принудительно войти от имени игрока.");
                    ruMessages.addProperty("changeslanguage_command", "/simpleauth language <en/ru/ua/pl/es/fr> - изменить язык.");
                    ruMessages.addProperty("restricted_command_use", "Вы можете использовать только /register или /login, пока не войдёте на сервер!");
                    ruMessages.addProperty("too_many_attempts", "Слишком много неудачных попыток. Подождите 60 секунд.");
                    ruMessages.addProperty("kicked_wrong_password", "Неверный пароль. Вы были отключены.");
                    ruMessages.addProperty("login_bossbar", "%dс");
                    ruMessages.addProperty("login_timeout", "Время для входа истекло.");

                    // Ukrainian messages
                    JsonObject uaMessages = new JsonObject();
                    uaMessages.addProperty("welcome_register", "Вітаємо! Використовуйте /register <пароль> <пароль> для реєстрації.");
                    uaMessages.addProperty("welcome_back", "З поверненням! Використовуйте /login <пароль>, щоб увійти на сервер.");
                    uaMessages.addProperty("password_mismatch", "Паролі не збігаються.");
                    uaMessages.addProperty("already_registered", "Ви вже зареєстровані.");
                    uaMessages.addProperty("registration_successful", "Реєстрацію успішно завершено!");
                    uaMessages.addProperty("registration_failed", "Не вдалося зареєструватися.");
                    uaMessages.addProperty("not_registered", "Ви не зареєстровані.");
                    uaMessages.addProperty("login_successful", "Вхід успішний!");
                    uaMessages.addProperty("incorrect_password", "Неправильний пароль.");
                    uaMessages.addProperty("must_be_logged_in", "Ви повинні увійти на сервер, щоб змінити пароль.");
                    uaMessages.addProperty("incorrect_old_password", "Неправильний старий пароль.");
                    uaMessages.addProperty("password_change_successful", "Пароль успішно змінено!");
                    uaMessages.addProperty("password_change_failed", "Не вдалося змінити пароль.");
                    uaMessages.addProperty("player_not_found", "Гравця не знайдено.");
                    uaMessages.addProperty("must_be_logged_in_for_admin_commands", "Ви повинні увійти на сервер, щоб використовувати цю команду.");
                    uaMessages.addProperty("forced_login_successful", "Примусовий вхід виконано для %s.");
                    uaMessages.addProperty("language_changed", "Мову змінено на %s.");
                    uaMessages.addProperty("invalid_language", "Неправильна мова. Оберіть 'en', 'ru', 'ua', 'pl', 'es' або 'fr'.");
                    uaMessages.addProperty("help_title", "Довідка SimpleAuth");
                    uaMessages.addProperty("register_command", "/register <пароль> <пароль> - зареєструвати новий обліковий запис.");
                    uaMessages.addProperty("login_command", "/login <пароль> - увійти до свого облікового запису.");
                    uaMessages.addProperty("changepassword_command", "/changepassword <старий_пароль> <новий_пароль> - змінити пароль.");
                    uaMessages.addProperty("forcelogin_command", "/forcelogin <гравець> - примусовий вхід від імені гравця.");
                    uaMessages.addProperty("changeslanguage_command", "/simpleauth language <en/ru/ua/pl/es/fr> - змінити мову.");
                    uaMessages.addProperty("restricted_command_use", "Ви можете використовувати лише /register або /login, доки не увійдете на сервер!");
                    uaMessages.addProperty("too_many_attempts", "Забагато невдалих спроб. Будь ласка, зачекайте 60 секунд.");
                    uaMessages.addProperty("kicked_wrong_password", "Неправильний пароль. Вас було відключено.");
                    uaMessages.addProperty("login_bossbar", "%dс");
                    uaMessages.addProperty("login_timeout", "Час для входу вичерпано.");

                    // Polish messages
                    JsonObject plMessages = new JsonObject();
                    plMessages.addProperty("welcome_register", "Witamy! Użyj /register <hasło> <hasło>, aby się zarejestrować.");
                    plMessages.addProperty("welcome_back", "Witamy ponownie! Użyj /login <hasło>, aby zalogować się na serwer.");
                    plMessages.addProperty("password_mismatch", "Hasła nie są takie same.");
                    plMessages.addProperty("already_registered", "Jesteś już zarejestrowany.");
                    plMessages.addProperty("registration_successful", "Rejestracja zakończona!");
                    plMessages.addProperty("registration_failed", "Nie udało się zarejestrować.");
                    plMessages.addProperty("not_registered", "Nie jesteś zarejestrowany.");
                    plMessages.addProperty("login_successful", "Logowanie udało się!");
                    plMessages.addProperty("incorrect_password", "Nieprawidłowe hasło.");
                    plMessages.addProperty("must_be_logged_in", "Musisz być zalogowany, aby zmienić hasło.");
                    plMessages.addProperty("incorrect_old_password", "Nieprawidłowe stare hasło.");
                    plMessages.addProperty("password_change_successful", "Hasło zostało pomyślnie zmienione!");
                    plMessages.addProperty("password_change_failed", "Nie udało się zmienić hasła.");
                    plMessages.addProperty("player_not_found", "Nie znaleziono gracza.");
                    plMessages.addProperty("must_be_logged_in_for_admin_commands", "Musisz być zalogowany, aby używać tej komendy.");
                    plMessages.addProperty("forced_login_successful", "Wymuszone logowanie zakończone sukcesem dla %s.");
                    plMessages.addProperty("language_changed", "Zmieniono język na %s.");
                    plMessages.addProperty("invalid_language", "Nieprawidłowy język. Wybierz 'en', 'ru', 'ua', 'pl', 'es' lub 'fr'.");
                    plMessages.addProperty("help_title", "Pomoc SimpleAuth");
                    plMessages.addProperty("register_command", "/register <hasło> <hasło> - zarejestruj nowe konto.");
                    plMessages.addProperty("login_command", "/login <hasło> - zaloguj się na swoje konto.");
                    plMessages.addProperty("changepassword_command", "/changepassword <stare_hasło> <nowe_hasło> - zmień hasło.");
                    plMessages.addProperty("forcelogin_command", "/forcelogin <gracz> - wymuś logowanie jako gracz.");
                    plMessages.addProperty("changeslanguage_command", "/simpleauth language <en/ru/ua/pl/es/fr> - zmień język.");
                    plMessages.addProperty("restricted_command_use", "Możesz używać tylko /register lub /login, dopóki się nie zalogujesz!");
                    plMessages.addProperty("too_many_attempts", "Zbyt wiele nieudanych prób. Proszę poczekać 60 sekund.");
                    plMessages.addProperty("kicked_wrong_password", "Nieprawidłowe hasło. Zostałeś wyrzucony.");
                    plMessages.addProperty("login_bossbar", "%ds");
                    plMessages.addProperty("login_timeout", "Czas na zalogowanie się upłynął.");

                    // Combine all messages into one object
                    JsonObject allMessages = new JsonObject();
                    allMessages.add("en", enMessages);
                    allMessages.add("es", esMessages);
                    allMessages.add("fr", frMessages);
                    allMessages.add("ru", ruMessages);
                    allMessages.add("ua", uaMessages);
                    allMessages.add("pl", plMessages);

                    // Add to default config
                    defaultConfig.add("messages", allMessages);

                    // Write the full configuration
                    gson.toJson(defaultConfig, writer);
                }
            } catch (IOException e) {
                // The exception propagates out of init, so loadConfigFile is never reached after a
                // failed write.
                throw new RuntimeException("Failed to generate config file", e);
            }
        }
    }

    /**
     * Compared as a double against the file's configVersion; any smaller value triggers migration,
     * for example 4.0 < 5.0, including the 1.0 assumed for files without the key.
     */
    private static final double CURRENT_CONFIG_VERSION = 5.0;
    /**
     * Holds the version read by the last loadConfigFile, not the version on disk after migration;
     * migrateConfig logs it as the source version.
     */
    private static double configVersion = 1.0;

    /**
     * The settings are read into the static fields before any migration because migrateConfig
     * copies its settings from those fields; reversing the order would write the initializer
     * values over the user's choices.
     */
    private void loadConfigFile() {
        try (Reader reader = new InputStreamReader(new FileInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            // A plain Gson instance is enough for decoding; pretty printing matters only when
            // writing.
            Gson gson = new Gson();
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            // Each has check falls back to the same literal as the field initializer; a present
            // key of the wrong type, such as "authCountdown": "abc", makes the getter throw, and
            // the catch below wraps that.
            language = config.has("language") ? config.get("language").getAsString() : "en";
            authCountdown = config.has("authCountdown") ? config.get("authCountdown").getAsInt() : 60; // Default 60
            invulnerabilityTimer = config.has("invulnerability") ? config.get("invulnerability").getAsInt() : 10;
            cancelInvulnerabilityOnWalk = config.has("cancelInvulnerabilityOnWalk") ? config.get("cancelInvulnerabilityOnWalk").getAsBoolean() : false;
            kickOnWrongPassword = config.has("kickOnWrongPassword") ? config.get("kickOnWrongPassword").getAsBoolean() : false;
            // An absent configVersion is read as 1.0, so a file without the key is always
            // migrated.
            configVersion = config.has("configVersion") ? config.get("configVersion").getAsDouble() : 1.0;

            // Migrate config if version is outdated
            if (configVersion < CURRENT_CONFIG_VERSION) {
                // Messages are decoded from the returned object, so any default keys merged in
                // during migration are included in messages for this run as well.
                config = migrateConfig(config, gson);
            }

            // The anonymous TypeToken subclass keeps the full nested generic type at run time,
            // which a plain Map.class would lose to erasure, so Gson decodes each language into a
            // map of string to string.
            Type type = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
            // The whole map is replaced; a missing messages key makes fromJson return null, which
            // the check below rejects.
            messages = gson.fromJson(config.get("messages"), type);

            // Both an absent section and an empty object are rejected, so after a successful load
            // messages holds at least one language.
            if (messages == null || messages.isEmpty()) {
                throw new RuntimeException("Messages section is missing or empty in the config file.");
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so parse errors, wrong value types and the messages
            // check above all reach callers under this one message with the original as cause; an
            // unreadable or absent file arrives through the IOException branch.
            throw new RuntimeException("Failed to load config file", e); // Throw a new, descriptive runtime exception
        }
    }

    /**
     * Only loadConfigFile assigns this field, so the value stays as read at load time until the
     * next load.
     */
    public static int getAuthCountdown() {
        return authCountdown;
    }

    public static boolean isCancelInvulnerabilityOnWalk() {
        return cancelInvulnerabilityOnWalk;
    }

    public static boolean isKickOnWrongPassword() {
        return kickOnWrongPassword;
    }

    /**
     * Read from the file key invulnerability, not from a key matching this getter's name.
     */
    public static int getInvulnerabilityTimer() {
        return invulnerabilityTimer;
    }

    /**
     * Rewrites an outdated file in the current layout. The old file is first copied to one with a
     * ".bak" suffix, replacing an older backup; if that fails, nothing is rewritten. Settings are
     * taken from the static fields and messages from the old file, and any other keys in the old
     * file are dropped.
     */
    private JsonObject migrateConfig(JsonObject config, Gson gson) {
        // configVersion still holds the value loadConfigFile just read, so a file without the key
        // logs as v1.0.
        System.out.println("[SimpleAuth] Migrating config file from v" + configVersion + " to v" + CURRENT_CONFIG_VERSION + "...");
        File backupFile = new File(CONFIG_FILE + ".bak");
        try {
            Files.copy(new File(CONFIG_FILE).toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Failed to back up config before migration", e);
        }

        // Key order and _comment_ texts mirror generateConfigFile, so a migrated file has the same
        // layout as a new one; stamping CURRENT_CONFIG_VERSION means the next load skips
        // migration.
        JsonObject migratedConfig = new JsonObject();
        migratedConfig.addProperty("_comment_language", "Default mod language (en,es,fr,ru,ua,pl)");
        migratedConfig.addProperty("language", language);
        migratedConfig.addProperty("_comment_authCountdown", "Time in seconds before login times out");
        migratedConfig.addProperty("authCountdown", authCountdown);
        migratedConfig.addProperty("_comment_invulnerability", "Invulnerability time (in seconds) after successful login");
        migratedConfig.addProperty("invulnerability", invulnerabilityTimer);
        migratedConfig.addProperty("_comment_cancelInvulnerabilityOnWalk", "If true, walking cancels invulnerability after successful login");
        migratedConfig.addProperty("cancelInvulnerabilityOnWalk", cancelInvulnerabilityOnWalk);
        migratedConfig.addProperty("_comment_kickOnWrongPassword", "If true, players using the GUI are kicked when they enter a wrong password");
        migratedConfig.addProperty("kickOnWrongPassword", kickOnWrongPassword);
        migratedConfig.addProperty("_comment_configVersion", "Do not change this value, used internally for config updates");
        migratedConfig.addProperty("configVersion", CURRENT_CONFIG_VERSION);

        // Migrate existing messages, adding any new message keys missing from older configs.
        if (config.has("messages")) {
            JsonObject oldMessages = config.getAsJsonObject("messages");
            // mergeDefaultMessages edits oldMessages in place, so the object added here, and later
            // decoded by the caller, already contains the filled-in keys.
            mergeDefaultMessages(oldMessages);
            migratedConfig.add("messages", oldMessages);
        }

        // Write migrated config
        Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
        // The original file is truncated and rewritten here; if this fails, the .bak copy made
        // above still holds the old content.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            prettyGson.toJson(migratedConfig, writer);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write migrated config", e);
        }

        System.out.println("[SimpleAuth] Config migration completed. Old file saved as " + backupFile.getName());
        // The caller decodes messages from this object, not from the file just written, so both
        // carry the same content.
        return migratedConfig;
    }

    /**
     * For each language present both in the config and in the defaults, adds only the keys it
     * lacks; existing texts are kept, and config languages without defaults are left alone. For
     * example, an old en object without login_timeout gains "Your session time has expired." while
     * its own incorrect_password text survives.
     */
    private void mergeDefaultMessages(JsonObject messages) {
        Map<String, Map<String, String>> defaults = buildDefaultMessages();
        for (Map.Entry<String, Map<String, String>> langEntry : defaults.entrySet()) {
            String lang = langEntry.getKey();
            if (!messages.has(lang)) continue; // languages absent from the config are skipped
            // A language whose value is not a JSON object makes this cast throw, and
            // loadConfigFile wraps the exception.
            JsonObject langObj = messages.getAsJsonObject(lang);
            for (Map.Entry<String, String> kv : langEntry.getValue().entrySet()) {
                if (!langObj.has(kv.getKey())) {
                    langObj.addProperty(kv.getKey(), kv.getValue());
                }
            }
        }
    }

    // Default texts for message keys an older config may lack; only missing keys
    // are filled in, existing values are never overwritten.
    private Map<String, Map<String, String>> buildDefaultMessages() {
        // Rebuilt on every call. It holds three keys per language with texts matching
        // generateConfigFile, so a default changed there reaches migrated files only if it is
        // changed here as well.
        Map<String, Map<String, String>> defaults = new HashMap<>();

        Map<String, String> en = new HashMap<>();
        en.put("too_many_attempts", "Too many failed login attempts. Please wait 60 seconds.");
        en.put("kicked_wrong_password", "Wrong password. You have been kicked.");
        en.put("login_timeout", "Your session time has expired.");
        // The codes must match the top-level keys written by generateConfigFile, because
        // mergeDefaultMessages looks languages up by these exact strings.
        defaults.put("en", en);

        Map<String, String> es = new HashMap<>();
        es.put("too_many_attempts", "Demasiados intentos fallidos. Por favor espera 60 segundos.");
        es.put("kicked_wrong_password", "Contraseña incorrecta. Has sido expulsado.");
        es.put("login_timeout", "Se acabó el tiempo para iniciar sesión.");
        defaults.put("es", es);

        Map<String, String> fr = new HashMap<>();
        fr.put("too_many_attempts", "Trop de tentatives échouées. Veuillez attendre 60 secondes.");
        fr.put("kicked_wrong_password", "Mot de passe incorrect. Vous avez été expulsé.");
        fr.put("login_timeout", "Votre temps de connexion est écoulé.");
        defaults.put("fr", fr);

        Map<String, String> ru = new HashMap<>();
        ru.put("too_many_attempts", "Слишком много неудачных попыток. Подождите 60 секунд.");
        ru.put("kicked_wrong_password", "Неверный пароль. Вы были отключены.");
        ru.put("login_timeout", "Время для входа истекло.");
        defaults.put("ru", ru);

        Map<String, String> ua = new HashMap<>();
        ua.put("too_many_attempts", "Забагато невдалих спроб. Будь ласка, зачекайте 60 секунд.");
        ua.put("kicked_wrong_password", "Неправильний пароль. Вас було відключено.");
        ua.put("login_timeout", "Час для входу вичерпано.");
        defaults.put("ua", ua);

        Map<String, String> pl = new HashMap<>();
        pl.put("too_many_attempts", "Zbyt wiele nieudanych prób. Proszę poczekać 60 sekund.");
        pl.put("kicked_wrong_password", "Nieprawidłowe hasło. Zostałeś wyrzucony.");
        pl.put("login_timeout", "Czas na zalogowanie się upłynął.");
        defaults.put("pl", pl);

        return defaults;
    }
}
