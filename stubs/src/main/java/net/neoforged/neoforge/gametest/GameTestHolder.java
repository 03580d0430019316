// Stand-in for the host's net.neoforged.neoforge.gametest.GameTestHolder: only what the mod calls.
package net.neoforged.neoforge.gametest;

public @interface GameTestHolder {
}
