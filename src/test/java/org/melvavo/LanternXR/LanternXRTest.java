/*
 * Checks the plugin's lifecycle, its commands, reload, locale choice, model loading and config
 * parsing, each through a TestServer over a fresh temporary folder. Settings are changed by
 * writing config.yml or locale files into the data folder. The test then either reloads or builds
 * a new TestServer on the same folder, which enables the plugin again against those files. Command
 * replies are matched as substrings, with their section-sign colour codes left in.
 */
package org.melvavo.LanternXR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.model.PlayerSession;

/**
 * Load, enable and disable, the /lanternxr commands, reload, locales, model loading and config.
 */
class LanternXRTest {
    /**
     * A second TestServer built over this folder keeps the files written by the first; the locale
     * test relies on that.
     */
    @TempDir
    Path dir;
    TestServer test;

    /**
     * Disables plugins after each test, including any left enabled by a failed assertion.
     */
    @AfterEach
    void disable() {
        test.server.getPluginManager().disablePlugins();
    }

    @Test
    void enableWritesDefaultFilesLoadsModelAndStartsMetricsThenDisableLogs() throws Exception {
        test = new TestServer(dir, null);
        // Eight default files: the config, the model and six locale files, each checked as a
        // regular file.
        for (String file : List.of("config.yml", "models/xray_detector.json", "locale/en.yml", "locale/ru.yml",
                "locale/de.yml", "locale/es.yml", "locale/zh.yml", "locale/uk.yml")) {
            assertTrue(Files.isRegularFile(test.dataFolder.resolve(file)), file);
        }
        assertTrue(test.printed("Model loaded: xray_detector.json (4 trees)"));
        assertTrue(test.printed("[LanternXR] \u00a7aLanternXR enabled"));
        // bStats writes its server id into its config only when Metrics is created.
        assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
        // Disabled here so the disable line can be checked; the after-each hook then calls
        // disablePlugins again on the same server.
        test.server.getPluginManager().disablePlugins();
        assertTrue(test.printed("[LanternXR] \u00a7cLanternXR disabled"));
    }

