/*
 * Spawns extra rain or snowflake particles around the player while precipitation is heavy, and
 * caps how many of them it believes are still alive. Each spawned particle adds its estimated
 * expiry tick to a shared queue. Every tick first drops the entries whose tick has passed, so the
 * queue size stands in for the live count that the spawn budget is measured against. Calling
 * reset, or ticking with no level or player, empties the queue.
 */
package com.norrirex.tfcweathersystems.client.particle;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public final class SevereWeatherParticleController
{
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Holds expiry ticks in spawn order. Pruning stops at the first entry that has not expired, so
     * an entry queued behind a later expiry stays counted until that later one passes.
     */
    private static final Deque<Long> ESTIMATED_EXPIRY = new ArrayDeque<>();

    private SevereWeatherParticleController()
    {
    }

    public static void reset()
    {
        ESTIMATED_EXPIRY.clear();
    }

    public static void tick()
    {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null)
        {
            ESTIMATED_EXPIRY.clear();
            return;
        }

        long gameTime = level.getGameTime();
        while (!ESTIMATED_EXPIRY.isEmpty() && ESTIMATED_EXPIRY.peekFirst() <= gameTime)
        {
            ESTIMATED_EXPIRY.removeFirst();
        }

        if (!ClientVisualSettings.visualsEnabled
            || !ClientVisualSettings.customPrecipitationParticles
            || ESTIMATED_EXPIRY.size() >= ClientVisualSettings.maximumWeatherParticles)
        {
            return;
        }

        ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(minecraft.player.blockPosition());
        if (!sample.isPrecipitating() || sample.intensity() < 0.5f)
        {
            return;
        }

        // This is always positive here, since a full queue has already returned above.
        int budget = ClientVisualSettings.maximumWeatherParticles - ESTIMATED_EXPIRY.size();
        float qualityScale = switch (ClientVisualSettings.visualQuality)
        {
            case LOW -> 0.4f;
            case MEDIUM -> 0.7f;
            case HIGH -> 1.0f;
        };
        // For intensity 0.8, density 1.0 and HIGH quality this is round(0.8 × 20 × 1.0 × 1.0) =
        // 16, which is then limited by the per-tick cap and the remaining budget.
        int desired = Math.max(0, Math.round(
            sample.intensity() * 20.0f * ClientVisualSettings.particleDensity * qualityScale));
        int toSpawn = Math.min(budget, Math.min(ClientVisualSettings.maximumSpawnsPerTick, desired));
        SimpleParticleType type = sample.blizzard() ? ParticleTypes.SNOWFLAKE : ParticleTypes.RAIN;

        for (int index = 0; index < toSpawn; index++)
        {
            // Particles spawn in a 32-block square centred on the player, 6 to 18 blocks above the
            // player's feet.
            double spawnX = minecraft.player.getX() + (RANDOM.nextDouble() - 0.5d) * 32.0d;
            double spawnY = minecraft.player.getY() + 6.0d + RANDOM.nextDouble() * 12.0d;
            double spawnZ = minecraft.player.getZ() + (RANDOM.nextDouble() - 0.5d) * 32.0d;
            double verticalVelocity = sample.blizzard() ? -0.08d - RANDOM.nextDouble() * 0.08d : -0.02d;
            level.addParticle(type, spawnX, spawnY, spawnZ,
                sample.windDirectionX() * sample.windMagnitude() * 0.08d,
                verticalVelocity,
                sample.windDirectionZ() * sample.windMagnitude() * 0.08d);
            // The estimated lifetime is 80 ticks for snowflakes and 40 for rain.
            ESTIMATED_EXPIRY.addLast(gameTime + (sample.blizzard() ? 80L : 40L));
        }
    }
}
