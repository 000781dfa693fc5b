/*
 * Starts the plugin in two stages. onLoad builds the config and locale managers and registers the
 * command tree. onEnable then creates the session, model, violation and webhook managers from that
 * config, registers the listeners, starts the repeating tasks and starts metrics if they are
 * enabled. The managers sit in fields and are handed out through getters and the static instance,
 * so listeners, tasks and commands share one set. Reload rereads the config first so that the
 * locale and the other managers see its new values, and onDisable shuts down whichever managers
 * were created.
 */
package org.melvavo.LanternXR;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Optional;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.detection.ModelManager;
import org.melvavo.LanternXR.listener.BlockBreakListener;
import org.melvavo.LanternXR.listener.PlayerSessionListener;
import org.melvavo.LanternXR.locale.LocaleManager;
import org.melvavo.LanternXR.manager.SessionManager;
import org.melvavo.LanternXR.manager.ViolationManager;
import org.melvavo.LanternXR.model.PlayerSession;
import org.melvavo.LanternXR.task.RayTraceTask;
import org.melvavo.LanternXR.task.ViolationDecayTask;
import org.melvavo.LanternXR.webhook.WebhookManager;

public final class LanternXR extends JavaPlugin {
    /**
     * Set in onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static LanternXR instance;
    
    private ConfigManager configManager;
    private LocaleManager localeManager;
    private SessionManager sessionManager;
    private ModelManager modelManager;
    private ViolationManager violationManager;
    private WebhookManager webhookManager;
    /**
     * Kept so that reload can pass new settings to the decay task. The ray trace task has no field
     * and is not reloaded directly.
     */
    private ViolationDecayTask violationDecayTask;

    @Override
    public void onEnable() {
        // Assigned before the managers are built, so anything they start can already reach
        // getInstance.
        instance = this;
        
        // Order matters: the listeners and tasks take sessionManager and configManager, so the
        // managers must exist first. configManager and localeManager already exist from onLoad.
        initializeManagers();
        registerListeners();
        startTasks();
        initializeMetrics();
        
        getLogger().info(localeManager.get("plugin.enabled"));
    }

    @Override
    public void onLoad() {
        configManager = new ConfigManager(this);
        localeManager = new LocaleManager(this, configManager.getLanguage());
        registerCommands();
    }

    @Override
    public void onDisable() {
        // Each manager is null-checked because onEnable may have stopped before creating it.
        if (modelManager != null) {
            modelManager.shutdown();
        }
        if (webhookManager != null) {
            webhookManager.shutdown();
        }
        if (sessionManager != null) {
            sessionManager.shutdown();
        }
        // The literal text is used when the locale manager was never built, for example when
        // onLoad failed.
        getLogger().info(localeManager != null ? localeManager.get("plugin.disabled") : "LanternXR disabled");
    }

