// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiTypes: the POI type of each block state, kept
// in a plain map that registered types put their states into.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new ConcurrentHashMap<>();

    private PoiTypes() {
    }

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    /** Host side: registers the type and makes its states map to it. */
    public static Holder<PoiType> register(ResourceKey<PoiType> key, PoiType type) {
        Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.register(key, type);
        for (BlockState state : type.matchingStates()) {
            TYPE_BY_STATE.put(state, holder);
        }
        return holder;
    }

    /** Whether any block state has a POI type, so that loaded chunks need scanning. */
    public static boolean any() {
        return !TYPE_BY_STATE.isEmpty();
    }
}
