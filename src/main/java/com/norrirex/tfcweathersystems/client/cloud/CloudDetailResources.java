/*
 * Owns the cloud noise volume, the optional support volume and their OpenGL 3D textures. tick
 * starts at most one background bake, polls it on later ticks and publishes the result, which
 * CloudController.ready checks by size. Textures are created lazily on the render thread by the
 * first bindVolume or bindSupport call. The continuous model bakes a 128-sized volume plus a
 * support volume derived from it; the other model bakes only a 64-sized noise volume.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.render.PixelUnpackState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class CloudDetailResources {

    /**
     * The bake in flight; after reset it can remain here, cancelled, until its worker finishes.
     */
    private static Bake pending;
    private static CloudNoiseVolume.Data data;
    /**
     * -1 means no texture exists yet for the current data.
     */
    private static int volumeTexture = -1;
    private static CloudSupportVolume.Data support;
    private static int supportTexture = -1;
    /**
     * Set when a bake throws; blocks new bakes until reset.
     */
    private static boolean failed;
    /**
     * Records which model the current data belongs to, so a change of sampling mode discards it.
     */
    private static boolean modelChosen;
    private static boolean continuousModel;

    private CloudDetailResources() {}

    public static void tick(boolean enabled) {
        if (!enabled) {
            reset();
            return;
        }
        boolean continuous = CloudController.continuousDensity();
        // A model switch throws away data of the wrong size; reset clears modelChosen, and the
        // next two lines set it again.
        if (modelChosen && continuous != continuousModel) reset();
        continuousModel = continuous;
        modelChosen = true;
        // finished is set in the worker's finally before the future completes, so both are checked
        // before join. A cancelled result is discarded unread, and pending is cleared so a new
        // bake can start in this same tick.
        if (pending != null && pending.finished.get() && pending.result.isDone()) {
            try {
                if (!pending.cancelled.get()) {
                    Baked result = pending.result.join();
                    data = result.noise();
                    support = result.support();
                }
            } catch (RuntimeException exception) {
                failed = true;
                TFCWeatherSystems.LOGGER.warn(
                        "Cloud volume bake failed; retaining the native cloud renderer", exception);
            } finally {
                pending = null;
            }
        }
        // Example: after a reset mid-bake, pending still holds the cancelled work, so nothing
        // starts until that worker finishes; the block above then drops it and this one starts
        // afresh.
        if (data == null && pending == null && !failed) {
            Bake work = new Bake();
            pending = work;
            // Runs on the common fork-join pool with the cancelled flag as the bakers' stop check.
            // Support is derived only from a non-null noise volume in continuous mode.
            work.result = CompletableFuture.supplyAsync(() -> {
                try {
                    CloudNoiseVolume.Data noise = continuous
                            ? QualityCloudNoise.bake(128, work.cancelled::get)
                            : CloudNoiseVolume.bake(64, work.cancelled::get);
                    return new Baked(noise,
                            continuous && noise != null
                                    ? CloudSupportVolume.bake(noise, work.cancelled::get)
                                    : null);
                } finally {
                    // Marked even when the bake throws, so tick can still collect the failure.
                    work.finished.set(true);
                }
            });
        }
    }

    public static CloudNoiseVolume.Data data() { return data; }
    public static boolean failed() { return failed; }

    /**
     * The caller's active texture unit is restored on every path; with no data, the unit's 3D
     * binding is cleared to 0.
     */
    public static void bindVolume(int unit) {
        RenderSystem.assertOnRenderThread();
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        if (data == null) {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GlStateManager._activeTexture(previousUnit);
            return;
        }
        if (volumeTexture >= 0) {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, volumeTexture);
            GlStateManager._activeTexture(previousUnit);
            return;
        }
        // The first bind uploads size³ RGBA8 texels from off-heap memory, which is freed even if
        // the upload throws. REPEAT wrapping on all three axes tiles the volume, and the generated
        // mipmaps serve the mipmapped minification filter.
        ByteBuffer pixels = null;
        try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
            pixels = MemoryUtil.memAlloc(data.volume().length);
            pixels.put(data.volume()).flip();
            volumeTexture = TextureUtil.generateTextureId();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, volumeTexture);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL11.GL_RGBA8,
                    data.size(), data.size(), data.size(), 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            GL30.glGenerateMipmap(GL12.GL_TEXTURE_3D);
        } finally {
            GlStateManager._activeTexture(previousUnit);
            if (pixels != null) MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Approximate memory use, counting the support array twice once it is on the GPU. An array of
     * n bytes counts as n until bindSupport uploads it and as 2n afterwards.
     */
    public static long bytes() {
        return (data == null ? 0L : data.cpuBytes())
                + (volumeTexture >= 0 && data != null ? data.mipBytes() : 0L)
                + (support == null ? 0L : support.maxima().length
                        * (supportTexture < 0 ? 1L : 2L));
    }

    public static boolean hasSupport() { return support != null; }

    /**
     * Same contract as bindVolume; the outer finally restores the active unit even on the early
     * returns.
     */
    public static void bindSupport(int unit) {
        RenderSystem.assertOnRenderThread();
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        try {
            if (support == null) {
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
                return;
            }
            if (supportTexture >= 0) {
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, supportTexture);
                return;
            }
            ByteBuffer pixels = null;
            // Single-channel R8 upload with nearest filtering and no mipmaps, so the base level
            // alone is complete.
            try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
                pixels = MemoryUtil.memAlloc(support.maxima().length);
                pixels.put(support.maxima()).flip();
                supportTexture = TextureUtil.generateTextureId();
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, supportTexture);
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
                GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8,
                        support.size(), support.size(), support.size(), 0,
                        GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
            } finally {
                if (pixels != null) MemoryUtil.memFree(pixels);
            }
        } finally {
            GlStateManager._activeTexture(previous);
        }
    }

    /**
     * An unfinished bake counts as work even before anything is published.
     */
    public static boolean hasWorkOrData() {
        return data != null || volumeTexture >= 0 || pending != null && !pending.finished.get();
    }

    /**
     * Releases GL textures, so it must run on the render thread or during init. A running bake is
     * only flagged cancelled and left in pending for tick to discard.
     */
    public static void reset() {
        RenderSystem.assertOnRenderThreadOrInit();
        if (pending != null) {
            pending.cancelled.set(true);
            if (pending.finished.get()) pending = null;
        }
        if (volumeTexture >= 0) {
            TextureUtil.releaseTextureId(volumeTexture);
            volumeTexture = -1;
        }
        if (supportTexture >= 0) {
            TextureUtil.releaseTextureId(supportTexture);
            supportTexture = -1;
        }
        support = null;
        data = null;
        failed = false;
        modelChosen = false;
    }

    /**
     * cancelled is written by the tick thread and read by the worker, and finished goes the other
     * way, so both are atomic. result is assigned right after the Bake is stored in pending.
     */
    private static final class Bake {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicBoolean finished = new AtomicBoolean();
        CompletableFuture<Baked> result;
    }

    /**
     * Pairs the noise volume with its support volume, which is null for the 64-sized model.
     */
    private record Baked(CloudNoiseVolume.Data noise, CloudSupportVolume.Data support) {}
}
