// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestion: a text to put in place of a span of the line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) {
    /** The input with this suggestion put in place of its span. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(getRange.getEnd());
    }
}
