// Stand-in for the Paper server API: the server's brigadier tree and a small dispatcher over it.
package io.eldevan.standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.CommandSender;

/**
 * Replaces brigadier's CommandDispatcher with a plain walk over the tree. There are no redirects,
 * forks or ambiguity checks, and the int returned by a command is ignored.
 */
public final class StandInCommands {
    private final Map<String, CommandNode<CommandSourceStack>> roots = new ConcurrentHashMap<>();

    public void register(LiteralCommandNode<CommandSourceStack> node) {
        // Registering a name again replaces the whole root here, whereas brigadier's dispatcher
        // merges the new node into the existing one.
        roots.put(node.getName(), node);
    }

    /** Runs a command line (a leading / is allowed); errors go to the sender in red. True if a command ran. */
    public boolean execute(CommandSender sender, String line) {
        String input = line.strip();
        input = input.startsWith("/") ? input.substring(1) : input;
        CommandSourceStack source = new CommandSourceStack(sender);
        try {
            Map<String, Object> arguments = new LinkedHashMap<>();
            CommandNode<CommandSourceStack> node = walk(source, input, input.length(), arguments);
            if (node == null || node.getCommand() == null) {
                throw unknown(input);
            }
            node.getCommand().run(new CommandContext<>(source, input, arguments));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Command exception: /" + input, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return false;
    }

    /** Completions for the last (partial) word of the line, as a player's tab key would show. */
    public List<String> suggest(CommandSender sender, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = new CommandSourceStack(sender);
        int start = input.lastIndexOf(' ') + 1;
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<String> out = new ArrayList<>();
        try {
            Collection<CommandNode<CommandSourceStack>> children;
            if (start == 0) {
                children = roots.values();
            } else {
                CommandNode<CommandSourceStack> parent = walk(source, input, start - 1, arguments);
                children = parent == null ? List.of() : parent.getChildren();
            }
            String partial = input.substring(start);
            CommandContext<CommandSourceStack> context = new CommandContext<>(source, input, arguments);
            for (CommandNode<CommandSourceStack> child : children) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof LiteralCommandNode<CommandSourceStack> literal) {
                    // The match is case-sensitive here. Brigadier compares literals against the
                    // lower-cased remaining input.
                    if (literal.getLiteral().startsWith(partial)) {
                        out.add(literal.getLiteral());
                    }
                } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument) {
                    SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                    out.addAll((argument.getCustomSuggestions() != null
                            ? argument.getCustomSuggestions().getSuggestions(context, builder)
                            : argument.getType().listSuggestions(context, builder)).join().getList());
                }
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        return out;
    }

    /** Walks input[0, end) word by word: literals first, then arguments; returns the last node reached. */
    private CommandNode<CommandSourceStack> walk(CommandSourceStack source, String input, int end,
                                                 Map<String, Object> arguments) throws CommandSyntaxException {
        Collection<CommandNode<CommandSourceStack>> children = roots.values();
        CommandNode<CommandSourceStack> node = null;
        int pos = 0;
        while (pos < end) {
            int wordEnd = input.indexOf(' ', pos);
            wordEnd = wordEnd < 0 || wordEnd > end ? end : wordEnd;
            String word = input.substring(pos, wordEnd);
            CommandNode<CommandSourceStack> next = null;
            for (CommandNode<CommandSourceStack> child : children) {
                if (child instanceof LiteralCommandNode<CommandSourceStack> literal && literal.getLiteral().equals(word)
                        && child.canUse(source)) {
                    next = child;
                }
            }
            CommandSyntaxException error = null;
            for (CommandNode<CommandSourceStack> child : children) {
                if (next != null) {
                    break;
                }
                if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument && child.canUse(source)) {
                    boolean greedy = argument.getType().isGreedy();
                    try {
                        // Each argument that is not greedy parses exactly one space-separated
                        // word. Brigadier arguments read from a StringReader and may take several
                        // words, such as a quoted string or coordinates.
                        arguments.put(argument.getName(), argument.getType().parse(greedy ? input.substring(pos, end) : word));
                        next = child;
                        wordEnd = greedy ? end : wordEnd;
                    } catch (CommandSyntaxException e) {
                        error = error == null ? e : error;
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : unknown(input);
            }
            node = next;
            children = node.getChildren();
            pos = wordEnd + 1;
        }
        return node;
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
    }
}
