/*
 * Turns a confidence score for a player into consequences. handlePrediction stores the score on
 * the session, then compares it with two configured thresholds. At or above the detection
 * threshold the violation level rises, staff are alerted, level-mapped console commands run and a
 * webhook is sent; at or above only the warning threshold staff get a warning and a webhook, with
 * no level change. Config is held in a field that reload refreshes from the plugin.
 */
package org.melvavo.LanternXR.manager;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.locale.LocaleManager;
import org.melvavo.LanternXR.model.PlayerSession;

public final class ViolationManager {

    private final LanternXR plugin;
    /**
     * Not final because reload swaps in the plugin's current ConfigManager.
     */
    private ConfigManager config;

    public ViolationManager(final LanternXR plugin, final ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void reload() {
        this.config = plugin.getConfigManager();
    }

    public void handlePrediction(
        final Player player,
        final PlayerSession session,
        final float confidence
    ) {
        session.setLastConfidence(confidence);

        final float detectionThreshold = config.getDetectionThreshold();
        final float warningThreshold = config.getWarningThreshold();

        // Full detection
        if (confidence >= detectionThreshold) {
            session.incrementViolationLevel();
            // Read after incrementing, so the first detection picks commands for level 1.
            final int vl = session.getViolationLevel();

            // Notify staff
            notifyStaff(player, confidence, true);

            // Execute commands
            executeCommands(player, vl, confidence);

            // Send webhook
            sendWebhook(player, confidence, vl, true);
        }
        // Warning threshold
        else if (confidence >= warningThreshold) {
            notifyStaff(player, confidence, false);
            // Warnings report the current, unchanged level.
            sendWebhook(player, confidence, session.getViolationLevel(), false);
        }
    }

    private void notifyStaff(final Player target, final float confidence, final boolean isAlert) {
        // When operator notification is off, neither online players nor the console get the
        // message.
        if (!config.isNotifyOperators()) {
            return;
        }

        final LocaleManager locale = plugin.getLocaleManager();
        final String message;

        if (isAlert) {
            message = locale.get("detection.alert",
                "player", target.getName(),
                "confidence", formatConfidence(confidence));
        } else {
            message = locale.get("detection.warning",
                "player", target.getName(),
                "confidence", formatConfidence(confidence));
        }

        // Notify operators and players with permission
        final String permission = config.getNotifyPermission();
        for (final Player staff : Bukkit.getOnlinePlayers()) {
            // Operators receive it even without the configured permission.
            if (staff.hasPermission(permission) || staff.isOp()) {
                staff.sendMessage(message);
            }
        }

        // Always log to console
        Bukkit.getConsoleSender().sendMessage(message);
    }

    private void executeCommands(final Player player, final int violationLevel, final float confidence) {
        // Keys are exact violation levels; only the list for the level just reached runs, e.g.
        // reaching level 3 runs the list under key 3 and does not rerun lists for 1 or 2.
        final Map<Integer, List<String>> commands = config.getViolationCommands();
        if (commands == null || commands.isEmpty()) {
            return;
        }

        final List<String> toExecute = commands.get(violationLevel);
        if (toExecute == null || toExecute.isEmpty()) {
            return;
        }

        // Execute on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (final String cmd : toExecute) {
                // Plain string replacement of the four placeholders, then the result is dispatched
                // as the console sender.
                final String processed = cmd
                    .replace("{player}", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString())
                    .replace("{vl}", String.valueOf(violationLevel))
                    .replace("{confidence}", formatConfidence(confidence));

                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processed);
            }
        });
    }

    private void sendWebhook(
        final Player player,
        final float confidence,
        final int violationLevel,
        final boolean isAlert
    ) {
        if (!config.isWebhookEnabled()) {
            return;
        }

        plugin.getWebhookManager().sendDetection(player, confidence, violationLevel, isAlert);
    }

    /**
     * Multiplies by 100 and keeps one decimal, e.g. 0.8734f becomes "87.3"; String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    private String formatConfidence(final float confidence) {
        return String.format("%.1f", confidence * 100);
    }
}
