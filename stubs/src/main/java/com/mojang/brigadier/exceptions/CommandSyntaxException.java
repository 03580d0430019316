// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: a command error with its message and input position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the position and the input before it when they are known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the error, then the marker "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int position = Math.min(input.length(), cursor);
        return (position > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, position - CONTEXT_AMOUNT), position) + "<--[HERE]";
    }

    public CommandExceptionType getType() {
        return type;
    }

    public int getCursor() {
        return cursor;
    }
}
