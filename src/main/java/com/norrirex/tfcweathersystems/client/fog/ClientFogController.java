/*
 * Replaces vanilla terrain fog distance and tints fog colour from the regional weather at the
 * camera, including snow and blizzard fog that is scaled by height. onRenderFog computes a target
 * far distance each frame, and tick eases smoothedVisibility toward it by a tenth per call.
 * Positive infinity in either field means no override is active. Both event handlers stop early
 * when visuals or fog are disabled, when spatial fog is requested and enabled, when the camera is
 * in a fluid, or when the camera entity is blind or darkened. Shader-safe mode keeps the distance
 * change but skips the sphere fog shape and the colour tint.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudHeightDomain;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.weather.FogVisibilityCurve;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class ClientFogController {

    /**
     * Upper bound applied to the shader fog alpha after each distance override.
     */
    private static final float FOG_OCCLUSION_SAFE_ALPHA = 0.999F;

    /**
     * Distance actually applied, eased each tick; infinity means the vanilla far plane is left
     * untouched.
     */
    private static float smoothedVisibility = Float.POSITIVE_INFINITY;
    /**
     * Distance that tick() eases toward, written by onRenderFog; infinity stops the easing and
     * clears smoothedVisibility.
     */
    private static float targetVisibility = Float.POSITIVE_INFINITY;
    /**
     * Static and never reset, so the shader warning is logged at most once per client run.
     */
    private static boolean shaderCompatibilityWarningLogged;

    private ClientFogController() {
    }

    /**
     * Drops any active override so the next fog frame starts fresh instead of easing from old
     * values.
     */
    public static void reset() {
        smoothedVisibility = Float.POSITIVE_INFINITY;
        targetVisibility = Float.POSITIVE_INFINITY;
    }

    /**
     * Exponential easing: with smoothed 100 and target 40, one call gives 100 + (40 - 100) * 0.1 =
     * 94. The first finite target is copied directly, so easing never starts from infinity.
     */
    public static void tick() {
        if (!Float.isFinite(targetVisibility)) {
            smoothedVisibility = Float.POSITIVE_INFINITY;
            return;
        }
        if (!Float.isFinite(smoothedVisibility)) {
            smoothedVisibility = targetVisibility;
        } else {
            smoothedVisibility += (targetVisibility - smoothedVisibility) * 0.1F;
        }
    }

    /**
     * Sets the terrain fog far and near planes from weather visibility, bounded by the
     * accessibility minimum and the vanilla distance. It cancels the event so NeoForge applies the
     * new values.
     */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ClientVisualSettings.visualsEnabled
                || !ClientVisualSettings.fogEnabled
                || SpatialFogRenderer.requested() && ClientVisualSettings.spatialFogEnabled
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE
                || hasEffectOwnedFog(event.getCamera())) {
            targetVisibility = Float.POSITIVE_INFINITY;
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            targetVisibility = Float.POSITIVE_INFINITY;
            return;
        }

        BlockPos position = BlockPos.containing(event.getCamera().getPosition());
        ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(position);
        float weatherFogVisibility = weatherFogVisibility(minecraft, position, sample);
        float baseFar = event.getFarPlaneDistance();
        if (weatherFogVisibility <= 0.0F) {
            // No weather fog: ease back to the vanilla distance, then stop overriding.
            if (!Float.isFinite(smoothedVisibility)) {
                targetVisibility = Float.POSITIVE_INFINITY;
                return;
            }
            targetVisibility = baseFar;
            // The 0.5-block threshold ends the override; without it the easing would only approach
            // baseFar and never hand control back.
            if (Math.abs(smoothedVisibility - baseFar) < 0.5F) {
                smoothedVisibility = Float.POSITIVE_INFINITY;
                targetVisibility = Float.POSITIVE_INFINITY;
                return;
            }
        } else {
            // The weather distance is raised to the user minimum. Exposure then weights the
            // strength: at exposure 0 only indoorFogStrength applies, and at exposure 1 the full
            // strength applies.
            float accessibleTarget = Math.max(ClientVisualSettings.minimumFogVisibility, weatherFogVisibility);
            float exposureStrength = ClientVisualSettings.indoorFogStrength
                    + (1.0F - ClientVisualSettings.indoorFogStrength) * ExposureSampler.INSTANCE.exposure();
            targetVisibility = accessibleFarDistance(
                    baseFar, accessibleTarget, ClientVisualSettings.minimumFogVisibility, exposureStrength);
            // The first frame of weather fog snaps to the target instead of waiting for tick().
            if (!Float.isFinite(smoothedVisibility)) {
                smoothedVisibility = targetVisibility;
            }
        }
        // The result is never farther than the vanilla distance and never nearer than the minimum.
        // If baseFar is itself below the minimum, the result is the minimum.
        float finalFar = Math.min(Math.max(baseFar, ClientVisualSettings.minimumFogVisibility),
                Math.max(ClientVisualSettings.minimumFogVisibility, smoothedVisibility));
        // Fog fades over a tenth of the vanilla distance, clamped to 4..64 blocks. For example,
        // baseFar 192 gives 19.2, so near is far minus 19.2, floored at 0.
        float fogSpan = Mth.clamp(baseFar / 10.0F, 4.0F, 64.0F);
        event.setFarPlaneDistance(finalFar);
        event.setNearPlaneDistance(Math.max(0.0F, finalFar - fogSpan));
        // In shader-safe mode only the distances change and the fog shape is left alone.
        if (!useShaderSafeMode()) {
            event.setFogShape(FogShape.SPHERE);
        }
        event.setCanceled(true);
        preserveFogCoveredRenderSections();
    }

    /**
     * Blends the fog colour toward a tint, weighted by fog density, the configured blend strength
     * and exposure. This is skipped entirely in shader-safe mode.
     */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!ClientVisualSettings.visualsEnabled
                || !ClientVisualSettings.fogEnabled
                || SpatialFogRenderer.requested() && ClientVisualSettings.spatialFogEnabled
                || useShaderSafeMode()
                || event.getCamera().getFluidInCamera() != FogType.NONE
                || hasEffectOwnedFog(event.getCamera())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        BlockPos position = BlockPos.containing(event.getCamera().getPosition());
        ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(position);
        float weatherFogVisibility = weatherFogVisibility(minecraft, position, sample);
        if (weatherFogVisibility <= 0.0F) {
            return;
        }

        // Density falls linearly to 0 at 75 blocks. Visibility 30 gives 1 - 30/75 = 0.6, and 75 or
        // more gives no tint.
        float density = Mth.clamp(1.0F - weatherFogVisibility / 75.0F, 0.0F, 1.0F);
        float blend = density
                * ClientVisualSettings.fogColorBlendStrength
                * (ClientVisualSettings.indoorFogStrength
                + (1.0F - ClientVisualSettings.indoorFogStrength) * ExposureSampler.INSTANCE.exposure());
        float[] color = FogColorTint.apply(event.getRed(), event.getGreen(), event.getBlue(), blend);
        event.setRed(color[0]);
        event.setGreen(color[1]);
        event.setBlue(color[2]);
    }

    /**
     * Pulls baseFar toward the regional target by exposureStrength, bounded by baseFar and by a
     * minimum of at least 1. Example: baseFar 192, target 32, minimum 16 and strength 0.5 give a
     * lerp of 112, which is returned as 112.
     */
    static float accessibleFarDistance(float baseFar, float regionalTarget, float minimumVisibility,
                                       float exposureStrength) {
        float minimum = Math.max(1.0F, minimumVisibility);
        float exposedTarget = Math.max(minimum, regionalTarget);
        float merged = Math.min(baseFar, Mth.lerp(Mth.clamp(exposureStrength, 0.0F, 1.0F), baseFar, exposedTarget));
        return Math.min(Math.max(baseFar, minimum), Math.max(minimum, merged));
    }

    /**
     * Returns the weather fog distance, where 0 or less means no weather fog. For PASS_THROUGH
     * samples it adds TFC snowfall fog only when real rain intensity exceeds 0.5 and the
     * precipitation at the position is snow.
     */
    private static float weatherFogVisibility(Minecraft minecraft, BlockPos position, ClientWeatherSample sample) {
        float visibility = sample.fogVisibility();
        if (sample.precipitation() == PrecipitationMode.PASS_THROUGH && minecraft.level != null) {
            ClimateModel climateModel = Climate.get(minecraft.level);
            long calendarTick = Calendars.get(minecraft.level).getCalendarTicks();
            float tfcIntensity = WeatherHelpers.calculateRealRainIntensity(
                    climateModel.getRain(calendarTick),
                    climateModel.getInstantRainfall(minecraft.level, position));
            if (tfcIntensity <= 0.5F) {
                return visibility;
            }
            Biome.Precipitation biomePrecipitation = minecraft.level.getBiome(position).value()
                    .getPrecipitationAt(position);
            if (WeatherHelpers.getPrecipitationAt(minecraft.level, position, biomePrecipitation)
                    != Biome.Precipitation.SNOW) {
                return visibility;
            }
            float snow = FogVisibilityCurve.snowfallVisibility(tfcIntensity);
            // A non-finite curve value is treated as 0, which means no snow fog.
            float finiteSnow = finiteSnowVisibility(minecraft, position, Float.isFinite(snow) ? snow : 0.0F);
            // When both sources give fog, the shorter (denser) distance wins; otherwise the
            // positive one, if any, is kept.
            return visibility > 0.0F && finiteSnow > 0.0F
                    ? Math.min(visibility, finiteSnow)
                    : Math.max(visibility, finiteSnow);
        }
        // Sampled snow or blizzard fog is adjusted by the height factor below the ceiling.
        if (sample.blizzard() || sample.precipitation() == PrecipitationMode.SNOW) {
            return finiteSnowVisibility(minecraft, position, visibility);
        }
        return visibility;
    }

    // Scales snow visibility by the height factor below the precipitation ceiling; 0 means no fog.
    private static float finiteSnowVisibility(Minecraft minecraft, BlockPos position, float visibility) {
        if (visibility <= 0.0F || minecraft.level == null) {
            return visibility;
        }
        PrecipitationFogSettings settings = ClientVisualSettings.precipitationFog;
        // Sea level is clamped into the build range before the height domain is built.
        CloudHeightDomain domain = new CloudHeightDomain(
                minecraft.level.getMinBuildHeight(),
                minecraft.level.getMaxBuildHeight(),
                Math.clamp(ClientWeatherState.INSTANCE.clouds().seaLevel(),
                        minecraft.level.getMinBuildHeight(),
                        minecraft.level.getMaxBuildHeight() - 1));
        float factor = settings.heightFactor(
                position.getY(), settings.ceiling(ClientVisualSettings.clouds, domain));
        // Dividing by the factor lengthens the distance: visibility 40 with factor 0.5 gives 80.
        // Factors near zero drop the fog entirely.
        return factor > 1.0e-5F ? visibility / factor : 0.0F;
    }

    /**
     * Combines an existing visibility with snowfall fog, for snow precipitation only. A non-finite
     * curve value keeps the existing visibility, and an existing value of 0 or less is replaced by
     * the snowfall value.
     */
    static float mergeNaturalSnowVisibility(float existingVisibility,
                                            float effectiveIntensity,
                                            Biome.Precipitation precipitation) {
        if (precipitation != Biome.Precipitation.SNOW) {
            return existingVisibility;
        }
        float snowfallVisibility = FogVisibilityCurve.snowfallVisibility(effectiveIntensity);
        if (!Float.isFinite(snowfallVisibility)) {
            return existingVisibility;
        }
        return existingVisibility > 0.0F
                ? Math.min(existingVisibility, snowfallVisibility)
                : snowfallVisibility;
    }

    // Keeps the fog alpha just below 1 so sections fully covered by fog are still rendered.
    private static void preserveFogCoveredRenderSections() {
        float[] color = RenderSystem.getShaderFogColor();
        // Rewrites the colour only when the array carries an alpha component.
        if (color.length >= 4) {
            RenderSystem.setShaderFogColor(
                    color[0], color[1], color[2], geometryPreservingFogAlpha(color[3]));
        }
    }

    /**
     * Clamps alpha to 0..0.999. NaN or infinite alpha becomes 0.999, and so does an alpha of 1.0.
     */
    static float geometryPreservingFogAlpha(float currentAlpha) {
        return Float.isFinite(currentAlpha)
                ? Math.clamp(currentAlpha, 0.0F, FOG_OCCLUSION_SAFE_ALPHA)
                : FOG_OCCLUSION_SAFE_ALPHA;
    }

    /**
     * While blindness or darkness is active, the effect's own fog is left in place and weather fog
     * stays off.
     */
    private static boolean hasEffectOwnedFog(Camera camera) {
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    /**
     * ON and OFF force the mode; any other setting follows whether a shader pack is currently
     * active.
     */
    private static boolean useShaderSafeMode() {
        if (ClientVisualSettings.shaderSafeMode == ClientConfig.ShaderSafeMode.ON) {
            return true;
        }
        if (ClientVisualSettings.shaderSafeMode == ClientConfig.ShaderSafeMode.OFF) {
            return false;
        }
        boolean shaderPipeline = ShaderPackCompatibility.activePack();
        if (shaderPipeline && !shaderCompatibilityWarningLogged) {
            shaderCompatibilityWarningLogged = true;
            TFCWeatherSystems.LOGGER.warn("A shader renderer was detected; regional fog is using the shader-safe distance-only path");
        }
        return shaderPipeline;
    }
}
