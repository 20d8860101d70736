// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() { return new DoubleArgumentType(-Double.MAX_VALUE, Double.MAX_VALUE); }

    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, double.class); }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            String message = "Double must not be " + (result < minimum ? "less than " + minimum : "more than " + maximum) + ", found " + result;
            // A new exception type is made on each range error here, unlike Brigadier, which
            // throws its built-in doubleTooLow and doubleTooHigh types.
            throw new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
        }
        return result;
    }
}