    @Test
    void metricsAreNotCreatedWhenDisabled() throws Exception {
        test = new TestServer(dir, "metrics:\n  enabled: false\n");
        // With metrics off no Metrics is created, so the bStats config holds no server id.
        assertFalse(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
    }

    @Test
    void helpAnswersTheNameAndAliasesForAdminsOnly() throws Exception {
        test = new TestServer(dir, null);
        final Player admin = test.op("Admin");
        // The bare command, its help subcommand, the lxr alias and the xray label all give the
        // same help to an operator.
        for (String line : List.of("lanternxr", "lanternxr help", "lxr help", "xray")) {
            final String reply = test.run(admin, line);
            assertTrue(reply.contains("[Admin] \u00a76=== LanternXR Commands ==="), line);
            assertTrue(reply.contains("/lanternxr reset <player>"), line);
        }
        // Bob, neither an operator nor permitted, gets the server's unknown-command reply instead.
        assertTrue(test.run(test.server.join("Bob"), "lanternxr help").contains("Unknown or incomplete"));
    }

    @Test
    void statusShowsModelAndSessions() throws Exception {
        test = new TestServer(dir, null);
        test.server.join("Steve");
        final String reply = test.run(test.server.getConsoleSender(), "lanternxr status");
        assertTrue(reply.contains("Model: \u00a7axray_detector.json\n"));
        assertTrue(reply.endsWith("Active sessions: \u00a7a1"));
    }

    @Test
    void checkShowsLevelAndLastConfidence() throws Exception {
        test = new TestServer(dir, null);
        final PlayerSession session = test.session(test.server.join("Steve"));
        session.setViolationLevel(2);
        session.setLastConfidence(0.456f);
        // 0.456 is shown as a percent with one decimal, 45.6.
        assertTrue(test.run(test.server.getConsoleSender(), "lxr check Steve")
            .contains("Steve\u00a7f: VL=\u00a7c2\u00a7f, Last confidence: \u00a7e" + String.format("%.1f", 0.456f * 100) + "%"));
        assertTrue(test.run(test.server.getConsoleSender(), "lxr check Nobody")
            .contains("Player not found or not tracked"));
    }

    @Test
    void resetClearsLevelAndMiningHistory() throws Exception {
        test = new TestServer(dir, null);
        final Player steve = test.xrayMiner("Steve", 2);
        final PlayerSession session = test.session(steve);
        session.setViolationLevel(4);
        assertEquals(2, session.getMiningDataHistory().size());
        // Reset clears both the level and the stored mining samples; an unknown name gets a
        // not-found reply.
        assertTrue(test.run(test.server.getConsoleSender(), "lxr reset Steve").contains("of \u00a76Steve \u00a7areset"));
        assertEquals(0, session.getViolationLevel());
        assertTrue(session.getMiningDataHistory().isEmpty());
        assertTrue(test.run(test.server.getConsoleSender(), "lxr reset Nobody").contains("not found"));
    }

    @Test
    void reloadRereadsSettingsAndRepliesInTheNewLanguage() throws Exception {
        test = new TestServer(dir, null);
        final Path config = test.dataFolder.resolve("config.yml");
        // Edits the default text in place, so only these four settings change: German replies, a
        // 0.9 threshold, a model that cannot be found and a 60-second decay interval.
        Files.writeString(config, Files.readString(config).replace("language: en", "language: de")
            .replace("detection-threshold: 0.7", "detection-threshold: 0.9")
            .replace("name: xray_detector.onnx", "name: gone/none.json")
            .replace("interval-seconds: 120", "interval-seconds: 60"));
        assertTrue(test.run(test.server.getConsoleSender(), "lxr reload").contains("LanternXR neu geladen"));
        assertEquals(0.9f, test.plugin.getConfigManager().getDetectionThreshold());
        // The label follows the new language, while the model shows as Not loaded.
        assertTrue(test.run(test.server.getConsoleSender(), "lxr status").contains("Modell: \u00a7aNot loaded"));
        // The decay task reads the new interval: 90 s since the violation is one whole interval.
        final PlayerSession session = test.session(test.server.join("Steve"));
        session.setViolationLevel(3);
        session.setLastViolationTime(System.currentTimeMillis() - 90_000);
        test.ticks(20);
        assertEquals(2, session.getViolationLevel());
    }

    @Test
    void localesFollowTheLanguageAndFallBackToEnglish() throws Exception {
        test = new TestServer(dir, "language: zh\n");
        assertTrue(test.printed("LanternXR 已启用"));
        test.server.getPluginManager().disablePlugins();

        // An edited file in the data folder wins over the bundled one.
        Files.writeString(test.dataFolder.resolve("locale/es.yml"), "plugin:\n  enabled: '&bHola {x}'\n");
        // The Spanish file in the data folder now holds a single key and is used instead of the
        // bundled one.
        Files.writeString(test.dataFolder.resolve("config.yml"), "language: es\n");
        test = new TestServer(dir, null);
        // At enable the placeholder is printed as it stands, since no value is given for it.
        assertTrue(test.printed("[LanternXR] \u00a7bHola {x}"));
        // Arguments come in name and value pairs: x becomes 5, and the unpaired trailing argument
        // is ignored.
        assertEquals("\u00a7bHola 5", test.plugin.getLocaleManager().get("plugin.enabled", "x", 5, "dangling"));
        // A key absent from the chosen file comes back as the key itself.
        assertEquals("command.status.header", test.plugin.getLocaleManager().get("command.status.header"));
        test.server.getPluginManager().disablePlugins();

        Files.writeString(test.dataFolder.resolve("config.yml"), "language: fr\n");
        test = new TestServer(dir, null);
        // No French file exists, so the English text is used.
        assertEquals("\u00a76=== LanternXR Commands ===", test.plugin.getLocaleManager().get("command.help.header"));
    }

    @Test
    void missingModelWithoutBundledCopyWarnsAndScoresNothing() throws Exception {
        test = new TestServer(dir, "model:\n  name: gone/none.onnx\n");
        // With no model, a warning is logged and status shows Not loaded.
        assertTrue(test.printed("[WARNING] [LanternXR] Model file not found"));
        assertTrue(test.run(test.server.getConsoleSender(), "lxr status").contains("Not loaded"));
        final Player steve = test.xrayMiner("Steve", 3);
        assertEquals(0f, test.session(steve).getLastConfidence());
        // The three finds are kept unscored: confidence stays 0 and the history is not cleared.
        assertEquals(3, test.session(steve).getMiningDataHistory().size());
    }

    @Test
    void configFallsBackToDefaultsAndSkipsUnknownNames() throws Exception {
        test = new TestServer(dir, String.join("\n", "detection:", "  ore-blocks: [diamond_ore, Gold_Ore, moon_ore]",
            "  stone-blocks: [cheese]", "violation-commands:", "  2: [a, b]", "  two: [c]", "  4: not-a-list", ""));
        final ConfigManager config = test.plugin.getConfigManager();
        // Names match regardless of case, so Gold_Ore counts, while moon_ore is skipped.
        assertEquals(Set.of(Material.DIAMOND_ORE, Material.GOLD_ORE), config.getOreBlocks());
        // cheese names no block, so no stone block is left and the default list of 11 is used.
        assertEquals(11, config.getStoneBlocks().size());
        assertTrue(config.getStoneBlocks().contains(Material.END_STONE));
        // The key two is not a number and is dropped; a level whose value is not a list maps to an
        // empty list.
        assertEquals(Map.of(2, List.of("a", "b"), 4, List.of()), config.getViolationCommands());
        assertEquals("en", config.getLanguage());
        assertEquals(0.7f, config.getDetectionThreshold());
        // The decay interval defaults to 120 seconds, held in milliseconds.
        assertEquals(120_000L, config.getViolationDecayInterval());
        // An empty ore list also falls back to the 19 defaults; this server gets its own
        // subfolder.
        final TestServer other = new TestServer(dir.resolve("other"), "detection:\n  ore-blocks: []\n");
        assertEquals(19, other.plugin.getConfigManager().getOreBlocks().size());
        other.server.getPluginManager().disablePlugins();
    }
}
