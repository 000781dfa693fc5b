/*
 * Stand-in for Mojang's brigadier: one word of a command tree.
 */
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public abstract class CommandNode<S> {
    private final String name;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    protected CommandNode(final String name, final Predicate<S> requirement, final Command<S> command) {
        this.name = name;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(final S source) {
        return requirement.test(source);
    }

    /**
     * Appends even when a child with that name exists, unlike brigadier, which merges the two
     * nodes.
     */
    public void addChild(final CommandNode<S> node) {
        children.add(node);
    }
}
