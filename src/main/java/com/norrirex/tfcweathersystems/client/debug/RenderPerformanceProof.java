/*
 * Measures client frame times and GPU stage timings per scene label, so that paired " off" and "
 * on" runs can be compared. onFrame records the gap between consecutive in-world frames that share
 * a label. beginGpu, boundary, beginSky and refinement write OpenGL timestamp queries into one
 * Queries set in a fixed order. Boundary 3 moves that set to a pending list, and poll drains the
 * list once the driver reports results. Frame and GPU samples live in shared static maps keyed by
 * label and capped at 128 labels; report compares a scene's two labels, exportOwned writes
 * everything as JSON, and clear resets it all.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class RenderPerformanceProof {
  /**
   * Needs one of the two owning proofs to be enabled and the cloudFpsProof system property to be
   * set; it is read once at class initialisation, so later changes to the property have no effect.
   */
  private static final boolean ENABLED =
      (FogRenderProof.enabled() || TfcCloudWorldProof.enabled())
          && Boolean.getBoolean("tfcweathersystems.cloudFpsProof");
  private static final int MAX_LABELS = 128;
  private static final int MAX_PENDING = 8;
  private static final Map<String, FrameTimeSamples> FRAMES = new LinkedHashMap<>();
  private static final Map<String, GpuSamples> GPU = new LinkedHashMap<>();
  /**
   * Sets whose last timestamp has been issued but whose results may not be available yet; beginGpu
   * starts no new set while eight are waiting here.
   */
  private static final ArrayList<Queries> PENDING = new ArrayList<>();
  /**
   * The set being written this frame. Its slots are 0 start, 1 end of density, 2 end of prefix, 3
   * sky start (only when beginSky ran), 4 sky end, and 5 and 6 refinement start and end when seven
   * slots exist.
   */
  private static Queries active;
  /**
   * The boundary index that boundary accepts next; beginGpu resets it to 1 because slot 0 is
   * stamped there.
   */
  private static int nextBoundary;
  private static boolean refinementMeasured;
  private static String previousLabel;
  private static long previousFrame;

  private RenderPerformanceProof() {}

  public static boolean enabled() {
    return ENABLED;
  }

  public static void onFrame(RenderFrameEvent.Post event) {
    if (!ENABLED) {
      return;
    }
    long now = System.nanoTime();
    poll();
    Minecraft mc = Minecraft.getInstance();
    String label =
        mc.level != null && mc.screen == null && mc.getOverlay() == null ? performanceLabel()
            : null;
    // A frame is timed only when the previous frame carried the same label and the stored start
    // lies before now. The first frame after a label change, a screen or an overlay therefore
    // gives no sample.
    boolean sameWindow = label != null && label.equals(previousLabel) && now > previousFrame;
    if (sameWindow) {
      if (FRAMES.containsKey(label) || FRAMES.size() < MAX_LABELS) {
        FRAMES.computeIfAbsent(label, ignored -> new FrameTimeSamples(8192)).add(now - previousFrame);
      }
    } else if (label != null && !FRAMES.containsKey(label)) {
      TFCWeatherSystems.LOGGER.info(
          "TFWS_RENDER_METADATA {}: framebuffer={}x{} vsync={} fpsCap={} graphics={} viewDistance={}",
          label, mc.getMainRenderTarget().viewWidth, mc.getMainRenderTarget().viewHeight,
          mc.options.enableVsync().get(), mc.options.framerateLimit().get(),
          mc.options.graphicsMode().get(), mc.options.renderDistance().get());
    }
    previousLabel = label;
    // After an unmatched frame the start time is read again, so time spent logging metadata is not
    // counted in the next sample; a null label stores 0.
    previousFrame = label == null ? 0L : sameWindow ? now : System.nanoTime();
  }

  public static void beginGpu() {
    if (!ENABLED) {
      return;
    }
    // Any set left open from an earlier frame is deleted first, so at most one set is active.
    cancelGpu();
    String label = performanceLabel();
    // A new set is skipped when no label applies, when eight sets still await results, or when the
    // label cap is full and this label is unseen.
    if (label == null || PENDING.size() >= MAX_PENDING
        || (GPU.size() >= MAX_LABELS && !GPU.containsKey(label))) {
      return;
    }
    // Seven slots add the refinement pair when the indoor transition proof is on; otherwise there
    // are five.
    int[] ids = new int[IndoorTransitionProof.enabled() ? 7 : 5];
    try {
      for (int i = 0; i < ids.length; i++) {
        ids[i] = GL15.glGenQueries();
      }
      active = new Queries(label, ids, false, IndoorTransitionProof.frameId());
      nextBoundary = 1;
      refinementMeasured = false;
      GL33.glQueryCounter(ids[0], GL33.GL_TIMESTAMP);
    } catch (RuntimeException exception) {
      for (int id : ids) {
        if (id != 0) {
          GL15.glDeleteQueries(id);
        }
      }
      active = null;
      throw exception;
    }
  }

  public static void boundary(int index) {
    if (!ENABLED) {
      return;
    }
    if (active == null) {
      return;
    }
    // Boundaries must arrive as 1, 2, 3 within one set; any other order throws rather than record
    // mismatched stages.
    if (index != nextBoundary) {
      throw new IllegalStateException("GPU proof boundaries out of order");
    }
    // Boundary 3 closes the sky stage, whose end timestamp lives in slot 4.
    GL33.glQueryCounter(active.ids()[index == 3 ? 4 : index], GL33.GL_TIMESTAMP);
    nextBoundary++;
    if (index == 3) {
      // If refinement never ran in this set, both refinement slots are stamped back to back here
      // so every slot holds a result for poll; the resulting span is near zero.
      if (active.ids().length == 7 && !refinementMeasured) {
        GL33.glQueryCounter(active.ids()[5], GL33.GL_TIMESTAMP);
        GL33.glQueryCounter(active.ids()[6], GL33.GL_TIMESTAMP);
      }
      PENDING.add(active);
      active = null;
    }
  }

  public static void beginSky() {
    if (!ENABLED || active == null) {
      return;
    }
    GL33.glQueryCounter(active.ids()[3], GL33.GL_TIMESTAMP);
    // Queries is a record, so the sky flag is set by replacing it with a copy that keeps the same
    // ids array.
    active =
        new Queries(active.label(), active.ids(), true, active.frameId());
  }

  /**
   * Works only while a seven-slot set is open. A repeated begin or end stamps the same query
   * again, and setting refinementMeasured stops boundary 3 from overwriting these slots.
   */
  public static void refinement(boolean begin) {
    if (active == null || active.ids().length != 7) {
      return;
    }
    refinementMeasured = true;
    GL33.glQueryCounter(active.ids()[begin ? 5 : 6], GL33.GL_TIMESTAMP);
  }

  public static void cancelGpu() {
    if (!ENABLED || active == null) {
      return;
    }
    delete(active);
    active = null;
  }

  public static void report(String scene) {
    if (!ENABLED) {
      return;
    }
    poll();
    FrameTimeSamples off = FRAMES.get(scene + " off");
    FrameTimeSamples on = FRAMES.get(scene + " on");
    if (off == null || on == null) {
      TFCWeatherSystems.LOGGER.warn("TFWS_RENDER_FPS {}: insufficient paired frame samples", scene);
      return;
    }
    FrameTimeSamples.Summary offSummary = off.summary();
    FrameTimeSamples.Summary onSummary = on.summary();
    TFCWeatherSystems.LOGGER.info(
        "TFWS_RENDER_FPS {}: average off={} on={}; frame p50Ms={}/{} p95Ms={}/{}"
            + " p99Ms={}/{}; slowest1PercentFps={}/{}; retainedFrames={}/{} seconds={}/{}"
            + " observedFrames={}/{}",
        scene, off.observedAverageFps(), on.observedAverageFps(), offSummary.p50Ms(),
        onSummary.p50Ms(), offSummary.p95Ms(), onSummary.p95Ms(), offSummary.p99Ms(),
        onSummary.p99Ms(), offSummary.slowestOnePercentFps(), onSummary.slowestOnePercentFps(),
        offSummary.count(), onSummary.count(), off.observedSeconds(), on.observedSeconds(),
        off.observedCount(), on.observedCount());
    // The numbers are logged before this check, so a failed run still leaves them. Each side needs
    // at least 30 retained frames and 8 observed seconds.
    if (offSummary.count() < 30 || onSummary.count() < 30
        || off.observedSeconds() < 8.0 || on.observedSeconds() < 8.0) {
      throw new IllegalStateException(
          "FPS proof did not complete a sufficient stable measurement window: " + scene);
    }
    // GPU stages are reported only for the " on" label.
    GpuSamples stages = GPU.get(scene + " on");
    if (stages != null) {
      FrameTimeSamples.Summary density = stages.density.summary();
      FrameTimeSamples.Summary prefix = stages.prefix.summary();
      FrameTimeSamples.Summary sky = stages.sky.summary();
      FrameTimeSamples.Summary total = stages.total.summary();
      TFCWeatherSystems.LOGGER.info(
          "TFWS_RENDER_GPU_STAGES {}: meanMs density={} prefix={} sky={} total={};"
              + " p95Ms density={} prefix={} sky={} total={}; retainedFrames={}",
          scene, density.meanMs(), prefix.meanMs(), sky.meanMs(), total.meanMs(),
          density.p95Ms(), prefix.p95Ms(), sky.p95Ms(), total.p95Ms(), total.count());
    }
  }

  private static String performanceLabel() {
    return TfcCloudWorldProof.enabled()
        ? TfcCloudWorldProof.performanceLabel()
        : FogRenderProof.performanceLabel();
  }

  /**
   * Runs whether or not ENABLED is set, but requires the atmosphere observer. It polls first so
   * finished GPU sets are included; plain labels map to frame summaries and " gpu" keys to stage
   * summaries.
   */
  public static void exportOwned(Path destination) {
    if (!AtmosphereClientProof.enabled()) {
      throw new IllegalStateException("Owned atmosphere observer required");
    }
    poll();
    LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    FRAMES.forEach((label, samples) -> values.put(label, Map.of("frames", samples.summary(),
        "observedSeconds", samples.observedSeconds(),
        "averageFps", samples.observedAverageFps())));
    GPU.forEach((label, samples) -> values.put(label + " gpu", Map.of("density",
        samples.density.summary(), "prefix", samples.prefix.summary(), "sky", samples.sky.summary(),
        "total", samples.total.summary())));
    try {
      Files.writeString(destination, new GsonBuilder().setPrettyPrinting().create().toJson(values));
    } catch (IOException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Returns 0.0 when the label has no samples, for example before any frame under it was timed.
   */
  public static double averageFps(String scene, boolean on) {
    FrameTimeSamples samples = FRAMES.get(scene + (on ? " on" : " off"));
    return samples == null ? 0.0 : samples.observedAverageFps();
  }

  /**
   * The active and pending query objects are deleted before the lists are dropped, since poll
   * would never reach them afterwards.
   */
  public static void clear() {
    if (!ENABLED) {
      return;
    }
    cancelGpu();
    for (Queries pending : PENDING) {
      delete(pending);
    }
    PENDING.clear();
    FRAMES.clear();
    GPU.clear();
    previousLabel = null;
    previousFrame = 0L;
    TFCWeatherSystems.LOGGER.info(
        "TFWS_RENDER_PROFILER_CLEAR privateQueries=0 frameWindows=0");
  }

  private static void poll() {
    // A set stays pending until every slot it wrote reports a result; slot 3 is skipped when
    // beginSky never ran, because it was never stamped.
    PENDING.removeIf(pending -> {
      for (int i = 0; i < pending.ids().length; i++) {
        if ((i != 3 || pending.separateSky())
            && GL15.glGetQueryObjecti(pending.ids()[i], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
          return false;
        }
      }
      long[] time = new long[pending.ids().length];
      for (int i = 0; i < time.length; i++) {
        if (i != 3 || pending.separateSky()) {
          time[i] = GL33.glGetQueryObjectui64(pending.ids()[i], GL15.GL_QUERY_RESULT);
        }
      }
      // Without a separate sky start, the sky stage begins where the prefix stage ended.
      if (!pending.separateSky()) {
        time[3] = time[2];
      }
      // Samples are kept only when the stamps increase through each stage and the label fits under
      // the cap; otherwise the set is discarded, though it is still deleted below.
      if ((GPU.size() < MAX_LABELS || GPU.containsKey(pending.label())) && time[1] > time[0]
          && time[2] > time[1] && time[4] > time[3]) {
        GpuSamples samples = GPU.computeIfAbsent(pending.label(), ignored -> new GpuSamples());
        samples.density.add(time[1] - time[0]);
        samples.prefix.add(time[2] - time[1]);
        samples.sky.add(time[4] - time[3]);
        // The total leaves out any gap between prefix end and sky start. Example: stamps 0, 2, 5,
        // sky start 7 and sky end 9 give density 2, prefix 3, sky 2 and total 7; without beginSky
        // the sky starts at 5, giving sky 4 and total 9.
        samples.total.add((time[2] - time[0]) + (time[4] - time[3]));
        IndoorTransitionProof.gpu(pending.frameId(), time[1] - time[0], time[2] - time[1],
            time[4] - time[3], time.length == 7 ? time[6] - time[5] : 0L);
      }
      delete(pending);
      return true;
    });
  }

  private static void delete(Queries queries) {
    for (int id : queries.ids()) {
      GL15.glDeleteQueries(id);
    }
  }

  private record Queries(String label, int[] ids, boolean separateSky, long frameId) {}

  /**
   * Per-label stage durations in GL timestamp nanoseconds, with one sample for each completed
   * query set.
   */
  private static final class GpuSamples {
    final FrameTimeSamples density = new FrameTimeSamples(8192);
    final FrameTimeSamples prefix = new FrameTimeSamples(8192);
    final FrameTimeSamples sky = new FrameTimeSamples(8192);
    final FrameTimeSamples total = new FrameTimeSamples(8192);
  }
}
