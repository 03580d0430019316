/*
 * Times labelled render passes on the GPU with GL_TIME_ELAPSED queries, and only while the fog
 * render proof is enabled. begin and end bracket one pass at a time. Finished queries wait in
 * PENDING until poll reads their results into per-label ring buffers, and report logs the 95th
 * percentile of a scene's off and on labels side by side.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.debug.FogRenderProof;
import com.norrirex.tfcweathersystems.client.debug.RenderPerformanceProof;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** Measures GPU time of labelled render passes with timer queries. */
public final class FogGpuProfiler {
    private static final ArrayList<Pending> PENDING = new ArrayList<>();
    private static final Map<String, Samples> SAMPLES = new LinkedHashMap<>();
    private static int active;
    private static String label;

    private FogGpuProfiler() {
    }

    public static void begin(String nextLabel) {
        if (!FogRenderProof.enabled() || active != 0 || nextLabel == null) {
            return;
        }
        poll();
        // At most eight queries wait for results, and none starts while a time-elapsed query is
        // already active, since GL allows only one active query per target.
        if (PENDING.size() >= 8 || GL15.glGetQueryi(GL33.GL_TIME_ELAPSED, GL15.GL_CURRENT_QUERY) != 0) {
            return;
        }
        active = GL15.glGenQueries();
        label = nextLabel;
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, active);
    }

    public static void end() {
        if (active == 0) {
            return;
        }
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        PENDING.add(new Pending(active, label));
        active = 0;
    }

    public static void report(String scene) {
        if (!FogRenderProof.enabled()) {
            return;
        }
        poll();
        Samples off = SAMPLES.get(scene + " off");
        Samples on = SAMPLES.get(scene + " on");
        // Samples are needed under both "<scene> off" and "<scene> on"; otherwise nothing is
        // logged.
        if (off == null || on == null) {
            return;
        }
        TFCWeatherSystems.LOGGER.info(
            "TFWS_FOG_GPU {}: world p95 off={}ms on={}ms difference={}ms; samples={}/{}",
            scene, off.p95(), on.p95(), on.p95() - off.p95(), off.count, on.count
        );
    }

    public static void clear() {
        // Ending first queues any active query, so the loop below deletes it too.
        end();
        for (Pending pending : PENDING) {
            GL15.glDeleteQueries(pending.id());
        }
        PENDING.clear();
        SAMPLES.clear();
        RenderPerformanceProof.clear();
    }

    private static void poll() {
        PENDING.removeIf(pending -> {
            if (GL15.glGetQueryObjecti(pending.id(), GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                return false;
            }
            // Results are converted from nanoseconds to milliseconds; a result whose label is new
            // after 128 labels exist is dropped, but its query is still deleted.
            if (SAMPLES.size() < 128 || SAMPLES.containsKey(pending.label())) {
                Samples samples = SAMPLES.computeIfAbsent(pending.label(), ignored -> new Samples());
                // count keeps growing while values wraps every 512 samples, overwriting the
                // oldest.
                samples.values[samples.count++ % samples.values.length] =
                    GL33.glGetQueryObjectui64(pending.id(), GL15.GL_QUERY_RESULT) / 1_000_000.0;
            }
            GL15.glDeleteQueries(pending.id());
            return true;
        });
    }

    private record Pending(int id, String label) {
    }

    private static final class Samples {
        final double[] values = new double[512];
        int count;

        double p95() {
            double[] sorted = Arrays.copyOf(values, Math.min(count, values.length));
            Arrays.sort(sorted);
            // The index is floor((n-1)*0.95), so 512 samples pick sorted[485] and 20 samples pick
            // sorted[18].
            return sorted.length == 0 ? 0.0 : sorted[(int) Math.floor((sorted.length - 1) * 0.95)];
        }
    }
}
