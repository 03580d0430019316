/*
 * Supplies a fixed climate for GameTests: every position and tick sees the temperature and rain
 * given at construction, a constant average rainfall of 500 and a constant wind. The codec writes
 * temperature then rain as floats and rebuilds through the canonical constructor, so decoded
 * values pass the same range check.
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

/// Runtime-only deterministic climate model for NeoForge GameTests.
public record FogProofClimateModel(float temperature, float rain) implements ClimateModel {
    public static final StreamCodec<ByteBuf, FogProofClimateModel> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, FogProofClimateModel::temperature,
            ByteBufCodecs.FLOAT, FogProofClimateModel::rain,
            FogProofClimateModel::new);

    public FogProofClimateModel {
        // Rejects NaN and infinities as well as values outside -50 to 50 for temperature and -1 to
        // 1 for rain; rain 1.5, for example, throws.
        if (!Float.isFinite(temperature) || temperature < -50f || temperature > 50f || !Float.isFinite(rain) || rain < -1f || rain > 1f) {
            throw new IllegalArgumentException("Invalid proof climate");
        }
    }

    @Override
    public ClimateModelType<?> type() {
        // The type is only available when the FOG_PROOF registration is present; otherwise this
        // throws.
        if (ModClimateModels.FOG_PROOF == null) throw new IllegalStateException("Proof climate is disabled outside its explicit userdev fixture");
        return ModClimateModels.FOG_PROOF.get();
    }

    @Override
    public float getAverageTemperature(LevelReader level, BlockPos pos) {
        return temperature;
    }

    @Override
    public float getAverageRainfall(LevelReader level, BlockPos pos) {
        return 500f;
    }

    @Override
    public float getRain(long calendarTick) {
        return rain;
    }

    @Override
    public boolean supportsRain() {
        return true;
    }

    @Override
    public Vec2 getWind(Level level, BlockPos pos, long calendarTick, int calendarDaysInMonth) {
        // Returns (0.2, 0) regardless of level, position or tick.
        return new Vec2(0.2f, 0f);
    }
}
