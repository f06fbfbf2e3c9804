// Stand-in for Brigadier's command library, written from this mod's calls: a signed whole number.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private IntegerArgumentType() {
    }

    public static IntegerArgumentType integer() {
        return new IntegerArgumentType();
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Unlike Brigadier, this stub reads a plus sign, so +5 parses; Brigadier reads digits,
        // minus and dot.
        String number = reader.readWhile(c -> c >= '0' && c <= '9' || c == '-' || c == '+');
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            reader.setCursor(start);
            throw reader.error(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'");
        }
    }
}
