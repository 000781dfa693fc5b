/*
 * Stand-in for Paper's API: YAML files read and written through SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlConfiguration extends FileConfiguration {
    private final ConfigurationSection defaults = new ConfigurationSection();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * A missing or unreadable file gives an empty configuration, as on Paper; an unreadable one is
     * logged.
     */
    public static YamlConfiguration loadConfiguration(final File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            Logger.getGlobal().log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(reader) instanceof Map<?, ?> root) {
                root.forEach((key, value) -> config.set(String.valueOf(key), value));
            }
        } catch (YAMLException e) {
            Logger.getGlobal().log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }

    /**
     * Defaults are kept apart and reach the values only when saved with copyDefaults, while
     * Paper's getters return them at once.
     */
    public void addDefault(final String path, final Object value) {
        defaults.set(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * With copyDefaults, defaults whose path is not set are written too.
     */
    @Override
    public String saveToString() {
        if (options.copyDefaults()) {
            for (final String path : defaults.getKeys(true)) {
                if (!isSet(path) && defaults.getConfigurationSection(path) == null) {
                    set(path, defaults.get(path));
                }
            }
        }
        final StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            options.header().lines().forEach(line -> text.append("# ").append(line).append('\n'));
        }
        final DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return text.append(new Yaml(dumper).dump(toMap())).toString();
    }
}
