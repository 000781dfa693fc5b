package org.melvavo.LanternXR;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.melvavo.LanternXR.model.PlayerSession;

/**
 * The stand-in server with LanternXR loaded from its plugin.yml into a temporary folder, as the
 * console server does. bStats is disabled through its own config file.
 */
final class TestServer {
    final Server server = new Server(null);
    final Path dataFolder;
    final LanternXR plugin;

    /**
     * @param config the plugin's config.yml, or null for the bundled one
     */
    TestServer(final Path dir, final String config) throws Exception {
        dataFolder = dir.resolve("plugins/LanternXR");
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        if (config != null) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        plugin = (LanternXR) server.getPluginManager().loadPlugin(dir.resolve("plugins").toFile());
    }

    World world() {
        return server.getWorld();
    }

    Player op(final String name) {
        final Player player = server.join(name);
        player.setOp(true);
        return player;
    }

    PlayerSession session(final Player player) {
        return plugin.getSessionManager().getSession(player).orElseThrow();
    }

    /** What was printed while the command ran, one line each. */
    String run(final CommandSender sender, final String line) {
        final int before = server.getOutput().size();
        server.dispatchCommand(sender, line);
        return String.join("\n", server.getOutput().subList(before, server.getOutput().size()));
    }

    boolean printed(final String text) {
        return server.getOutput().stream().anyMatch(line -> line.contains(text));
    }

    void ticks(final int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Ticks until the condition holds, giving the model's thread up to 10 s to answer. */
    void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met within 10 s");
            server.tick();
            Thread.sleep(5);
        }
    }

    /**
     * Stone with diamonds hidden 8 blocks apart along +x from a small room; the player digs a
     * two-high tunnel straight to each in turn, looking ahead and a little down, as the README
     * example does.
     */
    Player xrayMiner(final String name, final int ores) {
        world().fill(0, 5, 15, 8 * ores + 6, 20, 25, Material.STONE);
        world().fill(1, 12, 19, 3, 14, 21, Material.AIR);
        final Player player = server.join(name);
        int x = 4;
        for (int ore = 10; ore < 10 + 8 * ores; ore += 8) {
            world().setTypeAt(ore, 12, 20, Material.DIAMOND_ORE);
            for (; x <= ore; x++) {
                player.breakBlock(world().getBlockAt(x, x == ore ? 12 : 13, 20));
                player.breakBlock(world().getBlockAt(x, x == ore ? 13 : 12, 20));
                player.teleport(new Location(world(), x - 0.5, 12, 20.5, -90, 15));
                ticks(5);
            }
        }
        return player;
    }
}
