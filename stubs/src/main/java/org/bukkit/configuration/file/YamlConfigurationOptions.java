/*
 * Stand-in for Paper's API: how a YamlConfiguration is saved.
 */
package org.bukkit.configuration.file;

/**
 * Offers only header and copyDefaults, with no link back to its configuration as Bukkit's options
 * have.
 */
public final class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(final String value) {
        this.header = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions copyDefaults(final boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
