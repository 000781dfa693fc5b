/*
 * Drives the plugin end to end through a TestServer built over a fresh temporary folder and an
 * optional config snippet: players join, break blocks, turn and wait out ticks, and the tests then
 * read sessions, printed output and webhook bodies. Each test assigns the shared test field first,
 * since the after-each hook disables plugins through it. Mining features are checked by index in
 * the 19-value array from toFeatureArray. Results that come after scoring are waited for with
 * await, not read at once.
 */
package org.melvavo.LanternXR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvavo.LanternXR.manager.ViolationManager;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.PlayerSession;
import org.melvavo.LanternXR.model.WallLookData;

/**
 * Sessions, mining analysis, wall looks, alerts, warnings, the webhook and violation decay, driven
 * through players of the stand-in server.
 */
class DetectionTest {
    /**
     * JUnit supplies a new folder for each test, so no data folder or config carries over from one
     * test to the next.
     */
    @TempDir
    Path dir;
    TestServer test;

    /**
     * Runs after every test, passed or failed, so each server's plugins go through their disable
     * path before the next test builds its own.
     */
    @AfterEach
    void disable() {
        test.server.getPluginManager().disablePlugins();
    }

    @Test
    void joinCreatesSessionAndQuitRemovesIt() throws Exception {
        test = new TestServer(dir, null);
        test.server.join("Steve");
        // One session per joined player; quitting drops it, so the count returns to zero.
        assertEquals(1, test.plugin.getSessionManager().getActiveSessionCount());
        test.server.quit("Steve");
        assertEquals(0, test.plugin.getSessionManager().getActiveSessionCount());
    }

    @Test
    void miningRecordsHiddenFindFeaturesAndScoresAfterMinimumOres() throws Exception {
        test = new TestServer(dir, null);
        // xrayMiner leaves two hidden finds in the history. The second one has a previous ore to
        // measure from, so it is the one inspected below.
        final Player steve = test.xrayMiner("Steve", 2);
        final PlayerSession session = test.session(steve);
        assertEquals(2, session.getMiningDataHistory().size());
        final float[] second = session.getMiningDataHistory().get(1).toFeatureArray();
        assertEquals(19, second.length);
        assertEquals(7f, second[0]);    // diamond
        assertEquals(12f, second[1]);   // y
        assertEquals(0f, second[4]);    // no exposed side, from the snapshot before the tunnel opened it
        assertEquals(2f, second[5]);    // nearest air
        assertEquals(1f, second[6]);    // the open tunnel shows it
        assertEquals(15f, second[7]);   // stone broken since the last ore, its upper block included
        assertEquals(8f, second[9]);    // distance from the last ore
        assertEquals(1f, second[13]);   // looked at it through the wall
        assertEquals(2f, second[17]);   // consecutive hidden finds
        assertEquals(1f, second[18]);   // hidden ratio
        // An ore within the vein radius of the last find adds no sample.
        test.world().setTypeAt(27, 12, 20, Material.DIAMOND_ORE);
        test.world().setTypeAt(18, 13, 20, Material.DIAMOND_ORE);
        steve.breakBlock(test.world().getBlockAt(18, 13, 20));
        assertEquals(2, session.getMiningDataHistory().size());

        // A third find, out of the vein, reaches model.min-ores-for-check and the batch is scored.
        steve.breakBlock(test.world().getBlockAt(27, 12, 20));
        // The score is waited for rather than read at once. Once it arrives, confidence is at
        // least 0.7 and the scored batch has been taken out of the history.
        test.await(() -> session.getLastConfidence() > 0);
        assertTrue(session.getLastConfidence() >= 0.7f);
        assertTrue(session.getMiningDataHistory().isEmpty());
    }

