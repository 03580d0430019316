// Stand-in for the host's net.dries007.tfc.client.overworld.LevelRendererExtension: TFC's precipitation rendering. Only
// the rain intensity it renders with and its snow textures; drawing is not stood in.
package net.dries007.tfc.client.overworld;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class LevelRendererExtension {
    public static final ResourceLocation[] SNOW_LOCATIONS = {
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_0.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_1.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_2.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_3.png")
    };

    /** The intensity rain or snow is drawn with at a position. */
    public float calculateRainIntensity(Level level, BlockPos pos) {
        final ClimateModel model = Climate.get(level);
        final long calendarTick = Calendars.get(level).getCalendarTicks();
        final float rainfall = model.getInstantRainfall(level, pos, calendarTick, Calendars.get(level).getCalendarDaysInMonth());
        return WeatherHelpers.calculateRealRainIntensity(model.getRain(calendarTick), rainfall);
    }
}
