// Stand-in for the host's net.dries007.tfc.common.TFCTags: the TFC tags the mod reads.
package net.dries007.tfc.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class TFCTags {
    public static final class Blocks {
        /** Blocks (plants) that snow covers by turning them into a snow pile that keeps them. */
        public static final TagKey<Block> CAN_BE_SNOW_PILED = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tfc", "can_be_snow_piled"));

        private Blocks() {
        }
    }

    private TFCTags() {
    }
}
