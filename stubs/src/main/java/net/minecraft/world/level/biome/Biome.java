// Stand-in for the host's net.minecraft.world.level.biome.Biome: whether it has precipitation and its temperature.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
    }

    /** None without precipitation, snow when the biome is cold (below 0.15), else rain. */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
