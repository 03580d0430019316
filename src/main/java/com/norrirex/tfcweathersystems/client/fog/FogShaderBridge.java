/*
 * Pushes a set of fog uniforms into each GL program that is bound while a frame is active, then
 * switches fog off in those programs again. begin checks the clear distance and closes any
 * previous frame. It then captures the viewport, layout, inverse projection and tinted fog colour,
 * and binds the fog atlas on texture unit 11, remembering the texture it replaced. bind caches
 * uniform locations per program and uploads the uniforms once per frame counter value, recording
 * each program it patched. end writes the enabled flag as 0 in every recorded program and restores
 * the current program and the unit 11 texture; reset also empties the location cache.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.debug.CloudRenderProof;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/** Patches shader programs in place for one frame. */
public final class FogShaderBridge {
    /**
     * Must match the GL_TEXTURE11 unit used in begin and end, because the sampler uniform is set
     * to this index.
     */
    private static final int TEXTURE_UNIT = 11;
    /**
     * Uniform locations keyed by program id; bind stops adding new programs once 512 are cached.
     */
    private static final Map<Integer, Locations> PROGRAMS = new HashMap<>();
    /**
     * Programs written since the last begin; end turns fog off only in these.
     */
    private static final Set<Integer> TOUCHED = new HashSet<>();
    /**
     * Reused buffer that JOML fills in column-major order, uploaded as-is to every patched
     * program.
     */
    private static final FloatBuffer INVERSE_PROJECTION = BufferUtils.createFloatBuffer(16);
    private static FogVolumeLayout layout;
    private static int width;
    private static int height;
    /**
     * Texture that was bound on unit 11 before begin, rebound by end.
     */
    private static int previousTexture;
    private static boolean active;
    private static boolean colored;
    /**
     * Incremented by every begin and compared with Locations.updatedFrame, so a program bound many
     * times in one frame is uploaded once.
     */
    private static long frame;
    /**
     * Counts uploads, not distinct programs; only reset sets it back to zero.
     */
    private static int patchedPrograms;
    private static float colorRed;
    private static float colorGreen;
    private static float colorBlue;
    private static float clearRadius;

    private FogShaderBridge() {
    }

    public static void begin(
            int atlas,
            FogVolumeLayout nextLayout,
            Matrix4f inverseProjection,
            int viewportWidth,
            int viewportHeight
    ) {
        begin(atlas, nextLayout, inverseProjection, viewportWidth, viewportHeight, CloudRenderProof.enabled());
    }

    public static void begin(
            int atlas,
            FogVolumeLayout nextLayout,
            Matrix4f inverseProjection,
            int viewportWidth,
            int viewportHeight,
            boolean colorMedium
    ) {
        begin(
                atlas,
                nextLayout,
                inverseProjection,
                viewportWidth,
                viewportHeight,
                colorMedium,
                0.0F
        );
    }

