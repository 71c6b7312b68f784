// Stand-in for the brigadier API: string arguments (one word, or the rest of the line).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Offers no quotable string() type in this stub, unlike brigadier, which has word, string and
 * greedyString.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and _ - . + only. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String input) throws CommandSyntaxException {
        if (!greedy && !input.matches("[0-9A-Za-z_\\-.+]+")) {
            throw new CommandSyntaxException(() -> "Expected a word, found '" + input + "'");
        }
        return input;
    }

    @Override
    public boolean isGreedy() {
        return greedy;
    }
}
