// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: a block-local shape, here one box
// (coordinates 0..1) or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    private final boolean empty;
    private final double[] min;
    private final double[] max;

    VoxelShape(boolean empty, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.empty = empty;
        this.min = new double[] {minX, minY, minZ};
        this.max = new double[] {maxX, maxY, maxZ};
    }

    public boolean isEmpty() {
        return empty;
    }

    public double min(Direction.Axis axis) {
        return empty ? Double.POSITIVE_INFINITY : min[axis.ordinal()];
    }

    public double max(Direction.Axis axis) {
        return empty ? Double.NEGATIVE_INFINITY : max[axis.ordinal()];
    }
}
