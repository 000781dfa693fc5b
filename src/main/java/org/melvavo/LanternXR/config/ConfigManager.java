/*
 * Reads each plugin setting into a field, falling back to a default when the key is absent, and
 * exposes the values through getters. The constructor writes the bundled config if none exists and
 * then loads; reload rereads the file and loads again. Violation commands become a map from level
 * to command list. Ore and stone names become material sets: unknown names are skipped, and
 * built-in defaults are used when no name is valid.
 */
package org.melvavo.LanternXR.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.melvavo.LanternXR.LanternXR;

/**
 * Holds every setting read from the plugin config, with a default for each missing key. Each load
 * replaces the fields as a whole, except the ore set, which is refilled in place.
 */
public final class ConfigManager {
    private final LanternXR plugin;
    
    private String language;
    private String modelName;
    private float detectionThreshold;
    private float warningThreshold;
    private int checkInterval;
    private int minOresForCheck;
    private boolean metricsEnabled;
    private boolean debugMode;
    
    private String webhookUrl;
    private boolean webhookEnabled;
    private String webhookAvatarUrl;
    private String webhookUsername;
    
    private boolean notifyOperators;
    private String notifyPermission;
    
    /**
     * Maps a violation level to its commands. A new map is built on each load, so a view taken
     * from getViolationCommands before a reload keeps the old entries.
     */
    private Map<Integer, List<String>> violationCommands;
    
    private int veinRadius;
    private boolean violationDecayEnabled;
    private long violationDecayInterval;
    private int violationDecayAmount;
    
    /**
     * Final and created once, so every holder of it sees later loads. stoneBlocks is instead
     * replaced on each load.
     */
    private final Set<Material> oreBlocks = EnumSet.noneOf(Material.class);
    private Set<Material> stoneBlocks;

    public ConfigManager(LanternXR plugin) {
        this.plugin = plugin;
        // Copies the bundled config only when no config file exists yet, so a first start reads
        // the bundled values.
        plugin.saveDefaultConfig();
        load();
    }

    public void reload() {
        // Rereads the file from disk; without this, load would see the cached config.
        plugin.reloadConfig();
        load();
    }

    private void load() {
        FileConfiguration config = plugin.getConfig();
        
        language = config.getString("language", "en");
        modelName = config.getString("model.name", "xray_detector.onnx");
        detectionThreshold = (float) config.getDouble("model.detection-threshold", 0.7);
        warningThreshold = (float) config.getDouble("model.warning-threshold", 0.5);
        checkInterval = config.getInt("model.check-interval-ticks", 20);
        minOresForCheck = config.getInt("model.min-ores-for-check", 3);
        metricsEnabled = config.getBoolean("metrics.enabled", true);
        debugMode = config.getBoolean("debug", false);
        
        webhookEnabled = config.getBoolean("webhook.enabled", false);
        webhookUrl = config.getString("webhook.url", "");
        webhookAvatarUrl = config.getString("webhook.avatar-url", "");
        webhookUsername = config.getString("webhook.username", "LanternXR");
        
        notifyOperators = config.getBoolean("notifications.operators", true);
        notifyPermission = config.getString("notifications.permission", "lanternxr.notify");
        
        veinRadius = config.getInt("detection.vein-radius", 3);
        violationDecayEnabled = config.getBoolean("violation-decay.enabled", true);
        // Seconds become milliseconds: the default of 120 gives 120000.
        violationDecayInterval = config.getLong("violation-decay.interval-seconds", 120) * 1000L;
        violationDecayAmount = config.getInt("violation-decay.amount", 1);
        
        loadViolationCommands(config);
        loadMaterialSets(config);
    }

    private void loadViolationCommands(FileConfiguration config) {
        violationCommands = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("violation-commands");
        if (section != null) {
            // Only top-level keys are read, and each must parse as an integer level. A key of 10
            // maps to level 10, while a key such as high is skipped. A missing section leaves the
            // map empty.
            for (String key : section.getKeys(false)) {
                try {
                    int level = Integer.parseInt(key);
                    List<String> commands = section.getStringList(key);
                    violationCommands.put(level, commands);
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    private void loadMaterialSets(FileConfiguration config) {
        // The ore set is refilled in place, so the ray trace task that holds it sees a reload, and
        // a new stone set is made on each load; entries removed from the file do not carry over.
        oreBlocks.clear();
        stoneBlocks = EnumSet.noneOf(Material.class);
        
        List<String> ores = config.getStringList("detection.ore-blocks");
        for (String ore : ores) {
            try {
                // Names are upper-cased before lookup, so diamond_ore matches DIAMOND_ORE. A name
                // that is not a material throws and is skipped.
                oreBlocks.add(Material.valueOf(ore.toUpperCase()));
            } catch (IllegalArgumentException ignored) {}
        }
        
        // Defaults apply when the list is missing, empty or holds no valid name, so the ore set is
        // never empty after a load.
        if (oreBlocks.isEmpty()) {
            oreBlocks.addAll(getDefaultOres());
        }
        
        List<String> stones = config.getStringList("detection.stone-blocks");
        for (String stone : stones) {
            try {
                stoneBlocks.add(Material.valueOf(stone.toUpperCase()));
            } catch (IllegalArgumentException ignored) {}
        }
        
        // Same fallback for stones, applied to the fresh set made for this load.
        if (stoneBlocks.isEmpty()) {
            stoneBlocks.addAll(getDefaultStones());
        }
    }

    private Set<Material> getDefaultOres() {
        return EnumSet.of(
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.ANCIENT_DEBRIS, Material.GOLD_ORE,
            Material.DEEPSLATE_GOLD_ORE, Material.NETHER_GOLD_ORE,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.NETHER_QUARTZ_ORE
        );
    }

    private Set<Material> getDefaultStones() {
        return EnumSet.of(
            Material.STONE, Material.DEEPSLATE,
            Material.GRANITE, Material.DIORITE, Material.ANDESITE,
            Material.TUFF, Material.CALCITE,
            Material.NETHERRACK, Material.BASALT, Material.BLACKSTONE,
            Material.END_STONE
        );
    }

    public String getLanguage() {
        return language;
    }

    public String getModelName() {
        return modelName;
    }

    public float getDetectionThreshold() {
        return detectionThreshold;
    }

    public float getWarningThreshold() {
        return warningThreshold;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public int getMinOresForCheck() {
        return minOresForCheck;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public boolean isWebhookEnabled() {
        return webhookEnabled;
    }

    public String getWebhookAvatarUrl() {
        return webhookAvatarUrl;
    }

    public String getWebhookUsername() {
        return webhookUsername;
    }

    public boolean isNotifyOperators() {
        return notifyOperators;
    }

    public String getNotifyPermission() {
        return notifyPermission;
    }

    public Map<Integer, List<String>> getViolationCommands() {
        // Read-only view of the current map, not a copy of it.
        return Collections.unmodifiableMap(violationCommands);
    }

    public int getVeinRadius() {
        return veinRadius;
    }

    public boolean isViolationDecayEnabled() {
        return violationDecayEnabled;
    }

    public long getViolationDecayInterval() {
        return violationDecayInterval;
    }

    public int getViolationDecayAmount() {
        return violationDecayAmount;
    }

    public Set<Material> getOreBlocks() {
        // Read-only view of the one ore set; a later load refills that set, so this view follows
        // it.
        return Collections.unmodifiableSet(oreBlocks);
    }

    public Set<Material> getStoneBlocks() {
        // Unlike the ore view, this wraps the set from the current load, so it does not follow a
        // later reload.
        return Collections.unmodifiableSet(stoneBlocks);
    }
}
