/*
 * Stand-in for Mojang's brigadier: a node matched by its own name.
 */
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public final class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(final String literal, final Predicate<S> requirement, final Command<S> command) {
        super(literal, requirement, command);
    }
}
