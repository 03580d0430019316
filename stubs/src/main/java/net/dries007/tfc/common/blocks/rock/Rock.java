// Stand-in for the host's net.dries007.tfc.common.blocks.rock.Rock: only what the mod calls.
package net.dries007.tfc.common.blocks.rock;

public class Rock {
}
