// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions: only what the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
