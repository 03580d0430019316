/*
 * Fixed climate model for tests: the temperature is always -19, average rainfall 500 and rain
 * level 0.6, whatever the position or time. The only variable is a wind strength along the x axis,
 * which CODEC sends as a single float.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.climate.ModClimateModels;

import io.netty.buffer.ByteBuf;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModelType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

public record SnowMotionClimateModel(float wind) implements ClimateModel {
    /**
     * Decoding goes through the canonical constructor, so a received value gets the same range
     * check as a local one.
     */
    public static final StreamCodec<ByteBuf, SnowMotionClimateModel> CODEC =
        ByteBufCodecs.FLOAT.map(SnowMotionClimateModel::new, SnowMotionClimateModel::wind);

    public SnowMotionClimateModel(float wind) {
        // Only finite values from 0 to 1 inclusive pass. NaN fails isFinite, and 1.5 fails the
        // upper bound.
        if (!Float.isFinite(wind) || wind < 0F || wind > 1F) {
            throw new IllegalArgumentException("Invalid proof wind");
        }
        this.wind = wind;
    }

    @Override
    public ClimateModelType<?> type() {
        return ModClimateModels.SNOW_MOTION.get();
    }

    @Override
    public float getAverageTemperature(LevelReader level, BlockPos pos) {
        return -19F;
    }

    @Override
    public float getInstantTemperature(LevelReader level, BlockPos pos, long calendarTicks,
                                       int daysInMonth) {
        return -19F;
    }

    @Override
    public float getAverageRainfall(LevelReader level, BlockPos pos) {
        return 500F;
    }

    @Override
    public float getRain(long calendarTicks) {
        return .6F;
    }

    @Override
    public boolean supportsRain() {
        return true;
    }

    @Override
    public Vec2 getWind(Level level, BlockPos pos, long calendarTicks, int daysInMonth) {
        // The vector points purely along +x with the stored strength, whatever the level, position
        // or calendar.
        return new Vec2(wind, 0F);
    }
}
