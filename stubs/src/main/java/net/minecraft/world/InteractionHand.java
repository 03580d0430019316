// Stand-in for the host's net.minecraft.world.InteractionHand: the hand an interaction uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
