// Stand-in for the host's net.minecraft.world.level.storage.LevelData: a level's times and weather flags.
package net.minecraft.world.level.storage;

/**
 * A class here; the game's LevelData is an interface without most of these setters.
 */
public class LevelData {
    private volatile long gameTime;
    private volatile long dayTime;
    private volatile boolean raining;
    private volatile boolean thundering;

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }
}
