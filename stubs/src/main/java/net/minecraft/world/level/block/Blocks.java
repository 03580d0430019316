// Stand-in for the host's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered
// under minecraft ids and put into the tags they belong to.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block());
    /**
     * Grass, ice, barrier and powder snow are plain full cubes here, without the behaviour of the
     * host's own classes for them.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block GLASS = register("glass", new TransparentBlock());
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock());
    public static final Block GOLD_BLOCK = register("gold_block", new Block());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block SNOW = register("snow", new SnowLayerBlock());
    public static final Block ICE = register("ice", new Block());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block BARRIER = register("barrier", new Block());
    public static final Block BLUE_CONCRETE = register("blue_concrete", new Block());
    public static final Block POWDER_SNOW = register("powder_snow", new Block());

    static {
        // Tags hold only what is added here, unlike the host, which fills them from data packs.
        BlockTags.BASE_STONE_OVERWORLD.add(STONE);
        BlockTags.DIRT.add(GRASS_BLOCK);
        BlockTags.LEAVES.add(OAK_LEAVES);
        BlockTags.SNOW.add(SNOW);
        BlockTags.SNOW.add(SNOW_BLOCK);
        BlockTags.SNOW.add(POWDER_SNOW);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)), block);
        return block;
    }
}
