/*
 * Stand-in for Paper's API: an interface, because the bStats jar calls these as interface methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
