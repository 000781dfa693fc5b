/*
 * Stand-in for Paper's API: a plugin's lifecycle event handlers, run when the server fires the
 * event.
 */
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public final class LifecycleEventManager {
    private final Map<LifecycleEventType<?>, List<Consumer<?>>> handlers = new HashMap<>();

    public <E> void registerEventHandler(final LifecycleEventType<E> eventType, final Consumer<? super E> handler) {
        handlers.computeIfAbsent(eventType, type -> new ArrayList<>()).add(handler);
    }

    /**
     * Paper's manager has no such method; there the server runs the handlers, while here the
     * caller must fire them.
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(final LifecycleEventType<E> eventType, final E event) {
        for (final Consumer<?> handler : handlers.getOrDefault(eventType, List.of())) {
            ((Consumer<? super E>) handler).accept(event);
        }
    }
}
