// Stand-in for the host's net.minecraft.world.level.block.LeavesBlock: leaves, placed by hand (persistent) or grown.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");

    public LeavesBlock() {
        super(PERSISTENT);
    }

    protected LeavesBlock(Property<?>... properties) {
        super(properties);
    }
}
