/*
 * Keeps one GPU texture holding five 64x64 RGBA float slices of macro data side by side, filled
 * from a CloudMacroCache. update refreshes one slice in the cache, creates the texture on first
 * use, and re-uploads only that slice's 64-pixel column when the cache reports a change. bind
 * attaches the texture to unit 8. clear frees the texture, the off-heap upload buffer and the
 * cache, and the next update builds them again.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.client.render.PixelUnpackState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the macro 2D texture. GL resources are touched only on the render
 * thread.
 */
public final class CloudMacroResources {
    private static final CloudMacroCache CACHE = new CloudMacroCache();
    /**
     * -1 means no texture exists yet; update and bytes both test it.
     */
    private static int texture = -1;
    /**
     * Off-heap buffer allocated on the first changed upload and reused; only clear releases it,
     * through memFree.
     */
    private static FloatBuffer transfer;

    private CloudMacroResources() {}

    public static void update(int slice, CloudMorphology.Origin origin) {
        RenderSystem.assertOnRenderThread();
        boolean changed = CACHE.update(slice, origin);
        // The caller's active unit is saved so the finally block can restore it, even if a GL call
        // throws midway.
        int previous = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE8);
        try {
            if (texture < 0) {
                // The texture is allocated with no data; each slice is filled later by the
                // sub-image upload below, so slices the cache has never reported as changed stay
                // undefined.
                try (var unpack = PixelUnpackState.tightlyPacked()) {
                    texture = TextureUtil.generateTextureId();
                    GlStateManager._bindTexture(texture);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                    // Five 64x64 slices side by side.
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                        320,
                        64, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                        (FloatBuffer) null);
                }
            } else {
                GlStateManager._bindTexture(texture);
            }
            if (changed) {
                // 16,384 floats is one 64x64 slice with four channels; if the cache returns more
                // than that, put throws a BufferOverflowException.
                if (transfer == null) transfer = MemoryUtil.memAllocFloat(16_384);
                transfer.clear();
                transfer.put(CACHE.pixels(slice)).flip();
                try (var unpack = PixelUnpackState.tightlyPacked()) {
                    // The x offset is slice * 64, so only slices 0 to 4 fit inside the 320-pixel
                    // width.
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                        slice * 64, 0,
                        64, 64,
                        GL11.GL_RGBA, GL11.GL_FLOAT, transfer);
                }
            }
        } finally {
            GlStateManager._activeTexture(previous);
        }
    }

    /**
     * Does nothing until update has created the texture, and leaves unit 8 active afterwards.
     */
    public static void bind() {
        if (texture < 0) return;
        GlStateManager._activeTexture(GL13.GL_TEXTURE8);
        GlStateManager._bindTexture(texture);
    }

    public static int x(int slice) { return CACHE.x(slice); }
    public static int z(int slice) { return CACHE.z(slice); }

    public static long bytes() {
        // 327,680 bytes is 320 * 64 texels times 16 bytes for four 32-bit floats.
        return CACHE.bytes()
            + (texture < 0 ? 0 : 327_680L)
            + (transfer == null ? 0 : (long) transfer.capacity() * Float.BYTES);
    }

    public static void clear() {
        if (texture >= 0) {
            TextureUtil.releaseTextureId(texture);
            texture = -1;
        }
        if (transfer != null) {
            MemoryUtil.memFree(transfer);
            transfer = null;
        }
        CACHE.clear();
    }
}
