// Stand-in for the host's net.minecraft.world.level.levelgen.presets.WorldPreset: a named set of dimensions.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(List<ResourceLocation> dimensions) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
