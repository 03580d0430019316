/*
 * Prepares fog, cloud and enclosure data on each client tick, then draws them at render time as a
 * layered atmosphere volume plus a sky pass. tick() spends a shared block, climate and time budget
 * on the fog field, the cloud field and the enclosure cache, then snapshots any changed grids into
 * staged uploads. At the AFTER_SKY stage, render() uploads those snapshots within a byte budget
 * and draws fog and cloud extinction into a floating-point atlas of depth layers. A prefix pass
 * then accumulates the layers along depth, and the sky is composited, optionally with temporal
 * history. The sky pass is deferred to a later stage when opaque-depth skipping applies. All state
 * is static and render-thread bound, and every pass snapshots and restores GL state through
 * GraphicsState.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudColumnGrid;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamily;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamilySettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudFieldEvaluator;
import com.norrirex.tfcweathersystems.client.cloud.CloudHeightDomain;
import com.norrirex.tfcweathersystems.client.cloud.CloudHistoryState;
import com.norrirex.tfcweathersystems.client.cloud.CloudHistoryTarget;
import com.norrirex.tfcweathersystems.client.cloud.CloudMacroResources;
import com.norrirex.tfcweathersystems.client.cloud.CloudMorphology;
import com.norrirex.tfcweathersystems.client.cloud.CloudRaySampling;
import com.norrirex.tfcweathersystems.client.cloud.CloudSample;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudShaderParameters;
import com.norrirex.tfcweathersystems.client.cloud.CloudTemporalSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudWeatherInput;
import com.norrirex.tfcweathersystems.client.cloud.QualityCloudFieldEvaluator;
import com.norrirex.tfcweathersystems.client.debug.CloudRenderProof;
import com.norrirex.tfcweathersystems.client.debug.FogRenderProof;
import com.norrirex.tfcweathersystems.client.debug.ProductionCloudProof;
import com.norrirex.tfcweathersystems.client.debug.RenderPerformanceProof;
import com.norrirex.tfcweathersystems.client.debug.TfcCloudWorldProof;
import com.norrirex.tfcweathersystems.client.render.AtmosphereFieldTexture;
import com.norrirex.tfcweathersystems.client.render.PixelUnpackState;
import com.norrirex.tfcweathersystems.client.thunder.LightningFlashController;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/** Integrates spatial fog and cloud volumes into a layered atlas and draws the atmosphere sky pass. */
public final class SpatialFogRenderer {

    /**
     * Block-read enclosure cache. tick() advances it only when enclosure is enabled and the eye is
     * near a medium, and clears it otherwise so that stale masks are never uploaded.
     */
    private static final FogEnclosureCache ENCLOSURE = new FogEnclosureCache();
    /**
     * Column fog field. tick() advances it with its share of the budget, its generation drives
     * FOG_UPLOAD, and render() reads only the published snapshot.
     */
    private static final ClientFogField FIELD = new ClientFogField();
    /**
     * Scratch buffer reused by every GraphicsState constructor to read the viewport. The values
     * are copied at once into the snapshot's own array, so snapshots must be taken one at a time
     * on the render thread.
     */
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(4);
    /**
     * Cached enum values whose array index i names the CloudBand{i}, CloudShift{i}, CloudPhase{i}
     * and related uniforms set in setCloudUniforms.
     */
    private static final CloudFamily[] CLOUD_FAMILIES = CloudFamily.values();

    /**
     * Set by the registerShader callback and nulled in beforeReload. render() bails out while it
     * is null or no longer a live program.
     */
    private static ShaderInstance integrationShader;
    /**
     * volume and scratch form a ping-pong pair of RGBA16F atlases. After every prefix step and
     * lighting pass the references are swapped, so volume always names the newest result.
     */
    private static TextureTarget volume;
    private static TextureTarget scratch;
    /**
     * Reduced-resolution sky target, used only when the sky is drawn below full size without
     * temporal stabilisation; it is destroyed otherwise.
     */
    private static TextureTarget sky;
    /**
     * Depth copy of the main target for opaque sky skipping. It is reallocated when the screen
     * size changes and freed in AFTER_SKY once the skipping setting is off.
     */
    private static TextureTarget skyDepth;
    /**
     * Counts depth-copy allocations for proofPreparation. A rising count shows repeated
     * reallocation.
     */
    private static long skyDepthAllocations;
    /**
     * Sky work captured at AFTER_SKY when deferral applies. It is consumed once, at whichever of
     * AFTER_SOLID_BLOCKS or AFTER_ENTITIES arrives first, and cleared by releaseTextures.
     */
    private static PendingSky pendingSky;
    private static ShaderInstance temporalShader;
    private static ShaderInstance refinementShader;
    /**
     * Every input renderSky needs to finish later, including the draw framebuffer that was current
     * when the volume pass ran.
     */
    private record PendingSky(RenderLevelStageEvent event, Matrix4f inverseProjection,
                              Matrix4f inverseView, Vector3f rayOrigin, Vec3 camera, boolean weatherFog,
                              CloudRaySampling.Settings sampling, int width, int height, int framebuffer) {
    }
    /**
     * Uniform names parsed from fog_volume.json. They drive which uniforms copyRefinementUniforms
     * mirrors into the refinement shader.
     */
    private static List<String> mediumUniformNames = List.of();
    /**
     * Cached source and target uniform pairs. They are rebuilt when copiedFrom or copiedTo no
     * longer match the current shader instances.
     */
    private static List<UniformCopy> refinementUniforms = List.of();
    private static ShaderInstance copiedFrom;
    private static ShaderInstance copiedTo;
    /**
     * Decides whether last frame's history may be blended with the current frame, and records each
     * committed frame.
     */
    private static final CloudHistoryState HISTORY = new CloudHistoryState();
    /**
     * currentSky receives the raw sky render and later the refinement pass. nextHistorySky holds
     * the first temporal resolve. historySky holds the final reconstruction, which persists into
     * the next frame as history. All three are created and cleared together.
     */
    private static CloudHistoryTarget currentSky;
    private static CloudHistoryTarget historySky;
    private static CloudHistoryTarget nextHistorySky;
    /**
     * Projection times model-view of the last resolved frame, used for reprojection. clearHistory
     * resets it to identity.
     */
    private static final Matrix4f previousViewProjection = new Matrix4f();
    private static final Vector3f previousRayOrigin = new Vector3f();
    /**
     * Advanced once per temporal frame and masked with 7, so the shader sees phases 0 to 7 in a
     * cycle.
     */
    private static int temporalPhase;
    /**
     * Layout of the current volume and scratch pair; null whenever they are released.
     */
    private static FogVolumeLayout layout;
    private record VolumePair(FogVolumeLayout layout, TextureTarget volume, TextureTarget scratch) {
    }
    /**
     * Holds up to two earlier atlas pairs, so toggling between layouts, such as the dense-LOD
     * width cap, reuses textures instead of allocating new ones.
     */
    private static final ArrayDeque<VolumePair> VOLUME_POOL = new ArrayDeque<>(2);
    private static long volumeAllocations;
    private static long preparationNanos;
    /**
     * Staged uploads. Each one packs a grid snapshot during tick and uploads it on the render
     * thread, and published() returns the grid whose data the texture currently holds.
     */
    private static final AtmosphereFieldTexture<FogAirGrid> MASK_UPLOAD =
            new AtmosphereFieldTexture<>(false, 1);
    private static final AtmosphereFieldTexture<FogColumnGrid> FOG_UPLOAD =
            new AtmosphereFieldTexture<>(true, 4);
    private static final AtmosphereFieldTexture<CloudColumnGrid> CLOUD_UPLOAD =
            new AtmosphereFieldTexture<>(true, 4);
    private static final AtmosphereFieldTexture<CloudColumnGrid> MOTION_UPLOAD =
            new AtmosphereFieldTexture<>(true, 4);
    /**
     * Updated only when the cloud and motion uploads publish the same grid, so the cloud uniforms
     * always describe the textures that are bound.
     */
    private static CloudColumnGrid publishedCloudGrid;
    /**
     * A value of -1 means no texture has been published yet. releaseTextures resets both values to
     * -1.
     */
    private static int maskTexture = -1;
    private static int fieldTexture = -1;
    /**
     * Budget of the last tick. It is replaced each tick and read by lastWork() and
     * proofPreparation.
     */
    private static FogWorkBudget lastWork = new FogWorkBudget(0, 0);
    /**
     * Failure latch, set when shader loading fails or a render pass throws. reset() clears it, and
     * so does a successful shader registration.
     */
    private static boolean failed;
    /**
     * Limits the cloud-proof texture-unit diagnostic to one log line per shader load.
     */
    private static boolean cloudDetailReported;
    /**
     * Hysteresis state. Each frame's decision is passed back into the chooser as its previous
     * value, and the flags reset whenever rendering bails out or resources are reset.
     */
    private static boolean denseCloudLod;
    private static boolean denseWeatherLod;
    /**
     * Cloud field and motion texture ids, in that order, or -1 when none are published.
     */
    private static final int[] cloudTextures = {-1, -1};
    /**
     * getSkyColor is cached per level and game tick, so it runs at most once per tick instead of
     * once per frame.
     */
    private static ClientLevel skyColorLevel;
    private static long skyColorTick = Long.MIN_VALUE;
    private static net.minecraft.world.phys.Vec3 cachedSkyColor;
    private static long historyAllocations;
    /**
     * Original precipitation fog settings saved while proofAtlasContinuity overrides them; null
     * when no override is active.
     */
    private static PrecipitationFogSettings proofFogSettings;

    private SpatialFogRenderer() {
    }

