/*
 * Saves the current pixel-unpack parameters and unpack buffer binding, switches them to tightly
 * packed reads from client memory, and puts the saved values back on close. The Driver interface
 * isolates the GL calls, and the static factory uses real OpenGL on the render thread. The
 * constructor does all of the saving and switching, so the object belongs in a try-with-resources
 * block around the upload.
 */
package com.norrirex.tfcweathersystems.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/** Temporarily supplies tightly packed client arrays and restores the caller's unpack state on close. */
public final class PixelUnpackState implements AutoCloseable {
  private static final int[] PARAMETERS = {
      GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL12.GL_UNPACK_IMAGE_HEIGHT,
      GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS, GL12.GL_UNPACK_SKIP_IMAGES,
      GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_UNPACK_LSB_FIRST
  };
  /**
   * Alignment 1 with every other parameter at 0 makes rows of any byte width read contiguously,
   * with no skipping or byte swapping.
   */
  private static final int[] TIGHT = {1, 0, 0, 0, 0, 0, 0, 0};
  private static final Driver OPEN_GL = new Driver() {
    @Override public int integer(int parameter) { return GL11.glGetInteger(parameter); }
    @Override public void pixelStore(int parameter, int value) { GL11.glPixelStorei(parameter, value); }
    @Override public void unpackBuffer(int buffer) { GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer); }
  };

  interface Driver {
    int integer(int parameter);
    void pixelStore(int parameter, int value);
    void unpackBuffer(int buffer);
  }

  private final Driver driver;
  private final int[] previous = new int[PARAMETERS.length];
  private final int previousBuffer;
  private boolean closed;

  public static PixelUnpackState tightlyPacked() {
    RenderSystem.assertOnRenderThread();
    return new PixelUnpackState(OPEN_GL);
  }

  PixelUnpackState(Driver driver) {
    this.driver = Objects.requireNonNull(driver);
    for (int i = 0; i < PARAMETERS.length; i++) previous[i] = driver.integer(PARAMETERS[i]);
    // While an unpack buffer is bound, the data pointer is read as an offset into that buffer, so
    // the buffer is unbound for the duration.
    previousBuffer = driver.integer(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    // If switching fails partway, the partial changes are undone before rethrowing, and any
    // restore failures are attached as suppressed exceptions.
    try {
      if (previousBuffer != 0) driver.unpackBuffer(0);
      for (int i = 0; i < PARAMETERS.length; i++)
        if (previous[i] != TIGHT[i]) driver.pixelStore(PARAMETERS[i], TIGHT[i]);
    } catch (RuntimeException | Error failure) {
      try { restore(); } catch (RuntimeException | Error restoration) { failure.addSuppressed(restoration); }
      throw failure;
    }
  }

  @Override public void close() {
    // Closing twice is harmless because restore runs only once.
    if (closed) return;
    closed = true;
    restore();
  }

  /**
   * Every parameter and the binding is attempted even if earlier ones throw. The first failure is
   * rethrown with later ones attached as suppressed.
   */
  private void restore() {
    Throwable failure = null;
    for (int i = 0; i < PARAMETERS.length; i++) {
      try { driver.pixelStore(PARAMETERS[i], previous[i]); }
      catch (RuntimeException | Error exception) { if (failure == null) failure = exception; else failure.addSuppressed(exception); }
    }
    try { driver.unpackBuffer(previousBuffer); }
    catch (RuntimeException | Error exception) { if (failure == null) failure = exception; else failure.addSuppressed(exception); }
    if (failure instanceof RuntimeException exception) throw exception;
    if (failure instanceof Error error) throw error;
  }
}
