// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem: the render state the mod sets and reads.
// No GL context here: state calls have plain bodies; the shader and the fog values are kept, and fog is logged.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RenderSystem.class);
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static ShaderInstance shader;

    public static void assertOnRenderThread() {
    }

    public static void assertOnRenderThreadOrInit() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void disableScissor() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderFogStart(float start) {
        LOGGER.info("Fog start set to {}", start);
    }

    public static void setShaderFogEnd(float end) {
        LOGGER.info("Fog end set to {}", end);
    }

    public static void setShaderFogShape(FogShape shape) {
        LOGGER.info("Fog shape set to {}", shape);
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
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
