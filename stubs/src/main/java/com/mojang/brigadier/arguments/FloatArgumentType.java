// Stand-in for the host's com.mojang.brigadier.arguments.FloatArgumentType: a float argument within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Brigadier also has floatArg() and floatArg(min), which default the bounds left out; this
     * stub has only the two-bound form.
     */
    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < minimum) {
            throw BuiltInExceptions.outOfRange(reader, start, "Float", value, true, minimum);
        }
        if (value > maximum) {
            throw BuiltInExceptions.outOfRange(reader, start, "Float", value, false, maximum);
        }
        return value;
    }
}