    /**
     * Needs the configManager built in onLoad. Each manager takes the plugin, and all but the
     * session manager also take the config.
     */
    private void initializeManagers() {
        sessionManager = new SessionManager(this);
        modelManager = new ModelManager(this, configManager);
        violationManager = new ViolationManager(this, configManager);
        webhookManager = new WebhookManager(this, configManager);
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new PlayerSessionListener(sessionManager), this);
        pm.registerEvents(new BlockBreakListener(this), this);
    }

    /**
     * Registers a handler for the commands lifecycle event instead of registering directly. The
     * lambdas read the manager fields only when a command runs, so they see the managers created
     * later in onEnable.
     */
    @SuppressWarnings({"UnstableApiUsage", "deprecation"})
    private void registerCommands() {
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();
            
            // One root literal with the aliases lxr and xray. The requires check on the root puts
            // every subcommand behind lanternxr.admin, and running the root alone shows help.
            commands.register(
                Commands.literal("lanternxr")
                    .requires(source -> source.getSender().hasPermission("lanternxr.admin"))
                    .executes(ctx -> {
                        showHelp(ctx.getSource().getSender());
                        return Command.SINGLE_SUCCESS;
                    })
                    .then(Commands.literal("reload")
                        .executes(ctx -> {
                            // Reloads before replying, so the confirmation comes from the locale
                            // loaded for the possibly new language.
                            reload();
                            ctx.getSource().getSender().sendMessage(localeManager.get("plugin.reloaded"));
                            return Command.SINGLE_SUCCESS;
                        }))
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            var sender = ctx.getSource().getSender();
                            sender.sendMessage(localeManager.get("command.status.header"));
                            // Falls back to Not loaded and a count of zero when a manager is null
                            // or the model is not ready, so status still answers before onEnable
                            // has run.
                            sender.sendMessage(localeManager.get("command.status.model", 
                                "model", modelManager != null && modelManager.isReady() ? modelManager.getLoadedModelName() : "Not loaded"));
                            sender.sendMessage(localeManager.get("command.status.sessions",
                                "count", sessionManager != null ? sessionManager.getActiveSessionCount() : 0));
                            return Command.SINGLE_SUCCESS;
                        }))
                    .then(Commands.literal("check")
                        .then(Commands.argument("player", ArgumentTypes.player())
                            .executes(ctx -> {
                                var sender = ctx.getSource().getSender();
                                // The selector may match several players, and only the first is
                                // checked. Both an empty match and a player without a session give
                                // the not-found message.
                                PlayerSelectorArgumentResolver resolver = ctx.getArgument("player", PlayerSelectorArgumentResolver.class);
                                List<Player> players = resolver.resolve(ctx.getSource());
                                if (players.isEmpty()) {
                                    sender.sendMessage(localeManager.get("command.check.not-found"));
                                    return Command.SINGLE_SUCCESS;
                                }
                                Player target = players.get(0);
                                Optional<PlayerSession> sessionOpt = sessionManager.getSession(target);
                                if (sessionOpt.isEmpty()) {
                                    sender.sendMessage(localeManager.get("command.check.not-found"));
                                    return Command.SINGLE_SUCCESS;
                                }
                                PlayerSession session = sessionOpt.get();
                                // Confidence is shown as a percentage with one decimal: a stored
                                // 0.873 becomes 87.3.
                                sender.sendMessage(localeManager.get("command.check.result",
                                    "player", target.getName(),
                                    "vl", session.getViolationLevel(),
                                    "confidence", String.format("%.1f", session.getLastConfidence() * 100)));
                                return Command.SINGLE_SUCCESS;
                            })))
                    .then(Commands.literal("reset")
                        .then(Commands.argument("player", ArgumentTypes.player())
                            .executes(ctx -> {
                                var sender = ctx.getSource().getSender();
                                PlayerSelectorArgumentResolver resolver = ctx.getArgument("player", PlayerSelectorArgumentResolver.class);
                                List<Player> players = resolver.resolve(ctx.getSource());
                                if (players.isEmpty()) {
                                    sender.sendMessage(localeManager.get("command.reset.not-found"));
                                    return Command.SINGLE_SUCCESS;
                                }
                                Player target = players.get(0);
                                Optional<PlayerSession> sessionOpt = sessionManager.getSession(target);
                                if (sessionOpt.isEmpty()) {
                                    sender.sendMessage(localeManager.get("command.reset.not-found"));
                                    return Command.SINGLE_SUCCESS;
                                }
                                PlayerSession session = sessionOpt.get();
                                // Sets the level to zero and clears the mining history. The last
                                // confidence is left as it was, so a later check still shows it.
                                session.setViolationLevel(0);
                                session.clearMiningDataHistory();
                                sender.sendMessage(localeManager.get("command.reset.success", "player", target.getName()));
                                return Command.SINGLE_SUCCESS;
                            })))
                    .then(Commands.literal("help")
                        .executes(ctx -> {
                            showHelp(ctx.getSource().getSender());
                            return Command.SINGLE_SUCCESS;
                        }))
                    .build(),
                "LanternXR admin commands",
                List.of("lxr", "xray")
            );
        });
    }

    /**
     * Sends the header and one line per subcommand, each taken from the locale. The help
     * subcommand has no line of its own.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(localeManager.get("command.help.header"));
        sender.sendMessage(localeManager.get("command.help.reload"));
        sender.sendMessage(localeManager.get("command.help.status"));
        sender.sendMessage(localeManager.get("command.help.check"));
        sender.sendMessage(localeManager.get("command.help.reset"));
    }

    private void startTasks() {
        // The ray trace runs every tick after a 2 tick delay. It receives the ore set once, at
        // start; a reload refills that same set.
        new RayTraceTask(sessionManager, configManager.getOreBlocks()).runTaskTimer(this, 2L, 1L);
        // The decay task first runs after 20 ticks and then every 20 ticks, about once a second at
        // the normal tick rate. It is kept in a field for reload.
        violationDecayTask = new ViolationDecayTask(this, sessionManager, configManager);
        violationDecayTask.runTaskTimer(this, 20L, 20L);
    }

    private void initializeMetrics() {
        // Read once at startup, so reload does not start or stop metrics.
        if (configManager.isMetricsEnabled()) {
            // bStats service id
            new Metrics(this, 0);
        }
    }

    /**
     * Config is reloaded first so that the locale gets the new language and the other managers
     * read the new values. The null checks let reload run from the command before onEnable has
     * created those managers. The ray trace task follows changes through the ore set that is
     * refilled in place, and the webhook and session managers are not reloaded here.
     */
    public void reload() {
        configManager.reload();
        localeManager.reload(configManager.getLanguage());
        if (modelManager != null) {
            modelManager.reload();
        }
        if (violationManager != null) {
            violationManager.reload();
        }
        if (violationDecayTask != null) {
            violationDecayTask.reload();
        }
    }

    public static LanternXR getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ViolationManager getViolationManager() {
        return violationManager;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }
}
