// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer's size and names.
// No GL context here: names are counted out by TextureUtil and binding has a plain body.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public int filterMode;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        this.frameBufferId = TextureUtil.generateTextureId();
        this.colorTextureId = TextureUtil.generateTextureId();
        if (useDepth) {
            this.depthBufferId = TextureUtil.generateTextureId();
        }
    }

    public void destroyBuffers() {
        if (depthBufferId > -1) {
            TextureUtil.releaseTextureId(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            TextureUtil.releaseTextureId(colorTextureId);
            colorTextureId = -1;
        }
        frameBufferId = -1;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
