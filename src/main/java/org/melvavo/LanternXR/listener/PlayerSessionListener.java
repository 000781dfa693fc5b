/*
 * Keeps SessionManager in step with who is online by creating a session on join and removing it on
 * quit.
 */
package org.melvavo.LanternXR.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.melvavo.LanternXR.manager.SessionManager;

public final class PlayerSessionListener implements Listener {

    private final SessionManager sessionManager;

    public PlayerSessionListener(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * MONITOR priority runs these last; neither handler changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        sessionManager.createSession(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        sessionManager.removeSession(event.getPlayer());
    }
}
