/*
 * Fills a texture from a per-element reader in three stages that spread work across frames.
 * prepare fixes the snapshot, size and generation, and sizes a native staging buffer. pack fills
 * that buffer in chunks of 128 elements while the budget has time. upload sends budget-limited
 * bands of rows to the back texture. When the last row lands, back and front swap and the snapshot
 * becomes published, so texture() and published() only ever expose fully uploaded data. needs() is
 * false while a publication is in flight or when the requested generation is already shown.
 */
package com.norrirex.tfcweathersystems.client.render;

import com.norrirex.tfcweathersystems.client.fog.FogWorkBudget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Objects;
import java.util.function.IntToDoubleFunction;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Packs, uploads, and publishes one double-buffered two-dimensional atmosphere texture. */
public final class AtmosphereFieldTexture<S> implements AutoCloseable {
  private final boolean floating;
  private final int channels;
  /**
   * front holds the published texture and back the one being filled. A value of -1 means no GL id
   * has been generated yet.
   */
  private int front = -1;
  private int back = -1;
  /**
   * This is the allocated storage size of the back texture. upload compares it with the requested
   * size to decide whether the storage must be re-specified.
   */
  private int backWidth;
  private int backHeight;
  private S published;
  private S preparing;
  private long publishedGeneration = -1L;
  private long preparingGeneration;
  private int width;
  private int height;
  /**
   * cursor counts packed elements and row counts uploaded rows for the publication in flight.
   */
  private int cursor;
  private int row;
  private IntToDoubleFunction reader;
  private FloatBuffer floats;
  private ByteBuffer bytes;
  private int publishedWidth;
  private int publishedHeight;

  public AtmosphereFieldTexture(boolean floating, int channels) {
    // Only one or four channels are accepted, matching the RED and RGBA formats that upload
    // chooses.
    if (channels != 1 && channels != 4) throw new IllegalArgumentException("Field channels must be1 or4");
    this.floating = floating;
    this.channels = channels;
  }

  public boolean needs(long generation) { return preparing == null && generation != publishedGeneration; }

  public void prepare(
      S snapshot, long generation, int width, int height, IntToDoubleFunction reader) {
    // A second prepare before the current publication finishes uploading is rejected rather than
    // discarding the partial progress.
    if (preparing != null) throw new IllegalStateException("Do not restart an in-flight field publication");
    // Example: 256 × 128 with 4 channels gives 131072 elements, within the 4194304 cap.
    // multiplyExact throws on int overflow before the bound check runs.
    int count = Math.multiplyExact(Math.multiplyExact(width, height), channels);
    if (width <= 0 || height <= 0 || width > 4096 ||
        height > 4096 || count > 4194304) {
      throw new IllegalArgumentException("Field exceeds its bounded transfer dimensions");
    }
    preparing = Objects.requireNonNull(snapshot);
    this.reader = Objects.requireNonNull(reader);
    preparingGeneration = generation;
    this.width = width;
    this.height = height;
    cursor = 0;
    row = 0;
    // The staging buffer is reused when its capacity already matches; otherwise it is freed and
    // reallocated. Only the buffer type used by this texture is touched.
    if (floating && (floats == null || floats.capacity() != count)) {
      if (floats != null) MemoryUtil.memFree(floats);
      floats = MemoryUtil.memAllocFloat(count);
    } else if (!floating && (bytes == null || bytes.capacity() != count)) {
      if (bytes != null) MemoryUtil.memFree(bytes);
      bytes = MemoryUtil.memAlloc(count);
    }
  }

  public void pack(FogWorkBudget budget) {
    if (preparing == null) return;
    int count = width * height * channels;
    // The budget is checked only between chunks, so one call can overrun by up to 128 reads. A
    // later call resumes at cursor.
    while (cursor < count && budget.hasTime()) {
      int stop = Math.min(count, cursor + 128);
      while (cursor < stop) {
        double value = reader.applyAsDouble(cursor);
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite atmospheric texture value");
        if (floating) floats.put(cursor, (float) value);
        else bytes.put(cursor, (byte) value);
        cursor++;
      }
    }
  }

