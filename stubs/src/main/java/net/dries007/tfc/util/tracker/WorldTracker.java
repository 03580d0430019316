// Stand-in for the host's net.dries007.tfc.util.tracker.WorldTracker: per-level TFC state, here the climate model
// and whether TFC weather is enabled; a joining player's client gets its level's model.
package net.dries007.tfc.util.tracker;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.dries007.tfc.network.UpdateClimateModelPacket;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.events.SelectClimateModelEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelReader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public class WorldTracker {
    private static final Map<LevelReader, WorldTracker> TRACKERS = Collections.synchronizedMap(new WeakHashMap<>());

    public static WorldTracker get(LevelReader level) {
        return TRACKERS.computeIfAbsent(level, WorldTracker::new);
    }

    /**
     * Host side: called when a level loads. Posts {@link SelectClimateModelEvent} with the overworld
     * model (seeded by the level's seed on a server) and keeps the model the listeners chose.
     */
    public static void onLevelLoad(LevelReader level) {
        get(level).selectClimateModel();
    }

    /** Host side: called when a player logs in; sends the level's climate model to the player's client. */
    public static void onPlayerLoggedIn(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new UpdateClimateModelPacket(get(player.level()).getClimateModel()));
    }

    /** Host side: called when a level unloads. */
    public static void onLevelUnload(LevelReader level) {
        TRACKERS.remove(level);
    }

    private final LevelReader level;
    private ClimateModel climateModel;
    private boolean weatherEnabled = true;

    private WorldTracker(LevelReader level) {
        this.level = level;
    }

    /** The model chosen when the level loaded; chosen now if the level was never announced as loaded. */
    public ClimateModel getClimateModel() {
        if (climateModel == null) {
            selectClimateModel();
        }
        return climateModel;
    }

    public void setClimateModel(ClimateModel climateModel) {
        this.climateModel = climateModel;
    }

    public boolean isWeatherEnabled() {
        return weatherEnabled;
    }

    public void setWeatherEnabled(boolean weatherEnabled) {
        this.weatherEnabled = weatherEnabled;
    }

    private void selectClimateModel() {
        final long seed = level instanceof ServerLevel serverLevel ? serverLevel.getSeed() : 0L;
        final SelectClimateModelEvent event = new SelectClimateModelEvent(level, new OverworldClimateModel(seed));
        NeoForge.EVENT_BUS.post(event);
        climateModel = event.getModel();
    }
}