    @Test
    void aFindWithAnExposedSideEndsTheHiddenRunAndLowersTheRatio() throws Exception {
        test = new TestServer(dir, null);
        final Player steve = test.xrayMiner("Steve", 1);
        // In the tunnel wall, out of the vein radius of the hidden diamond.
        test.world().setTypeAt(5, 12, 21, Material.IRON_ORE);
        // The iron sits in the tunnel wall, so one face touches air: exposed[4] is 1, the run of
        // hidden finds drops to 0, and the ratio becomes 1 hidden of 2 finds, 0.5.
        steve.breakBlock(test.world().getBlockAt(5, 12, 21));
        final float[] exposed = test.session(steve).getMiningDataHistory().get(1).toFeatureArray();
        assertEquals(1f, exposed[4]);
        assertEquals(0f, exposed[17]);
        assertEquals(0.5f, exposed[18]);
    }

    @Test
    void bypassPlayersAreNeverAnalysed() throws Exception {
        test = new TestServer(dir, null);
        // Stone lies at 0,0,0 and 0,0,1 and a diamond at 5,0,0. With the bypass permission,
        // neither the stone nor the ore reaches the session counters.
        test.world().fill(0, 0, 0, 0, 0, 1, Material.STONE);
        test.world().setTypeAt(5, 0, 0, Material.DIAMOND_ORE);
        final Player steve = test.server.join("Steve");
        steve.grantPermission("lanternxr.bypass");
        steve.breakBlock(test.world().getBlockAt(0, 0, 0));
        steve.breakBlock(test.world().getBlockAt(5, 0, 0));
        assertEquals(0, test.session(steve).getStoneBlocksBroken());
        assertEquals(0, test.session(steve).getTotalOresFound());
        // Ops do not bypass: the permission defaults to false.
        final Player admin = test.op("Admin");
        admin.breakBlock(test.world().getBlockAt(0, 0, 1));
        assertEquals(1, test.session(admin).getStoneBlocksBroken());
    }

    @Test
    void wallLooksAndPositionsAreRecordedOutsideCreativeAndSpectator() throws Exception {
        test = new TestServer(dir, null);
        // A stone box from x 3 to 5, y 0 to 3 and z -1 to 1 hides the diamond at 4,1,0. The gold
        // at 1,1,3 stands outside the box with nothing in between.
        test.world().fill(3, 0, -1, 5, 3, 1, Material.STONE);
        test.world().setTypeAt(4, 1, 0, Material.DIAMOND_ORE);
        test.world().setTypeAt(1, 1, 3, Material.GOLD_ORE);
        final Player steve = test.server.join("Steve");
        final PlayerSession session = test.session(steve);
        // Eyes at y 1.62, looking east along z 0.5: the diamond lies behind one block of stone.
        steve.teleport(new Location(test.world(), 0.5, 0, 0.5, -90, 0));
        // The task first runs at tick 2, so ten runs record the position twice.
        test.ticks(11);
        final WallLookData look = session.getWallLookData(BlockPos.of(4, 1, 0));
        assertNotNull(look);
        assertTrue(look.getMinAngle() < 10f);
        assertEquals(1, look.getLookCount());
        assertTrue(look.getTotalDurationTicks() >= 8);
        assertEquals(2, session.getPositionHistory().size());
        // An ore in plain sight is no wall look.
        steve.teleport(new Location(test.world(), 1.5, 0, 0.5, 0, 0));
        // Yaw 0 faces +z, so the eyes at y 1.62 look along row y 1 straight at the gold.
        test.ticks(1);
        assertNull(session.getWallLookData(BlockPos.of(1, 1, 3)));

        // Cleared so that any look found below could only come from the creative and spectator
        // ticks.
        session.clearWallLookData();
        steve.teleport(new Location(test.world(), 0.5, 0, 0.5, -90, 0));
        for (GameMode mode : List.of(GameMode.CREATIVE, GameMode.SPECTATOR)) {
            steve.setGameMode(mode);
            test.ticks(5);
        }
        assertNull(session.getWallLookData(BlockPos.of(4, 1, 0)));
        // Still two positions: the ten ticks spent in these modes added none.
        assertEquals(2, session.getPositionHistory().size());
    }

