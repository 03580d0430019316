// Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: only what the mod calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
