/*
 * Stand-in for Mojang's brigadier: a node that takes any word and parses it into a value.
 */
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public final class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(final String name, final ArgumentType<T> type, final Predicate<S> requirement,
                               final Command<S> command) {
        super(name, requirement, command);
        this.type = type;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
