/*
 * Stand-in for Paper's API.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /**
     * Fired after onLoad; its handlers register commands with the event's registrar.
     */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS =
        new LifecycleEventType<>();

    private LifecycleEvents() {
    }
}
