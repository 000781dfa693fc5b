/*
 * Stand-in for Mojang's brigadier: the shared part of the node builders.
 */
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /**
     * A plain list: children with the same name stay separate here, where brigadier merges them
     * into one node.
     */
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(final ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return getThis();
    }

    public T executes(final Command<S> value) {
        this.command = value;
        return getThis();
    }

    public T requires(final Predicate<S> value) {
        this.requirement = value;
        return getThis();
    }

    protected Command<S> getCommand() {
        return command;
    }

    protected Predicate<S> getRequirement() {
        return requirement;
    }

    protected <N extends CommandNode<S>> N withChildren(final N node) {
        children.forEach(node::addChild);
        return node;
    }
}
