/*
 * Builds deterministic cloud shapes from integer hashes, keeping no state between calls. Each cell
 * of a grid that wraps every 2^29 cells gets four pseudo-random channels (cover, warpX, warpZ,
 * height) in [0, 1), drawn from its coordinates, a seed and the channel index. origin and sample
 * map scaled positions onto cells and interpolate those channels smoothly. verticalPhase and
 * verticalProfile turn them into a height lobe that can oscillate over time. body adds up soft
 * elliptical blobs from the 3x3 nearby cells, each faded in by the local cover, into a density
 * capped at 1.
 */
package com.norrirex.tfcweathersystems.client.cloud;

/** Soft 3D macro contour for a cloud family, derived from one seed. */
public final class CloudMorphology {
    public static final double MACRO_SCALE = 0.75;
    private static final int CELL_MASK = (1 << 29) - 1;

    private CloudMorphology() {}

    public record Macro(double cover, double warpX, double warpZ, double height) {}
    public record Origin(int cellX, int cellZ, int seed,
                         double x, double z, double scaleX, double scaleZ) {}

    /**
     * Folds the 64-bit mixed value into 32 bits by XOR-ing its high half into its low half, so
     * both halves affect the seed.
     */
    public static int seed(CloudFamily family, long cloudSeed) {
        long hash = CloudFieldEvaluator.mix(cloudSeed ^ family.salt());
        return (int) (hash ^ (hash >>> 32));
    }

    /** Splits an enormous finite world coordinate into a cell and local phase. */
    public static Origin origin(
        double x, double z, double scaleX, double scaleZ, int seed
    ) {
        // Scaling happens before the finiteness check, so an overflow to infinity is rejected here
        // and never reaches cell.
        double macroX = x * scaleX;
        double macroZ = z * scaleZ;
        if (!Double.isFinite(macroX) || !Double.isFinite(macroZ)) {
            throw new IllegalArgumentException("Invalid cloud macro origin");
        }
        return new Origin(
            cell(macroX), cell(macroZ), seed,
            macroX - Math.floor(macroX), macroZ - Math.floor(macroZ),
            scaleX, scaleZ
        );
    }

    /**
     * Each channel is a bilinear blend of the four surrounding corner hashes, weighted by
     * smoothstep of the fractional position, so values and slopes match across cell borders.
     */
    public static Macro sample(double x, double z, int seed) {
        double fx = x - Math.floor(x);
        double fz = z - Math.floor(z);
        int x0 = cell(x);
        int z0 = cell(z);
        double u = smooth(fx);
        double v = smooth(fz);
        return new Macro(
            channel(x0, z0, seed, u, v, 0),
            channel(x0, z0, seed, u, v, 1),
            channel(x0, z0, seed, u, v, 2),
            channel(x0, z0, seed, u, v, 3)
        );
    }

    private static double channel(
        int x0, int z0, int seed, double u, double v, int channel
    ) {
        double c00 = random(x0, z0, seed, channel);
        double c10 = random(x0 + 1, z0, seed, channel);
        double c01 = random(x0, z0 + 1, seed, channel);
        double c11 = random(x0 + 1, z0 + 1, seed, channel);
        return (c00 + (c10 - c00) * u) * (1.0 - v)
            + (c01 + (c11 - c01) * u) * v;
    }

    /** Deterministic macro values at a cell corner. */
    public static Macro corner(int x, int z, int seed) {
        return new Macro(
            random(x, z, seed, 0), random(x, z, seed, 1),
            random(x, z, seed, 2), random(x, z, seed, 3)
        );
    }

    private static double random(int x, int z, int seed, int channel) {
        // Masking the coordinates first makes cell x and cell x + 2^29 hash the same. The top 24
        // bits of the mixed hash, divided by 2^24, give a value in [0, 1).
        int h = ((x & CELL_MASK) * 0x9E3779B9)
            ^ ((z & CELL_MASK) * 0x85EBCA6B)
            ^ seed ^ (channel * 0x27D4EB2D);
        h = (h ^ (h >>> 16)) * 0x7FEB352D;
        h = (h ^ (h >>> 15)) * 0x846CA68B;
        return ((h ^ (h >>> 16)) >>> 8) * (1.0 / (1 << 24));
    }

    private static int cell(double value) {
        // Wraps the floor into [0, 2^29). For example, floor(-1.5) = -2 leaves a remainder of -2,
        // and -2 & CELL_MASK gives 2^29 - 2.
        return (int) (Math.floor(value)
            % ((double) CELL_MASK + 1.0)) & CELL_MASK;
    }

    /** Seed-phased vertical motion phase over the configured period in days. */
    public static double verticalPhase(
        CloudFamily family, CloudFamilySettings settings, long seed, long worldTime
    ) {
        // A period in days becomes ticks at 24,000 per day. For a 2-day period, worldTime 12,000
        // adds 0.25 of a cycle to the seed's starting fraction, and the result is in radians.
        double period = settings.verticalPeriodDays() * 24_000.0;
        long prepared = CloudFieldEvaluator.mix(seed ^ family.salt());
        double initial = CloudFieldEvaluator.fraction(prepared);
        return ((worldTime % period) / period + initial) * Math.PI * 2.0;
    }

