/*
 * Stand-in for Paper's API: a configuration that is read from and written to a file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public abstract String saveToString();

    public void save(final File file) throws IOException {
        final File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
