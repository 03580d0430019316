// Stand-in for the host's net.dries007.tfc.common.TFCPoiTypes: the TFC point-of-interest type of climate-reactive blocks.
package net.dries007.tfc.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class TFCPoiTypes {
    public static final DeferredHolder<PoiType, PoiType> CLIMATE =
            DeferredHolder.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.fromNamespaceAndPath("tfc", "climate"));

    private TFCPoiTypes() {
    }
}
