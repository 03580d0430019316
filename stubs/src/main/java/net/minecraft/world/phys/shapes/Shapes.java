// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes: the empty shape, the full block and boxes.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(true, 0, 0, 0, 0, 0, 0);
    private static final VoxelShape BLOCK = new VoxelShape(false, 0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // A min above its max gives EMPTY here; the game's Shapes.box throws.
        return minX >= maxX || minY >= maxY || minZ >= maxZ
                ? EMPTY
                : new VoxelShape(false, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