    /** Peak-one vertical profile: thick cumulus and thin cirrus share one law. */
    public static double verticalProfile(
        CloudFamily family, CloudFamilySettings settings, double h,
        Macro macro, double phase
    ) {
        // warpZ shifts each cell's phase, so neighbouring blobs do not all rise and fall together.
        double motion = settings.verticalMotion()
            ? settings.verticalAmplitudeFraction() * Math.sin(phase + macro.warpZ() * Math.PI * 2.0)
            : 0.0;
        double center = 0.5
            + (macro.height() - 0.5) * settings.altitudeVariationFraction()
            + motion;
        // The lobe is narrowed so it stays inside [0, 1]. For a cumulus with height 0.5 and no
        // motion, center is 0.5 and half is min(0.36, 0.48) = 0.36, so h = 0.68 gives r = 0.5 and
        // a value of 0.75.
        double half = Math.min(halfThickness(family), 0.96 * Math.min(center, 1.0 - center));
        double r = (h - center) / half;
        double value = Math.max(0.0, 1.0 - r * r);
        // Squaring keeps cirrus at a peak of 1 but makes its lobe thinner and sharper.
        return family == CloudFamily.CIRRUS ? value * value : value;
    }

    /**
     * Smoothly merged soft metaballs. The thresholds depend on local macro
     * cover so cells are absent continuously.
     */
    public static double body(
        double x, double z, double h, CloudFamily family, CloudFamilySettings settings,
        int seed, double phase, double cover, double seedBank
    ) {
        int cx = cell(x);
        int cz = cell(z);
        double fx = x - Math.floor(x);
        double fz = z - Math.floor(z);
        double field = 0.0;
        // Blob centres lie within [0.05, 0.95) of their own cell and radii are capped at 0.95, so
        // a blob reaches less than two cells across. Because of that, the 3x3 neighbourhood
        // contains every blob that can touch this point.
        for (int oz = -1; oz <= 1; ++oz) {
            for (int ox = -1; ox <= 1; ++ox) {
                int px = cx + ox;
                int pz = cz + oz;
                Macro macro = new Macro(
                    random(px, pz, seed, 0), random(px, pz, seed, 1),
                    random(px, pz, seed, 2), random(px, pz, seed, 3)
                );
                // Each cell has a cover threshold of 0.10 + 0.80 * macro.cover and fades in over a
                // 0.24-wide band centred on it. With macro.cover 0.5, local cover 0.5 gives
                // smooth(0.5) = 0.5 and 0.62 gives 1. The min(1, cover * 10) factor takes
                // everything to zero as cover approaches 0.
                double adjacentGate = Math.min(1.0, cover * 10.0)
                    * smooth(Math.clamp((cover - (0.10 + 0.80 * macro.cover()) + 0.12) / 0.24, 0.0, 1.0));
                if (adjacentGate <= 0.0) continue;
                double baseRadius = family == CloudFamily.NIMBOSTRATUS ? 0.55
                    : family == CloudFamily.CIRRUS ? 0.40
                    : family == CloudFamily.CUMULONIMBUS ? 0.38
                    : 0.26;
                double rx = Math.min(0.95, (baseRadius + 0.22 * macro.warpZ()) * seedBank);
                double rz = Math.min(0.95, (baseRadius + 0.22 * macro.cover()) * seedBank);
                // The blob centre sits at offset ox + 0.05 + 0.90 * warpX from the current cell,
                // and the distance is divided by each axis radius, so q < 1 means inside the
                // ellipse.
                double dx = (fx - ox - 0.05 - 0.90 * macro.warpX()) / rx;
                double dz = (fz - oz - 0.05 - 0.90 * macro.warpZ()) / rz;
                double q = dx * dx + dz * dz;
                if (q >= 1.0) continue;
                double z0 = verticalProfile(family, settings, h, macro, phase);
                double individual = z0 - q;
                // Every family except cirrus and nimbostratus gets three overlapping ellipsoids in
                // place of the single paraboloid. The divisors are squared radii, for example
                // 0.5184 = 0.72^2. ez measures how far the height is below the profile peak.
                if (family != CloudFamily.CIRRUS && family != CloudFamily.NIMBOSTRATUS) {
                    double ez = 1.0 - z0;
                    double side = 0.15 + 0.10 * macro.cover();
                    double rear = 0.05 + 0.10 * macro.warpZ();
                    // When warpX is above 0.5 the billow axes are swapped, which turns the pair of
                    // lobes by a quarter turn for that cell.
                    double bx = macro.warpX() > 0.5 ? dz : dx;
                    double bz = macro.warpX() > 0.5 ? dx : dz;
                    double base = 1.0 - q / 0.5184 - ez / 0.9025;
                    double billow0 = 1.0
                        - ((bx + side) * (bx + side) / 0.3844
                            + (bz - rear) * (bz - rear) / 0.49)
                        - ez / 0.4225;
                    double billow1 = 1.0
                        - ((bx - side) * (bx - side) / 0.4624
                            + (bz + rear) * (bz + rear) / 0.4096)
                        - ez / 0.7225;
                    individual = smoothMax(smoothMax(base, billow0, 0.12), billow1, 0.12);
                }
                // Negative lobe values are clipped before gating, so overlapping blobs only add
                // density and never carve it away.
                field += Math.max(0.0, individual) * adjacentGate;
            }
        }
        return Math.min(1.0, field);
    }

    private static double smoothMax(double a, double b, double k) {
        // When a and b differ by at least k, this returns the larger exactly. When they are equal
        // it returns a + k / 4, which is where the blend rounds the seam.
        double h = Math.clamp(0.5 + 0.5 * (a - b) / k, 0.0, 1.0);
        return b + (a - b) * h + k * h * (1.0 - h);
    }

    private static double halfThickness(CloudFamily family) {
        // This switch expression has no default, so it must name every CloudFamily constant.
        return switch (family) {
            case CUMULUS -> 0.36;
            case ALTOCUMULUS -> 0.32;
            case CIRRUS -> 0.22;
            case NIMBOSTRATUS, CUMULONIMBUS -> 0.46;
        };
    }

    /**
     * Smoothstep: maps 0 to 0 and 1 to 1 with zero slope at both ends.
     */
    private static double smooth(double t) { return t * t * (3.0 - 2.0 * t); }
}