    @Test
    void alertRaisesLevelNotifiesStaffAndRunsCommandsOfThatLevel() throws Exception {
        // Commands are keyed by level. The alert below reaches level 1 only, so the kick runs with
        // Steve, his unique id, 1 and the one-decimal confidence without its percent sign, and the
        // ban at level 2 never runs.
        test = new TestServer(dir, String.join("\n", "violation-commands:",
            "  1: ['kick {player} {uuid} {vl} {confidence}']", "  2: ['ban {player}']", ""));
        // Admin is an operator, Mod holds lanternxr.notify and Bob has neither, so only the first
        // two should see the alert.
        test.op("Admin");
        test.server.join("Mod").grantPermission("lanternxr.notify");
        test.server.join("Bob");
        final Player steve = test.xrayMiner("Steve", 3);
        final PlayerSession session = test.session(steve);
        test.await(() -> test.printed("kick Steve"));
        assertEquals(1, session.getViolationLevel());
        final String confidence = String.format("%.1f", session.getLastConfidence() * 100);
        final String alert = "Player \u00a76Steve \u00a7fdetected using X-Ray! (confidence: \u00a7c" + confidence + "%";
        assertTrue(test.printed("[Admin] \u00a7c[LanternXR] \u00a7f" + alert));
        assertTrue(test.printed("[Mod] \u00a7c[LanternXR]"));
        assertFalse(test.printed("[Bob] \u00a7c[LanternXR]"));
        // The console line carries the same alert text, closed by a reset to white and a bracket.
        assertTrue(test.server.getOutput().contains("\u00a7c[LanternXR] \u00a7f" + alert + "\u00a7f)"));
        assertTrue(test.printed("CONSOLE issued server command: /kick Steve " + steve.getUniqueId() + " 1 " + confidence));
        assertFalse(test.printed("/ban"));
    }

    @Test
    void warningNotifiesStaffWithoutRaisingTheLevel() throws Exception {
        // Any confidence from 0.5 up to below 0.99 can only warn, so the level must stay at 0.
        test = new TestServer(dir, "model:\n  detection-threshold: 0.99\n  warning-threshold: 0.5\n");
        test.op("Admin");
        final Player steve = test.xrayMiner("Steve", 3);
        test.await(() -> test.session(steve).getLastConfidence() > 0);
        // One tick passes after the score arrives, before the warning line is checked.
        test.ticks(1);
        assertTrue(test.printed("[Admin] \u00a7e[LanternXR] \u00a7fPlayer \u00a76Steve \u00a7fis suspected of X-Ray"));
        assertEquals(0, test.session(steve).getViolationLevel());
    }

    @Test
    void webhookPostsTheDetectionAsDiscordJson() throws Exception {
        final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back for the configured URL. The
        // handler keeps each body and answers 204 with no content.
        final HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        try {
            // The avatar URL is not blank, so it must show up as avatar_url in the payload.
            test = new TestServer(dir, String.join("\n", "webhook:", "  enabled: true",
                "  url: http://127.0.0.1:" + discord.getAddress().getPort() + "/hook",
                "  username: Lantern", "  avatar-url: http://127.0.0.1/a.png", ""));
            final Player steve = test.xrayMiner("Steve", 3);
            test.await(() -> !bodies.isEmpty());
            final String body = bodies.poll(1, TimeUnit.SECONDS);
            assertNotNull(body);
            final JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            assertEquals("Lantern", json.get("username").getAsString());
            assertEquals("http://127.0.0.1/a.png", json.get("avatar_url").getAsString());
            final JsonObject embed = json.getAsJsonArray("embeds").get(0).getAsJsonObject();
            assertEquals("X-Ray alert", embed.get("title").getAsString());
            final String fields = embed.getAsJsonArray("fields").toString();
            assertTrue(fields.contains("\"Steve\""));
            assertTrue(fields.contains(String.format("\"%.1f%%\"", test.session(steve).getLastConfidence() * 100)));
            // The quoted 1 is the violation level after this first alert.
            assertTrue(fields.contains("\"1\""));
        } finally {
            // Stopped in finally so the listener closes even when an assertion fails.
            discord.stop(0);
        }
    }

