/*
 * Loads localized chat messages from YAML into a flat key-to-string map and renders them with
 * color codes and placeholders. Construction and reload both go through load, which first copies
 * each bundled locale file into the plugin's data folder if it is missing. It then reads the
 * requested language from disk, else from the bundled resource, else from the bundled English
 * file, else from a small hardcoded set. Lookups fall back to the key itself when a message is
 * absent, so a missing translation shows the key text instead of failing.
 */
package org.melvavo.LanternXR.locale;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.melvavo.LanternXR.LanternXR;

public final class LocaleManager {

    /**
     * Each of these is written to the data folder's locale directory on every load if its file is
     * absent; the list does not limit which language load accepts.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"en", "ru", "de", "es", "zh", "uk"};

    private final LanternXR plugin;
    /**
     * Keys are full dotted YAML paths such as "command.status.header"; only string leaves are
     * stored.
     */
    private final Map<String, String> messages;
    /**
     * Records the language that was asked for, even when load ended up reading English or the
     * hardcoded defaults.
     */
    private String currentLanguage;

    public LocaleManager(final LanternXR plugin, final String language) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        load(language);
    }

    /**
     * Clearing first drops keys the new language does not define; without it, messages from the
     * previous language would linger.
     */
    public void reload(final String language) {
        messages.clear();
        load(language);
    }

    private void load(final String language) {
        this.currentLanguage = language;

        // Runs before the lookup so that, once a bundled file has been saved, the on-disk branch
        // below normally wins and the saved copy can be edited.
        saveDefaultLocales();

        final File localeFile = new File(plugin.getDataFolder(), "locale/" + language + ".yml");
        final YamlConfiguration locale;

        if (localeFile.exists()) {
            locale = YamlConfiguration.loadConfiguration(localeFile);
        } else {
            final InputStream resource = plugin.getResource("locale/" + language + ".yml");
            if (resource == null) {
                // Fallback to English
                final InputStream enResource = plugin.getResource("locale/en.yml");
                if (enResource == null) {
                    // No locale file found, use defaults
                    loadDefaults();
                    return;
                }
                locale = YamlConfiguration.loadConfiguration(new InputStreamReader(enResource, StandardCharsets.UTF_8));
            } else {
                locale = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
            }
        }

        // Load all message keys
        for (final String key : locale.getKeys(true)) {
            if (locale.isString(key)) {
                messages.put(key, locale.getString(key));
            }
        }
    }

    private void saveDefaultLocales() {
        final File localeDir = new File(plugin.getDataFolder(), "locale");
        if (!localeDir.exists()) {
            localeDir.mkdirs();
        }

        for (final String lang : SUPPORTED_LANGUAGES) {
            final File file = new File(localeDir, lang + ".yml");
            if (!file.exists()) {
                plugin.saveResource("locale/" + lang + ".yml", false);
            }
        }
    }

    /**
     * Only reached when neither the requested resource nor the English resource exists; these
     * entries use the same keys the callers look up.
     */
    private void loadDefaults() {
        // Plugin messages
        messages.put("plugin.enabled", "&aLanternXR enabled");
        messages.put("plugin.disabled", "&cLanternXR disabled");
        messages.put("plugin.reloaded", "&aLanternXR reloaded");

        // Permission
        messages.put("no-permission", "&cYou don't have permission");

        // Detection
        messages.put("detection.warning", "&e[LanternXR] &fPlayer &6{player} &fis suspected of X-Ray (confidence: &c{confidence}%&f)");
        messages.put("detection.alert", "&c[LanternXR] &fPlayer &6{player} &fdetected using X-Ray! (confidence: &c{confidence}%&f)");

        // Commands
        messages.put("command.status.header", "&6=== LanternXR Status ===");
        messages.put("command.status.model", "&fModel: &a{model}");
        messages.put("command.status.sessions", "&fActive sessions: &a{count}");
        messages.put("command.check.not-found", "&cPlayer not found or not tracked");
        messages.put("command.check.result", "&fPlayer &6{player}&f: VL=&c{vl}&f, Last confidence: &e{confidence}%");
    }

    /**
     * An unknown key comes back as itself, e.g. get("foo.bar") returns "foo.bar"; '&' color codes
     * are translated either way.
     */
    public String get(final String key) {
        final String message = messages.getOrDefault(key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Placeholders come as alternating name/value pairs: get("detection.alert", "player", "Steve",
     * "confidence", "87.5") replaces {player} and {confidence}. A trailing name with no value is
     * ignored, and replacement happens after color translation, so '&' in values stays as typed.
     */
    public String get(final String key, final Object... placeholders) {
        String message = get(key);
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                message = message.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
            }
        }
        return message;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
