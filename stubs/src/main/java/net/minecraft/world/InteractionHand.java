// Stand-in for the host's net.minecraft.world.InteractionHand: only what the mod calls.
package net.minecraft.world;

public class InteractionHand {
}
