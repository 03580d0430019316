/*
 * Decides on each policy tick whether volumetric clouds should be drawn, and keeps the server
 * informed of the client's cloud preference. tickPolicy combines local conditions with the
 * server's cloud state and sea level, stores the verdict in requested, and passes it to
 * CloudDetailResources. The local conditions are visual settings, shader and renderer
 * compatibility, a camera outside fluid and no blindness or darkness. A bake failure there is
 * escalated through fail, which stays latched until reset, while reloadResources only drops cached
 * data. lightningFront picks the nearest front that qualifies for thunder, and strikePosition
 * places a seeded bolt inside it.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.debug.CloudRenderProof;
import com.norrirex.tfcweathersystems.client.debug.ProductionCloudProof;
import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.network.CloudPreferencesPayload;
import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloudController {

    /**
     * Cleared on every path that turns clouds off, fails or reloads; ready() also needs its grid
     * to be present.
     */
    public static final ClientCloudField FIELD = new ClientCloudField();
    /**
     * Recomputed on each tickPolicy; fail forces it false between ticks.
     */
    private static boolean requested;
    /**
     * Set by fail and cleared only by reset, so clouds stay off across ticks after a failure.
     */
    private static boolean failed;
    /**
     * Policy ticks since the last preference send; it only advances while local clouds are allowed
     * and the server enables clouds.
     */
    private static int preferenceAge;
    private static CloudPreferencesPayload lastPreference;
    /**
     * Game tick and weather sequence of the last lightning search; Long.MIN_VALUE marks that no
     * search is cached.
     */
    private static long lightningSearchTick = Long.MIN_VALUE;
    private static long lightningSearchSequence = Long.MIN_VALUE;
    private static NetworkWeatherDescriptor cachedLightningFront;

    private CloudController() {}

    public static void tickPolicy() {
        // Proof rendering takes over: clouds are dropped and no preference is sent on this tick.
        if (CloudRenderProof.enabled()) {
            requested = false;
            FIELD.clear();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Kept so the fog renderer is told only on a true-to-false transition, not on every idle
        // tick.
        boolean wasRequested = requested;
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        // Client-only eligibility; this is what the server receives as the preference, whether or
        // not the server currently enables clouds.
        boolean local = !failed
                && !CloudRenderProof.enabled()
                && minecraft.level != null
                && minecraft.getCameraEntity() != null
                && ClientVisualSettings.visualsEnabled
                && ClientVisualSettings.clouds.active()
                && FogShaderSource.compatible()
                && ShaderPackCompatibility.supportedRenderer()
                && !ShaderPackCompatibility.activePack()
                && minecraft.gameRenderer.getMainCamera().getFluidInCamera() == FogType.NONE
                && (!(minecraft.getCameraEntity() instanceof LivingEntity living)
                        || (!living.hasEffect(MobEffects.BLINDNESS)
                        && !living.hasEffect(MobEffects.DARKNESS)))
                && ClientVisualSettings.shaderSafeMode != ClientConfig.ShaderSafeMode.ON;
        // The server-sent sea level must lie in [minBuildHeight, maxBuildHeight); with build
        // heights 0 to 256, a sea level of 255 passes and 256 is rejected.
        boolean domain = minecraft.level != null
                && state.clouds().seaLevel() >= minecraft.level.getMinBuildHeight()
                && state.clouds().seaLevel() < minecraft.level.getMaxBuildHeight();
        requested = local && domain && state.clouds().enabled();
        CloudPreferencesPayload preference = new CloudPreferencesPayload(
                local, ClientVisualSettings.clouds.horizonBlocks());
        // A send needs a connection and a received weather state (sequence at least 0). It fires
        // when the payload differs from the last one sent, including the first time because
        // lastPreference starts null. Otherwise it fires as a refresh on every 100th tick while
        // local clouds are on and enabled by the server.
        if (minecraft.getConnection() != null
                && state.sequence() >= 0L
                && ((local && state.clouds().enabled() && ++preferenceAge >= 100)
                        || !preference.equals(lastPreference))) {
            PacketDistributor.sendToServer(preference);
            lastPreference = preference;
            preferenceAge = 0;
        }

        // Nothing requested: drop the field and lightning cache so stale data is not reused when
        // clouds return.
        if (!requested) {
            FIELD.clear();
            clearLightningSearch();
        }
        if (wasRequested && !requested) SpatialFogRenderer.cloudsDisabled();
        // Passing false makes the resources reset; passing true keeps or starts the volume bake.
        CloudDetailResources.tick(requested);
        // A bake failure becomes a controller failure, whose latch then stops further bakes until
        // reset().
        if (requested && CloudDetailResources.failed()) fail(new IllegalStateException("Cloud base volume is unavailable"));
    }

    public static boolean requested() {
        return requested;
    }

    /**
     * When true, CloudDetailResources bakes the 128-sized quality volume instead of the 64-sized
     * one; proof rendering always turns it off.
     */
    public static boolean continuousDensity() {
        return !CloudRenderProof.enabled()
                && (ProductionCloudProof.qualityFirst()
                        || ClientVisualSettings.cloudSampling.continuousDensity());
    }

    /**
     * The size check ties readiness to the current sampling model, so after a switch it stays
     * false until the matching volume is baked.
     */
    public static boolean ready() {
        CloudNoiseVolume.Data data = CloudDetailResources.data();
        return requested
                && data != null
                && data.size() == (continuousDensity() ? 128 : 64)
                && FIELD.grid() != null;
    }

    /**
     * Does not wait for ready(), so it can be true while the volume is still baking.
     */
    public static boolean ownsNativeCloudPass() {
        return requested && !failed && FogShaderSource.compatible() && !ShaderPackCompatibility.activePack();
    }

    /**
     * Needs a loaded client level; the sea level comes from the latest server cloud state.
     */
    public static CloudHeightDomain domain() {
        ClientLevel level = Minecraft.getInstance().level;
        return new CloudHeightDomain(
                level.getMinBuildHeight(),
                level.getMaxBuildHeight(),
                ClientWeatherState.INSTANCE.clouds().seaLevel());
    }

    /**
     * Logs only the first failure; later calls repeat the teardown, which also releases GPU
     * textures through CloudDetailResources.reset.
     */
    public static void fail(RuntimeException exception) {
        if (!failed) TFCWeatherSystems.LOGGER.error("Cloud presentation disabled until world reload", exception);
        failed = true;
        requested = false;
        FIELD.clear();
        clearLightningSearch();
        CloudDetailResources.reset();
        SpatialFogRenderer.cloudsDisabled();
    }

    /**
     * Full session reset: clears the failure latch and forgets the last preference, so the next
     * eligible tickPolicy sends it again.
     */
    public static void reset() {
        requested = false;
        failed = false;
        preferenceAge = 0;
        lastPreference = null;
        FIELD.clear();
        clearLightningSearch();
        CloudDetailResources.reset();
    }

    /**
     * Drops cached data and textures but keeps requested and failed, so the volume is baked again
     * on the next tick.
     */
    public static void reloadResources() {
        FIELD.clear();
        clearLightningSearch();
        CloudDetailResources.reset();
    }

    private static void clearLightningSearch() {
        lightningSearchTick = Long.MIN_VALUE;
        lightningSearchSequence = Long.MIN_VALUE;
        cachedLightningFront = null;
    }

    /**
     * Deterministic for a given seed and tick: the angle is a seeded fraction of a full turn, and
     * the offset is min(384, minorRadius/2) times a second seeded fraction. A front with minor
     * radius 400 therefore keeps strikes within 200 blocks of its centre. The height is the middle
     * of the cumulonimbus band, so a loaded level is required.
     */
    public static Vec3 strikePosition(NetworkWeatherDescriptor front, long seed) {
        double angle = CloudFieldEvaluator.fraction(CloudFieldEvaluator.mix(seed)) * Math.PI * 2.0;
        double distance = Math.min(384.0, front.minorRadius() * 0.5)
                * CloudFieldEvaluator.fraction(CloudFieldEvaluator.mix(seed ^ 0x51af90L));
        long tick = ClientWeatherState.INSTANCE.calendarTick();
        CloudFamilySettings band = ClientVisualSettings.clouds.family(CloudFamily.CUMULONIMBUS);
        return new Vec3(front.centerX(tick) + Math.cos(angle) * distance,
                domain().atFraction((band.bottomFraction() + band.topFraction()) * 0.5),
                front.centerZ(tick) + Math.sin(angle) * distance);
    }

    /**
     * Returns null unless clouds are ready and lightning visuals are on. Otherwise it keeps the
     * nearest front within the horizon that passes the activity, intensity and flag checks plus
     * local rain and wind thresholds. The result is reused for 20 ticks.
     */
    public static NetworkWeatherDescriptor lightningFront() {
        if (!ready() || !ClientVisualSettings.clouds.lightning()) return null;
        Minecraft minecraft = Minecraft.getInstance();
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        long gameTick = minecraft.level.getGameTime();
        // The search result is reused for up to 20 game ticks while the weather sequence is unchanged.
        if (gameTick >= lightningSearchTick && gameTick - lightningSearchTick < 20L
                && lightningSearchSequence == state.sequence()) return cachedLightningFront;
        lightningSearchTick = gameTick;
        lightningSearchSequence = state.sequence();
        Vec3 eye = minecraft.getCameraEntity().position();
        NetworkWeatherDescriptor winner = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (NetworkWeatherDescriptor front : state.visualDescriptors()) {
            // Descriptor-only rejections run before any world sampling.
            if (!front.isActive(state.calendarTick())
                    || !front.isBurstActive(state.calendarTick())
                    || front.intensityMax() < state.settings().thunderActivationPrecipitation()
                    || front.hasFlag(2)
                    || !front.hasFlag(32)) continue;
            double x = front.centerX(state.calendarTick());
            double z = front.centerZ(state.calendarTick());
            double distance = Math.hypot(eye.x - x, eye.z - z);
            // Using >= keeps the earlier front when two are equally near.
            if (distance > ClientVisualSettings.clouds.horizonBlocks() || distance >= nearest) continue;
            // Samples the front's centre column at the camera's height.
            BlockPos at = new BlockPos((int) Math.floor(x), (int) Math.floor(eye.y), (int) Math.floor(z));
            // The false argument only looks the chunk up and never loads it. With a full chunk the
            // actual visual weather must be rain at thunder intensity; otherwise only the
            // suppression test applies.
            if (minecraft.level.getChunkSource().getChunk(
                    at.getX() >> 4,
                    at.getZ() >> 4,
                    ChunkStatus.FULL,
                    false) != null) {
                ClientWeatherSample weather = state.queryVisual(at);
                if (weather.precipitation() != PrecipitationMode.RAIN
                        || weather.intensity() < state.settings().thunderActivationPrecipitation()) {
                    continue;
                }
            } else if (state.visualSuppressed(at)) {
                continue;
            }
            // Wind at the front's centre is the strongest that any descriptor contributes there,
            // so another front can lift it past the thunder threshold.
            double wind = front.windMagnitudeAt(x, z, state.calendarTick());
            for (NetworkWeatherDescriptor modifier : state.visualDescriptors()) {
                wind = Math.max(wind, modifier.windMagnitudeAt(x, z, state.calendarTick()));
            }
            if (wind < state.settings().thunderActivationWind()) continue;
            winner = front;
            nearest = distance;
        }
        // A null result is cached too, so a miss is not searched again for 20 ticks.
        cachedLightningFront = winner;
        return winner;
    }
}
