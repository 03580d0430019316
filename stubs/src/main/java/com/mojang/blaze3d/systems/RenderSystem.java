// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem: the render state the mod sets and reads.
// State calls wrap plain GL calls on the render thread (the one whose window opened a GL context); the shader and
// the fog values are kept, and fog is logged (the fog colour when it changes).
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderSystem.class);
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static ShaderInstance shader;
    private static Thread renderThread;

    /** Host side: the current thread has a GL context and renders. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
    }

    public static void assertOnRenderThreadOrInit() {
    }

    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void defaultBlendFunc() {
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void disableScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static void depthMask(boolean flag) {
        GL11.glDepthMask(flag);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        if (SHADER_FOG_COLOR[0] == red && SHADER_FOG_COLOR[1] == green && SHADER_FOG_COLOR[2] == blue
                && SHADER_FOG_COLOR[3] == alpha) {
            return;
        }
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
        LOGGER.info("Fog colour set to ({}, {}, {}, {})", red, green, blue, alpha);
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }
}
