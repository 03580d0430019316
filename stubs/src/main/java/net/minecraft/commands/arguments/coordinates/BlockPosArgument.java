// Stand-in for the host's net.minecraft.commands.arguments.coordinates.BlockPosArgument: only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
