/*
 * Runs a compute shader that reads one RGBA16F fog-volume image and writes its integrated prefix
 * to another, on OpenGL 4.3 or later. reload reads the shader source, and integrate compiles it on
 * first use and dispatches it. integrate works only between beginFrame and endFrame, which save
 * and restore the bindings of image units 0 and 1. A read or compile failure sets failed and
 * disables integration until the next reload. In development runs with a system property set,
 * verify compares the compute output against a second result, once per format.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.debug.TfcCloudWorldProof;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.fml.loading.FMLEnvironment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/** Integrates fog volume prefixes with a compute shader and restores the image bindings it replaces. */
public final class FogPrefixCompute {
    private static String source;
    private static int program;
    private static int extentUniform;
    private static int coloredUniform;
    /**
     * Bitmask of formats already proven by verify: 1 for uncolored, 2 for colored.
     */
    private static int proofFormats;
    private static boolean failed;
    private static boolean frameScope;
    /**
     * Earliest System.nanoTime for the next proof attempt: index 0 for uncolored, 1 for colored.
     */
    private static final long[] nextProof = new long[2];
    /**
     * Listed in the argument order of glBindImageTexture, so endFrame can pass the saved values
     * straight back.
     */
    private static final int[] IMAGE_PROPERTIES = {
        GL42.GL_IMAGE_BINDING_NAME, GL42.GL_IMAGE_BINDING_LEVEL,
        GL42.GL_IMAGE_BINDING_LAYERED, GL42.GL_IMAGE_BINDING_LAYER,
        GL42.GL_IMAGE_BINDING_ACCESS, GL42.GL_IMAGE_BINDING_FORMAT
    };
    /**
     * Six saved properties for each of image units 0 and 1.
     */
    private static final int[] previousImages = new int[12];

    private FogPrefixCompute() {
    }

    public static void reload(ResourceProvider resources) {
        // Any previous program is deleted first; without OpenGL 4.3, source stays null and later
        // calls do nothing.
        release();
        source = null;
        failed = false;
        proofFormats = 0;
        nextProof[0] = nextProof[1] = 0L;
        if (!GL.getCapabilities().OpenGL43) {
            return;
        }
        try (InputStream stream = resources.open(ResourceLocation.fromNamespaceAndPath(
            "tfcweathersystems", "shaders/core/fog_prefix.csh"
        ))) {
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            failed = true;
            TFCWeatherSystems.LOGGER.warn("Cannot read fog prefix compute program; retaining fragment integration", exception);
        }
    }

    public static void beginFrame() {
        if (failed || source == null || !GL.getCapabilities().OpenGL43) {
            return;
        }
        // Units 0 and 1 are saved before integrate rebinds them; frameScope is set only when
        // integration is possible, so otherwise endFrame restores nothing.
        for (int unit = 0; unit < 2; unit++) {
            for (int p = 0; p < IMAGE_PROPERTIES.length; p++) {
                previousImages[unit * 6 + p] = GL30.glGetIntegeri(IMAGE_PROPERTIES[p], unit);
            }
        }
        frameScope = true;
    }

    public static void endFrame() {
        if (!frameScope) {
            return;
        }
        for (int unit = 0; unit < 2; unit++) {
            int p = unit * 6;
            GL42.glBindImageTexture(unit, previousImages[p], previousImages[p + 1],
                previousImages[p + 2] != 0, previousImages[p + 3], previousImages[p + 4], previousImages[p + 5]);
        }
        frameScope = false;
    }

    public static boolean integrate(int input, int output, FogVolumeLayout layout, boolean colored, int returnProgram) {
        RenderSystem.assertOnRenderThread();
        // Returns false without touching GL state when outside a frame scope or when compute is
        // unavailable.
        if (!frameScope || failed || source == null || !GL.getCapabilities().OpenGL43) {
            return false;
        }
        if (input <= 0 || output <= 0 || input == output) {
            throw new IllegalArgumentException("Prefix images must be distinct owned targets");
        }
        // The program is compiled lazily, on the render thread, the first time it is needed.
        if (program == 0 && !compile()) {
            return false;
        }
        try {
            // This barrier makes earlier framebuffer and image writes to input visible to the
            // shader's image loads.
            GL42.glMemoryBarrier(GL42.GL_FRAMEBUFFER_BARRIER_BIT | GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);
            GL42.glBindImageTexture(0, input, 0, false, 0, GL20.GL_READ_ONLY, GL30.GL_RGBA16F);
            GL42.glBindImageTexture(1, output, 0, false, 0, GL20.GL_WRITE_ONLY, GL30.GL_RGBA16F);
            GL20.glUseProgram(program);
            GL20.glUniform3i(extentUniform, layout.width(), layout.height(), layout.layers());
            GL20.glUniform1i(coloredUniform, colored ? 1 : 0);
            // One 8x8 work group per tile, rounded up, so a 100x60 layout dispatches 13x8 groups;
            // depth is one group, and the layer count reaches the shader only through Extent.
            GL43.glDispatchCompute((layout.width() + 7) / 8, (layout.height() + 7) / 8, 1);
            // The second barrier also covers texture fetches, so later sampling of output sees the
            // shader's writes.
            GL42.glMemoryBarrier(GL42.GL_FRAMEBUFFER_BARRIER_BIT | GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT
                | GL42.GL_TEXTURE_FETCH_BARRIER_BIT);
            return true;
        } finally {
            // The caller's program is restored even if a GL call throws.
            GL20.glUseProgram(returnProgram);
        }
    }

