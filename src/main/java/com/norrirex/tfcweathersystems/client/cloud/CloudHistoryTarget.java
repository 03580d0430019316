/*
 * Owns an off-screen framebuffer with two attachments. The first is the render target's colour
 * texture, reallocated as RGBA16F with linear filtering. The second is a separate RGBA32F metadata
 * texture with nearest filtering, and both clamp at their edges. Construction checks sizes against
 * GL_MAX_TEXTURE_SIZE, builds both textures and checks the framebuffer is complete, closing
 * everything on any failure. bind() makes it the draw target with both attachments enabled.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.client.debug.TfcCloudWorldProof;
import com.norrirex.tfcweathersystems.client.render.PixelUnpackState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Cloud history render target with a half-float color texture and a float metadata attachment. */
public final class CloudHistoryTarget implements AutoCloseable {
    private TextureTarget target;
    private int metadata = -1;

    public CloudHistoryTarget(int width, int height) {
        // A GL query, so construction needs the GL context to be current on the calling thread.
        int maximum = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (width < 1 || height < 1 || width > maximum || height > maximum) {
            throw new IllegalArgumentException("Cloud history exceeds device dimensions");
        }
        try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
            try {
                target = new TextureTarget(width, height, false, Minecraft.ON_OSX);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(target.getColorTextureId());
                // Replaces the target's colour storage with half-float RGBA at the same size; a
                // null buffer allocates it without uploading data.
                GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height,
                    0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer)null
                );
                target.setFilterMode(GL11.GL_LINEAR);
                clamp();
                metadata = TextureUtil.generateTextureId();
                GlStateManager._bindTexture(metadata);
                GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, height,
                    0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer)null
                );
                // Nearest filtering means sampled metadata is never interpolated between texels.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                clamp();
                // The target's framebuffer has to be bound before the metadata texture can be
                // attached to it as colour attachment 1.
                target.bindWrite(true);
                GL30.glFramebufferTexture2D(
                    GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                    GL11.GL_TEXTURE_2D, metadata, 0
                );
                if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                        != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete cloud history framebuffer");
                }
            } catch (RuntimeException | Error failure) {
                // close() copes with partial construction: metadata stays -1 and target stays null
                // until created, so only what was allocated is released before the failure is
                // rethrown.
                close();
                throw failure;
            }
        }
    }

    private static void clamp() {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    public void bind() {
        target.bindWrite(true);
        // Enables both attachments so that one draw writes colour and metadata together.
        GL20.glDrawBuffers(new int[]{GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1});
    }

    public int color() { return target.getColorTextureId(); }
    public int metadata() { return metadata; }

    public int framebuffer() { return target.frameBufferId; }
    public int width() { return target.width; }
    public int height() { return target.height; }

    public RenderTarget proofTarget() {
        // Raw target access works only while the proof fixture is enabled; otherwise it throws.
        if (!TfcCloudWorldProof.enabled()) {
            throw new IllegalStateException(
                "Cloud target inspection requires the explicit development fixture"
            );
        }
        return target;
    }

    public long bytes() {
        // 24 bytes per pixel: 8 for RGBA16F colour plus 16 for RGBA32F metadata, so 1920×1080
        // comes to 49,766,400 bytes.
        return (long)target.width * target.height * 24L;
    }

    @Override
    public void close() {
        // Resetting each field makes a second close do nothing.
        if (metadata >= 0) { TextureUtil.releaseTextureId(metadata); metadata = -1; }
        if (target != null) { target.destroyBuffers(); target = null; }
    }
}
