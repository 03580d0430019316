// Stand-in for the host's net.dries007.tfc.common.blocks.rock.Rock: the TFC rocks and rock block kinds the mod places.
package net.dries007.tfc.common.blocks.rock;

public enum Rock {
    GRANITE;

    public enum BlockType {
        RAW
    }
}
