// Stand-in for the host's net.dries007.tfc.client.ClimateRenderCache: the climate at the client player, refreshed once
// per client tick, for rendering.
package net.dries007.tfc.client;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class ClimateRenderCache {
    public static final ClimateRenderCache INSTANCE = new ClimateRenderCache();

    private float instantTemperature;
    private float instantRainfall;
    private float lastRainLevel;
    private float rainLevel;

    private ClimateRenderCache() {
    }

    /** Host side: called once per client tick. */
    public void onClientTick() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        lastRainLevel = rainLevel;
        if (level == null || minecraft.player == null) {
            rainLevel = 0f;
            return;
        }
        final BlockPos pos = minecraft.player.blockPosition();
        final ClimateModel model = Climate.get(level);
        final long calendarTick = Calendars.CLIENT.getCalendarTicks();
        final int daysInMonth = Calendars.CLIENT.getCalendarDaysInMonth();
        instantTemperature = model.getInstantTemperature(level, pos, calendarTick, daysInMonth);
        instantRainfall = model.getInstantRainfall(level, pos, calendarTick, daysInMonth);
        final float rain = model.getRain(calendarTick);
        rainLevel = model.supportsRain() && WorldTracker.get(level).isWeatherEnabled() && WeatherHelpers.isPrecipitating(rain, instantRainfall)
                ? WeatherHelpers.calculateRealRainIntensity(rain, instantRainfall)
                : 0f;
    }

    /** The rain level between the last two ticks. */
    public float getRainLevel(float partialTick) {
        return lastRainLevel + (rainLevel - lastRainLevel) * partialTick;
    }

    public float getInstantTemperature() {
        return instantTemperature;
    }

    public float getInstantRainfall() {
        return instantRainfall;
    }
}
