/*
 * Supplies a Brigadier argument for weather types that parses any namespaced id, reads it back
 * from a parsed command, and offers tab-completion drawn only from the built-in event lists.
 * Parsing does not check the id against those lists, so an unknown id still parses and reaches
 * whatever reads it through get.
 */
package com.norrirex.tfcweathersystems.command;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;

public final class WeatherTypeArgument {
    private WeatherTypeArgument() {
    }

    public static ArgumentType<ResourceLocation> weatherType() {
        return ResourceLocationArgument.id();
    }

    /**
     * The name must match the one the argument was registered under, otherwise Brigadier throws
     * rather than returning null.
     */
    public static ResourceLocation get(CommandContext<?> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    public static <S> CompletableFuture<Suggestions> suggest(
            CommandContext<S> context,
            SuggestionsBuilder builder) {

        // Suggestions list primary events first, then wind events, then the morning fog id;
        // suggestResource keeps only those that match what the player has typed so far.
        Stream<ResourceLocation> suggestions = Stream.concat(
                Stream.concat(
                        BuiltinWeatherEvents.defaultPrimaryEvents()
                                .stream()
                                .map(WeatherEventDefinition::id),
                        BuiltinWeatherEvents.defaultWindEvents()
                                .stream()
                                .map(WindEventDefinition::id)),
                Stream.of(BuiltinWeatherEvents.MORNING_FOG));

        return SharedSuggestionProvider.suggestResource(suggestions, builder);
    }
}
