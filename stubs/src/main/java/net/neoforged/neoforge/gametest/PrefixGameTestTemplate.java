// Stand-in for the host's net.neoforged.neoforge.gametest.PrefixGameTestTemplate: only what the mod calls.
package net.neoforged.neoforge.gametest;

public @interface PrefixGameTestTemplate {
}
