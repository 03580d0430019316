// Stand-in for the host's net.dries007.tfc.util.climate.OverworldClimateModel: a plain overworld climate.
// Temperature falls with latitude |z| and with height above sea level and follows the seasons and the
// time of day; rainfall changes along x; global rain and wind come from value noise seeded by the world seed.
// Where a chunk carries generated climate data (ChunkData), its layers give the yearly mean values.
package net.dries007.tfc.util.climate;

import io.netty.buffer.ByteBuf;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

public class OverworldClimateModel implements ClimateModel {
    public static final StreamCodec<ByteBuf, OverworldClimateModel> CODEC = new StreamCodec<>() {
        @Override
        public OverworldClimateModel decode(ByteBuf buffer) {
            return new OverworldClimateModel(buffer.readLong());
        }

        @Override
        public void encode(ByteBuf buffer, OverworldClimateModel model) {
            buffer.writeLong(model.seed);
        }
    };

    /** Distance in blocks from the equator (z = 0) to the pole, where it is coldest. */
    public static final float POLE_DISTANCE = 20_000f;
    public static final float EQUATOR_TEMPERATURE = 27f;
    public static final float POLE_TEMPERATURE = -23f;
    /** Degrees lost per block above sea level. */
    public static final float LAPSE_RATE = 1f / 16f;
    /** Rainfall goes through one wet-dry cycle every so many blocks along x. */
    public static final float RAINFALL_PERIOD = 40_000f;
    public static final float MAX_RAINFALL = 500f;

    private final long seed;

    public OverworldClimateModel(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    @Override
    public ClimateModelType<?> type() {
        return ClimateModels.OVERWORLD;
    }

    @Override
    public float getAverageTemperature(LevelReader level, BlockPos pos) {
        final ChunkData data = ChunkData.get(level, pos);
        final float surface = data.status() != ChunkData.Status.EMPTY
                ? data.getAverageTemp(pos)
                : EQUATOR_TEMPERATURE + (POLE_TEMPERATURE - EQUATOR_TEMPERATURE) * latitude(pos.getZ());
        return surface - Math.max(0, pos.getY() - level.getSeaLevel()) * LAPSE_RATE;
    }

    @Override
    public float getInstantTemperature(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return getAverageTemperature(level, pos) + calculateDailyTemperature(calendarTick, daysInMonth, pos.getZ());
    }

    /**
     * The part of the temperature that changes with time: the season (a swing that grows towards the
     * pole, coldest in January) plus the day (warmest in the afternoon).
     */
    private float calculateDailyTemperature(long calendarTick, long daysInMonth, int z) {
        final double year = yearFraction(calendarTick, daysInMonth);
        final float seasonalSwing = 4f + 12f * latitude(z);
        final float seasonal = (float) (-Math.cos(2 * Math.PI * year)) * seasonalSwing * hemisphereScale();
        final double day = Math.floorMod(calendarTick, ICalendar.TICKS_IN_DAY) / (double) ICalendar.TICKS_IN_DAY;
        final float daily = (float) Math.sin(2 * Math.PI * (day - 2_000.0 / ICalendar.TICKS_IN_DAY)) * 3f;
        return seasonal + daily;
    }

    @Override
    public float getAverageRainfall(LevelReader level, BlockPos pos) {
        final ChunkData data = ChunkData.get(level, pos);
        if (data.status() != ChunkData.Status.EMPTY) {
            return data.getRainfall(pos);
        }
        return MAX_RAINFALL * 0.5f * (1f + (float) Math.sin(2 * Math.PI * pos.getX() / RAINFALL_PERIOD));
    }

    @Override
    public float getRainfallVariance(LevelReader level, BlockPos pos) {
        final ChunkData data = ChunkData.get(level, pos);
        return data.status() != ChunkData.Status.EMPTY ? data.getRainVariance(pos) : 0.2f;
    }

    /** Wetter in one half of the year, drier in the other, by the rainfall variance. */
    @Override
    public float getInstantRainfall(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        final float seasonal = (float) Math.sin(2 * Math.PI * yearFraction(calendarTick, daysInMonth));
        return Math.max(0f, getAverageRainfall(level, pos) * (1f + getRainfallVariance(level, pos) * seasonal));
    }

    @Override
    public float getBaseGroundwater(LevelReader level, BlockPos pos) {
        final ChunkData data = ChunkData.get(level, pos);
        return data.status() != ChunkData.Status.EMPTY ? data.getBaseGroundwater(pos) : getAverageRainfall(level, pos) * 0.5f;
    }

    @Override
    public float getInstantGroundwater(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return getBaseGroundwater(level, pos) + getInstantRainfall(level, pos, calendarTick, daysInMonth) * 0.25f;
    }

    /** Smooth noise in [-1, 1] that changes over about half a day. */
    @Override
    public float getRain(long calendarTick) {
        return noise(seed, calendarTick / 12_000.0) * 2f - 1f;
    }

    @Override
    public boolean getThunder(long calendarTick) {
        return getRain(calendarTick) > 0.8f;
    }

    @Override
    public boolean supportsRain() {
        return true;
    }

    /**
     * Direction and strength from noise in time and (coarsely) in space; stronger high above sea
     * level and while it rains.
     */
    @Override
    public Vec2 getWind(Level level, BlockPos pos, long calendarTick, int daysInMonth) {
        final double time = calendarTick / 6_000.0;
        final double angle = 2 * Math.PI * noise(seed + 1, time + pos.getX() / 4_096.0 + pos.getZ() / 4_096.0);
        final float altitude = Math.max(0, pos.getY() - level.getSeaLevel()) / 128f;
        final float strength = Math.clamp(0.05f + 0.35f * noise(seed + 2, time) + altitude + 0.2f * Math.max(0f, getRain(calendarTick)), 0f, 1f);
        return new Vec2((float) Math.cos(angle) * strength, (float) Math.sin(angle) * strength);
    }

    /** Fog in the early morning, thicker where it is wet. */
    @Override
    public float getFog(LevelReader level, BlockPos pos) {
        final long dayTime = Math.floorMod(Calendars.get(level).getCalendarTicks(), ICalendar.TICKS_IN_DAY);
        final float morning = dayTime < 3_000 ? 1f - dayTime / 3_000f : dayTime > 23_000 ? (dayTime - 23_000) / 1_000f : 0f;
        return Math.clamp(morning * getAverageRainfall(level, pos) / MAX_RAINFALL, 0f, 1f);
    }

    /** 0 at the equator, 1 at and beyond the pole distance. */
    private static float latitude(int z) {
        return Math.min(1f, Math.abs((float) z) / POLE_DISTANCE);
    }

    private static double yearFraction(long calendarTick, long daysInMonth) {
        final long ticksInYear = Math.max(1L, daysInMonth) * ICalendar.TICKS_IN_DAY * ICalendar.MONTHS_IN_YEAR;
        return Math.floorMod(calendarTick, ticksInYear) / (double) ticksInYear;
    }

    /** One-dimensional value noise in [0, 1]: seeded values at whole numbers, smoothly blended between. */
    private static float noise(long seed, double t) {
        final long i = (long) Math.floor(t);
        final double f = t - i;
        final double s = f * f * (3 - 2 * f);
        return (float) (hash(seed, i) + (hash(seed, i + 1) - hash(seed, i)) * s);
    }

    private static double hash(long seed, long i) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }
}
