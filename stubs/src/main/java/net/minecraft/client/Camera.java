// Stand-in for the host's net.minecraft.client.Camera: placed at an entity's eyes, with the fluid it is in.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;

    /** Host side: places the camera at the entity's eyes. */
    public void setup(Level level, Entity entity) {
        this.level = level;
        this.entity = entity;
        this.position = entity.getEyePosition();
        this.blockPosition = BlockPos.containing(position);
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    /** Water or lava whose block holds the camera, powder snow, else none. */
    public FogType getFluidInCamera() {
        if (level == null) {
            return FogType.NONE;
        }
        FluidState fluid = level.getFluidState(blockPosition);
        if (fluid.is(FluidTags.WATER)) {
            return FogType.WATER;
        }
        if (fluid.is(FluidTags.LAVA)) {
            return FogType.LAVA;
        }
        return level.getBlockState(blockPosition).is(Blocks.POWDER_SNOW) ? FogType.POWDER_SNOW : FogType.NONE;
    }
}
