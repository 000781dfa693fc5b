/*
 * Stand-in for Paper's API: a server with one world, players driven by code instead of game
 * clients, a tick-driven scheduler and a command tree. Everything it prints is also kept, so a
 * caller can read what was said.
 */
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.papermc.paper.command.brigadier.Commands;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Server {
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final Commands commands = new Commands();
    private final Scheduler scheduler = new Scheduler();

    /**
     * @param out where lines are printed as well as kept, with colour codes left out; null prints
     *            nothing
     */
    public Server(final PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        Task(final Runnable runnable, final long nextRun, final long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    private final class Scheduler implements BukkitScheduler {
        // Tasks may be handed in from any thread; only the ticking thread moves them into tasks.
        private final Queue<Task> added = new ConcurrentLinkedQueue<>();
        private final List<Task> tasks = new ArrayList<>();
        private volatile long currentTick;

        @Override
        public BukkitTask runTask(final Plugin plugin, final Runnable task) {
            return runTaskTimer(plugin, task, 0, 0);
        }

        /**
         * A period of 0 or less runs the task once.
         */
        @Override
        public BukkitTask runTaskTimer(final Plugin plugin, final Runnable runnable, final long delay,
                                       final long period) {
            final Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
            added.add(task);
            return task;
        }

        void tick() {
            currentTick++;
            for (Task task = added.poll(); task != null; task = added.poll()) {
                tasks.add(task);
            }
            for (final Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
                final Task task = iterator.next();
                if (task.nextRun > currentTick) {
                    continue;
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    print("[SEVERE] A scheduled task threw " + e);
                    e.printStackTrace();
                }
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Runs the tasks due at the next tick on the calling thread, which stands for the server
     * thread.
     */
    public void tick() {
        scheduler.tick();
    }

    public void print(final String line) {
        output.add(line);
        if (out != null) {
            out.println(line.replaceAll("\u00a7.", ""));
        }
    }

    /**
     * Every line printed so far: messages to players as "[NAME] text", console messages, logs and
     * commands run.
     */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public World getWorld() {
        return world;
    }

    /**
     * A player joins at the world's centre, above the ground.
     */
    public Player join(final String name) {
        final Player player = new Player(this, name, new Location(world, 0.5, 64, 0.5));
        players.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(final String name) {
        final Player player = players.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    public Player getPlayerExact(final String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Commands getCommands() {
        return commands;
    }

    /**
     * Every command line is printed; one that no registered command takes is answered as unknown.
     */
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        print(sender.getName() + " issued server command: /" + commandLine);
        if (commands.execute(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public String getName() {
        return "Paper stand-in";
    }

    public String getVersion() {
        return "1.0";
    }

    public boolean getOnlineMode() {
        return false;
    }
}
