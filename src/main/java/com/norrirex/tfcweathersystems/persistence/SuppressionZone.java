/*
 * A circle on the X/Z plane, active over a half-open tick window, that reports whether a block
 * position lies inside it; construction rejects a non-positive ID, non-finite centres, a radius
 * outside (0, 32768] and an empty window.
 */
package com.norrirex.tfcweathersystems.persistence;

import net.minecraft.core.BlockPos;

public record SuppressionZone(
        long id,
        double centerX,
        double centerZ,
        float radius,
        long startCalendarTick,
        long endCalendarTick
) {
    public SuppressionZone {
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || id <= 0L
                || !Float.isFinite(radius) || radius <= 0.0F || radius > 32_768.0F
                || endCalendarTick <= startCalendarTick) {
            throw new IllegalArgumentException("Invalid suppression zone");
        }
    }

    public boolean contains(BlockPos pos, long calendarTick) {
        if (calendarTick < startCalendarTick || calendarTick >= endCalendarTick) {
            return false;
        }
        // Measures from the block's centre, so block X 10 against centre X 10.5 gives dx 0.
        double dx = pos.getX() + 0.5D - centerX;
        double dz = pos.getZ() + 0.5D - centerZ;
        // Points exactly on the circle count as inside.
        return dx * dx + dz * dz <= radius * radius;
    }
}
