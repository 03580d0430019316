// Stand-in for the host's net.dries007.tfc.util.climate.Climate: the climate model of a level.
package net.dries007.tfc.util.climate;

import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.world.level.LevelReader;

public final class Climate {
    public static ClimateModel get(LevelReader level) {
        return WorldTracker.get(level).getClimateModel();
    }

    private Climate() {
    }
}
