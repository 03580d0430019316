// Stand-in for the host's net.minecraft.gametest.framework.GameTest: only what the mod calls.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
