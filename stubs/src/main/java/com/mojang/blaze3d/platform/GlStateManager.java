// Stand-in for the host's com.mojang.blaze3d.platform.GlStateManager: the GL state calls the mod makes.
// Each wraps the plain GL call.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Nothing is cached: the game's version skips calls that would not change its tracked state.
 */
public class GlStateManager {
    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }
}
