// Stand-in for the host's com.mojang.brigadier.arguments.LongArgumentType: a long argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private LongArgumentType() {
    }

    /**
     * Only the unbounded form here; Brigadier also has bounded longArg overloads.
     */
    public static LongArgumentType longArg() {
        return new LongArgumentType();
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        return reader.readLong();
    }
}
