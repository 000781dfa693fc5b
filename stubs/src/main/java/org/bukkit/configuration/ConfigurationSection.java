/*
 * Stand-in for Paper's API: a tree of values addressed by dot-separated paths.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Reads only values set on this tree: an unset path never falls back to defaults added with
     * addDefault, unlike Paper, and an empty path looks up the empty key instead of giving this
     * section.
     */
    public Object get(final String path) {
        final int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        final Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /**
     * Creates the sections along the path as needed; a Map value becomes a section of its own.
     */
    public void set(final String path, final Object value) {
        final int dot = path.indexOf('.');
        if (dot >= 0) {
            final String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                values.put(key, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value instanceof Map<?, ?> map) {
            final ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
            values.put(path, section);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    /**
     * With deep, the keys of nested sections follow their section's key as full paths.
     */
    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public boolean isSet(final String path) {
        return get(path) != null;
    }

    public boolean isString(final String path) {
        return get(path) instanceof String;
    }

    public String getString(final String path) {
        return getString(path, null);
    }

    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(final String path, final int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(final String path, final long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(final String path, final double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(final String path, final boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /**
     * Anything but a list reads as an empty list; list entries are turned into strings.
     */
    public List<String> getStringList(final String path) {
        final List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> entries) {
            // Every non-null entry, maps included, becomes a string here, while Paper keeps only
            // strings and primitive wrappers and drops the rest.
            entries.stream().filter(Objects::nonNull).forEach(entry -> list.add(String.valueOf(entry)));
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /**
     * Plain nested maps, as a YAML dumper wants them.
     */
    protected Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) ->
            map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
