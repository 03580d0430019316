// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: the client's view of a dimension. It is built
// on a server level and sees the same loaded chunks, times and weather; particles go to the client's particle
// engine and sky flashes are logged.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLevel extends net.minecraft.world.level.Level {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientLevel.class);

    private final ServerLevel serverLevel;
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
    private int skyFlashTime;
    private int tintCacheClears;

    public ClientLevel(ClientPacketListener connection, ServerLevel serverLevel) {
        super(serverLevel.dimension(), serverLevel.getLevelData(), true, serverLevel.getSeed());
        this.connection = connection;
        this.serverLevel = serverLevel;
        this.chunkSource = new ClientChunkCache(serverLevel.getChunkSource());
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return serverLevel.getBiome(pos);
    }

    @Override
    public float getRainLevel(float partialTick) {
        return serverLevel.getRainLevel(partialTick);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int skyFlashTime) {
        if (skyFlashTime > 0) {
            LOGGER.info("Sky flash for {} tick(s) in {}", skyFlashTime, dimension().location());
        }
        this.skyFlashTime = skyFlashTime;
    }

    /** Host side: one client tick; a sky flash fades by a tick. */
    public void tick() {
        if (skyFlashTime > 0) {
            skyFlashTime--;
        }
    }

    /** Biome colours are not cached by the stand-in; the call is counted. */
    public void clearTintCaches() {
        tintCacheClears++;
    }

    public int getTintCacheClears() {
        return tintCacheClears;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    /** The overworld's sky blue, dimmed by night: full by day, a fifth at midnight, lit white by a sky flash. */
    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float daylight = Mth.clamp((float) Math.cos(getSunAngle(partialTick)) * 2.0F + 0.5F, 0.0F, 1.0F);
        float brightness = 0.2F + 0.8F * daylight;
        Vec3 color = new Vec3(0.47D * brightness, 0.65D * brightness, 1.0D * brightness);
        if (skyFlashTime > 0) {
            color = color.scale(0.55D).add(0.45D, 0.45D, 0.45D);
        }
        return color;
    }

    public void disconnect() {
        LOGGER.info("Client level {} disconnected", dimension().location());
    }
}
