// Stand-in for the Paper server API: the brigadier command registrar handed out by LifecycleEvents.COMMANDS.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.eldevan.standin.StandInCommands;

public final class Commands {
    private final StandInCommands tree;

    public Commands(StandInCommands tree) {
        this.tree = tree;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Adds (or replaces) a root command; the console and players can then run it. */
    public void register(LiteralCommandNode<CommandSourceStack> node) {
        tree.register(node);
    }
}
