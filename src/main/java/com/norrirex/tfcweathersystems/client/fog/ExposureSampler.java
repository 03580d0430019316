/*
 * Keeps a smoothed 0 to 1 estimate of how open to the sky the camera is. Each tick() counts down
 * to a resample of the eye block plus four blocks four away horizontally, then eases the current
 * exposure toward that target, and exposure() reads the eased value.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;

public final class ExposureSampler {
    public static final ExposureSampler INSTANCE = new ExposureSampler();
    private int ticksUntilSample;
    private float exposure = 1F;
    private float targetExposure = 1F;

    private ExposureSampler() {}

    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.getCameraEntity() == null) {
            exposure = 1F;
            targetExposure = 1F;
            ticksUntilSample = 0;
            return;
        }
        // After a reset the counter is 0, so the first tick samples at once; a non-positive
        // interval setting is clamped to 1.
        if (--ticksUntilSample <= 0) {
            ticksUntilSample = Math.max(1, ClientVisualSettings.exposureSampleInterval);
            targetExposure = sample(level, BlockPos.containing(minecraft.getCameraEntity().getEyePosition()));
        }
        // Covers 15% of the remaining gap per tick, e.g. 1 toward 0.5 gives 0.925, then about
        // 0.861.
        exposure += (targetExposure - exposure) * 0.15F;
    }

    public float exposure() { return exposure; }

    public void reset() {
        ticksUntilSample = 0;
        exposure = 1F;
        targetExposure = 1F;
    }

    private static float sample(ClientLevel level, BlockPos center) {
        // Points that can see the sky count as 1, others as sky light scaled from 0..15 to 0..1,
        // so the five-point average stays within 0..1.
        float total = exposed(level, center) ? 1F : skylight(level, center);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sample = center.relative(direction, 4);
            total += exposed(level, sample) ? 1F : skylight(level, sample);
        }
        return total / 5F;
    }

    private static boolean exposed(ClientLevel level, BlockPos position) {
        return level.canSeeSky(position);
    }

    private static float skylight(ClientLevel level, BlockPos position) {
        return level.getBrightness(LightLayer.SKY, position) / 15F;
    }
}