  public int upload(int availableBytes) {
    // Nothing is uploaded until every element has been packed.
    if (preparing == null || cursor != width * height * channels) return 0;
    // Example: 65536 available bytes with width 256 and four float channels (4096 bytes per row)
    // gives 16 rows, capped by the rows still left.
    int rows = rows(availableBytes, width, channels * (floating ? 4 : 1), height - row);
    if (rows == 0) return 0;
    int internal = floating ? GL30.GL_RGBA32F : GL30.GL_R8;
    int format = channels == 4 ? GL11.GL_RGBA : GL11.GL_RED;
    GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    if (back < 0) back = TextureUtil.generateTextureId();
    GlStateManager._bindTexture(back);
    try (PixelUnpackState unpack = PixelUnpackState.tightlyPacked()) {
      // Storage is re-specified only when the back texture's recorded size differs. After a swap,
      // that recorded size is whatever this texture last held as front.
      if (backWidth != width || backHeight != height) {
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, format,
            floating ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        backWidth = width;
        backHeight = height;
      }
      // This is the band's element range in the staging buffer, which is read as row-major with
      // tightly packed rows.
      int begin = row * width * channels;
      int end = (row + rows) * width * channels;
      if (floating) {
        // A duplicate carries its own position and limit, so the absolute indices that pack writes
        // through are unaffected.
        FloatBuffer slice = floats.duplicate();
        slice.position(begin).limit(end);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, row, width, rows, format, GL11.GL_FLOAT, slice);
      } else {
        ByteBuffer slice = bytes.duplicate();
        slice.position(begin).limit(end);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, row, width, rows, format, GL11.GL_UNSIGNED_BYTE, slice);
      }
    }
    row += rows;
    if (row == height) {
      // After the final band, the finished texture becomes front and the old front becomes the
      // next back. The old front keeps its recorded size, so the next upload can skip reallocation
      // when the sizes match.
      int old = front;
      front = back;
      back = old;
      backWidth = publishedWidth;
      backHeight = publishedHeight;
      publishedWidth = width;
      publishedHeight = height;
      published = preparing;
      publishedGeneration = preparingGeneration;
      preparing = null;
      reader = null;
    }
    // Returns the number of bytes sent, so the caller can charge them against its transfer budget.
    return rows * width * channels * (floating ? 4 : 1);
  }

  public static int rows(int availableBytes, int width, int bytesPerPixel, int remainingRows) {
    if (availableBytes < 0 || width < 1 || bytesPerPixel < 1 || remainingRows < 0) {
      throw new IllegalArgumentException("Invalid upload row budget");
    }
    // Rows are never split. A budget smaller than one row yields zero rows, and upload then does
    // nothing.
    return Math.min(remainingRows,
        availableBytes / Math.multiplyExact(width, bytesPerPixel));
  }

  public S published() { return published; }
  public int texture() { return front; }

  public int[] textureIds() { return new int[] {front, back}; }

  /**
   * Estimates the GPU storage of both textures plus the native staging buffers.
   */
  public long bytes() {
    return (long) (publishedWidth * publishedHeight + backWidth * backHeight) * channels * (floating ? 4L : 1L) +
        (floats == null ? 0L : floats.capacity() * 4L) + (bytes == null ? 0L : bytes.capacity());
  }

  /**
   * Releases both GL ids and native buffers and clears all state, so a later prepare starts from
   * scratch.
   */
  @Override public void close() {
    if (front >= 0) TextureUtil.releaseTextureId(front);
    if (back >= 0) TextureUtil.releaseTextureId(back);
    back = -1; front = -1;
    preparing = null; published = null; reader = null; publishedGeneration = -1L;
    backHeight = 0; backWidth = 0; publishedHeight = 0; publishedWidth = 0;
    if (floats != null) { MemoryUtil.memFree(floats); floats = null; }
    if (bytes != null) { MemoryUtil.memFree(bytes); bytes = null; }
  }
}
