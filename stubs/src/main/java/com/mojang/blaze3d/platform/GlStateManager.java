// Stand-in for the host's com.mojang.blaze3d.platform.GlStateManager: the GL state calls the mod makes.
// No GL context here, so the bodies are plain.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _activeTexture(int texture) {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void _enableScissorTest() {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glUseProgram(int program) {
    }

    public static void _viewport(int x, int y, int width, int height) {
    }
}
