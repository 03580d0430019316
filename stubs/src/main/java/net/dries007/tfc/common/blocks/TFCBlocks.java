// Stand-in for the host's net.dries007.tfc.common.blocks.TFCBlocks: the TFC blocks the mod uses, registered under tfc ids.
package net.dries007.tfc.common.blocks;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.dries007.tfc.common.TFCTags;
import net.dries007.tfc.common.blocks.devices.BarrelBlock;
import net.dries007.tfc.common.blocks.plant.Plant;
import net.dries007.tfc.common.blocks.rock.Rock;
import net.dries007.tfc.common.blocks.soil.SoilBlockType;
import net.dries007.tfc.common.blocks.wood.Wood;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;

public final class TFCBlocks {
    public static final Supplier<Block> SNOW_PILE = register("snow_pile", new SnowPileBlock());
    public static final Supplier<Block> ICICLE = register("icicle", new Block());

    public static final Map<SoilBlockType, Map<SoilBlockType.Variant, Supplier<Block>>> SOIL = byEnum(SoilBlockType.class,
            type -> byEnum(SoilBlockType.Variant.class, variant -> register(name(type) + "/" + name(variant), new Block())));
    public static final Map<Rock, Map<Rock.BlockType, Supplier<Block>>> ROCK_BLOCKS = byEnum(Rock.class,
            rock -> byEnum(Rock.BlockType.class, type -> register("rock/" + name(type) + "/" + name(rock), new Block())));
    public static final Map<Plant, Supplier<Block>> PLANTS = byEnum(Plant.class,
            plant -> register("plant/" + name(plant), new BushBlock()));
    public static final Map<Wood, Map<Wood.BlockType, Supplier<Block>>> WOODS = byEnum(Wood.class,
            wood -> byEnum(Wood.BlockType.class, type -> register("wood/" + name(type) + "/" + name(wood), new BarrelBlock())));

    static {
        // Tag members are added in code here; in Minecraft a TagKey holds no members, which come
        // from data pack tag files.
        SOIL.get(SoilBlockType.DIRT).values().forEach(block -> BlockTags.DIRT.add(block.get()));
        PLANTS.values().forEach(block -> TFCTags.Blocks.CAN_BE_SNOW_PILED.add(block.get()));
    }

    private static Supplier<Block> register(String name, Block block) {
        // Registers when the class loads; in Minecraft, BuiltInRegistries.BLOCK is frozen after
        // bootstrap and registering into it then throws.
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tfc", name)), block);
        return () -> block;
    }

    private static <E extends Enum<E>, V> Map<E, V> byEnum(Class<E> type, Function<E, V> factory) {
        final Map<E, V> map = new EnumMap<>(type);
        for (E value : type.getEnumConstants()) {
            map.put(value, factory.apply(value));
        }
        return map;
    }

    private static String name(Enum<?> value) {
        return value.name().toLowerCase(java.util.Locale.ROOT);
    }

    private TFCBlocks() {
    }
}
