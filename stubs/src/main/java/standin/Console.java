/*
 * The start of the stand-in for a Paper server: loads the plugin whose plugin.yml is on the
 * classpath into plugins/NAME under the working directory, then reads console lines until "stop"
 * or the end of input, and disables the plugin. Ticks run 50 ms apart while it waits for a line.
 *
 * A line whose first word is a registered command runs as the console. These verbs stand in for
 * game clients and the world ("#" starts a comment):
 *   join NAME | quit NAME | op NAME | perm NAME NODE | gamemode NAME MODE
 *   env NORMAL|NETHER|THE_END | fill X1 Y1 Z1 X2 Y2 Z2 MATERIAL | tp NAME X Y Z [YAW PITCH]
 *   break NAME X Y Z | as NAME COMMAND... | tick N
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class Console {
    private static final long TICK_MILLIS = 50;
    private static final String END_OF_INPUT = "\0";

    private Console() {
    }

    public static void main(final String[] args) throws Exception {
        final Server server = new Server(System.out);
        server.getPluginManager().loadPlugin(new File("plugins"));

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END_OF_INPUT);
        }, "Console-Reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            final String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
                continue;
            }
            if (line.equals(END_OF_INPUT) || line.trim().equals("stop")) {
                break;
            }
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    run(server, line.trim().split("\\s+"));
                } catch (RuntimeException e) {
                    System.out.println("Cannot run '" + line.trim() + "': " + e);
                }
                nextTick = System.nanoTime();
            }
        }
        server.getPluginManager().disablePlugins();
        System.exit(0);
    }

    private static void run(final Server server, final String[] words) throws InterruptedException {
        final World world = server.getWorld();
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> player(server, words[1]).setOp(true);
            case "perm" -> player(server, words[1]).grantPermission(words[2]);
            case "gamemode" -> player(server, words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "env" -> world.setEnvironment(World.Environment.valueOf(words[1].toUpperCase(Locale.ROOT)));
            case "fill" -> world.fill(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6]),
                Material.valueOf(words[7].toUpperCase(Locale.ROOT)));
            case "tp" -> player(server, words[1]).teleport(new Location(world,
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                words.length > 6 ? Float.parseFloat(words[5]) : 0f, words.length > 6 ? Float.parseFloat(words[6]) : 0f));
            case "break" -> player(server, words[1]).breakBlock(world.getBlockAt(
                Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "as" -> server.dispatchCommand(player(server, words[1]),
                String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.tick();
                    Thread.sleep(TICK_MILLIS);
                }
            }
            default -> server.dispatchCommand(server.getConsoleSender(), String.join(" ", words));
        }
    }

    private static Player player(final Server server, final String name) {
        final Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }
}
