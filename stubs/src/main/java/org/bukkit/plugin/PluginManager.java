/*
 * Stand-in for Paper's API: loads the plugin whose plugin.yml is on the classpath, and passes
 * events to the @EventHandler methods of registered listeners.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record RegisteredHandler(Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public PluginManager(final Server server) {
        this.server = server;
    }

    /**
     * As Paper does: the data folder plugins/NAME, onLoad, the COMMANDS lifecycle event, then
     * onEnable.
     */
    public JavaPlugin loadPlugin(final File pluginsFolder) throws IOException, ReflectiveOperationException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new FileNotFoundException("No plugin.yml on the classpath");
            }
            description = new PluginDescriptionFile(stream);
        }
        final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
            .getDeclaredConstructor().newInstance();
        final File dataFolder = new File(pluginsFolder, description.getName());
        dataFolder.mkdirs();
        plugin.init(server, description, dataFolder);
        plugins.add(plugin);
        plugin.onLoad();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS,
            new ReloadableRegistrarEvent<>(server.getCommands()));
        plugin.setEnabled(true);
        return plugin;
    }

    public void disablePlugins() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
    }

    /**
     * The plugin argument is ignored, so disablePlugins leaves these handlers registered, unlike
     * Paper, which unregisters a plugin's listeners on disable. Only public methods are found,
     * while Paper also takes non-public ones declared on the class.
     */
    public void registerEvents(final Listener listener, final Plugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(listener, method, annotation));
            }
        }
        // The sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(final Event event) {
        for (final RegisteredHandler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.annotation().ignoreCancelled()
                        && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                    + handler.listener().getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A node no plugin declares is for ops only, as on Paper.
     */
    public boolean hasDefaultPermission(final String node, final boolean op) {
        for (final JavaPlugin plugin : plugins) {
            final String def = plugin.getDescription().getPermissionDefault(node);
            if (def != null) {
                // Only the exact spellings true, false and not op are told apart. Paper also reads
                // spellings such as notop and !op, which fall to the op case here.
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }
}
