// Stand-in for Brigadier's command library, written from this mod's calls: holds the registered
// tree, runs a whole input line and completes a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Parses the input word by word and runs the command of the node where it ends. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        ArgumentBuilder<S, ?> node = root;
        do {
            node = next(node, reader, context);
            if (reader.canRead()) {
                reader.read();
            }
        } while (reader.canRead());
        if (node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return node.getCommand().run(context);
    }

    /** Walks the finished words, then asks every child of the last node for the word being typed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        ArgumentBuilder<S, ?> node = root;
        int start = 0;
        try {
            while (true) {
                ArgumentBuilder<S, ?> child = next(node, reader, context);
                if (!reader.canRead()) {
                    break;
                }
                reader.read();
                node = child;
                start = reader.getCursor();
            }
        } catch (CommandSyntaxException unfinished) {
            // The word at start is still being typed.
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        CompletableFuture<Suggestions> result = CompletableFuture.completedFuture(null);
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            result = result.thenCompose(ignored -> child.listSuggestions(context, builder));
        }
        return result.thenApply(ignored -> builder.build());
    }

    /** The child that reads a whole word at the cursor, ending the input or followed by a space. */
    private ArgumentBuilder<S, ?> next(ArgumentBuilder<S, ?> node, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = reader.error("Unknown or incomplete command");
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            reader.setCursor(start);
            try {
                child.parse(reader, context);
                if (!reader.canRead() || reader.peek() == ' ') {
                    return child;
                }
                error = reader.error("Expected whitespace");
            } catch (CommandSyntaxException exception) {
                error = exception;
            }
        }
        reader.setCursor(start);
        throw error;
    }
}
