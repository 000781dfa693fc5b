/*
 * Periodically lowers each session's violation level according to how long ago its last violation
 * was, whenever decay is enabled in the configuration. For each session with a positive level, it
 * works out how many whole decay intervals have passed and subtracts that many decay amounts,
 * never going below 0. It then resets the timestamp to now. Configuration values are read once at
 * the start of each run, and reload swaps in the plugin's current configuration manager.
 */
package org.melvavo.LanternXR.task;

import org.bukkit.scheduler.BukkitRunnable;
import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.manager.SessionManager;
import org.melvavo.LanternXR.model.PlayerSession;

/**
 * 违规衰减任务
 * 
 * 定期为所有有违规值的玩家进行衰减，
 * 让长期正常游戏的玩家最终能恢复到0。
 */
public final class ViolationDecayTask extends BukkitRunnable {

    private final LanternXR plugin;
    private final SessionManager sessionManager;
    /**
     * Not final, because reload replaces it. Each run reads whichever instance is current.
     */
    private ConfigManager config;

    /**
     * 构造函数
     *
     * @param plugin 插件实例
     * @param sessionManager 会话管理器
     * @param config 配置管理器
     */
    public ViolationDecayTask(LanternXR plugin, SessionManager sessionManager, ConfigManager config) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        this.config = config;
    }

    @Override
    public void run() {
        if (!config.isViolationDecayEnabled()) {
            return;
        }

        // Milliseconds, so the configured interval is compared as a millisecond span. The debug
        // line divides by 1000 to report seconds.
        long currentTime = System.currentTimeMillis();
        long decayInterval = config.getViolationDecayInterval();
        int decayAmount = config.getViolationDecayAmount();

        for (PlayerSession session : sessionManager.getAllSessions().values()) {
            int currentVL = session.getViolationLevel();
            // Sessions at zero or below need no decay and are left untouched.
            if (currentVL <= 0) {
                continue;
            }

            long lastViolation = session.getLastViolationTime();
            // A positive level with no timestamp only gets one set here. Decay starts counting
            // from this run.
            if (lastViolation == 0) {
                // 从未有过违规记录，初始化时间戳
                session.setLastViolationTime(currentTime);
                continue;
            }

            long timeSinceLastViolation = currentTime - lastViolation;
            
            // 检查是否超过衰减间隔
            if (timeSinceLastViolation >= decayInterval) {
                // 计算应该衰减多少次（基于衰减间隔）
                int decayCycles = (int) (timeSinceLastViolation / decayInterval);
                int totalDecay = decayCycles * decayAmount;
                
                // Clamped so a large elapsed time cannot push the level below 0.
                int newVL = Math.max(0, currentVL - totalDecay);
                
                // When the amount removed is 0, the timestamp is kept, so elapsed time keeps
                // growing.
                if (newVL != currentVL) {
                    session.setViolationLevel(newVL);
                    // 更新时间戳到当前时间，避免重复衰减
                    session.setLastViolationTime(currentTime);
                    
                    if (config.isDebugMode()) {
                        plugin.getLogger().info(String.format(
                                "[Debug] Decay: Player %s VL %d -> %d (-%d after %ds)",
                                session.getPlayerUuid(), currentVL, newVL, 
                                currentVL - newVL, timeSinceLastViolation / 1000));
                    }
                }
            }
        }
    }

    /**
     * 重载配置
     */
    public void reload() {
        // Picks up the configuration manager the plugin holds now, so later runs use reloaded
        // decay settings.
        this.config = plugin.getConfigManager();
    }
}
