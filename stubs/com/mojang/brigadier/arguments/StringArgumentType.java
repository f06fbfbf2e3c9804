// Stand-in for Brigadier's command library, written from this mod's calls: one word, a quoted
// phrase, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Quotes and escapes a value holding a character that an unquoted word cannot. */
    public static String escapeIfRequired(String input) {
        // Here empty input is returned quoted; Brigadier returns it unchanged.
        if (!input.isEmpty() && input.chars().allMatch(c -> isAllowedInUnquotedString((char) c))) {
            return input;
        }
        return '"' + input.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        // Only a double quote opens a quoted string here; Brigadier also accepts a single quote.
        if (!reader.canRead() || reader.peek() != '"') {
            String word = reader.readWhile(c -> isAllowedInUnquotedString((char) c));
            // Here an empty word throws; Brigadier returns an empty string.
            if (word.isEmpty()) {
                throw reader.error("Expected string");
            }
            return word;
        }
        reader.read();
        StringBuilder result = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == '"') {
                return result.toString();
            }
            if (c == '\\') {
                if (!reader.canRead() || reader.peek() != '"' && reader.peek() != '\\') {
                    throw reader.error("Invalid escape sequence in quoted string");
                }
                c = reader.read();
            }
            result.append(c);
        }
        throw reader.error("Unclosed quoted string");
    }
}
