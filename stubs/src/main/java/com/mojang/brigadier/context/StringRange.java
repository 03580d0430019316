// Stand-in for the host's com.mojang.brigadier.context.StringRange: a span [start, end) of the command line.
package com.mojang.brigadier.context;

public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int position) {
        return new StringRange(position, position);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public boolean isEmpty() {
        return getStart == getEnd;
    }

    public String get(String input) {
        return input.substring(getStart, getEnd);
    }
}
