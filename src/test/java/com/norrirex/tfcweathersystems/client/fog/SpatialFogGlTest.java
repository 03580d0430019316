/*
 * Runs the fog and cloud GL code in a 64 by 64 hidden window that is opened at most once and
 * shared by the class's tests. The shader test first checks the text rules of
 * FogShaderSource.adapt. It then compiles a program from test resources and checks that
 * FogShaderBridge switches on its fog uniform between begin and end. The other tests bake the
 * cloud noise volume and check its 3D texture upload, and run the fog prefix compute shader over a
 * float atlas of ones, reading one texel back.
 */
package com.norrirex.tfcweathersystems.client.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** The render path in a real GL context (a hidden window; skipped where no display or context can be had). */
class SpatialFogGlTest {
    /**
     * A linear_fog function shaped like the one in fog.glsl, which is the signature adapt
     * rewrites.
     */
    private static final String VANILLA_FOG = """
            vec4 linear_fog(vec4 inColor, float vertexDistance, float fogStart, float fogEnd, vec4 fogColor) {
                return inColor;
            }
            """;
    /**
     * Resolves a location to /assets/namespace/path on the test classpath; a missing file throws
     * FileNotFoundException instead of returning null.
     */
    private static final ResourceProvider RESOURCES = location -> {
        InputStream stream = SpatialFogGlTest.class.getResourceAsStream(
                "/assets/" + location.getNamespace() + "/" + location.getPath());
        if (stream == null) {
            throw new FileNotFoundException(location.toString());
        }
        return stream;
    };
    /**
     * Null means no attempt yet. After the first attempt the result is kept, so a failed window is
     * not retried and every later test is skipped.
     */
    private static Boolean context;

    private static void assumeContext() {
        if (context == null) {
            try {
                Window.open(64, 64);
                context = true;
            } catch (Throwable failure) {
                // Any Throwable counts as no context, including errors from missing native
                // libraries.
                context = false;
            }
        }
        assumeTrue(context, "no display or OpenGL context");
    }

    @Test
    void onlyAFragmentFogImportTurnsIntoTheSpatialFogWhichTheBridgeSwitchesOn() throws Exception {
        // With the second argument false, the very same instance comes back.
        assertSame(VANILLA_FOG, FogShaderSource.adapt(VANILLA_FOG, false, false));
        // Source with two copies of the function is left as it is, even with the flag on.
        assertEquals(VANILLA_FOG + VANILLA_FOG, FogShaderSource.adapt(VANILLA_FOG + VANILLA_FOG, true, false));
        String adapted = FogShaderSource.adapt(VANILLA_FOG, true, false);
        assertTrue(adapted.contains("tfws_base_fog(vec4 inColor") && adapted.contains("tfws_spatial_fog(inColor, base"));
        // Adapting already adapted source returns that same instance, so adapting twice changes
        // nothing.
        assertSame(adapted, FogShaderSource.adapt(adapted, true, false));
        assumeContext();
        // A host program whose two stages import fog.glsl: only the fragment one is adapted (a vertex stage with the
        // spatial fog does not compile), and in the mod's fog frame the program gets its spatial fog when applied.
        ShaderInstance fogged = new ShaderInstance(RESOURCES, ResourceLocation.withDefaultNamespace("fogged"),
                DefaultVertexFormat.POSITION);
        // A location of -1 would mean the uniform is missing or unused in the linked program.
        int enabled = GL20.glGetUniformLocation(fogged.getId(), "TfwsFogEnabled");
        assertTrue(enabled >= 0, "the fragment stage has the spatial fog");
        // The bridge is opened with a 64 by 64 viewport, matching the window.
        FogShaderBridge.begin(0, new FogVolumeLayout(16, 8, 8, 64F), new Matrix4f(), 64, 64);
        try {
            fogged.apply();
            assertEquals(1, GL20.glGetUniformi(fogged.getId(), enabled));
        } finally {
            // end runs before the program is released, even when the assertion fails.
            FogShaderBridge.end();
            fogged.clear();
            fogged.close();
        }
    }

    @Test
    void cloudNoiseVolumeBakesAndUploads() throws InterruptedException {
        assumeContext();
        CloudDetailResources.reset();
        // Polls up to 600 times, 50 ms apart, for about 30 seconds in all.
        for (int i = 0; i < 600 && CloudDetailResources.data() == null; i++) {
            CloudDetailResources.tick(true);
            Thread.sleep(50);
        }
        assertNotNull(CloudDetailResources.data(), "baked");
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Bound to unit 5 while unit 0 is active; the next assertion requires the active unit to
        // be restored afterwards.
        CloudDetailResources.bindVolume(5);
        assertEquals(GL13.GL_TEXTURE0, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), "active unit kept");
        GL13.glActiveTexture(GL13.GL_TEXTURE5);
        assertNotEquals(0, GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D));
        // The depth of mip level 0 must equal the size of the baked data.
        assertEquals(CloudDetailResources.data().size(), GL11.glGetTexLevelParameteri(GL12.GL_TEXTURE_3D, 0, GL12.GL_TEXTURE_DEPTH));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Cleared so that a later test starts without baked data.
        CloudDetailResources.reset();
    }

    @Test
    void prefixComputeSumsTheLayersInFrontOfEach() {
        assumeContext();
        // Compute shaders need OpenGL 4.3.
        assumeTrue(GL.getCapabilities().OpenGL43, "compute shaders");
        FogVolumeLayout layout = new FogVolumeLayout(16, 8, 8, 64F);
        // Red is 1 in every texel of the input; the output starts at 0.
        int input = texture(layout, 1F);
        int output = texture(layout, 0F);
        FogPrefixCompute.reload(RESOURCES);
        FogPrefixCompute.beginFrame();
        try {
            assertTrue(FogPrefixCompute.integrate(input, output, layout, false, 0));
        } finally {
            FogPrefixCompute.endFrame();
        }
        int framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, output, 0);
        float[] pixel = new float[4];
        // With 16-wide layers laid side by side, x = 7 * 16 + 3 = 115 is column 3 of layer 7, read
        // at row 2. Eight ones, for layers 0 to 7, sum to 8.
        GL11.glReadPixels(7 * 16 + 3, 2, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, pixel);
        assertEquals(8F, pixel[0], 0.01F, "layer 7 holds the depth of layers 0 to 7");
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GL30.glDeleteFramebuffers(framebuffer);
        GL11.glDeleteTextures(new int[]{input, output});
        FogPrefixCompute.release();
    }

    private static int texture(FogVolumeLayout layout, float value) {
        int width = layout.atlasWidth();
        int height = layout.atlasHeight();
        // Sixteen bytes per texel, four floats, in native order as GL reads client memory.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 16).order(java.nio.ByteOrder.nativeOrder());
        for (int i = 0; i < width * height; i++) {
            pixels.putFloat(value).putFloat(0F).putFloat(0F).putFloat(0F);
        }
        // Flipping resets the position to 0 with the limit at the written end, so GL gets all
        // texels.
        pixels.flip();
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texture;
    }
}
