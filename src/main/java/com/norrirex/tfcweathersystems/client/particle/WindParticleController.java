/*
 * Pushes chosen particle kinds along with the wind around the player. The mark method records a
 * particle's type id when the registry gives that type a positive coefficient. The impulse method
 * later turns the player's current wind sample and that coefficient into a small horizontal push.
 * It returns NONE when visuals or particle wind are off or the particle was never marked. Wind is
 * sampled once per game tick and player block position, and that sample is shared by all particles
 * in that tick.
 */
package com.norrirex.tfcweathersystems.client.particle;

import com.norrirex.tfcweathersystems.api.client.WindAffectedParticleRegistry;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class WindParticleController
{
    /**
     * Weak keys let an entry go once its particle is otherwise unreachable, so marking never keeps
     * particles alive.
     */
    private static final Map<Particle, ResourceLocation> MARKED = new WeakHashMap<>();
    /**
     * Long.MIN_VALUE makes the first impulse call miss the cache.
     */
    private static long cachedGameTick = Long.MIN_VALUE;
    private static BlockPos cachedPlayerPosition = BlockPos.ZERO;
    private static float cachedWindX;
    private static float cachedWindZ;

    private WindParticleController()
    {
    }

    public static void reset()
    {
        MARKED.clear();
        cachedGameTick = Long.MIN_VALUE;
        cachedPlayerPosition = BlockPos.ZERO;
        cachedWindX = 0.0f;
        cachedWindZ = 0.0f;
    }

    /**
     * Coefficients scale the push for each type; falling leaves are pushed hardest and campfire
     * signal smoke least.
     */
    public static void registerDefaults()
    {
        register("minecraft:smoke", 0.65f);
        register("minecraft:large_smoke", 0.55f);
        register("minecraft:white_smoke", 0.65f);
        register("minecraft:campfire_cosy_smoke", 0.45f);
        register("minecraft:campfire_signal_smoke", 0.35f);
        register("minecraft:ash", 0.85f);
        register("minecraft:white_ash", 0.85f);
        register("minecraft:spore_blossom_air", 0.8f);
        register("minecraft:cherry_leaves", 1.1f);
        register("minecraft:cloud", 0.45f);
        register("tfc:smoke_0", 0.6f);
        register("tfc:smoke_1", 0.6f);
        register("tfc:smoke_2", 0.6f);
        register("tfc:smoke_3", 0.6f);
        register("tfc:smoke_4", 0.6f);
        register("tfc:leaf", 1.1f);
        register("tfc:falling_leaf", 1.15f);
        register("tfc:wind", 0.75f);
    }

    public static void mark(Particle particle, ParticleOptions options)
    {
        if (particle == null || options == null)
        {
            return;
        }

        ResourceLocation typeId = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        float coefficient = WindAffectedParticleRegistry.coefficient(typeId);
        // The negated comparison also rejects NaN coefficients.
        if (!(coefficient > 0.0f))
        {
            return;
        }

        MARKED.put(particle, typeId);
    }

    public static WindImpulse impulse(Particle particle)
    {
        if (!ClientVisualSettings.visualsEnabled
            || !ClientVisualSettings.particleWindEnabled)
        {
            return WindImpulse.NONE;
        }

        ResourceLocation typeId = MARKED.get(particle);
        Minecraft minecraft = Minecraft.getInstance();
        if (typeId == null || minecraft.player == null || minecraft.level == null)
        {
            return WindImpulse.NONE;
        }

        // The coefficient is read again rather than stored, so a later registry change applies to
        // particles that are already marked.
        float coefficient = WindAffectedParticleRegistry.coefficient(typeId);
        if (coefficient <= 0.0f)
        {
            return WindImpulse.NONE;
        }

        long gameTick = minecraft.level.getGameTime();
        BlockPos playerPosition = minecraft.player.blockPosition();
        // Wind is recomputed only when the tick or the player's block changes, so one weather
        // query serves every particle within that tick.
        if (gameTick != cachedGameTick || !playerPosition.equals(cachedPlayerPosition))
        {
            ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(playerPosition);
            cachedGameTick = gameTick;
            // Stores an immutable copy so later movement can't alter the cached key.
            cachedPlayerPosition = playerPosition.immutable();
            cachedWindX = sample.windDirectionX() * sample.windMagnitude();
            cachedWindZ = sample.windDirectionZ() * sample.windMagnitude();
        }

        return calculateImpulse(cachedWindX, cachedWindZ, coefficient);
    }

    static WindImpulse calculateImpulse(float windX, float windZ, float coefficient)
    {
        if (!Float.isFinite(windX) || !Float.isFinite(windZ) || !Float.isFinite(coefficient) || coefficient <= 0.0f)
        {
            return WindImpulse.NONE;
        }

        double windStrength = Math.hypot(windX, windZ);
        if (windStrength <= 0.0d)
        {
            return WindImpulse.NONE;
        }

        // The push grows with wind and coefficient, is capped at 0.04 and points along the wind.
        // Wind (3, 4) with coefficient 0.6 gives strength 5, delta 0.0375, scale 0.0075 and
        // impulse (0.0225, 0.03); with coefficient 1.1 the delta caps at 0.04, giving (0.024,
        // 0.032).
        double delta = Math.min(0.04d, windStrength * coefficient * 0.0125d);
        double scale = delta / windStrength;
        return new WindImpulse(windX * scale, windZ * scale);
    }

    private static void register(String id, float coefficient)
    {
        WindAffectedParticleRegistry.register(ResourceLocation.parse(id), coefficient);
    }

    public record WindImpulse(double x, double z)
    {
        public static final WindImpulse NONE = new WindImpulse(0.0d, 0.0d);

        /**
         * Returns false for a zero push, so callers can skip applying it.
         */
        public boolean active()
        {
            return this.x != 0.0d || this.z != 0.0d;
        }
    }
}
