// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min) { return new LongArgumentType(min, Long.MAX_VALUE); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, long.class); }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String message = "Long must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum) + ", found " + result;
            // Builds a new exception type per failure; Brigadier uses shared built-in long-range
            // types with the same message text.
            throw new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
        }
        return result;
    }
}
