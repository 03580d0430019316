// Stand-in for the host's net.minecraft.world.level.material.FluidState: the fluid a block holds (source only).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }
}
