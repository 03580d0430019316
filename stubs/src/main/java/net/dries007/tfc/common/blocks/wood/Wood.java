// Stand-in for the host's net.dries007.tfc.common.blocks.wood.Wood: the TFC woods and wood block kinds the mod places.
package net.dries007.tfc.common.blocks.wood;

public enum Wood {
    OAK;

    public enum BlockType {
        BARREL
    }
}
