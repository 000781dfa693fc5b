/*
 * Stand-in for Paper's API: what PluginManager.callEvent hands to listeners.
 */
package org.bukkit.event;

public abstract class Event {
}
