// Stand-in for the host's net.dries007.tfc.client.overworld.LevelRendererExtension: TFC's precipitation rendering. The
// rain intensity it renders with, and the streaks it lays out around the camera (tilt clamped to a rain or snow angle,
// fall speed, scroll phase, snow texture); drawing them is not stood in. renderSnowAndRain carries what the mod's
// LevelRendererExtensionMixin names: the intensity call, the angle and speed constants, and the speed and phase in
// local slots 49 and 50 after the snow textures are read.
package net.dries007.tfc.client.overworld;

import java.util.HashMap;
import java.util.Map;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec2;

public class LevelRendererExtension {
    private static final ResourceLocation RAIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/environment/rain.png");
    /** How many columns around the camera's get streaks. */
    private static final int RADIUS = 10;

    public static final ResourceLocation[] SNOW_LOCATIONS = {
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_0.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_1.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_2.png"),
            ResourceLocation.fromNamespaceAndPath("tfc", "textures/environment/snow_3.png")
    };

    /**
     * Host side: lays out this frame's rain and snow streaks in the columns around the camera that are open to the sky,
     * as a quad per column, batched by texture; true when it precipitates at the camera, so that the host draws no rain of its own.
     */
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
            double camX, double camY, double camZ) {
        final ClimateModel model = Climate.get(level);
        final long calendarTick = Calendars.get(level).getCalendarTicks();
        final int daysInMonth = Calendars.get(level).getCalendarDaysInMonth();
        final BlockPos cameraPos = BlockPos.containing(camX, camY, camZ);
        final float rainfall = model.getInstantRainfall(level, cameraPos, calendarTick, daysInMonth);
        final float intensity = WeatherHelpers.calculateRealRainIntensity(model.getRain(calendarTick), rainfall);
        if (intensity <= 0f) {
            return false;
        }
        final Vec2 wind = model.getWind(level, cameraPos, calendarTick, daysInMonth);
        final float rainAngleX = Mth.clamp(wind.x, -0.34906584f, 0.34906584f);
        final float rainAngleZ = Mth.clamp(wind.y, -0.34906584f, 0.34906584f);
        final float snowAngleX = Mth.clamp(wind.x, -0.5235988f, 0.5235988f);
        final float snowAngleZ = Mth.clamp(wind.y, -0.5235988f, 0.5235988f);
        final int radius = RADIUS;
        final Map<ResourceLocation, BufferBuilder> streaks = new HashMap<>();
        final ResourceLocation[] snowTextures = SNOW_LOCATIONS;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                final int x = cameraPos.getX() + dx;
                final int z = cameraPos.getZ() + dz;
                final int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                final int bottom = Math.max(cameraPos.getY() - radius, ground);
                final int top = Math.max(cameraPos.getY() + radius, ground);
                if (bottom >= top) {
                    continue;
                }
                final BlockPos column = new BlockPos(x, bottom, z);
                final boolean snow = model.getInstantTemperature(level, column, calendarTick, daysInMonth) <= 0f;
                final float angleX = snow ? snowAngleX : rainAngleX;
                final float angleZ = snow ? snowAngleZ : rainAngleZ;
                final double height = top - bottom;
                final double minX = x - camX;
                final double minZ = z - camZ;
                final double driftX = height * Math.tan(angleX);
                final double driftZ = height * Math.tan(angleZ);
                final ResourceLocation texture = snow ? snowTextures[Math.floorMod(x * 31 + z, snowTextures.length)] : RAIN_LOCATION;
                final BufferBuilder builder = streaks.computeIfAbsent(texture,
                        key -> Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION));
                final float speed = snow ? 1.0f : 3.0f;
                final float phase = (float) -((ticks + partialTick) * speed / 512.0 % 1.0);
                builder.addVertex((float) minX, (float) (bottom - camY + phase), (float) (minZ + 0.5))
                        .addVertex((float) (minX + 1.0), (float) (bottom - camY + phase), (float) (minZ + 0.5))
                        .addVertex((float) (minX + 1.0 + driftX), (float) (top - camY + phase), (float) (minZ + 0.5 + driftZ))
                        .addVertex((float) (minX + driftX), (float) (top - camY + phase), (float) (minZ + 0.5 + driftZ));
            }
        }
        return !streaks.isEmpty();
    }

    /** The intensity rain or snow is drawn with at a position. */
    public float calculateRainIntensity(Level level, BlockPos pos) {
        final ClimateModel model = Climate.get(level);
        final long calendarTick = Calendars.get(level).getCalendarTicks();
        final float rainfall = model.getInstantRainfall(level, pos, calendarTick, Calendars.get(level).getCalendarDaysInMonth());
        return WeatherHelpers.calculateRealRainIntensity(model.getRain(calendarTick), rainfall);
    }
}