    private static boolean compile() {
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
            }
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, shader);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
            }
            extentUniform = GL20.glGetUniformLocation(program, "Extent");
            coloredUniform = GL20.glGetUniformLocation(program, "Colored");
            if (extentUniform < 0 || coloredUniform < 0) {
                throw new IllegalStateException("Incomplete prefix compute interface");
            }
            return true;
        } catch (RuntimeException exception) {
            release();
            failed = true;
            TFCWeatherSystems.LOGGER.warn("Fog prefix compute unavailable; retaining fragment integration", exception);
            return false;
        } finally {
            GL20.glDeleteShader(shader);
        }
    }

    public static boolean proofNeeded(boolean colored) {
        // A proof runs only outside production, with the
        // tfcweathersystems.cloudStabilityRegression property true, no performance label active,
        // this format not yet proven, and its retry time reached.
        return !FMLEnvironment.production
            && Boolean.getBoolean("tfcweathersystems.cloudStabilityRegression")
            && TfcCloudWorldProof.performanceLabel() == null
            && (proofFormats & (colored ? 2 : 1)) == 0
            && System.nanoTime() >= nextProof[colored ? 1 : 0];
    }

    public static void verify(float[] accelerated, float[] original, boolean colored) {
        // Callers must check proofNeeded first; calling without it, or with arrays of different
        // lengths, throws.
        if (!proofNeeded(colored) || accelerated.length != original.length) {
            throw new IllegalStateException("Invalid prefix proof");
        }
        float error = 0.0F;
        float rawError = 0.0F;
        boolean nonempty = false;
        for (int i = 0; i < accelerated.length; i++) {
            if (!Float.isFinite(accelerated[i]) || !Float.isFinite(original[i])) {
                throw new IllegalStateException("Non-finite prefix output");
            }
            rawError = Math.max(rawError, Math.abs(accelerated[i] - original[i]));
            // Components come in groups of four, so i % 4 is the channel.
            error = Math.max(error, visibleError(accelerated[i], original[i], colored, i % 4));
            if (i % 4 == 0) {
                // A proof counts only if some channel-0 value of original is below 0.98 for
                // colored or above 0.01 for uncolored.
                nonempty |= colored ? original[i] < 0.98F : original[i] > 0.01F;
            }
        }
        if (error > 0.01F) {
            throw new IllegalStateException("Compute/fragment prefix mismatch: " + error);
        }
        // An empty sample proves nothing, so that format is retried no sooner than three seconds
        // later.
        if (!nonempty) {
            nextProof[colored ? 1 : 0] = System.nanoTime() + 3_000_000_000L;
            return;
        }
        // A passing nonempty proof sets the format's bit, so proofNeeded stays false for it from
        // then on.
        proofFormats |= colored ? 2 : 1;
        TFCWeatherSystems.LOGGER.info(
            "TFWS_PREFIX_PROOF colored={} components={} maxError={} rawError={} allDepthLayers=true nonempty=true",
            colored, accelerated.length, error, rawError
        );
    }

    /** Compares the uncolored density channel as transmittance and all other channels directly. */
    static float visibleError(float accelerated, float original, boolean colored, int channel) {
        // Densities 2.0 and 2.1 differ by about 0.0128 as exp(-d), above the 0.01 limit, while 10
        // and 11 differ by only about 0.00003 despite a raw error of 1.
        if (!colored && channel == 0) {
            return (float) Math.abs(Math.exp(-accelerated) - Math.exp(-original));
        }
        return Math.abs(accelerated - original);
    }

    public static void release() {
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }

    public static boolean hasResources() {
        return program != 0;
    }

    static int verifiedFormats() {
        return proofFormats;
    }
}
