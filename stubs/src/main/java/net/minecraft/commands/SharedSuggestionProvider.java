// Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /**
     * Offers the ids that fit what has been typed: the start of the full id when a ':' has been
     * typed, else the start of the namespace or of the path.
     */
    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> resources,
                                                          SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        resources.forEach(id -> {
            boolean fits = typed.indexOf(':') >= 0 ? id.toString().startsWith(typed)
                    : id.getNamespace().startsWith(typed) || id.getPath().startsWith(typed);
            if (fits) {
                builder.suggest(id.toString());
            }
        });
        return builder.buildFuture();
    }
}
