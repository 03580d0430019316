// Stand-in for the host's net.dries007.tfc.common.blockentities.BarrelBlockEntity: a barrel whose tank fills with water
// while rain falls into it (unsealed, open to the sky, and TFC reports rain there). Saved with the chunk.
package net.dries007.tfc.common.blockentities;

import net.dries007.tfc.common.blocks.devices.BarrelBlock;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BlockEntity {
    /** Tank capacity in mB. */
    public static final int CAPACITY = 10_000;
    /** mB of rain collected per tick of rain. */
    public static final int RAIN_PER_TICK = 1;

    public static void serverTick(Level level, BlockPos pos, BlockState state, BarrelBlockEntity barrel) {
        final BlockPos above = pos.above();
        if (!state.getValue(BarrelBlock.SEALED)
                && barrel.waterAmount < CAPACITY
                && level.canSeeSky(above)
                && WeatherHelpers.getPrecipitationAt(level, above, Biome.Precipitation.RAIN) == Biome.Precipitation.RAIN) {
            barrel.waterAmount = Math.min(CAPACITY, barrel.waterAmount + RAIN_PER_TICK);
            barrel.setChanged();
        }
    }

    private int waterAmount;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The barrel's single tank, the same from every side. */
    public Tank getSidedFluidInventory(Direction side) {
        return new Tank();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("water", waterAmount);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        waterAmount = tag.getInt("water");
    }

    public class Tank {
        public Fluid getFluidInTank(int tank) {
            return new Fluid(waterAmount);
        }
    }

    /** An amount of water in mB. */
    public record Fluid(int amount) {
        public int getAmount() {
            return amount;
        }
    }
}
