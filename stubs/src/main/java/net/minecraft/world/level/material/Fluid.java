// Stand-in for the host's net.minecraft.world.level.material.Fluid: a fluid kind with its one (source) state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
