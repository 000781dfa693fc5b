/*
 * Stand-in for Paper's API: a lifecycle event that hands out a registrar.
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public final class ReloadableRegistrarEvent<R> {
    private final R registrar;

    public ReloadableRegistrarEvent(final R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
