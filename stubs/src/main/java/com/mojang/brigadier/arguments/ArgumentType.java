/*
 * Stand-in for Mojang's brigadier: turns one word of a command line into an argument value.
 */
package com.mojang.brigadier.arguments;

@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String word);
}
