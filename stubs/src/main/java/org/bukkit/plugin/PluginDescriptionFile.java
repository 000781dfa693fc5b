/*
 * Stand-in for Paper's API: what plugin.yml says of a plugin.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> permissionDefaults = new HashMap<>();

    /**
     * Read as plain YAML maps, because permission nodes hold dots that are not paths.
     */
    public PluginDescriptionFile(final InputStream stream) {
        final Map<?, ?> yaml = new Yaml().load(stream);
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, spec) -> permissionDefaults.put(String.valueOf(node),
                spec instanceof Map<?, ?> fields ? String.valueOf(fields.get("default")) : "op"));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * The default of a node declared here ("true", "false", "op" or "not op"), or null.
     */
    public String getPermissionDefault(final String node) {
        return permissionDefaults.get(node);
    }
}
