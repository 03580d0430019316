// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions: the suggestions for one span, sorted by text.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins suggestions made for the same position, dropping repeated texts. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> texts = new LinkedHashSet<>();
        int start = input.length();
        for (Suggestions suggestions : all) {
            texts.addAll(suggestions.getList());
            if (!suggestions.isEmpty()) {
                start = Math.min(start, suggestions.getRange().getStart());
            }
        }
        if (texts.isEmpty()) {
            return EMPTY;
        }
        List<Suggestion> list = new ArrayList<>(texts);
        list.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        // Unlike Brigadier, suggestions keep their own ranges rather than being widened to the
        // merged span, and the span ends at the input's end, not at the furthest suggestion end.
        return new Suggestions(StringRange.between(start, input.length()), list);
    }
}
