/*
 * Stand-in for Paper's API: the command registrar, which also runs command lines by walking the
 * registered trees.
 */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import org.bukkit.command.CommandSender;

public final class Commands {
    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new HashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(final String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name,
                                                                             final ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /**
     * Each alias leads to the same tree as the name.
     */
    public void register(final LiteralCommandNode<CommandSourceStack> node, final String description,
                         final Collection<String> aliases) {
        roots.put(node.getName(), node);
        aliases.forEach(alias -> roots.put(alias, node));
    }

    /**
     * Walks the tree word by word, a literal child before an argument child; a sender that fails
     * a node's requirement, or a line that ends where no command is, gets an error reply.
     *
     * @return false when the first word names no registered command
     */
    public boolean execute(final CommandSender sender, final String line) {
        final String[] words = line.trim().split("\\s+");
        CommandNode<CommandSourceStack> node = roots.get(words[0].toLowerCase(Locale.ROOT));
        if (node == null) {
            return false;
        }
        final CommandSourceStack source = new CommandSourceStack(sender);
        final Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; node != null && node.canUse(source) && i < words.length; i++) {
            node = child(node, words[i], arguments);
        }
        if (node == null || !node.canUse(source) || node.getCommand() == null) {
            sender.sendMessage("Unknown or incomplete command: " + line);
            return true;
        }
        node.getCommand().run(new CommandContext<>(source, arguments));
        return true;
    }

    private static CommandNode<CommandSourceStack> child(final CommandNode<CommandSourceStack> node,
                                                         final String word, final Map<String, Object> arguments) {
        ArgumentCommandNode<CommandSourceStack, ?> argument = null;
        for (final CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode && child.getName().equals(word)) {
                return child;
            }
            if (argument == null && child instanceof ArgumentCommandNode<CommandSourceStack, ?> candidate) {
                argument = candidate;
            }
        }
        if (argument != null) {
            arguments.put(argument.getName(), argument.getType().parse(word));
        }
        return argument;
    }
}
