// Stand-in for the host's net.dries007.tfc.util.events.SelectClimateModelEvent: posted on the NeoForge bus when a
// level loads, so listeners may replace the climate model the level will use.
package net.dries007.tfc.util.events;

import net.dries007.tfc.util.climate.ClimateModel;
import net.minecraft.world.level.LevelReader;
import net.neoforged.bus.api.Event;

public class SelectClimateModelEvent extends Event {
    private final LevelReader level;
    private ClimateModel model;

    public SelectClimateModelEvent(LevelReader level, ClimateModel model) {
        this.level = level;
        this.model = model;
    }

    public LevelReader level() {
        return level;
    }

    public ClimateModel getModel() {
        return model;
    }

    public void setModel(ClimateModel model) {
        this.model = model;
    }
}
