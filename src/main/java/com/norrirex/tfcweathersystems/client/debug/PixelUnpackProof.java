/*
 * Checks on the GPU, in development runs only, that PixelUnpackState.tightlyPacked() gives uploads
 * a tight host layout with no unpack buffer bound, and that it puts back the layout and buffer its
 * caller had. run() saves the real GL pixel-store state, then sets a poisoned unpack layout and
 * binds a dummy pixel-unpack buffer, so any scope that leaks or fails to restore shows up. Inside
 * scopes it uploads float, byte and 3D textures, reads them back and compares them exactly. After
 * each scope, assertPoison checks that the poisoned state came back. A finally block restores the
 * saved state and deletes the scratch objects whether or not a check threw.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.render.PixelUnpackState;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.neoforged.fml.loading.FMLEnvironment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/** Development-only GPU readback proof for pixel-unpack state isolation. */
public final class PixelUnpackProof {
    /**
     * GL pixel-store parameters, read and written in this order by capture and apply; TIGHT and
     * POISON hold values at the same indices, so all these arrays must keep the same length and
     * order.
     */
    private static final int[] UNPACK = {
        GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL12.GL_UNPACK_IMAGE_HEIGHT,
        GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS, GL12.GL_UNPACK_SKIP_IMAGES,
        GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_UNPACK_LSB_FIRST
    };
    /**
     * Pack counterparts of UNPACK in the same order, so TIGHT can also set the readback layout.
     */
    private static final int[] PACK = {
        GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL12.GL_PACK_IMAGE_HEIGHT,
        GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL12.GL_PACK_SKIP_IMAGES,
        GL11.GL_PACK_SWAP_BYTES, GL11.GL_PACK_LSB_FIRST
    };
    /**
     * Alignment 1 with every other parameter 0: rows carry no padding and nothing is skipped,
     * which is the layout assertTight demands inside a scope.
     */
    private static final int[] TIGHT = {1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Caller layout used to detect leaks; every entry differs from its TIGHT counterpart, so a
     * scope that kept or failed to restore any one value makes the array comparison fail.
     */
    private static final int[] POISON = {8, 128, 257, 96, 48, 3, 1, 1};

    private PixelUnpackProof() {}

    public static void run() {
        // Runs only outside production and when the JVM system property
        // tfcweathersystems.settingsWorldProof is true; Boolean.getBoolean reads a system
        // property.
        if (FMLEnvironment.production || !Boolean.getBoolean("tfcweathersystems.settingsWorldProof")) return;
        RenderSystem.assertOnRenderThread();
        int[] originalUnpack = capture(UNPACK);
        int[] originalPack = capture(PACK);
        int originalUnpackPbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int originalPackPbo = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int original2d = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int original3d = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
        int texture2d = GL11.glGenTextures();
        int texture3d = GL11.glGenTextures();
        int poisonPbo = GL15.glGenBuffers();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Throws if a GL error is already pending, so the closing error check reports only
            // errors raised during the proof.
            checkError("before proof");
            // While this buffer is bound, texture uploads would source from it instead of client
            // memory, so each scope must unbind it and then rebind it on exit.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, poisonPbo);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, 64L, GL15.GL_STATIC_DRAW);
            apply(UNPACK, POISON);
            // Readbacks go to client memory with no row padding, so the host buffers line up index
            // for index with the uploaded data.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            apply(PACK, TIGHT);

            // 5 by 3 texels with four channels gives 60 floats.
            FloatBuffer colors = stack.mallocFloat(5 * 3 * 4);
            FloatBuffer floatReadback = stack.mallocFloat(colors.capacity());
            // i=0 gives -3.875 and i=59 gives 3.5; multiples of 0.125 are exact in 32-bit floats,
            // so the readback can be compared with !=.
            for (int i = 0; i < colors.capacity(); i++) colors.put(i, (i - 31) * 0.125F);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture2d);
            try (PixelUnpackState scope = PixelUnpackState.tightlyPacked()) {
                assertTight();
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, 5, 3, 0, GL11.GL_RGBA, GL11.GL_FLOAT, colors);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, floatReadback);
                assertFloats(colors, floatReadback, "RGBA32F allocation");
                // i=0 gives 15.25 and i=59 gives 0.5; these quarter steps are exact even in half
                // floats, so the RGBA16F check below can also demand equality.
                for (int i = 0; i < colors.capacity(); i++) colors.put(i, (61 - i) * 0.25F);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 5, 3, GL11.GL_RGBA, GL11.GL_FLOAT, colors);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, floatReadback);
                assertFloats(colors, floatReadback, "RGBA32F subimage");
                // With no unpack buffer bound, a null pointer only allocates storage; the cast
                // selects the ByteBuffer overload.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 5, 3, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 5, 3, GL11.GL_RGBA, GL11.GL_FLOAT, colors);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, floatReadback);
                assertFloats(colors, floatReadback, "null-pointer RGBA16F target");
            }
            assertPoison(poisonPbo);

            // Sized for the 5x3x2 RGBA8 volume; the R8 image uses only its first 15 bytes.
            ByteBuffer pixels = stack.malloc(5 * 3 * 2 * 4);
            ByteBuffer readback = stack.malloc(pixels.capacity());
            // Truncated to a byte: i=0 gives 9, i=1 gives 26, and i=15 gives 264, stored as 8.
            for (int i = 0; i < pixels.capacity(); i++) pixels.put(i, (byte) (i * 17 + 9));
            try (PixelUnpackState scope = PixelUnpackState.tightlyPacked()) {
                assertTight();
                // Rows of width 5 are 5 bytes; with alignment 1 they sit back to back, so the 15
                // compared bytes match the buffer's first 15.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, 5, 3, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, pixels);
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, readback);
                assertBytes(pixels, readback, 15, "odd-width R8 enclosure");

                GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture3d);
                GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL11.GL_RGBA8, 5, 3, 2, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                // Mip generation must leave level 0 untouched, which the level-0 readback then
                // checks.
                GL30.glGenerateMipmap(GL12.GL_TEXTURE_3D);
                GL11.glGetTexImage(GL12.GL_TEXTURE_3D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, readback);
                assertBytes(pixels, readback, pixels.capacity(), "3D RGBA8 volume");
            }
            assertPoison(poisonPbo);

            // Thrown from the inner of two nested scopes so both close during unwinding; only this
            // exact instance is swallowed, and any other IllegalStateException, such as a failed
            // assertTight, propagates.
            RuntimeException injected = new IllegalStateException("Intentional unpack regression exception");
            try (PixelUnpackState outer = PixelUnpackState.tightlyPacked()) {
                assertTight();
                try (PixelUnpackState inner = PixelUnpackState.tightlyPacked()) {
                    assertTight();
                    throw injected;
                }
            } catch (IllegalStateException exception) {
                if (exception != injected) throw exception;
            }
            assertPoison(poisonPbo);
            checkError("after transfers/restoration");
            TFCWeatherSystems.LOGGER.info(
                "TFWS_PIXEL_UNPACK_PROOF passed RGBA32F image/subimage, R8, null RGBA16F, 3D RGBA8 readbacks; nested/failure/PBO state restored");
        } finally {
            // Runs even when a check threw: parameters first, then buffer and texture bindings,
            // then deletion of the scratch objects.
            apply(UNPACK, originalUnpack);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, originalUnpackPbo);
            apply(PACK, originalPack);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, originalPackPbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, original2d);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, original3d);
            GL11.glDeleteTextures(texture2d);
            GL11.glDeleteTextures(texture3d);
            GL15.glDeleteBuffers(poisonPbo);
        }
    }

    private static void assertTight() {
        if (!Arrays.equals(capture(UNPACK), TIGHT) || GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) != 0) {
            throw new IllegalStateException("Pixel-unpack scope did not establish a safe host layout");
        }
    }

    private static void assertPoison(int poisonPbo) {
        if (!Arrays.equals(capture(UNPACK), POISON)
            || GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) != poisonPbo) {
            throw new IllegalStateException("Pixel-unpack scope changed its caller's layout/PBO");
        }
    }

    /**
     * Reads each parameter with glGetInteger into a new array in the same order.
     */
    private static int[] capture(int[] parameters) {
        int[] values = new int[parameters.length];
        for (int i = 0; i < values.length; i++) values[i] = GL11.glGetInteger(parameters[i]);
        return values;
    }

    /**
     * Loops over values.length, so values must not be longer than parameters.
     */
    private static void apply(int[] parameters, int[] values) {
        for (int i = 0; i < values.length; i++) GL11.glPixelStorei(parameters[i], values[i]);
    }

    /**
     * Compares by absolute index over the expected capacity, leaving both buffer positions
     * unchanged; equality is exact, so only values the format stores unchanged can be used.
     */
    private static void assertFloats(FloatBuffer expected, FloatBuffer actual, String label) {
        for (int i = 0; i < expected.capacity(); i++) {
            if (expected.get(i) != actual.get(i)) throw new IllegalStateException(label + " changed float " + i);
        }
    }

    /**
     * Only the first length bytes are compared, which lets one larger buffer serve the smaller R8
     * image.
     */
    private static void assertBytes(ByteBuffer expected, ByteBuffer actual, int length, String label) {
        for (int i = 0; i < length; i++) {
            if (expected.get(i) != actual.get(i)) throw new IllegalStateException(label + " changed byte " + i);
        }
    }

    /**
     * glGetError returns and clears one error flag; any value other than GL_NO_ERROR aborts the
     * proof with its numeric code.
     */
    private static void checkError(String label) {
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("GPU unpack proof " + label + ": GL error " + error);
        }
    }
}
