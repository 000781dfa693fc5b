/*
 * Stand-in for Paper's API: the base of a plugin's main class, set up by PluginManager.loadPlugin.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(final Server owner, final PluginDescriptionFile file, final File folder) {
        this.server = owner;
        this.description = file;
        this.dataFolder = folder;
        // Each plugin gets a logger of its own that prints through its server.
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord log) {
                owner.print("[" + log.getLevel() + "] [" + file.getName() + "] " + log.getMessage()
                    + (log.getThrown() != null ? ": " + log.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * onEnable or onDisable runs when the state changes.
     */
    public final void setEnabled(final boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }

    public InputStream getResource(final String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /**
     * Copies a bundled resource to the same path in the data folder; an existing file is kept
     * unless replace is set.
     */
    public void saveResource(final String resourcePath, final boolean replace) {
        final File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " because it already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit's saveResource logs a failed write at SEVERE and carries on, while this stub
            // throws it as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Bukkit's reloadConfig also sets defaults from the bundled config.yml resource, but this
        // stub loads only the file in the data folder.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