    public static void begin(
            int atlas,
            FogVolumeLayout nextLayout,
            Matrix4f inverseProjection,
            int viewportWidth,
            int viewportHeight,
            boolean colorMedium,
            float clearDistance
    ) {
        RenderSystem.assertOnRenderThread();
        // NaN, infinite or negative distances and any distance beyond the layout's maximum are
        // rejected before any state changes.
        if (
                !Float.isFinite(clearDistance)
                        || clearDistance < 0.0F
                        || clearDistance > nextLayout.maximumDistance()
        ) {
            throw new IllegalArgumentException("Invalid clear surface distance");
        }
        // Closing first means a begin with no matching end still disables fog in the old programs
        // and restores unit 11 before previousTexture is overwritten with the atlas binding.
        end();
        clearRadius = clearDistance;
        colored = colorMedium;
        layout = nextLayout;
        width = viewportWidth;
        height = viewportHeight;
        updateColor();
        inverseProjection.get(INVERSE_PROJECTION);
        frame += 1L;
        // The caller's active texture unit is saved and restored, so only unit 11's binding
        // changes.
        int oldUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE11);
        previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(atlas);
        GlStateManager._activeTexture(oldUnit);
        active = true;
    }

    public static void bind(int program) {
        if (!active) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Once 512 programs are cached, any new program gets no fog, while cached ones keep
        // getting updates.
        if (PROGRAMS.size() >= 512 && !PROGRAMS.containsKey(program)) {
            return;
        }
        // glUniform writes to the program currently in use, so this must be called after that
        // program is made current; locations are queried only the first time an id is seen.
        Locations locations = PROGRAMS.computeIfAbsent(program, Locations::new);
        // A location of -1 means the program has no TfwsFogEnabled uniform and is skipped every
        // frame; GL ignores writes to any other missing uniform.
        if (locations.enabled < 0 || locations.updatedFrame == frame) {
            return;
        }
        locations.updatedFrame = frame;
        GL20.glUniform1i(locations.enabled, 1);
        GL20.glUniform1i(locations.colored, colored ? 1 : 0);
        GL20.glUniform1i(locations.sampler, TEXTURE_UNIT);
        GL20.glUniform2f(locations.viewport, width, height);
        GL20.glUniformMatrix4fv(locations.inverseProjection, false, INVERSE_PROJECTION);
        GL20.glUniform4f(
                locations.volumeLayout,
                layout.width(),
                layout.height(),
                layout.layers(),
                layout.maximumDistance()
        );
        GL20.glUniform3f(locations.color, colorRed, colorGreen, colorBlue);
        GL20.glUniform1f(locations.clearRadius, clearRadius);
        TOUCHED.add(program);
        patchedPrograms++;
    }

    public static void end() {
        if (!active) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        active = false;
        // Writing uniforms in end means switching programs, so the current one is saved and put
        // back afterwards.
        int originalProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        for (int program : TOUCHED) {
            Locations locations = PROGRAMS.get(program);
            // glIsProgram skips ids whose programs were deleted after they were patched.
            if (locations != null && locations.enabled >= 0 && GL20.glIsProgram(program)) {
                GlStateManager._glUseProgram(program);
                GL20.glUniform1i(locations.enabled, 0);
            }
        }
        GlStateManager._glUseProgram(originalProgram);
        TOUCHED.clear();
        int oldUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE11);
        GlStateManager._bindTexture(previousTexture);
        GlStateManager._activeTexture(oldUnit);
    }

    /**
     * Cached locations belong to the programs they were queried from, so clearing the cache lets a
     * reused program id be queried again.
     */
    public static void reset() {
        end();
        PROGRAMS.clear();
        TOUCHED.clear();
        patchedPrograms = 0;
    }

    public static boolean active() {
        return active;
    }

    public static int patchedPrograms() {
        return patchedPrograms;
    }

    /**
     * Recomputes from the current fog colour, which also changes the colour that later bind calls
     * upload in this frame.
     */
    public static void applySkyColor(Uniform uniform) {
        updateColor();
        uniform.set(colorRed, colorGreen, colorBlue);
    }

    private static void updateColor() {
        float[] base = RenderSystem.getShaderFogColor();
        float blend = ClientVisualSettings.fogColorBlendStrength;
        float[] color = FogColorTint.apply(base[0], base[1], base[2], blend);
        colorRed = color[0];
        colorGreen = color[1];
        colorBlue = color[2];
    }

    /**
     * updatedFrame starts at Long.MIN_VALUE, below any frame value, so the first bind of a program
     * always uploads.
     */
    private static final class Locations {
        final int enabled;
        final int colored;
        final int sampler;
        final int viewport;
        final int inverseProjection;
        final int volumeLayout;
        final int color;
        final int clearRadius;
        long updatedFrame = Long.MIN_VALUE;

        Locations(int program) {
            enabled = GL20.glGetUniformLocation(program, "TfwsFogEnabled");
            colored = GL20.glGetUniformLocation(program, "TfwsAtmosphereColor");
            sampler = GL20.glGetUniformLocation(program, "TfwsFogVolume");
            viewport = GL20.glGetUniformLocation(program, "TfwsViewport");
            inverseProjection = GL20.glGetUniformLocation(program, "TfwsInverseProjection");
            volumeLayout = GL20.glGetUniformLocation(program, "TfwsVolumeLayout");
            color = GL20.glGetUniformLocation(program, "TfwsFogColor");
            clearRadius = GL20.glGetUniformLocation(program, "TfwsClearRadius");
        }
    }
}
