/*
 * Stand-in for Mojang's brigadier.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(final String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // Only name, requirement and command reach the node; brigadier also passes redirect and
        // fork settings.
        return withChildren(new LiteralCommandNode<>(literal, getRequirement(), getCommand()));
    }
}
