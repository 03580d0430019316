// Stand-in for the host's Brigadier built-in errors: the syntax errors the stand-in parser raises.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;

public final class BuiltInExceptions {
    public static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'");
    public static final SimpleCommandExceptionType EXPECTED_LONG = simple("Expected long");
    public static final DynamicCommandExceptionType INVALID_LONG = dynamic("Invalid long '%s'");
    public static final SimpleCommandExceptionType EXPECTED_FLOAT = simple("Expected float");
    public static final DynamicCommandExceptionType INVALID_FLOAT = dynamic("Invalid float '%s'");
    public static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid double '%s'");
    /** Takes the whole "X must not be less/more than min/max, found v" text. */
    public static final DynamicCommandExceptionType OUT_OF_RANGE = dynamic("%s");
    public static final DynamicCommandExceptionType EXPECTED_LITERAL = dynamic("Expected literal %s");
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    private BuiltInExceptions() {
    }

    /** An error at start: value is below min (tooLow) or above max, limit being the bound it broke. */
    public static CommandSyntaxException outOfRange(StringReader reader, int start, String kind,
                                                    Object value, boolean tooLow, Object limit) {
        reader.setCursor(start);
        // Too-low and too-high errors of every number kind share the single OUT_OF_RANGE type in
        // this stub, whereas Brigadier gives each kind its own too-small and too-big types, so
        // getType cannot tell them apart here.
        return OUT_OF_RANGE.createWithContext(reader,
                kind + " must not be " + (tooLow ? "less" : "more") + " than " + limit + ", found " + value);
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(arg -> new LiteralMessage(String.format(format, arg)));
    }
}