    @Test
    void violationLevelDecaysPerIntervalPassed() throws Exception {
        test = new TestServer(dir, "violation-decay:\n  interval-seconds: 60\n  amount: 1\n");
        final PlayerSession session = test.session(test.server.join("Steve"));
        // 150 seconds is two whole 60-second intervals, so a level of 3 loses 2 and ends at 1. The
        // twenty ticks give the decay task time to run.
        session.setViolationLevel(3);
        session.setLastViolationTime(System.currentTimeMillis() - 150_000);
        test.ticks(20);
        assertEquals(1, session.getViolationLevel());
    }

    @Test
    void thresholdsAreInclusiveAndCommandsRunOnlyAtTheirExactLevel() throws Exception {
        test = new TestServer(dir, "violation-commands:\n  2: ['second {vl}']\n");
        test.op("Admin");
        final Player steve = test.server.join("Steve");
        final PlayerSession session = test.session(steve);
        final ViolationManager violations = test.plugin.getViolationManager();
        // With the default thresholds, 0.7 alerts (level 1), 0.5 warns and 0.49 does nothing. Each
        // 0.9 alerts again (levels 2 and 3), so the command at level 2 runs exactly once.
        for (float confidence : new float[] {0.7f, 0.5f, 0.49f, 0.9f, 0.9f}) {
            violations.handlePrediction(steve, session, confidence);
        }
        test.ticks(1);
        assertEquals(3, session.getViolationLevel());
        assertEquals(0.9f, session.getLastConfidence());
        assertEquals(1, count("/second 2"));
        assertEquals(1, count("/second "));
        assertEquals(3, count("[Admin] \u00a7c[LanternXR]"));
        assertEquals(1, count("[Admin] \u00a7e[LanternXR]"));
        // Six red-prefixed lines, because each of the three alerts reached both Admin and the
        // console.
        assertEquals(6, count("\u00a7c[LanternXR]"));

        // With notifications off nobody, not even the console, hears of an alert.
        Files.writeString(test.dataFolder.resolve("config.yml"), "notifications:\n  operators: false\n");
        // The config now holds only this one setting, so everything else reverts to its default on
        // reload.
        test.plugin.reload();
        violations.handlePrediction(steve, session, 0.9f);
        assertEquals(4, session.getViolationLevel());
        assertEquals(3, count("[Admin] \u00a7c[LanternXR]"));
        // The level still rises to 4, but no new alert line appears anywhere.
        assertEquals(6, count("\u00a7c[LanternXR]"));
    }

    /**
     * Counts the output lines that contain the text, so a repeated line is counted each time it
     * appears.
     */
    private long count(final String text) {
        return test.server.getOutput().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void decayMultipliesTheAmountClampsAtZeroAndStampsAMissingTime() throws Exception {
        test = new TestServer(dir, "violation-decay:\n  interval-seconds: 60\n  amount: 2\n");
        // Amount 2 per 60-second interval. Idle, 600 s ago, would lose 20 and stops at 0. Recent,
        // 90 s ago, has one whole interval and goes from 3 to 1. Unstamped, with time 0, keeps its
        // level and gets the current time as its stamp.
        final long now = System.currentTimeMillis();
        final PlayerSession idle = test.session(test.server.join("Idle"));
        idle.setViolationLevel(3);
        idle.setLastViolationTime(now - 600_000);
        final PlayerSession recent = test.session(test.server.join("Recent"));
        recent.setViolationLevel(3);
        recent.setLastViolationTime(now - 90_000);
        final PlayerSession unstamped = test.session(test.server.join("Unstamped"));
        unstamped.setViolationLevel(2);
        unstamped.setLastViolationTime(0);
        test.ticks(20);
        assertEquals(0, idle.getViolationLevel());
        assertEquals(1, recent.getViolationLevel());
        assertEquals(2, unstamped.getViolationLevel());
        assertTrue(unstamped.getLastViolationTime() >= now);
    }
}
