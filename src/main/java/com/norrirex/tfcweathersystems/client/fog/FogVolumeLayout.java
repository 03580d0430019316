/*
 * Describes a fog volume stored as a 2D atlas of depth layers, eight per row, and maps between
 * layer index and view distance on a logarithmic scale. Static helpers size the cloud ray reach
 * and decide dense level-of-detail switches with hysteresis.
 */
package com.norrirex.tfcweathersystems.client.fog;

public record FogVolumeLayout(int width, int height, int layers, float maximumDistance) {
    public static final float DEPTH_SCALE = 0.250F;
    // Layers per atlas row.
    public static final int COLUMNS = 8;

    public FogVolumeLayout {
        if (
                width < 16 || width > 1024
                        || height < 8 || height > 576
                        || layers < COLUMNS || layers > 96
                        || !Float.isFinite(maximumDistance)
                        || maximumDistance < 1.0F
                        || maximumDistance > 4_194_304.0F
        ) {
            throw new IllegalArgumentException("Invalid fog volume layout");
        }
    }

    /**
     * Rounds up: 20 layers give (20 + 7) / 8 = 3 rows, so the atlas is 8 × width by 3 × height
     * texels.
     */
    public int rows() { return (layers + COLUMNS - 1) / COLUMNS; }
    public int atlasWidth() { return width * COLUMNS; }
    public int atlasHeight() { return height * rows(); }
    /**
     * Four bytes per texel, multiplied as a long.
     */
    public long textureBytes() { return (long) atlasWidth() * atlasHeight() * Integer.BYTES; }

    public static float cloudRayReach(int horizon, double cameraY, int minimumY, int maximumY) {
        if (
                horizon < 128 || horizon > 1_024
                        || !Double.isFinite(cameraY)
                        || maximumY <= minimumY
                        || Math.abs((double) minimumY) > 1_048_576.0
                        || Math.abs((double) maximumY) > 1_048_576.0
                        || Math.abs(cameraY) > 1_048_576.0
        ) {
            throw new IllegalArgumentException("Invalid cloud view domain");
        }
        // Uses the farther of the vertical distances to the floor and the ceiling. For horizon 256
        // and camera Y 100 in 0..320, vertical is 220, hypot is about 337.5, and the 512 floor
        // wins.
        double vertical = Math.max(Math.abs(cameraY - (double) minimumY), Math.abs((double) maximumY - cameraY));
        return (float) Math.max(512.0, Math.hypot((double) horizon, vertical));
    }

    /** Caps the width while keeping the height:width ratio. */
    public FogVolumeLayout withWidthCap(int cap) {
        if (cap < 16 || cap > 256) {
            throw new IllegalArgumentException("Invalid fog width cap");
        }
        if (width <= cap) {
            return this;
        }
        // The height keeps the ratio and is at least 8: 512×288 capped at 256 gives 256×144.
        return new FogVolumeLayout(
                cap,
                Math.max(8, Math.round((float) (height * cap) / width)),
                layers,
                maximumDistance
        );
    }

    /** Dense LOD applies at full exposure within a small normalized radius, with a wider threshold once active. */
    public static boolean useDenseCloudLod(boolean previous, double normalizedRadius, float exposure) {
        return Double.isFinite(normalizedRadius)
                && normalizedRadius >= 0.0
                && exposure >= 0.999F
                && exposure <= 1.0F
                && normalizedRadius <= (previous ? 0.280 : 0.200);
    }

    /** Dense density LOD applies at full exposure to nearly opaque density, with a lower threshold once active. */
    public static boolean useDenseCloudDensityLod(boolean previous, float density, float exposure) {
        return Float.isFinite(density)
                && density <= 1.0F
                && density >= (previous ? 0.65F : 0.72F)
                && exposure >= 0.999F
                && exposure <= 1.0F;
    }

    public float distanceAtLayer(float layer) {
        double fraction = Math.clamp(layer / (layers - 1.0), 0.0, 1.0);
        // Computes 0.25·(exp(f·ln(1 + D/0.25)) − 1), giving 0 at layer 0 and maximumDistance at
        // the last layer, with layers packed closest near the camera.
        return (float) (DEPTH_SCALE * Math.expm1(Math.log1p(maximumDistance / DEPTH_SCALE) * fraction));
    }

    public float layerAtDistance(float distance) {
        if (!Float.isFinite(distance)) {
            // Positive infinity maps to the last layer; NaN and negative infinity map to layer 0,
            // because NaN > 0 is false.
            return distance > 0.0F ? layers - 1.0F : 0.0F;
        }
        // Exact inverse of distanceAtLayer, after clamping distance to 0..maximumDistance.
        return (float) (
                Math.log1p(Math.clamp(distance, 0.0F, maximumDistance) / DEPTH_SCALE)
                        / Math.log1p(maximumDistance / DEPTH_SCALE)
                        * (layers - 1.0)
        );
    }
}
