import com.cytarix.simpleauth.ConfigManager;

/**
 * Plays the mod's caller: loads config/simpleauth/simpleauth_config.json from the working
 * directory (writing it on first start), prints the settings and a few translations, and, given a
 * language code as its argument, switches to that language.
 */
public class ConfigExample {

    public static void main(String[] args) {
        ConfigManager.init();
        System.out.println("language: " + ConfigManager.getLanguage());
        System.out.println("authCountdown: " + ConfigManager.getAuthCountdown());
        System.out.println("invulnerability: " + ConfigManager.getInvulnerabilityTimer());
        System.out.println("cancelInvulnerabilityOnWalk: " + ConfigManager.isCancelInvulnerabilityOnWalk());
        System.out.println("kickOnWrongPassword: " + ConfigManager.isKickOnWrongPassword());
        System.out.println(ConfigManager.getTranslation("welcome_register"));
        System.out.println(ConfigManager.getTranslation("login_bossbar", ConfigManager.getAuthCountdown()));

        if (args.length > 0) {
            try {
                ConfigManager.setLanguage(args[0]);
                System.out.println(ConfigManager.getTranslation("language_changed", args[0]));
            } catch (IllegalArgumentException e) {
                System.out.println(ConfigManager.getTranslation("invalid_language"));
            }
        }
    }
}
