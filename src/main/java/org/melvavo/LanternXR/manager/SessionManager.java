/*
 * Keeps one PlayerSession per player UUID in a ConcurrentHashMap, so sessions can be created, read
 * and removed from different threads. The Player overloads take the player's UUID and use the same
 * map. createSession replaces any existing session for that UUID with a fresh one, which resets
 * its violation level and history.
 */
package org.melvavo.LanternXR.manager;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.model.PlayerSession;

public final class SessionManager {

    private final LanternXR plugin;
    private final Map<UUID, PlayerSession> sessions;

    public SessionManager(final LanternXR plugin) {
        this.plugin = plugin;
        this.sessions = new ConcurrentHashMap<>();
    }

    public void createSession(final Player player) {
        sessions.put(player.getUniqueId(), new PlayerSession(player.getUniqueId()));
    }

    public void removeSession(final Player player) {
        sessions.remove(player.getUniqueId());
    }

    public void removeSession(final UUID uuid) {
        sessions.remove(uuid);
    }

    public Optional<PlayerSession> getSession(final Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    public Optional<PlayerSession> getSession(final UUID uuid) {
        return Optional.ofNullable(sessions.get(uuid));
    }

    public boolean hasSession(final Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public boolean hasSession(final UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public int getActiveSessionCount() {
        return sessions.size();
    }

    /**
     * Read-only view backed by the live map, so it reflects later additions and removals rather
     * than being a snapshot.
     */
    public Map<UUID, PlayerSession> getAllSessions() {
        return Collections.unmodifiableMap(sessions);
    }

    /**
     * After this, every lookup returns an empty Optional until sessions are created again.
     */
    public void shutdown() {
        sessions.clear();
    }
}