    public static void registerShader(RegisterShadersEvent event) {
        try {
            // Compute resources are reloaded before the shaders, so the prefix path matches the
            // new resource set.
            FogPrefixCompute.reload(event.getResourceProvider());
            try (var resource = event.getResourceProvider().openAsReader(ResourceLocation.fromNamespaceAndPath(
                    "tfcweathersystems", "shaders/core/fog_volume.json"))) {
                // Collects the name field of every entry in the uniforms array.
                // copyRefinementUniforms mirrors these names, except four per-pass uniforms.
                mediumUniformNames = JsonParser.parseReader(resource).getAsJsonObject()
                        .getAsJsonArray("uniforms").asList().stream()
                        .map(value -> value.getAsJsonObject().get("name").getAsString()).toList();
            }
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("tfcweathersystems", "fog_volume"),
                    DefaultVertexFormat.POSITION), shader -> {
                // Releases every texture and cached field before the new program is installed, so
                // no atlas built for the old shader survives, and clears the latch so rendering is
                // retried.
                reset();
                integrationShader = shader;
                failed = false;
                CloudController.reset();
                if (FogRenderProof.enabled()) {
                    TFCWeatherSystems.LOGGER.info("TFWS_FOG_RELOAD new shader {} ready", shader.getId());
                }
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tfcweathersystems", "cloud_refine"),
                            DefaultVertexFormat.POSITION),
                    shader -> {
                        // Nulling the copy markers forces copyRefinementUniforms to rebuild its
                        // uniform pairs against the new refinement program.
                        refinementShader = shader;
                        refinementUniforms = List.of();
                        copiedFrom = null;
                        copiedTo = null;
                    });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("tfcweathersystems", "cloud_temporal"),
                            DefaultVertexFormat.POSITION),
                    shader -> {
                        // History produced by the previous temporal program is discarded before
                        // the new one is installed.
                        clearHistory();
                        temporalShader = shader;
                    });
        } catch (IOException exception) {
            // Once set, the latch keeps requested() false until reset or a later successful
            // registration.
            failed = true;
            TFCWeatherSystems.LOGGER.error("Cannot load spatial fog shader; using simple fog", exception);
        }
    }

    public static void tick() {
        // Bails out, clearing fields and work counters, when rendering is not requested, an
        // overlay is shown, or there is neither a proof, an active fog field nor a cloud request.
        if (!requested() || Minecraft.getInstance().getOverlay() != null
                || !FogRenderProof.enabled() && !FIELD.active() && !CloudController.requested()) {
            if (ENCLOSURE.hasWorkOrData()) {
                ENCLOSURE.clear();
            }
            FIELD.clear();
            CloudController.FIELD.clear();
            lastWork = new FogWorkBudget(0, 0);
            preparationNanos = 0;
            return;
        }
        // Preparation time is measured across all budgeted work and stored for proofPreparation.
        long preparationStarted = System.nanoTime();
        double workMillis = ClientVisualSettings.atmosphereWork.millisecondsPerTick();
        // A fresh budget each tick. Each fork below is charged back to it, so later consumers see
        // only what is left.
        lastWork = new FogWorkBudget(ClientVisualSettings.fogBlockReadBudget,
                ClientVisualSettings.fogClimateSampleBudget, workMillis);
        if (!FogRenderProof.enabled() || FogRenderProof.useProductionField() || CloudRenderProof.enabled()) {
            if (weatherRequested()) {
                // When clouds are also requested, fog gets half the remaining blocks and climate
                // samples and 40% of the time. For example, 1000 block reads give the fog field
                // 500.
                FogWorkBudget allowance = lastWork.fork(
                        CloudController.requested() ? lastWork.remainingBlocks() / 2 : lastWork.remainingBlocks(),
                        CloudController.requested() ? lastWork.remainingClimate() / 2 : lastWork.remainingClimate(),
                        workMillis * 0.4);
                FIELD.tick(allowance);
                // Charges the fork's block and climate counts to the parent budget before the
                // cloud field forks from it.
                lastWork.accountBlocks(allowance.blocks());
                lastWork.accountClimate(allowance.climate());
            } else {
                FIELD.clear();
            }
        }
        if (CloudController.requested()) {
            try {
                // Clouds get half of the blocks still left, all remaining climate samples and 35%
                // of the time. For example, if fog used 300 of 1000 blocks, clouds get 350.
                FogWorkBudget allowance = lastWork.fork(lastWork.remainingBlocks() / 2, lastWork.remainingClimate(),
                        workMillis * 0.35);
                CloudController.FIELD.tick(allowance);
                lastWork.accountBlocks(allowance.blocks());
                lastWork.accountClimate(allowance.climate());
            } catch (RuntimeException exception) {
                CloudController.fail(exception);
            }
        }
        boolean proofShape = FogRenderProof.enabled() && !FogRenderProof.useProductionField();
        // The enclosure cache takes all remaining block reads, no climate samples and 10% of the
        // time, and only when the eye is near a medium or a proof shape is shown.
        if (ClientVisualSettings.fogEnclosureEnabled && (proofShape || localMedium())) {
            FogWorkBudget allowance = lastWork.fork(lastWork.remainingBlocks(), 0, workMillis * 0.10);
            ENCLOSURE.tick(allowance);
            lastWork.accountBlocks(allowance.blocks());
        } else if (ENCLOSURE.hasWorkOrData()) {
            ENCLOSURE.clear();
        }
        // Runs after all field ticks, so snapshots reflect this tick's generations.
        prepareFields(lastWork);
        preparationNanos = System.nanoTime() - preparationStarted;
    }

    /**
     * Because && binds tighter than ||, the field term needs a non-null field with density; either
     * that term or proofShape suffices once enabled is true.
     */
    static boolean needsEnclosure(boolean enabled, boolean proofShape, FogColumnGrid field) {
        return enabled && (proofShape || field != null && field.hasDensity());
    }

    /**
     * Decides whether the camera is inside or near a fog or cloud medium. It checks cloud bands
     * first, then the fog field, and returns false when there is no level or camera entity.
     */
    private static boolean localMedium() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getCameraEntity() == null) {
            return false;
        }
        Vec3 eye = mc.getCameraEntity().getEyePosition();
        // One block of margin beyond the enclosure radius, so the medium is detected slightly
        // before the eye reaches it.
        int radius = ClientVisualSettings.fogEnclosureRadius + 1;
        // Sea level is clamped to the buildable range. For example, with build limits -64 and 320,
        // a sea level of 400 becomes 319.
        CloudHeightDomain domain = new CloudHeightDomain(mc.level.getMinBuildHeight(),
                mc.level.getMaxBuildHeight(), Math.clamp(ClientWeatherState.INSTANCE.clouds().seaLevel(),
                mc.level.getMinBuildHeight(), mc.level.getMaxBuildHeight() - 1));
        if (CloudController.requested()) {
            for (CloudFamily family : CLOUD_FAMILIES) {
                CloudFamilySettings band = ClientVisualSettings.clouds.family(family);
                // A band counts only when it is enabled with positive density and coverage and its
                // span overlaps eye.y ± radius. With the eye at 150 and a radius of 9, a band
                // starting at 160 misses, because 159 is below 160.
                if (band.enabled() && band.density() > 0 && band.coverage() > 0
                        && eye.y + radius >= band.bottom(domain) && eye.y - radius <= band.top(domain)) {
                    return true;
                }
            }
        }
        FogColumnGrid field = FIELD.grid();
        if (!weatherRequested() || field == null || !field.hasDensity()) {
            return false;
        }
        // The ceiling applies only when the height limit is on; otherwise intersects receives
        // positive infinity and the column is unbounded above.
        double ceiling = ClientVisualSettings.precipitationFog.ceiling(
                ClientVisualSettings.clouds, domain);
        var climate = ClientWeatherState.INSTANCE.settings();
        return field.intersects(eye.x - radius, eye.x + radius, eye.y - radius, eye.y + radius,
                eye.z - radius, eye.z + radius, climate.fogDenseHeightBlocks(),
                ClientVisualSettings.fogPools.enabled() ? (float) ClientVisualSettings.fogPools.upperFeather()
                        : climate.fogUpperFeatherBlocks(), ClientVisualSettings.precipitationFog.heightLimit()
                        ? ceiling : Double.POSITIVE_INFINITY);
    }

    public static void invalidate(BlockPos position) {
        // Forwards a block change to all three caches, so the enclosure, fog and cloud data
        // invalidate together.
        ENCLOSURE.invalidate(position);
        FIELD.invalidate(position);
        CloudController.FIELD.invalidate(position);
    }

    public static void invalidateChunk(int x, int z) {
        ENCLOSURE.invalidateChunk(x, z);
        FIELD.invalidateChunk(x, z);
        // The cloud field takes only a block position. For example, chunk (3, -2) becomes block
        // (48, 0, -32) by shifting left by 4.
        CloudController.FIELD.invalidate(new BlockPos(x << 4, 0, z << 4));
    }

    public static void render(RenderLevelStageEvent event) {
        // The deferred sky runs at whichever late stage arrives first. pendingSky is cleared
        // before the draw, so it runs at most once even if it throws.
        if ((event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
                && pendingSky != null) {
            PendingSky frame = pendingSky;
            pendingSky = null;
            try {
                // A deferred frame always passes true for qualityFirst and opaqueSkipping, since
                // deferral is chosen only on the quality path with occluded sky skipping enabled.
                renderSky(frame.event(), frame.inverseProjection(), frame.inverseView(), frame.rayOrigin(),
                        frame.camera(), frame.weatherFog(), true, frame.sampling(), frame.width(),
                        frame.height(), frame.framebuffer(), true);
            } catch (RuntimeException exception) {
                TFCWeatherSystems.LOGGER.error("Deferred atmosphere rendering failed", exception);
                reset();
                failed = true;
                CloudController.fail(exception);
                return;
            } finally {
                // Pairs with the GPU timing begun at AFTER_SKY, whose cancel was skipped there
                // because the sky was deferred.
                RenderPerformanceProof.cancelGpu();
            }
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // End of the level: the fog composite and the GPU profiler scope close here.
            FogShaderBridge.end();
            FogGpuProfiler.end();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        // Discards a deferred sky left from a frame whose late stages never ran, so it cannot draw
        // with stale matrices.
        pendingSky = null;
        // With occluded sky skipping turned off, the depth copy is freed. GL state is restored
        // without re-binding the deleted framebuffer or textures.
        if (!ClientVisualSettings.occludedSkySkipping && skyDepth != null) {
            GraphicsState saved = new GraphicsState();
            int fb = skyDepth.frameBufferId;
            int color = skyDepth.getColorTextureId();
            int depth = skyDepth.getDepthTextureId();
            skyDepth.destroyBuffers();
            skyDepth = null;
            saved.restoreAfterRelease(fb, -1, -1, color, depth);
        }
        // Ends any composite still open from the previous frame before a new one can begin.
        FogShaderBridge.end();
        FogGpuProfiler.begin(FogRenderProof.profileLabel());
        boolean proofShape = FogRenderProof.enabled() && !FogRenderProof.useProductionField();
        if (integrationShader != null && requested()) {
            // Uploads come before published() is read, so this frame can use data packed during
            // the last tick.
            uploadFields();
        }
        FogColumnGrid field = FOG_UPLOAD.published();
        // Bails out when rendering is not requested, the shader is absent or dead, an overlay is
        // shown, the latch is set, the proof hides fog, there is neither fog density nor cloud
        // data (unless a proof shape is shown), the camera is in fluid, or the viewer has
        // blindness or darkness.
        if (!requested() || integrationShader == null || !GL20.glIsProgram(integrationShader.getId())
                || Minecraft.getInstance().getOverlay() != null || failed
                || (FogRenderProof.enabled() && !FogRenderProof.showFog())
                || !proofShape && (field == null || !field.hasDensity())
                        && (!CloudController.ready() || publishedCloudGrid == null)
                || event.getCamera().getFluidInCamera() != FogType.NONE
                || event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            denseCloudLod = false;
            denseWeatherLod = false;
            // Textures are freed only for lasting causes. Causes such as fluid, blindness or an
            // empty field keep the allocations for a quick return.
            if (!requested() || failed || integrationShader == null
                    || Minecraft.getInstance().getOverlay() != null) {
                releaseTextures();
            }
            return;
        }
        // The mask is used only while the enclosure cache has work or data; otherwise grid stays
        // null and UseMask is 0.
        FogAirGrid grid = ENCLOSURE.hasWorkOrData() ? MASK_UPLOAD.published() : null;
        RenderSystem.assertOnRenderThread();
        GraphicsState state = new GraphicsState();
        ShaderInstance previousShader = RenderSystem.getShader();
        try {
            // The passes bind samplers up to unit 10, so fewer than twelve units throws into the
            // catch below and sets the failure latch.
            if (GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) < 12) {
                throw new IllegalStateException("Spatial fog needs twelve fragment texture units");
            }
            Minecraft minecraft = Minecraft.getInstance();
            int width = minecraft.getMainRenderTarget().viewWidth;
            int height = minecraft.getMainRenderTarget().viewHeight;
            Vec3 camera = event.getCamera().getPosition();
            boolean cloudProof = CloudRenderProof.enabled();
            boolean productionClouds = CloudController.ready() && publishedCloudGrid != null;
            // qualityFirst selects the continuous-density cloud path, which changes the layout,
            // the sampling uniforms and the sky deferral.
            boolean qualityFirst = productionClouds && CloudController.continuousDensity();
            boolean colored = cloudProof || productionClouds;
            BlockPos eye = event.getCamera().getBlockPosition();
            // Exposure defaults to 1 when there is no mask or the eye block lies outside it.
            float eyeExposure = grid == null ? 1F : grid.exposureAtOrElse(
                    eye.getX(), eye.getY(), eye.getZ(), 1F);
            CloudSample eyeCloud = productionClouds ? sampleEyeCloud(camera, grid) : CloudSample.EMPTY;
            PrecipitationFogSettings fogSettings = ClientVisualSettings.precipitationFog;
            CloudHeightDomain heightDomain = new CloudHeightDomain(minecraft.level.getMinBuildHeight(),
                    minecraft.level.getMaxBuildHeight(),
                    Math.clamp(ClientWeatherState.INSTANCE.clouds().seaLevel(),
                            minecraft.level.getMinBuildHeight(), minecraft.level.getMaxBuildHeight() - 1));
            // Extinction at the eye is computed only when spatial weather fog is requested;
            // otherwise it stays 0 and cannot trigger the dense LOD or the occlusion prepass.
            float eyeFog = weatherRequested() ? localFogExtinction(field, camera, fogSettings,
                    fogSettings.ceiling(ClientVisualSettings.clouds, heightDomain)) : 0F;
            denseWeatherLod = fogSettings.denseVolume(denseWeatherLod, eyeFog, eyeExposure);
        // The dense cloud LOD applies only off the quality path, when minimum visibility is at
        // most 8, a mask grid exists, and either the proof or an interior-fog core visibility of
        // at most 8 applies. The chooser receives the previous value as hysteresis.
        denseCloudLod = !qualityFirst && ClientVisualSettings.minimumFogVisibility <= 8
                && (cloudProof || ClientVisualSettings.clouds.coreVisibilityBlocks() <= 8
                        && ClientVisualSettings.clouds.interiorFog())
                && (grid != null && (cloudProof
                        ? FogVolumeLayout.useDenseCloudLod(denseCloudLod, CloudRenderProof.normalizedRadius(camera), eyeExposure)
                        : productionClouds && FogVolumeLayout.useDenseCloudDensityLod(denseCloudLod, eyeCloud.density(), eyeExposure)));
            FogVolumeLayout baseLayout = chooseLayout(width, height, ClientVisualSettings.visualQuality);
            // Cloud reach on the quality proof path is hypot(horizon, largest vertical gap to the
            // build limits). With a horizon of 4096, a camera y of 100 and limits -64 and 320,
            // that is hypot(4096, 220), about 4102.
            float cloudReach = !productionClouds ? baseLayout.maximumDistance()
                    : ProductionCloudProof.qualityFirst() ? (float) Math.hypot(cloudHorizon(),
                            Math.max(Math.abs(camera.y - minecraft.level.getMinBuildHeight()),
                                    Math.abs(camera.y - minecraft.level.getMaxBuildHeight())))
                    : FogVolumeLayout.cloudRayReach(cloudHorizon(), camera.y,
                            minecraft.level.getMinBuildHeight(), minecraft.level.getMaxBuildHeight());
            FogVolumeLayout desired = productionClouds ? new FogVolumeLayout(baseLayout.width(),
                    baseLayout.height(), baseLayout.layers(), cloudReach) : baseLayout;
            // Either dense LOD passes 128 as the width cap. The capped layout usually has
            // different storage, so ensureTextures swaps to a pooled or new pair.
            FogVolumeLayout next = !denseCloudLod && !denseWeatherLod
                    ? desired : desired.withWidthCap(128);
            ensureTextures(next, grid, field);
            if (ClientVisualSettings.fogPrefixAcceleration) {
                FogPrefixCompute.beginFrame();
            }
            // The ray origin is the translation of the inverse view matrix, the eye position in
            // the space of the model-view matrix.
            Matrix4f inverseProjection = new Matrix4f(event.getProjectionMatrix()).invert();
            Matrix4f inverseView = new Matrix4f(event.getModelViewMatrix()).invert();
            Vector3f rayOrigin = inverseView.getTranslation(new Vector3f());
            integrationShader.getUniform("InverseProjection").set(inverseProjection);
            integrationShader.getUniform("InverseView").set(inverseView);
            integrationShader.getUniform("RayOrigin").set(rayOrigin.x, rayOrigin.y, rayOrigin.z);
            integrationShader.getUniform("PrecipitationHeight").set(
                    fogSettings.heightLimit() ? 1F : 0F,
                    (float) fogSettings.ceiling(ClientVisualSettings.clouds, heightDomain),
                    fogSettings.upperFeather());
            integrationShader.getUniform("VolumeLayout").set(next.width(), next.height(),
                    next.layers(), next.maximumDistance());
            // Sent as the negated camera position, so the shader can offset camera-relative
            // samples into world space.
            integrationShader.getUniform("WeatherCenter").set((float) -camera.x, (float) -camera.y, (float) -camera.z);
            integrationShader.getUniform("UseCloudProof").set(cloudProof ? 1 : 0);
            integrationShader.getUniform("UseClouds").set(productionClouds ? 1 : 0);
            integrationShader.getUniform("QualityClouds").set(qualityFirst ? 1 : 0);
            CloudRaySampling.Settings sampling = ClientVisualSettings.cloudSampling;
            integrationShader.getUniform("CloudLightingPass").set(0);
            integrationShader.getUniform("FogOcclusionPass").set(0);
            integrationShader.getUniform("CloudSpatialReconstruction").set(
                    sampling.temporal().spatialReconstruction() ? 1 : 0);
            integrationShader.getUniform("RefineRejected").set(
                    sampling.temporal().refineRejected() ? 1 : 0);
            // Unit 9 is where renderSky and resolveHistory bind the history metadata texture. The
            // fixed units 5 to 10 used below all fall inside the eleven units GraphicsState saves.
            integrationShader.getUniform("RefinementMetadata").set(9);
            integrationShader.getUniform("CloudDiagnostic").set(TfcCloudWorldProof.cloudDiagnostic());
            // -1 marks the volume pass. The sky stage later sets 0 to 7 for temporal frames and -2
            // otherwise.
            integrationShader.getUniform("TemporalPhase").set(-1);
            integrationShader.getUniform("CloudSupportSkipping").set(
                    sampling.temporal().conservativeSupport() ? 1 : 0);
            integrationShader.getUniform("OcclusionSampler").set(6);
            integrationShader.getUniform("CloudSupportSampler").set(7);
            integrationShader.getUniform("UseCloudSupport").set(qualityFirst
                    && sampling.emptySpaceSkipping() && sampling.temporal().conservativeSupport()
                    && CloudDetailResources.hasSupport() ? 1 : 0);
            if (qualityFirst && CloudDetailResources.hasSupport()) {
                CloudDetailResources.bindSupport(7);
            }
            integrationShader.getUniform("CloudPerformance").set(
                    sampling.emptySpaceSkipping() ? 1F : 0F,
                    sampling.distantSmallCloudFiltering() ? 1F : 0F,
                    sampling.distantFadeStartBlocks(), sampling.distantFadeEndBlocks());
            // Light reuse distance is sent only on the quality path. Fog-only samples fall back to
            // 24 when adaptive sampling is off.
            integrationShader.getUniform("CloudSampling").set(
                    qualityFirst && sampling.lightReuse()
                            ? (float) sampling.lightReuseDistanceBlocks() : 0F,
                    sampling.adaptiveFogSamples() ? sampling.fogOnlySamples() : 24F);
            integrationShader.getUniform("CloudTemporalSteps").set(
                    sampling.temporal().steps(sampling.profile()));
            integrationShader.getUniform("CloudTemporalLightSpacing").set(
                    sampling.lightReuse() && sampling.lightReuseDistanceBlocks() > 0
                            ? (float) sampling.temporal().lightSpacingBlocks() : 0F);
            // Weather fog is active when requested and either a non-cloud proof shape or a fog
            // field with density exists.
            boolean weatherFog = weatherRequested()
                    && (proofShape && !cloudProof || field != null && field.hasDensity());
            integrationShader.getUniform("UseWeatherFog").set(weatherFog ? 1 : 0);
            if (colored) {
                // The cloud proof uses a fixed core visibility of 2 blocks; production uses the
                // configured value, both limited by the minimum visibility.
                integrationShader.getUniform("CloudCoreExtinction").set(FogDensityProfile.extinction(
                        cloudProof ? 2F : (float) ClientVisualSettings.clouds.coreVisibilityBlocks(),
                        ClientVisualSettings.minimumFogVisibility));
            }
            if (productionClouds) {
                setCloudUniforms(camera, minecraft, event.getPartialTick().getGameTimeDeltaPartialTick(false),
                        eyeCloud);
            }
            Vec3 cloudCenter = CloudRenderProof.center();
            integrationShader.getUniform("CloudProofCenter").set((float) (cloudCenter.x - camera.x),
                    (float) (cloudCenter.y - camera.y), (float) (cloudCenter.z - camera.z));
            CloudDetailSettings detailSettings = ClientVisualSettings.cloudDetail;
            boolean textureDetail = colored && detailSettings.active()
                    && CloudDetailResources.data() != null;
            // Detail scales rise with quality: LOW 0, MEDIUM 1, HIGH 2. The detail strength is
            // zeroed when texture detail is unavailable.
            int scales = ClientVisualSettings.visualQuality == ClientConfig.Quality.LOW ? 0
                    : ClientVisualSettings.visualQuality == ClientConfig.Quality.MEDIUM ? 1 : 2;
            integrationShader.getUniform("CloudDetail").set(textureDetail ? detailSettings.strength() : 0F,
                    detailSettings.scaleBlocks(), textureDetail ? scales : 0F);
            // Texel size is 1/size of the loaded noise volume. For example, a 128 volume gives
            // 1/128; without data it falls back to 1/64.
            integrationShader.getUniform("CloudNoiseTexelSize").set(CloudDetailResources.data() == null
                    ? 1F / 64F : 1F / CloudDetailResources.data().size());
            integrationShader.getUniform("CloudSamples").set(qualityFirst
                    ? sampling.intervalSampleLimit() : switch (ClientVisualSettings.visualQuality) {
                case LOW -> 3;
                case MEDIUM -> 4;
                case HIGH -> 6;
            });
            // LOW fixes 128 sky steps, MEDIUM takes the configured limit capped at 256, and HIGH
            // takes the configured limit unchanged.
            integrationShader.getUniform("CloudSkySteps").set(switch (ClientVisualSettings.visualQuality) {
                case LOW -> 128;
                case MEDIUM -> Math.min(256, sampling.skyStepLimit());
                case HIGH -> sampling.skyStepLimit();
            });
            integrationShader.getUniform("CloudLightSamples").set(sampling.lightSampleLimit());
            integrationShader.getUniform("CloudNoiseSampler").set(5);
            // The noise volume goes to unit 5 whenever production clouds or multi-scale detail
            // will sample it.
            if (productionClouds || textureDetail && scales > 0) {
                CloudDetailResources.bindVolume(5);
            }
            FogShaderBridge.applySkyColor(integrationShader.getUniform("SkyFogColor"));
            // Visibility is floored at 15 blocks. The extinction -ln(0.02)/visibility leaves 2%
            // transmittance at that distance; at 15 blocks it is about 3.912/15 = 0.261 per block.
            float visibility = Math.max(15F, ClientVisualSettings.minimumFogVisibility);
            integrationShader.getUniform("WeatherShape").set(96F, 96F, 0.2F,
                    (float) (-Math.log(0.02) / visibility));
            integrationShader.getUniform("UseMask").set(
                    ClientVisualSettings.fogEnclosureEnabled && grid != null ? 1 : 0);
            // The field is disabled only for a plain fog proof shape without the cloud proof.
            integrationShader.getUniform("UseField").set(proofShape && !cloudProof ? 0 : 1);
            var settings = ClientWeatherState.INSTANCE.settings();
            integrationShader.getUniform("HeightProfile").set(settings.fogDenseHeightBlocks(),
                    ClientVisualSettings.fogPools.enabled()
                            ? (float) ClientVisualSettings.fogPools.upperFeather()
                            : settings.fogUpperFeatherBlocks(), (float) camera.y);
            if (field != null) {
                // The field origin is sent relative to the camera, which keeps the
                // single-precision values small far from the world origin.
                integrationShader.getUniform("FieldLayout").set(
                        (float) (field.originX() - camera.x), (float) (field.originZ() - camera.z),
                        field.step(), field.size());
            }
            if (grid != null) {
                integrationShader.getUniform("MaskOrigin").set((float) (grid.originX() - camera.x),
                        (float) (grid.originY() - camera.y), (float) (grid.originZ() - camera.z));
                // Mask slices are tiled 8 per row, with ceil(size/8) rows, matching the packing in
                // prepareFields. For example, a size of 40 gives 5 rows.
                integrationShader.getUniform("MaskLayout").set(grid.size(), 8F,
                        (grid.size() + 7) / 8);
            }
            integrationShader.setSampler("MaskSampler", maskTexture);
            integrationShader.setSampler("FieldSampler", fieldTexture);
            // Without production clouds the cloud samplers point at the fog field texture, not at
            // cloud textures that may have been released.
            integrationShader.setSampler("CloudFieldSampler", productionClouds ? cloudTextures[0] : fieldTexture);
            integrationShader.setSampler("CloudMotionSampler", productionClouds ? cloudTextures[1] : fieldTexture);
            // All fixed-function state is set for a full overwrite of the atlas: no depth, no
            // culling, no blending, no scissor and all channels written.
            volume.bindWrite(true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setShader(() -> integrationShader);
            integrationShader.getUniform("SkyPass").set(0);
            integrationShader.getUniform("PrefixStep").set(0);
            // The scratch atlas is bound as the previous input for the first integration pass.
            integrationShader.setSampler("PreviousSampler", scratch.getColorTextureId());
            RenderPerformanceProof.beginGpu();
            // The fog occlusion prepass and skipping hidden cloud lighting both need the quality
            // path. Skipping lighting also qualifies when the eye is at least 0.35 dense inside a
            // cloud with exposure of at least 0.95.
            boolean fogOcclusion = qualityFirst && weatherFog
                    && fogSettings.shouldPrepass(eyeFog, eyeExposure);
            boolean skipHiddenLighting = fogOcclusion || qualityFirst
                    && sampling.temporal().occludedLighting() && eyeCloud.density() >= 0.35F
                    && eyeExposure >= 0.95F;
            // The first draw is marked as lighting pass 1, with the fog occlusion flag set only
            // when the prepass applies.
            if (skipHiddenLighting) {
                integrationShader.getUniform("CloudLightingPass").set(1);
                integrationShader.getUniform("FogOcclusionPass").set(fogOcclusion ? 1 : 0);
            }
            drawQuad();
            // Two-pass path. The first result is prefixed, then pass 2 draws into scratch while
            // reading the prefixed volume, both as PreviousSampler and on unit 6, and the swap
            // makes volume hold the pass-2 output.
            if (skipHiddenLighting) {
                prefixVolume(next.layers(), colored);
                scratch.bindWrite(true);
                integrationShader.getUniform("PrefixStep").set(0);
                integrationShader.getUniform("FogOcclusionPass").set(0);
                integrationShader.getUniform("CloudLightingPass").set(2);
                integrationShader.setSampler("PreviousSampler", volume.getColorTextureId());
                GlStateManager._activeTexture(GL13.GL_TEXTURE6);
                GlStateManager._bindTexture(volume.getColorTextureId());
                drawQuad();
                TextureTarget previousVolume = volume;
                volume = scratch;
                scratch = previousVolume;
                // Unbinds unit 6, so the texture that has just become scratch is not left bound
                // for sampling while the following prefix passes render into it.
                GlStateManager._activeTexture(GL13.GL_TEXTURE6);
                GlStateManager._bindTexture(0);
                integrationShader.getUniform("CloudLightingPass").set(0);
            }
            RenderPerformanceProof.boundary(1);
            // One-time cloud-proof diagnostic. It reports what the shader's noise sampler, unit
            // 5's 3D binding and its sampler object hold, then restores the active unit.
            if (cloudProof && textureDetail && !cloudDetailReported) {
                int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                GlStateManager._activeTexture(GL13.GL_TEXTURE5);
                TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_VOLUME uniformUnit={} texture={} sampler={}",
                        GL20.glGetUniformi(integrationShader.getId(),
                                GL20.glGetUniformLocation(integrationShader.getId(),
                                        "CloudNoiseSampler")),
                        GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D),
                        GL11.glGetInteger(GL33.GL_SAMPLER_BINDING));
                GlStateManager._activeTexture(previousUnit);
                cloudDetailReported = true;
            }
            // The main prefix pass always runs. On the two-pass path it prefixes the pass-2
            // output.
            prefixVolume(next.layers(), colored);
            RenderPerformanceProof.boundary(2);
            // Deferral needs the quality path, occluded sky skipping, and a main target with a
            // depth texture to copy; otherwise the sky is drawn at once.
            if (qualityFirst && ClientVisualSettings.occludedSkySkipping
                    && minecraft.getMainRenderTarget().getDepthTextureId() >= 0) {
                pendingSky = new PendingSky(event, inverseProjection, inverseView, rayOrigin,
                        camera, weatherFog, sampling, width, height, state.drawFramebuffer);
            } else {
                renderSky(event, inverseProjection, inverseView, rayOrigin, camera,
                        weatherFog, qualityFirst, sampling, width, height, state.drawFramebuffer, false);
            }
            // Restores the shader and GL state before the composite begins, so the remaining world
            // passes see the state they had.
            integrationShader.clear();
            state.restore();
            RenderSystem.setShader(() -> previousShader);
            // A clear-surface radius is computed only for quality clouds without weather fog when
            // empty-space skipping is on; otherwise 0 is passed.
            float clearSurfaceRadius = qualityFirst && !weatherFog && sampling.emptySpaceSkipping()
                    ? CloudShaderParameters.clearRadius(ClientVisualSettings.clouds,
                            CloudController.domain(), camera.y, next.maximumDistance())
                    : 0F;
            // Hands the finished volume to the composite, which stays open until the next
            // AFTER_SKY or AFTER_LEVEL.
            FogShaderBridge.begin(volume.getColorTextureId(), next, inverseProjection, width, height,
                    colored, clearSurfaceRadius);
        } catch (RuntimeException exception) {
            TFCWeatherSystems.LOGGER.error("Spatial fog rendering failed; using simple fog", exception);
            state.restore();
            RenderSystem.setShader(() -> previousShader);
            reset();
            failed = true;
            CloudController.fail(exception);
        } finally {
            // The compute frame always closes. GPU timing is cancelled here only when no deferred
            // sky will cancel it later.
            FogPrefixCompute.endFrame();
            if (pendingSky == null) {
                RenderPerformanceProof.cancelGpu();
            }
        }
    }

    /**
     * Draws the sky pass into the given framebuffer. It can first render into history targets with
     * temporal resolve, into a reduced sky target, or straight to the screen. The final draw
     * blends over the scene using the pass code chosen below.
     */
    private static void renderSky(RenderLevelStageEvent event, Matrix4f inverseProjection,
            Matrix4f inverseView, Vector3f rayOrigin, Vec3 camera, boolean weatherFog,
            boolean qualityFirst, CloudRaySampling.Settings sampling, int width, int height,
            int framebuffer, boolean opaqueSkipping) {
        GraphicsState saved = new GraphicsState();
        ShaderInstance previous = RenderSystem.getShader();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setShader(() -> integrationShader);
            // On the deferred path, the scene depth is copied to unit 10 so the shader can skip
            // pixels already covered by opaque geometry.
            if (opaqueSkipping) {
                RenderPerformanceProof.beginSky();
                copySkyDepth(width, height);
            }
            integrationShader.getUniform("UseOpaqueSkyDepth").set(opaqueSkipping ? 1 : 0);
            integrationShader.getUniform("OpaqueSkyDepth").set(10);
            // Cloud resources are bound again here because a deferred call runs after world
            // rendering, which may have changed unit bindings.
            if (CloudController.ready()) {
                CloudDetailResources.bindVolume(5);
                if (CloudDetailResources.hasSupport()) {
                    CloudDetailResources.bindSupport(7);
                }
                CloudMacroResources.bind();
            }
            FogShaderBridge.applySkyColor(integrationShader.getUniform("SkyFogColor"));
            integrationShader.setSampler("PreviousSampler", volume.getColorTextureId());
            // Temporal work needs both programs alive and at least two draw buffers, since history
            // targets are drawn with colour and metadata together.
            boolean temporalAvailable = qualityFirst && temporalShader != null
                    && refinementShader != null && GL20.glIsProgram(refinementShader.getId())
                    && GL20.glIsProgram(temporalShader.getId())
                    && GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS) >= 2;
            boolean temporal = temporalAvailable && sampling.temporal().enabled();
            boolean stabilize = temporalAvailable && (temporal
                    || sampling.temporal().spatialReconstruction());
            // The sky scale comes from the temporal setting when stabilising, from the plain
            // resolution scale on the quality path otherwise, and is 1 off the quality path.
            double skyScale = qualityFirst
                    ? stabilize ? sampling.temporal().skyScale(
                    sampling.profile(), sampling.skyResolutionScale())
                    : sampling.skyResolutionScale() : 1;
            CloudRaySampling.SkySize skySize = CloudRaySampling.skySize(width, height, skyScale);
            // Reconstruction is needed on the quality path whenever the chosen sky size is smaller
            // than the screen in either dimension.
            boolean reconstructSky = qualityFirst && (skySize.width() < width
                    || skySize.height() < height);
            // Stabilised path. The raw sky goes into currentSky with pass 4, then resolveHistory
            // blends and refines it, and historySky becomes the input for the final composite.
            if (stabilize) {
                ensureHistory(skySize.width(), skySize.height());
                currentSky.bind();
                RenderSystem.disableBlend();
                integrationShader.getUniform("CloudSkySteps").set(temporal
                        ? sampling.temporal().steps(sampling.profile())
                        : sampling.skyStepLimit());
                // The phase cycles through 0 to 7; a counter of 13 gives 13 & 7 = 5. Spatial-only
                // reconstruction sends -2 and leaves the counter unchanged.
                integrationShader.getUniform("TemporalPhase").set(
                        temporal ? temporalPhase++ & 7 : -2);
                integrationShader.getUniform("SkyPass").set(4);
                integrationShader.getUniform("SkyViewport").set((float) skySize.width(), (float) skySize.height());
                drawQuad();
                integrationShader.clear();
                resolveHistory(event, inverseProjection, inverseView, rayOrigin, camera,
                        weatherFog, temporal);
                RenderSystem.setShader(() -> integrationShader);
                integrationShader.setSampler("PreviousSampler", historySky.color());
            } else {
                // History is dropped whenever stabilisation is off, so a later temporal frame
                // never blends with outdated images.
                clearHistory();
            }
            // Non-temporal reduced path. The sky renders at the small size into the sky target,
            // which the final pass then samples.
            if (!stabilize && reconstructSky) {
                ensureSky(skySize.width(), skySize.height());
                sky.bindWrite(true);
                RenderSystem.disableBlend();
                integrationShader.getUniform("SkyPass").set(4);
                integrationShader.getUniform("SkyViewport").set((float) skySize.width(), (float) skySize.height());
                drawQuad();
                integrationShader.setSampler("PreviousSampler", sky.getColorTextureId());
            } else if (sky != null) {
                sky.destroyBuffers();
                sky = null;
            }
            // The final pass draws into the framebuffer captured before the volume pass, at full
            // screen size.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GlStateManager._viewport(0, 0, width, height);
            // Pass 3 upsamples from a history or reduced image, pass 2 is full-resolution quality,
            // and pass 1 is the plain path.
            integrationShader.getUniform("SkyPass").set(
                    stabilize || reconstructSky ? 3 : qualityFirst ? 2 : 1);
            integrationShader.getUniform("SkyViewport").set((float) width, (float) height);
            integrationShader.getUniform("SkyMetadataAvailable").set(stabilize ? 1 : 0);
            if (stabilize) {
                // Unit 9 carries history metadata only when stabilising; SkyMetadataAvailable
                // tells the shader whether to read it.
                GlStateManager._activeTexture(GL13.GL_TEXTURE9);
                GlStateManager._bindTexture(historySky.metadata());
            }
            // The default blend function composites the sky over what the frame already holds.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawQuad();
            RenderPerformanceProof.boundary(3);
            integrationShader.clear();
        } finally {
            // The finally block restores GL state and the shader even when a pass throws.
            saved.restore();
            RenderSystem.setShader(() -> previous);
        }
    }

    private static void copySkyDepth(int width, int height) {
        // Reallocates only on the first use or a size change; the counter records each allocation.
        if (skyDepth == null || skyDepth.width != width || skyDepth.height != height) {
            if (skyDepth != null) {
                skyDepth.destroyBuffers();
            }
            try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
                skyDepth = new TextureTarget(width, height, true, Minecraft.ON_OSX);
                skyDepthAllocations++;
            }
        }
        // Blits depth from the main target into the private copy. Depth blits require NEAREST
        // filtering, and the copy must match the source size.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                Minecraft.getInstance().getMainRenderTarget().frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, skyDepth.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        // Unit 10 matches the OpaqueSkyDepth sampler index set in renderSky.
        GlStateManager._activeTexture(GL13.GL_TEXTURE10);
        GlStateManager._bindTexture(skyDepth.getDepthTextureId());
    }

    /** Picks the volume atlas size and layer count for the current quality. */
    public static FogVolumeLayout chooseLayout(int width, int height, ClientConfig.Quality quality) {
        // Quality path: width is min(surface width, quality cap) and height keeps the screen
        // aspect, clamped to 8 to 288. With width 384 on HIGH at 1920×1080, height is
        // 384·1080/1920 = 216. Layers are 32, 64 or 96.
        if (CloudController.continuousDensity() && CloudController.ready()) {
            int surfaceVolumeWidth =
                    ClientVisualSettings.cloudSampling.surfaceVolumeWidth();
            int cap = switch (quality) {
                case LOW -> 128;
                case MEDIUM -> 192;
                case HIGH -> 512;
            };
            int target = Math.min(surfaceVolumeWidth, cap);
            int clamp = Math.clamp(
                    Math.round((float) (target * height) / Math.max(1, width)), 8, 288);
            return new FogVolumeLayout(target, clamp,
                    switch (quality) {
                        case LOW -> 32;
                        case MEDIUM -> 64;
                        case HIGH -> 96;
                    }, 512F
            );
        }
        // Other paths use fixed widths; HIGH depends on the cloud proof or a cloud request. MEDIUM
        // at 1920×1080 gives height round(67.5) = 68, clamped to 8 to 144; Math.max guards a zero
        // width. LOW uses 24 layers, others 48.
        int targetWidth = switch (quality) {
            case LOW -> 80;
            case MEDIUM -> 120;
            case HIGH -> CloudRenderProof.enabled() ? 192
                    : CloudController.requested() ? 256 : 160;
        };
        int targetHeight = Math.clamp(Math.round((float) (targetWidth * height) / Math.max(1, width)), 8, 144);
        return new FogVolumeLayout(targetWidth, targetHeight,
                quality == ClientConfig.Quality.LOW ? 24 : 48, 512F);
    }

    private static float localFogExtinction(FogColumnGrid field, Vec3 camera,
            PrecipitationFogSettings settings, double ceiling) {
        // Returns the extinction at the eye from the fog column under the camera, or 0 without a
        // field or outside it.
        if (field == null) {
            return 0F;
        }
        // Converts the camera to cell coordinates. With origin 100 and step 4, a camera x of 130
        // gives 7.5, which is cell 7 after truncation.
        double x = (camera.x - field.originX()) / field.step();
        double z = (camera.z - field.originZ()) / field.step();
        if (x < 0 || z < 0 || x >= field.size() || z >= field.size()) {
            return 0F;
        }
        // Row-major index with x varying fastest; each cell holds several channels, read through
        // value(index, channel).
        int index = (int) x + (int) z * field.size();
        var network = ClientWeatherState.INSTANCE.settings();
        float feather = ClientVisualSettings.fogPools.enabled()
                ? (float) ClientVisualSettings.fogPools.upperFeather()
                : network.fogUpperFeatherBlocks();
        // Channel 0 is scaled by a profile of the height above channel 2, with a negative height
        // clamped to 0. Channel 1 is scaled by the precipitation height factor, and the larger of
        // the two is returned.
        float morning = FogDensityProfile.morningHeight(
                Math.max(0F, (float) camera.y - field.value(index, 2)),
                network.fogDenseHeightBlocks(), feather);
        return Math.max(field.value(index, 0) * morning,
                field.value(index, 1) * settings.heightFactor(camera.y, ceiling));
    }

    public static boolean requested() {
        // All must hold: no failure latch in this renderer or its field, compatible shader source
        // and renderer, visuals on, fog or clouds requested, shader safe mode not ON and no shader
        // pack active.
        return !failed && !FIELD.failed() && FogShaderSource.compatible()
                && ShaderPackCompatibility.supportedRenderer()
                && ClientVisualSettings.visualsEnabled
                && (weatherRequested() || CloudController.requested())
                && ClientVisualSettings.shaderSafeMode != ClientConfig.ShaderSafeMode.ON
                && !ShaderPackCompatibility.activePack();
    }

    private static boolean weatherRequested() {
        return ClientVisualSettings.fogEnabled && ClientVisualSettings.spatialFogEnabled;
    }

    public static FogEnclosureCache enclosure() {
        return ENCLOSURE;
    }

    public static FogWorkBudget lastWork() {
        return lastWork;
    }

    public static ClientFogField field() {
        return FIELD;
    }

    public static int volumeWidth() {
        // 0 until an atlas has been allocated and after resources are released.
        return layout == null ? 0 : layout.width();
    }

    /** Counts visible cloud pixels in the history target and how many of them have accumulated frames. */
    public static int[] proofHistoryStatus() {
        // Needs the development fixture. Without history targets it returns zeros without touching
        // GL.
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException("History readback requires the explicit development fixture");
        }
        if (historySky == null) {
            return new int[]{0, 0};
        }
        // Read bindings and pack parameters are saved, forced to alignment 1 with zero offsets for
        // the read, and restored in finally.
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] properties = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL12.GL_PACK_IMAGE_HEIGHT,
                GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL12.GL_PACK_SKIP_IMAGES,
                GL11.GL_PACK_SWAP_BYTES, GL11.GL_PACK_LSB_FIRST};
        int[] values = new int[properties.length];
        FloatBuffer pixel = BufferUtils.createFloatBuffer(4);
        int cloudPixels = 0;
        int accumulated = 0;
        boolean solidCloudRegressionFixture = Boolean.getBoolean("tfcweathersystems.snowFogRegression");
        int fogPixels = 0;
        for (int i = 0; i < properties.length; i++) {
            values[i] = GL11.glGetInteger(properties[i]);
        }
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], i == 0 ? 1 : 0);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, historySky.framebuffer());
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT1);
            // Samples an 8×6 grid of interior points, at x/9 and y/7 of the size, from the
            // metadata attachment.
            for (int y = 1; y <= 6; y++) {
                for (int x = 1; x <= 8; x++) {
                    GL11.glReadPixels(x * historySky.width() / 9,
                            y * historySky.height() / 7, 1, 1, GL11.GL_RGBA,
                            GL11.GL_FLOAT, pixel);
                    // A positive red with green at least 1 counts as cloud. A green whole part of
                    // 6 is also counted in fogPixels. A fractional part times 16 that rounds to 2
                    // or more counts as accumulated; green 3.25 gives 4.
                    if (pixel.get(0) > 0F && pixel.get(1) >= 1F) {
                        cloudPixels++;
                        if ((int) Math.floor(pixel.get(1)) == 6) {
                            fogPixels++;
                        }
                        if (Math.round((pixel.get(1) - (float) Math.floor(pixel.get(1))) * 16F) >= 2) {
                            accumulated++;
                        }
                    }
                }
            }
        } finally {
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], values[i]);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glReadBuffer(readBuffer);
        }
        // The third fogPixels entry appears only when the regression system property is set.
        return solidCloudRegressionFixture ? new int[]{cloudPixels, accumulated, fogPixels}
                : new int[]{cloudPixels, accumulated};
    }

    public static long textureBytes() {
        // Sums staged upload bytes, the pooled and current atlases, detail and macro resources,
        // and the sky, history and depth targets. The sky and depth targets are counted at 8 bytes
        // per pixel.
        return MASK_UPLOAD.bytes() + FOG_UPLOAD.bytes()
                + CLOUD_UPLOAD.bytes() + MOTION_UPLOAD.bytes()
                + VOLUME_POOL.stream()
                .mapToLong(pair -> pair.layout().textureBytes() * 4L).sum()
                + (layout == null ? 0L : layout.textureBytes() * 4L)
                + CloudDetailResources.bytes() + CloudMacroResources.bytes()
                + (sky == null
                ? 0L : (long) sky.width * sky.height * 8L) + historyBytes()
                + (skyDepth == null ? 0L : (long) skyDepth.width * skyDepth.height * 8L);
    }

    /** Times, allocation events, block work, reads, and atmosphere memory. */
    public static long[] proofPreparation() {
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException("Development observer required");
        }
        // Order: preparation nanoseconds, total allocation events, block reads, climate samples,
        // enclosure reads, texture bytes, then depth-copy bytes.
        return new long[]{preparationNanos, volumeAllocations + historyAllocations + skyDepthAllocations,
                lastWork.blocks(), lastWork.climate(), ENCLOSURE.lastReads(), textureBytes(),
                skyDepth == null ? 0L : (long) skyDepth.width * skyDepth.height * 8L};
    }

    /** Rejects a hidden frame if any opaque terrain pixel received sky light. */
    public static int[] proofSkyOcclusion() {
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException("Development observer required");
        }
        // Without both a depth copy and a current sky there is nothing to compare, so zero counts
        // are returned.
        if (skyDepth == null || currentSky == null) {
            return new int[]{0, 0, 0};
        }
        GraphicsState saved = new GraphicsState();
        int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] properties = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL12.GL_PACK_IMAGE_HEIGHT,
                GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL12.GL_PACK_SKIP_IMAGES,
                GL11.GL_PACK_SWAP_BYTES, GL11.GL_PACK_LSB_FIRST};
        int[] values = new int[properties.length];
        // Native buffers sized to both images, freed in finally along with restoring the pack
        // state and GL bindings.
        FloatBuffer depth = MemoryUtil.memAllocFloat(skyDepth.width * skyDepth.height);
        FloatBuffer atmosphere = MemoryUtil.memAllocFloat(currentSky.width() * currentSky.height() * 4);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            for (int i = 0; i < properties.length; i++) {
                values[i] = GL11.glGetInteger(properties[i]);
                GL11.glPixelStorei(properties[i], i == 0 ? 1 : 0);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, skyDepth.frameBufferId);
            GL11.glReadPixels(0, 0, skyDepth.width, skyDepth.height,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, currentSky.framebuffer());
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadPixels(0, 0, currentSky.width(), currentSky.height(), GL11.GL_RGBA, GL11.GL_FLOAT, atmosphere);
            int hidden = 0;
            int visible = 0;
            int leaks = 0;
            for (int y = 0; y < currentSky.height(); y++) {
                for (int x = 0; x < currentSky.width(); x++) {
                    boolean occluded = true;
                    // Maps each sky pixel to the range of depth pixels it covers, floor for the
                    // low end and ceiling for the high end. With depth 1920 and sky 960, x = 10
                    // covers depth columns 20 to 22, clamped at the edges.
                    int lx = x * skyDepth.width / currentSky.width();
                    int hx = ((x + 1) * skyDepth.width + currentSky.width() - 1) / currentSky.width();
                    int ly = y * skyDepth.height / currentSky.height();
                    int hy = ((y + 1) * skyDepth.height + currentSky.height() - 1) / currentSky.height();
                    for (int dy = ly; dy <= hy; dy++) {
                        for (int dx = lx; dx <= hx; dx++) {
                            // A sky pixel is hidden only if every covered depth value is below 1,
                            // so one background sample makes it visible.
                            occluded &= depth.get(Math.clamp(dx, 0, skyDepth.width - 1)
                                    + Math.clamp(dy, 0, skyDepth.height - 1) * skyDepth.width) < 1F;
                        }
                    }
                    int at = (x + y * currentSky.width()) * 4;
                    for (int c = 0; c < 4; c++) {
                        if (!Float.isFinite(atmosphere.get(at + c))) {
                            throw new IllegalStateException("Non-finite atmosphere pixel");
                        }
                    }
                    if (occluded) {
                        hidden++;
                        // A hidden pixel whose alpha exceeds 1e-6 counts as a leak, and any leak
                        // throws after the scan.
                        if (atmosphere.get(at + 3) > 1e-6F) {
                            leaks++;
                        }
                    } else {
                        visible++;
                    }
                }
            }
            if (leaks > 0) {
                throw new IllegalStateException("Hidden sky was drawn over opaque terrain:" + leaks);
            }
            return new int[]{hidden, visible, leaks};
        } finally {
            MemoryUtil.memFree(depth);
            MemoryUtil.memFree(atmosphere);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], values[i]);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
            saved.restore();
        }
    }

    /** Counts cloud pixels in the resolved history and how many of them had their history rejected. */
    public static int[] proofHistoryCoverage() {
        if (!TfcCloudWorldProof.enabled() || nextHistorySky == null) {
            return new int[3];
        }
        int width = nextHistorySky.width();
        int height = nextHistorySky.height();
        // Caps the readback at 4,194,304 pixels, that is 2048 × 2048, before any native
        // allocation.
        if ((long) width * height > 4194304L) {
            throw new IllegalStateException("Development readback exceeds its pixel budget");
        }
        int framebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int buffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] properties = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL12.GL_PACK_IMAGE_HEIGHT,
                GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL12.GL_PACK_SKIP_IMAGES,
                GL11.GL_PACK_SWAP_BYTES, GL11.GL_PACK_LSB_FIRST};
        int[] values = new int[properties.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = GL11.glGetInteger(properties[i]);
        }
        FloatBuffer pixels = MemoryUtil.memAllocFloat(width * height * 4);
        int clouds = 0;
        int rejected = 0;
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], i == 0 ? 1 : 0);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, nextHistorySky.framebuffer());
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT1);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
            for (int i = 0; i < width * height; i++) {
                float kind = pixels.get(i * 4 + 1);
                // Green from 1 up to, but not including, 6 counts as cloud. An exactly whole green
                // value is counted as rejected, since it has no fractional frame count.
                if (kind >= 1F && kind < 6F) {
                    clouds++;
                    if (kind == (int) kind) {
                        rejected++;
                    }
                }
            }
            return new int[]{width * height, clouds, rejected};
        } finally {
            MemoryUtil.memFree(pixels);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], values[i]);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL11.glReadBuffer(buffer);
        }
    }

    /** Saves the three cloud history buffers as screenshots under a validated name. */
    public static void proofCloudBuffers(String name) {
        // The pattern allows only letters, digits, underscore, dot and hyphen, 1 to 160
        // characters, so the name cannot contain a path separator.
        if (!TfcCloudWorldProof.enabled() || !name.matches("[A-Za-z0-9_.-]{1,160}")) {
            throw new IllegalStateException("Invalid owned cloud inspection");
        }
        // ensureHistory creates all three targets together, so a non-null historySky means the
        // other two exist as well.
        if (historySky == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GraphicsState saved = new GraphicsState();
        try {
            Screenshot.grab(mc.gameDirectory, name + "_resolved.png",
                    nextHistorySky.proofTarget(), message -> {
                    });
            Screenshot.grab(mc.gameDirectory, name + "_refined.png",
                    currentSky.proofTarget(), message -> {
                    });
            Screenshot.grab(mc.gameDirectory, name + "_reconstructed.png",
                    historySky.proofTarget(), message -> {
                    });
        } finally {
            saved.restore();
        }
    }

    /** Reads the integrated volume at distances of 2, 5, 15, and 50 blocks along the center ray. */
    public static float[] proofOpticalDepths() {
        if ((!FogRenderProof.enabled() && !TfcCloudWorldProof.enabled())
                || volume == null || layout == null) {
            return new float[0];
        }
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        FloatBuffer pixel = BufferUtils.createFloatBuffer(4);
        float[] depths = new float[4];
        float[] distances = {2F, 5F, 15F, 50F};
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, volume.frameBufferId);
            for (int i = 0; i < depths.length; i++) {
                // Layers follow log1p(d/0.25), normalised to the maximum distance. With 512 blocks
                // and 48 layers, d = 15 gives 4.111/7.625·47 = 25.34, so layers 25 and 26 are
                // blended at 0.34.
                double layer = Math.log1p(distances[i] / 0.25) /
                        Math.log1p(layout.maximumDistance() / 0.25) * (layout.layers() - 1);
                int lower = (int) Math.floor(layer);
                int upper = Math.min(lower + 1, layout.layers() - 1);
                // Layer n sits in atlas column n % 8 and row n / 8; the read takes the centre
                // texel of that tile.
                GL11.glReadPixels((lower % 8) * layout.width() + layout.width() / 2,
                        (lower / 8) * layout.height() + layout.height() / 2, 1, 1,
                        GL11.GL_RGBA, GL11.GL_FLOAT, pixel);
                float a = pixel.get(0);
                GL11.glReadPixels((upper % 8) * layout.width() + layout.width() / 2,
                        (upper / 8) * layout.height() + layout.height() / 2, 1, 1,
                        GL11.GL_RGBA, GL11.GL_FLOAT, pixel);
                float value = a + (pixel.get(0) - a) * (float) (layer - lower);
                // With clouds, the value is turned into depth by -ln, with a floor of 1e-8 so that
                // 0 reads as about 18.4 instead of infinity.
                depths[i] = !CloudRenderProof.enabled() && !CloudController.ready() ? value
                        : (float) -Math.log(Math.max(1e-8F, value));
            }
            return depths;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    public static void beforeReload() {
        // Dropping the shaders makes render() bail until registration installs new ones; reset
        // then frees all GPU data.
        integrationShader = null;
        temporalShader = null;
        cloudDetailReported = false;
        CloudController.reloadResources();
        CloudRenderProof.reset();
        reset();
        if (FogRenderProof.enabled()) {
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_RELOAD old shader detached; {} bytes remain",
                    textureBytes());
        }
    }

    /**
     * Frees everything sized to the screen; ensureTextures and ensureHistory rebuild it on the
     * next frame.
     */
    public static void resized() {
        RenderSystem.assertOnRenderThreadOrInit();
        denseCloudLod = false;
        denseWeatherLod = false;
        CloudController.reloadResources();
        CloudRenderProof.reset();
        FogShaderBridge.reset();
        FogGpuProfiler.clear();
        releaseTextures();
        if (FogRenderProof.enabled()) {
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_RESIZE private resources released; {} bytes remain",
                    textureBytes());
        }
    }

    public static void reset() {
        RenderSystem.assertOnRenderThreadOrInit();
        denseCloudLod = false;
        denseWeatherLod = false;
        // Checked before the release, so the proof log line appears only when something was
        // actually freed.
        boolean hadResources = volume != null || maskTexture >= 0;
        FogShaderBridge.reset();
        FogGpuProfiler.clear();
        ENCLOSURE.clear();
        FIELD.reset();
        CloudController.FIELD.clear();
        // Clearing the latch lets the next frame retry spatial rendering.
        failed = false;
        releaseTextures();
        if (hadResources && FogRenderProof.enabled()) {
            TFCWeatherSystems.LOGGER.info("TFWS_FOG_PROOF private GPU resources released; remaining {} bytes",
                    textureBytes());
        }
    }

    /**
     * A quad with corners at ±1 covers the whole viewport of the bound framebuffer, the geometry
     * used by every pass.
     */
    private static void drawQuad() {
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        builder.addVertex(-1F, -1F, 0F);
        builder.addVertex(1F, -1F, 0F);
        builder.addVertex(1F, 1F, 0F);
        builder.addVertex(-1F, 1F, 0F);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /** Ends the fog composite and releases all atmosphere textures. */
    public static void cloudsDisabled() {
        FogShaderBridge.end();
        releaseTextures();
    }

    private static CloudSample sampleEyeCloud(Vec3 camera, FogAirGrid mask) {
        // Weather input for the column under the camera, read from the live cloud grid rather than
        // the published snapshot.
        CloudWeatherInput input = CloudController.FIELD.grid().inputAt(camera.x, camera.z);
        // When the camera lies inside a ready enclosure mask, the sixth input is replaced with a
        // fixed large negative value and the last with the mask exposure at the eye.
        if (mask != null && mask.ready() && ClientVisualSettings.fogEnclosureEnabled
                && mask.contains((int) Math.floor(camera.x), (int) Math.floor(camera.y),
                (int) Math.floor(camera.z))) {
            input = new CloudWeatherInput(input.precipitationCover(), input.droughtInfluence(),
                    input.severeDevelopment(), input.driftXBlocks(), input.driftZBlocks(),
                    -1_048_576D, input.windwardBanking(), mask.exposureAt(
                            (int) Math.floor(camera.x), (int) Math.floor(camera.y),
                            (int) Math.floor(camera.z)));
        }
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        // The quality evaluator also receives the detail strength, or 0 when detail is inactive;
        // the other evaluator gets neither.
        if (CloudController.continuousDensity()) {
            return QualityCloudFieldEvaluator.sample(camera.x, camera.y, camera.z,
                    state.calendarTick(), state.clouds().visualSeed(), CloudController.domain(),
                    ClientVisualSettings.clouds, input, CloudDetailResources.data(),
                    ClientVisualSettings.cloudDetail.active()
                            ? ClientVisualSettings.cloudDetail.strength() : 0D);
        }
        return CloudFieldEvaluator.sample(camera.x, camera.y, camera.z, state.calendarTick(),
                state.clouds().visualSeed(), CloudController.domain(), ClientVisualSettings.clouds,
                input, CloudDetailResources.data());
    }

    private static void setCloudUniforms(Vec3 camera, Minecraft mc, float partialTick,
            CloudSample eyeCloud) {
        CloudSettings config = ClientVisualSettings.clouds;
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        CloudHeightDomain domain = CloudController.domain();
        CloudColumnGrid columns = publishedCloudGrid;
        // Band uniforms below are sent relative to camera.y, so the shader works in
        // camera-relative heights.
        float[] altitudeBounds = CloudShaderParameters.altitudeBounds(config, domain, camera.y);
        integrationShader.getUniform("CloudAltitudeBounds").set(altitudeBounds[0],
                altitudeBounds[1]);
        integrationShader.getUniform("CloudFieldLayout").set(
                (float) (columns.originX() - camera.x),
                (float) (columns.originZ() - camera.z), columns.step(), columns.size());
        integrationShader.getUniform("CloudControls").set(
                (float) config.fairCoverageAt(state.clouds().visualSeed(), state.calendarTick()),
                (float) config.droughtMultiplier(),
                config.mountainInteraction() ? (float) config.mountainExpansion() : 1F,
                config.interiorFog() ? 1F : 0F);
        // The sun factor is the cosine of the sun angle clamped to 0 to 1, so it is 0 whenever the
        // sun is below the horizon.
        float sun = Math.clamp((float) Math.cos(mc.level.getSunAngle(partialTick)), 0F, 1F);
        boolean qualityFirst = CloudController.continuousDensity();
        boolean macroCache = qualityFirst
                && ClientVisualSettings.cloudSampling.temporal().macroCache();
        integrationShader.getUniform("UseCloudMacroCache").set(macroCache ? 1 : 0);
        integrationShader.getUniform("CloudMacroCacheSampler").set(8);
        // Without the macro cache its resources are freed, so they stop counting in textureBytes.
        if (!macroCache) {
            CloudMacroResources.clear();
        }
        float angle = mc.level.getSunAngle(partialTick);
        // The vertical part is floored at 0.08 and a fixed -0.35 z tilt is added before
        // normalising, so the light never lies flat.
        Vector3f sunDirection = new Vector3f(-(float) Math.sin(angle),
                Math.max(0.08F, (float) Math.cos(angle)), -0.35F).normalize();
        integrationShader.getUniform("CloudSun").set(sunDirection.x, sunDirection.y, sunDirection.z);
        // Daylight ramps from 0.16 to 1 as the sun factor goes from 0.02 to 0.25. A factor of
        // 0.135 gives 0.16 + 0.84·0.5 = 0.58.
        float daylight = 0.16F + 0.84F * Math.clamp((sun - 0.02F) / 0.23F, 0F, 1F);
        if (qualityFirst) {
            if (skyColorLevel != mc.level || skyColorTick != mc.level.getGameTime()
                    || cachedSkyColor == null) {
                cachedSkyColor = mc.level.getSkyColor(camera, partialTick);
                skyColorLevel = mc.level;
                skyColorTick = mc.level.getGameTime();
            }
            Vec3 sky = cachedSkyColor;
            // The horizon colour is 75% sky colour plus 25% of the daylight level in each channel.
            integrationShader.getUniform("CloudHorizonColor").set(
                    (float) (sky.x * 0.75D + 0.25D * daylight),
                    (float) (sky.y * 0.75D + 0.25D * daylight),
                    (float) (sky.z * 0.75D + 0.25D * daylight));
        }
        // The last component is 1 only when interior fog is off and the eye sits in cloud denser
        // than 0.1.
        integrationShader.getUniform("CloudWorld").set((float) camera.y, cloudHorizon(),
                qualityFirst ? daylight : 0.16F + 0.84F * sun,
                !config.interiorFog() && eyeCloud.density() > 0.1F ? 1F : 0F);
        boolean hasDeck = columns.hasPrecipitationDeck();
        boolean hasSevere = columns.hasSevereDeck();
        double fairCover = config.fairCoverageAt(state.clouds().visualSeed(), state.calendarTick());
        for (int i = 0; i < CLOUD_FAMILIES.length; i++) {
            CloudFamily family = CLOUD_FAMILIES[i];
            CloudFamilySettings value = config.family(family);
            // Precipitation families show coverage only when a precipitation deck exists, and
            // cumulonimbus also needs a severe deck. All other families need a positive
            // fair-weather coverage.
            integrationShader.getUniform("CloudBand" + i).set(
                    (float) (value.bottom(domain) - camera.y),
                    (float) (value.top(domain) - camera.y),
                    value.enabled() ? (float) value.density() : 0F,
                    family.precipitation()
                            ? hasDeck
                            && (family != CloudFamily.CUMULONIMBUS || hasSevere)
                            ? (float) value.coverage() : 0F
                            : fairCover > 0F ? (float) value.coverage() : 0F);
            double[] phase = CloudShaderParameters.phase(family, value,
                    state.clouds().visualSeed(), state.calendarTick());
            integrationShader.getUniform("CloudShift" + i).set((float) phase[2],
                    (float) phase[3]);
            // Cirrus stretches by 3, scaling one axis by 1/(size·3) and the other by 3/size. A
            // size of 300 gives 1/900 and 1/100.
            double stretch = family == CloudFamily.CIRRUS ? 3D : 1D;
            double shapeScale = 1D;
            double sx = 1D / value.sizeBlocks() / stretch / shapeScale;
            double sz = stretch / value.sizeBlocks() / shapeScale;
            // Only the fractional part of each phase is sent, with its scale, so the
            // single-precision uniform stays within 0 to 1 however far the camera is from the
            // origin.
            double x = (camera.x - phase[2]) * sx + phase[0];
            double z = (camera.z - phase[3]) * sz + phase[1];
            integrationShader.getUniform("CloudPhase" + i).set((float) (x - Math.floor(x)),
                    (float) (z - Math.floor(z)), (float) sx, (float) sz);
            // Fine detail scales the same coordinates by 175.36/scaleBlocks and adds fixed offsets
            // of 0.43 and 0.67, again sending only fractions.
            double detailFactor = 175.36D / ClientVisualSettings.cloudDetail
                    .scaleBlocks();
            double fineX = x * detailFactor + 0.43D;
            double fineZ = z * detailFactor + 0.67D;
            integrationShader.getUniform("CloudFinePhase" + i).set(
                    (float) (fineX - Math.floor(fineX)), (float) (fineZ - Math.floor(fineZ)),
                    (float) (sx * detailFactor), (float) (sz * detailFactor));
            // The macro layer uses half the base frequency on the quality path and 1/0.75 times it
            // otherwise, seeded per family.
            CloudMorphology.Origin macro = CloudMorphology.origin(camera.x - phase[2],
                    camera.z - phase[3], sx / (qualityFirst ? 2D : 0.75D),
                    sz / (qualityFirst ? 2D : 0.75D),
                    CloudMorphology.seed(family, state.clouds().visualSeed()));
            integrationShader.getUniform("CloudMacro" + i).set((float) macro.x(),
                    (float) macro.z(), (float) macro.scaleX(), (float) macro.scaleZ());
            integrationShader.getUniform("CloudCell" + i).set(macro.cellX(), macro.cellZ(),
                    macro.seed());
            // With the macro cache on, each family's cached origin is updated and sent, matching
            // the texture bound at unit 8.
            if (macroCache) {
                CloudMacroResources.update(i, macro);
                integrationShader.getUniform("CloudMacroCacheOrigin" + i)
                        .set(CloudMacroResources.x(i), CloudMacroResources.z(i));
            }
            double vertical = CloudMorphology.verticalPhase(family, value,
                    state.clouds().visualSeed(), state.calendarTick());
            integrationShader.getUniform("CloudShape" + i).set(
                    (float) value.altitudeVariationFraction(),
                    value.verticalMotion() ? (float) value.verticalAmplitudeFraction() : 0F,
                    (float) Math.sin(vertical), (float) Math.cos(vertical));
        }
        Vec3 flash = LightningFlashController.cloudSource();
        // The flash position is camera-relative. Its pulse is sent as 0 when lightning is disabled
        // in the cloud settings.
        integrationShader.getUniform("CloudFlash").set((float) (flash.x - camera.x),
                (float) (flash.y - camera.y), (float) (flash.z - camera.z),
                config.lightning() ? LightningFlashController.cloudPulse() : 0F);
    }

    private static int cloudHorizon() {
        // The proof horizon overrides everything; otherwise the configured horizon is capped by
        // the server's maximum.
        return ProductionCloudProof.qualityFirst()
                ? ProductionCloudProof.visualHorizon()
                : Math.min(ClientVisualSettings.clouds.horizonBlocks(),
                ClientWeatherState.INSTANCE.clouds().maximumHorizonBlocks());
    }

    private static TextureTarget floatingTarget(FogVolumeLayout next) {
        // Checks both atlas dimensions against the device limit before any allocation, so an
        // oversize layout throws instead of allocating.
        int deviceLimit = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (next.atlasWidth() > deviceLimit || next.atlasHeight() > deviceLimit) {
            throw new IllegalStateException("Atmosphere atlas exceeds the device texture dimension limit");
        }
        try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
            TextureTarget atlas = new TextureTarget(next.atlasWidth(), next.atlasHeight(), false,
                    Minecraft.ON_OSX);
            try {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(atlas.getColorTextureId());
                // Replaces the colour storage with RGBA16F, so accumulated values are stored as
                // floating point with linear filtering.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                        next.atlasWidth(), next.atlasHeight(), 0, GL11.GL_RGBA,
                        GL11.GL_FLOAT, (ByteBuffer) null);
                atlas.setFilterMode(GL11.GL_LINEAR);
                return atlas;
            } catch (RuntimeException | Error failure) {
                // Frees the partly built target before rethrowing, so a failed allocation leaves
                // nothing behind.
                atlas.destroyBuffers();
                throw failure;
            }
        }
    }

    /** Accumulates the volume along depth, using the compute path when it is enabled and succeeds. */
    private static void prefixVolume(int layers, boolean colored) {
        // When the compute path succeeds, its result is in scratch. Under proof it is probed, the
        // fragment path recomputes into volume, and the two are compared. Otherwise a swap makes
        // volume hold the compute result.
        if (ClientVisualSettings.fogPrefixAcceleration && FogPrefixCompute.integrate(
                volume.getColorTextureId(), scratch.getColorTextureId(), layout, colored,
                integrationShader.getId())) {
            if (FogPrefixCompute.proofNeeded(colored)) {
                float[] accelerated = prefixProbe(scratch);
                prefixVolumeFragments(layers);
                FogPrefixCompute.verify(accelerated, prefixProbe(volume), colored);
            } else {
                TextureTarget previous = volume;
                volume = scratch;
                scratch = previous;
            }
            return;
        }
        // With acceleration off, compute resources are freed before the fragment path runs.
        if (!ClientVisualSettings.fogPrefixAcceleration) {
            FogPrefixCompute.release();
        }
        prefixVolumeFragments(layers);
    }

    private static void prefixVolumeFragments(int layers) {
        // Steps double: 1, 2, 4 and so on while below the layer count. 48 layers take 6 passes,
        // each reading volume, writing scratch and swapping.
        for (int prefix = 1; prefix < layers; prefix *= 2) {
            scratch.bindWrite(true);
            integrationShader.getUniform("PrefixStep").set(prefix);
            integrationShader.setSampler("PreviousSampler", volume.getColorTextureId());
            drawQuad();
            TextureTarget previous = volume;
            volume = scratch;
            scratch = previous;
        }
    }

    private static float[] prefixProbe(TextureTarget target) {
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int[] properties = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL12.GL_PACK_IMAGE_HEIGHT,
                GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL12.GL_PACK_SKIP_IMAGES,
                GL11.GL_PACK_SWAP_BYTES, GL11.GL_PACK_LSB_FIRST};
        int[] values = new int[properties.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = GL11.glGetInteger(properties[i]);
        }
        // The owner property reads the whole atlas; otherwise each layer gives three 16-pixel rows
        // at quarter heights of its tile.
        boolean fullImage = Boolean.getBoolean("tfcweathersystems.ownerAtmosphereProof");
        FloatBuffer buffer = MemoryUtil.memAllocFloat(fullImage
                ? layout.atlasWidth() * layout.atlasHeight() * 4 : layout.layers() * 64 * 3);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], i == 0 ? 1 : 0);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (fullImage) {
                GL11.glReadPixels(0, 0, layout.atlasWidth(), layout.atlasHeight(),
                        GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
            } else {
                for (int layer = 0; layer < layout.layers(); layer++) {
                    for (int row = 0; row < 3; row++) {
                        // Each row lands in its own 64-float slot, 16 RGBA pixels, at index
                        // (layer·3 + row)·64.
                        buffer.position((layer * 3 + row) * 64);
                        GL11.glReadPixels((layer % 8) * layout.width() + layout.width() / 2 - 8,
                                (layer / 8) * layout.height() + (row + 1) * layout.height() / 4,
                                16, 1, GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
                    }
                }
            }
            float[] result = new float[buffer.capacity()];
            buffer.position(0);
            buffer.get(result);
            return result;
        } finally {
            MemoryUtil.memFree(buffer);
            for (int i = 0; i < properties.length; i++) {
                GL11.glPixelStorei(properties[i], values[i]);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glReadBuffer(readBuffer);
        }
    }

    public static int[] proofPrefixStatus(boolean disable) {
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException("Prefix status requires the explicit development fixture");
        }
        if (disable) {
            ClientVisualSettings.fogPrefixAcceleration = false;
        }
        // Order: OpenGL 4.3 available, compute resources present, verified formats, fog field has
        // density, failure latch.
        return new int[]{GL.getCapabilities().OpenGL43 ? 1 : 0, FogPrefixCompute.hasResources() ? 1 : 0,
                FogPrefixCompute.verifiedFormats(), FIELD.grid() != null && FIELD.grid().hasDensity()
                ? 1 : 0, failed ? 1 : 0};
    }

    private static long historyBytes() {
        // A history target that does not exist counts as 0 bytes.
        return (currentSky == null ? 0L : currentSky.bytes())
                + (historySky == null ? 0L : historySky.bytes())
                + (nextHistorySky == null ? 0L : nextHistorySky.bytes());
    }

    private static void ensureHistory(int width, int height) {
        // All three targets share one size, so checking currentSky alone shows whether a rebuild
        // is needed.
        if (currentSky != null && currentSky.width() == width && currentSky.height() == height) {
            return;
        }
        clearHistory();
        try {
            currentSky = new CloudHistoryTarget(width, height);
            historySky = new CloudHistoryTarget(width, height);
            nextHistorySky = new CloudHistoryTarget(width, height);
            historyAllocations++;
        } catch (RuntimeException | Error failure) {
            // If any allocation fails, the partial set is closed, so the three targets are always
            // all present or all null.
            clearHistory();
            throw failure;
        }
    }

    /** Overrides the precipitation fog feather for a positive value and restores it for a negative one. */
    public static long[] proofAtlasContinuity(int upperFeather) {
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException("Atlas continuity requires the explicit development fixture");
        }
        if (upperFeather > 0) {
            // The original is saved only on the first override, so repeated overrides still
            // restore the true settings.
            if (proofFogSettings == null) {
                proofFogSettings = ClientVisualSettings.precipitationFog;
            }
            PrecipitationFogSettings current = ClientVisualSettings.precipitationFog;
            // Only the upper feather changes; the height limit and opacity skipping are copied
            // from the current settings.
            ClientVisualSettings.precipitationFog = new PrecipitationFogSettings(
                    current.heightLimit(), upperFeather, current.opacitySkipping());
        } else if (upperFeather < 0 && proofFogSettings != null) {
            ClientVisualSettings.precipitationFog = proofFogSettings;
            proofFogSettings = null;
        }
        return new long[]{historyAllocations, layout == null ? 0L : layout.width()};
    }

    private static void resolveHistory(RenderLevelStageEvent event, Matrix4f inverseProjection,
            Matrix4f inverseView, Vector3f rayOrigin, Vec3 camera, boolean weatherFog,
            boolean accumulate) {
        CloudTemporalSettings settings = ClientVisualSettings.cloudSampling.temporal();
        ClientWeatherState state = ClientWeatherState.INSTANCE;
        // The key mixes hashes of every setting that affects the sky image, so a change in any of
        // them can make HISTORY reject the old history.
        int key = 31 * ClientVisualSettings.cloudSampling.hashCode()
                + ClientVisualSettings.clouds.hashCode();
        key = 31 * key + state.visualDescriptors().hashCode();
        key = 31 * key + Float.floatToIntBits(ClientVisualSettings.minimumFogVisibility);
        key = 31 * key + (weatherFog ? 1 : 0);
        key = 31 * key + ClientVisualSettings.precipitationFog.hashCode();
        key = 31 * key + ClientVisualSettings.fogPools.hashCode();
        // The frame also records the level identity, visual seed, target size, camera position and
        // calendar tick for the compatibility check.
        var frame = new CloudHistoryState.Frame(System.identityHashCode(Minecraft.getInstance().level),
                state.clouds().visualSeed(), key, currentSky.width(), currentSky.height(),
                camera.x, camera.y, camera.z, state.calendarTick());
        // Blending is allowed only when accumulating and HISTORY accepts the frame; otherwise
        // HistoryControls sends 0.
        boolean valid = accumulate && HISTORY.compatible(frame);
        CloudHistoryState.Frame previous = HISTORY.previous();
        // Resolve mode 0 blends the current sky with last frame's history into nextHistorySky,
        // reprojected with the stored previous view-projection and ray origin.
        nextHistorySky.bind();
        RenderSystem.setShader(() -> temporalShader);
        temporalShader.setSampler("CurrentSampler", currentSky.color());
        temporalShader.setSampler("CurrentMetadata", currentSky.metadata());
        temporalShader.setSampler("HistorySampler", historySky.color());
        temporalShader.setSampler("HistoryMetadata", historySky.metadata());
        temporalShader.getUniform("ResolveMode").set(0);
        temporalShader.getUniform("SpatialFilter").set(
                settings.spatialReconstruction() ? 1 : 0);
        temporalShader.getUniform("InverseProjection").set(inverseProjection);
        temporalShader.getUniform("InverseView").set(inverseView);
        temporalShader.getUniform("PreviousViewProjection").set(previousViewProjection);
        temporalShader.getUniform("RayOrigin").set(rayOrigin.x, rayOrigin.y, rayOrigin.z);
        temporalShader.getUniform("PreviousRayOrigin").set(previousRayOrigin.x,
                previousRayOrigin.y, previousRayOrigin.z);
        // The camera delta is measured against the last committed frame, or 0 when there is none.
        temporalShader.getUniform("CameraDelta").set(
                previous == null ? 0F : (float) (camera.x - previous.x()),
                previous == null ? 0F : (float) (camera.y - previous.y()),
                previous == null ? 0F : (float) (camera.z - previous.z()));
        temporalShader.getUniform("HistoryControls").set(valid ? 1F : 0F,
                settings.maximumFrames(), (float) settings.depthTolerance(),
                (float) settings.opacityTolerance());
        drawQuad();
        temporalShader.clear();
        // Refinement redraws into currentSky, reading the first resolve as its previous image and
        // its metadata on unit 9.
        currentSky.bind();
        boolean reuseLight = ClientVisualSettings.cloudSampling.lightReuse()
                && ClientVisualSettings.cloudSampling.lightReuseDistanceBlocks() > 0;
        if (reuseLight) {
            copyRefinementUniforms();
        }
        // With light reuse the refinement program gets a copy of the integration uniforms first;
        // otherwise the integration shader refines directly.
        var refine = reuseLight ? refinementShader : integrationShader;
        RenderSystem.setShader(() -> refine);
        refine.setSampler("MaskSampler", maskTexture);
        refine.setSampler("FieldSampler", fieldTexture);
        refine.setSampler("CloudFieldSampler", cloudTextures[0]);
        refine.setSampler("CloudMotionSampler", cloudTextures[1]);
        refine.getUniform("SkyPass").set(5);
        refine.getUniform("RefineRejected").set(
                accumulate && settings.refineRejected() ? 1 : 0);
        refine.getUniform("CloudSkySteps").set(
                ClientVisualSettings.cloudSampling.skyStepLimit());
        refine.getUniform("TemporalPhase").set(-2);
        refine.setSampler("PreviousSampler", nextHistorySky.color());
        GlStateManager._activeTexture(GL13.GL_TEXTURE9);
        GlStateManager._bindTexture(nextHistorySky.metadata());
        drawQuad();
        refine.clear();
        // Resolve mode 1 combines the refined current sky with the first resolve into historySky,
        // the image renderSky samples.
        historySky.bind();
        RenderSystem.setShader(() -> temporalShader);
        temporalShader.getUniform("ResolveMode").set(1);
        temporalShader.setSampler("CurrentSampler", currentSky.color());
        temporalShader.setSampler("CurrentMetadata", currentSky.metadata());
        temporalShader.setSampler("HistorySampler", nextHistorySky.color());
        temporalShader.setSampler("HistoryMetadata", nextHistorySky.metadata());
        drawQuad();
        temporalShader.clear();
        // This frame's projection times model-view is saved for reprojection on the next frame.
        previousViewProjection.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        previousRayOrigin.set(rayOrigin);
        // Records the frame as history, limited by the configured maximum frame count.
        HISTORY.commit(frame, settings.maximumFrames());
    }

    private static void copyRefinementUniforms() {
        // Rebuilds pairs only when either shader instance changed. The four per-pass uniforms are
        // skipped because resolveHistory sets them explicitly. Names missing from either program
        // are dropped.
        if (copiedFrom != integrationShader || copiedTo != refinementShader) {
            refinementUniforms = mediumUniformNames.stream()
                    .filter(name -> !name.equals("SkyPass") && !name.equals("CloudSkySteps")
                            && !name.equals("TemporalPhase")
                            && !name.equals("RefineRejected"))
                    .map(name -> new UniformCopy(integrationShader.getUniform(name),
                            refinementShader.getUniform(name)))
                    .filter(copy -> copy.source != null && copy.target != null)
                    .toList();
            copiedFrom = integrationShader;
            copiedTo = refinementShader;
        }
        for (UniformCopy copy : refinementUniforms) {
            copy.copy();
        }
    }

    /**
     * Copies one uniform between programs and skips the set when nothing changed, leaving
     * unchanged uniforms alone.
     */
    private static final class UniformCopy {
        final Uniform source;
        final Uniform target;
        final float[] floats;

        UniformCopy(Uniform source, Uniform target) {
            this.source = source;
            this.target = target;
            // A null float array marks an integer uniform; the length follows the source float
            // buffer.
            floats = source == null || source.getFloatBuffer() == null ? null
                    : new float[source.getFloatBuffer().capacity()];
        }

        void copy() {
            if (floats == null) {
                // Integer path: compares every element and sets up to four components through
                // setSafe, filling missing ones with 0.
                var from = source.getIntBuffer();
                var to = target.getIntBuffer();
                boolean changed = false;
                for (int i = 0; i < from.capacity(); i++) {
                    changed |= from.get(i) != to.get(i);
                }
                if (changed) {
                    target.setSafe(from.get(0), from.capacity() > 1 ? from.get(1) : 0,
                            from.capacity() > 2 ? from.get(2) : 0,
                            from.capacity() > 3 ? from.get(3) : 0);
                }
                return;
            }
            var from = source.getFloatBuffer();
            var to = target.getFloatBuffer();
            boolean changed = false;
            for (int i = 0; i < floats.length; i++) {
                floats[i] = from.get(i);
                // Floats are compared by bit pattern, so changes that == misses, such as NaN or -0
                // versus 0, still trigger a set.
                changed |= Float.floatToIntBits(floats[i]) != Float.floatToIntBits(to.get(i));
            }
            if (changed) {
                target.set(floats);
            }
        }
    }

    private static void clearHistory() {
        // Temporal state resets even when no targets exist, so the next frame starts without
        // history.
        HISTORY.clear();
        temporalPhase = 0;
        previousViewProjection.identity();
        previousRayOrigin.zero();
        if (currentSky == null && historySky == null && nextHistorySky == null) {
            return;
        }
        // Ids are gathered before closing, so restored state never re-binds a deleted framebuffer
        // or texture.
        GraphicsState saved = new GraphicsState();
        CloudHistoryTarget[] targets = {currentSky, historySky, nextHistorySky};
        int[] textures = new int[6];
        int[] framebuffers = {-1, -1, -1};
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                textures[i * 2] = targets[i].color();
                textures[i * 2 + 1] = targets[i].metadata();
                framebuffers[i] = targets[i].framebuffer();
                targets[i].close();
            }
        }
        currentSky = null;
        historySky = null;
        nextHistorySky = null;
        saved.restoreAfterRelease(framebuffers[0], framebuffers[1],
                framebuffers[2], textures);
    }

    private static void ensureSky(int width, int height) {
        if (sky != null && sky.width == width && sky.height == height) {
            return;
        }
        // Limits are checked before the old target is destroyed, so an oversize request throws
        // with the old sky intact.
        if (width > GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE)
                || height > GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE)) {
            throw new IllegalStateException("Cloud sky exceeds the device texture limit");
        }
        if (sky != null) {
            sky.destroyBuffers();
            sky = null;
        }
        try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
            sky = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(sky.getColorTextureId());
            // Replaces the colour storage with RGBA16F and clamps to the edge, so upsampling never
            // wraps across the borders.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                    width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                    GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                    GL12.GL_CLAMP_TO_EDGE);
            sky.setFilterMode(GL11.GL_LINEAR);
        }
    }

    private static void ensureTextures(FogVolumeLayout next, FogAirGrid grid, FogColumnGrid field) {
        // A pair is swapped only when width, height or layers change. The current pair is pooled,
        // a matching pooled pair is reused, or a new one is allocated.
        if (volume == null || !sameStorage(next, layout)) {
            GraphicsState saved = new GraphicsState();
            if (volume != null) {
                VOLUME_POOL.addLast(new VolumePair(layout, volume, scratch));
            }
            VolumePair cached = null;
            for (VolumePair pair : VOLUME_POOL) {
                if (sameStorage(next, pair.layout())) {
                    cached = pair;
                    break;
                }
            }
            if (cached != null) {
                VOLUME_POOL.remove(cached);
                volume = cached.volume();
                scratch = cached.scratch();
            } else {
                volume = floatingTarget(next);
                scratch = floatingTarget(next);
                volumeAllocations++;
            }
            // The pool is trimmed oldest-first to two pairs. Toggling from 256 to 128 wide and
            // back reuses the 256 pair with no allocation.
            while (VOLUME_POOL.size() > 2) {
                VolumePair old = VOLUME_POOL.removeFirst();
                old.volume().destroyBuffers();
                old.scratch().destroyBuffers();
            }
            saved.restore();
        }
        // layout is replaced even when storage matches, because the maximum distance can differ
        // between layouts of the same size.
        layout = next;
    }

    static boolean sameStorage(FogVolumeLayout a, FogVolumeLayout b) {
        // The maximum distance is ignored, since only width, height and layer count define texture
        // storage.
        return a != null && b != null && a.width() == b.width()
                && a.height() == b.height() && a.layers() == b.layers();
    }

    /** Snapshots changed grids and packs them for upload within the tick's work budget. */
    private static void prepareFields(FogWorkBudget budget) {
        // Cloud and motion are prepared together from one snapshot and version, which lets
        // uploadFields publish them as a matched pair.
        if (budget.hasTime() && CloudController.ready() && CLOUD_UPLOAD.needs(CloudController.FIELD.generation())
                && MOTION_UPLOAD.needs(CloudController.FIELD.generation())) {
            CloudColumnGrid copy = CloudController.FIELD.grid().snapshot();
            long version = CloudController.FIELD.generation();
            CLOUD_UPLOAD.prepare(copy, version, copy.size(), copy.size(),
                    index -> copy.value(0, index));
            MOTION_UPLOAD.prepare(copy, version, copy.size(), copy.size(),
                    index -> copy.value(1, index));
        }
        if (budget.hasTime() && FIELD.grid() != null && FOG_UPLOAD.needs(FIELD.generation())) {
            FogColumnGrid copy = FIELD.grid().snapshot();
            // Four channels per texel: texel index/4 and channel index%4.
            FOG_UPLOAD.prepare(copy, FIELD.generation(), copy.size(), copy.size(),
                    index -> copy.value(index / 4, index % 4));
        }
        if (budget.hasTime() && ENCLOSURE.complete() != null && MASK_UPLOAD.needs(ENCLOSURE.generation())) {
            FogAirGrid copy = ENCLOSURE.complete();
            int size = copy.size();
            int width = size * 8;
            // Mask slices are tiled 8 per row, size×size each. With size 40, point (85, 50) is
            // tile column 2, row 1, so slice 10 at cell (5, 10); slices past size read 0.
            MASK_UPLOAD.prepare(copy, ENCLOSURE.generation(), width, size * ((size + 7) / 8),
                    index -> {
                        int ax = index % width;
                        int ay = index / width;
                        int z = (ax / size) + (ay / size) * 8;
                        return z >= size ? 0D : copy.exposureByte(ax % size, ay % size, z);
                    });
        }
        // Packing runs under the tick budget, so a large snapshot can take several ticks before it
        // is ready to upload.
        CLOUD_UPLOAD.pack(budget);
        MOTION_UPLOAD.pack(budget);
        FOG_UPLOAD.pack(budget);
        MASK_UPLOAD.pack(budget);
    }

    private static void uploadFields() {
        GraphicsState saved = new GraphicsState();
        // One byte budget per frame is spent in order on clouds, motion, fog and mask, so later
        // uploads may get nothing until a later frame.
        int remaining = ClientVisualSettings.atmosphereWork.uploadBytes();
        remaining -= CLOUD_UPLOAD.upload(remaining);
        remaining -= MOTION_UPLOAD.upload(remaining);
        remaining -= FOG_UPLOAD.upload(remaining);
        MASK_UPLOAD.upload(remaining);
        // Cloud textures and grid change only when both uploads publish the same snapshot, so
        // field and motion stay in step.
        if (CLOUD_UPLOAD.published() != null && CLOUD_UPLOAD.published() == MOTION_UPLOAD.published()) {
            publishedCloudGrid = CLOUD_UPLOAD.published();
            cloudTextures[0] = CLOUD_UPLOAD.texture();
            cloudTextures[1] = MOTION_UPLOAD.texture();
        }
        maskTexture = MASK_UPLOAD.texture();
        fieldTexture = FOG_UPLOAD.texture();
        saved.restore();
    }

    private static void releaseTextures() {
        // Frame caches are cleared even when nothing is allocated, so no deferred sky or cached
        // sky colour survives.
        pendingSky = null;
        cachedSkyColor = null;
        skyColorLevel = null;
        skyColorTick = Long.MIN_VALUE;
        // Returns early when no texture, target, pooled pair, history or compute or macro resource
        // exists.
        if (volume == null && scratch == null && sky == null && skyDepth == null && VOLUME_POOL.isEmpty()
                && MASK_UPLOAD.bytes() == 0 && FOG_UPLOAD.bytes() == 0 && CLOUD_UPLOAD.bytes() == 0
                && MOTION_UPLOAD.bytes() == 0 && currentSky == null && historySky == null
                && nextHistorySky == null && !FogPrefixCompute.hasResources()
                && CloudMacroResources.bytes() == 0) {
            return;
        }
        clearHistory();
        FogPrefixCompute.release();
        CloudMacroResources.clear();
        // GL state is snapshotted only when some target or upload texture exists, since only then
        // can a binding point at a deleted id.
        boolean allocated = volume != null || scratch != null || sky != null || skyDepth != null
                || MASK_UPLOAD.textureIds()[1] >= 0
                || FOG_UPLOAD.textureIds()[1] >= 0
                || CLOUD_UPLOAD.textureIds()[1] >= 0
                || MASK_UPLOAD.texture() >= 0
                || FOG_UPLOAD.texture() >= 0 || CLOUD_UPLOAD.texture() >= 0;
        GraphicsState saved = allocated ? new GraphicsState() : null;
        ArrayList<Integer> deletedTextures = new ArrayList<>();
        ArrayList<Integer> deletedFramebuffers = new ArrayList<>();
        // Upload texture ids are recorded before close, so they can be excluded when bindings are
        // restored.
        for (AtmosphereFieldTexture<?> upload : new AtmosphereFieldTexture<?>[]{
                MASK_UPLOAD, FOG_UPLOAD, CLOUD_UPLOAD, MOTION_UPLOAD}) {
            for (int texture : upload.textureIds()) {
                if (texture >= 0) {
                    deletedTextures.add(texture);
                }
            }
            upload.close();
        }
        for (VolumePair pair : VOLUME_POOL) {
            for (TextureTarget target : new TextureTarget[]{pair.volume(), pair.scratch()}) {
                deletedTextures.add(target.getColorTextureId());
                deletedFramebuffers.add(target.frameBufferId);
                target.destroyBuffers();
            }
        }
        VOLUME_POOL.clear();
        // Colour and depth ids of the live targets are recorded, along with their framebuffers,
        // before destruction.
        for (TextureTarget target : new TextureTarget[]{volume, scratch, sky, skyDepth}) {
            if (target != null) {
                deletedTextures.add(target.getColorTextureId());
                deletedTextures.add(target.getDepthTextureId());
                deletedFramebuffers.add(target.frameBufferId);
                target.destroyBuffers();
            }
        }
        skyDepth = null;
        sky = null;
        scratch = null;
        volume = null;
        layout = null;
        publishedCloudGrid = null;
        fieldTexture = -1;
        maskTexture = -1;
        cloudTextures[0] = cloudTextures[1] = -1;
        // Restores the bindings from before the release, with every deleted framebuffer and
        // texture replaced by 0.
        if (saved != null) {
            saved.restoreExcluding(deletedFramebuffers.stream().mapToInt(Integer::intValue).toArray(),
                    deletedTextures.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Snapshot of the GL state the passes change: framebuffers, program, viewport, blending,
     * depth, culling, scissor, colour mask and units 0 to 10. The constructor also unbinds sampler
     * objects, so the passes sample with the texture's own parameters until restore rebinds them.
     */
    private static final class GraphicsState {
        final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int[] textures = new int[11];
        final int[] samplers = new int[11];
        final boolean samplerObjects = GL.getCapabilities().OpenGL33;
        /**
         * Units 5 and 7 also hold 3D textures, the detail noise and support volumes, so those
         * bindings are saved separately.
         */
        int detailVolumeTexture;
        int supportVolumeTexture;
        final boolean depth =
                GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean depthMask =
                GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean cull =
                GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean blend =
                GL11.glIsEnabled(GL11.GL_BLEND);
        final int blendSourceRgb =
                GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int blendDestinationRgb =
                GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int blendSourceAlpha =
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int blendDestinationAlpha =
                GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        final boolean scissor =
                GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
        final int[] viewport = new int[4];

        GraphicsState() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);
            VIEWPORT.get(0, viewport);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            for (int unit = 0; unit < textures.length; unit++) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                if (samplerObjects) {
                    samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                    GL33.glBindSampler(unit, 0);
                }
                if (unit == 5) {
                    detailVolumeTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
                }
                if (unit == 7) {
                    supportVolumeTexture = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
                }
            }
            GlStateManager._activeTexture(activeUnit);
        }

        /**
         * Returns 0 for an id that appears in the deleted list, so a restore binds nothing instead
         * of a freed object.
         */
        private static int retained(int id, int[] deleted) {
            for (int value : deleted) {
                if (id == value) {
                    return 0;
                }
            }
            return id;
        }

        void restore() {
            restoreAfterRelease(-1, -1, -1);
        }

        /**
         * Up to three deleted framebuffers plus any number of deleted textures; -1 matches no real
         * framebuffer id.
         */
        void restoreAfterRelease(int deletedFramebuffer, int deletedScratchFramebuffer,
                int deletedSkyFramebuffer, int... deletedTextures) {
            restoreExcluding(new int[]{deletedFramebuffer, deletedScratchFramebuffer,
                    deletedSkyFramebuffer}, deletedTextures);
        }

        void restoreExcluding(int[] deletedFramebuffers, int[] deletedTextures) {
            // Framebuffers are restored first, then the viewport, the program and each unit's
            // textures and samplers, then the active unit and fixed-function state.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,
                    retained(drawFramebuffer, deletedFramebuffers));
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                    retained(readFramebuffer, deletedFramebuffers));
            GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GlStateManager._glUseProgram(program);
            for (int unit = 0; unit < textures.length; unit++) {
                int texture = textures[unit];
                // A deleted texture id becomes 0, so units never point at a freed texture after a
                // release.
                for (int deleted : deletedTextures) {
                    if (texture == deleted) {
                        texture = 0;
                    }
                }
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GlStateManager._bindTexture(texture);
                if (samplerObjects) {
                    GL33.glBindSampler(unit, samplers[unit]);
                }
                if (unit == 5) {
                    GL11.glBindTexture(GL12.GL_TEXTURE_3D, detailVolumeTexture);
                }
                if (unit == 7) {
                    GL11.glBindTexture(GL12.GL_TEXTURE_3D, supportVolumeTexture);
                }
            }
            GlStateManager._activeTexture(activeUnit);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(depthMask);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            GlStateManager._blendFuncSeparate(blendSourceRgb, blendDestinationRgb,
                    blendSourceAlpha, blendDestinationAlpha);
            if (scissor) {
                GlStateManager._enableScissorTest();
            } else {
                RenderSystem.disableScissor();
            }
            RenderSystem.colorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
                    colorMask.get(2) != 0, colorMask.get(3) != 0);
        }
    }
}
