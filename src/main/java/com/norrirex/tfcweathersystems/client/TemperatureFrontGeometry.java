/*
 * Caches, for one descriptor list and calendar tick, each front's position and rotation so
 * influence can be evaluated for many blocks without recomputing motion. prepare must run before
 * influence; the list is matched by reference, so a different list with equal contents is
 * recomputed. influence returns 0 to 1 inside an elliptical footprint with a smoothstepped feather
 * edge.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.weather.FrontMotion;

import java.util.List;

import net.minecraft.util.Mth;

public final class TemperatureFrontGeometry {
    private List<NetworkWeatherDescriptor> descriptors;
    private long tick;
    private final double[] x = new double[32], z = new double[32];
    private final double[] cosine = new double[32], sine = new double[32];
    private final boolean[] active = new boolean[32];

    public boolean matches(List<NetworkWeatherDescriptor> values, long calendarTick) {
        return descriptors == values && tick == calendarTick;
    }

    public void prepare(List<NetworkWeatherDescriptor> values, long calendarTick) {
        if (matches(values, calendarTick)) return;
        // Capacity is 32 fronts; the check runs before any cached field changes.
        if (values.size() > 32) throw new IllegalArgumentException("Too many front transforms");
        for (int i = 0; i < values.size(); i++) {
            NetworkWeatherDescriptor descriptor = values.get(i);
            active[i] = descriptor.isActive(calendarTick);
            if (!active[i]) continue;
            FrontMotion.State snapshot = descriptor.motionAt(calendarTick);
            x[i] = snapshot.x(); z[i] = snapshot.z();
            cosine[i] = Math.cos(descriptor.rotationRadians()); sine[i] = Math.sin(descriptor.rotationRadians());
        }
        tick = calendarTick; descriptors = values;
    }

    public float influence(int index, double blockX, double blockZ) {
        if (!active[index]) return 0;
        NetworkWeatherDescriptor descriptor = descriptors.get(index);
        double dx = blockX - x[index], dz = blockZ - z[index];
        // Rotates the offset into the front's frame: local runs along the major axis, across along
        // the minor axis.
        double local = dx * cosine[index] + dz * sine[index], across = -dx * sine[index] + dz * cosine[index];
        // Normalized elliptical distance, where 1 is the ellipse boundary.
        double norm = Math.sqrt((local / descriptor.majorRadius()) * (local / descriptor.majorRadius()) +
                (across / descriptor.minorRadius()) * (across / descriptor.minorRadius()));
        if (norm >= 1) return 0;
        double inner = 1 - descriptor.edgeFeather();
        if (norm <= inner) return 1;
        // Smoothstep over the feather band, e.g. feather 0.25 and norm 0.875 give t 0.5 and
        // influence 0.5.
        float t = Mth.clamp((float)((1 - norm) / descriptor.edgeFeather()), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
