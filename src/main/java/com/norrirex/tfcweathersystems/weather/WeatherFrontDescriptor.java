/*
 * Describes one moving, elliptical weather front as an immutable record and evaluates it on demand
 * at any column and calendar tick. The compact constructor rejects invalid timing, position and
 * radii and clamps the remaining inputs, so every evaluator can rely on ordered, bounded ranges.
 * Each evaluation recomputes the front's center from the seed, origin, velocity and elapsed ticks
 * through motionAt. It then multiplies geometric influence, core density and a seeded intensity
 * curve. Evaluation changes no state in the record, and flag bits select drought, blizzard,
 * intermittent, fog and wind-only behaviour.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministically evaluable regional weather field.
 *
 * <p>The descriptor holds no mutable weather state. The constructor validates timing, position and radii and
 * clamps the remaining shape, intensity and wind parameters into their valid ranges.</p>
 */
public record WeatherFrontDescriptor(
        long id,
        ResourceLocation type,
        long seed,
        RegionKey sourceRegion,
        long epoch,
        long startCalendarTick,
        long endCalendarTick,
        double originX,
        double originZ,
        double velocityXPerDay,
        double velocityZPerDay,
        float majorRadius,
        float minorRadius,
        float rotationRadians,
        float edgeFeather,
        float intensityMin,
        float intensityMax,
        long rampInCalendarTicks,
        long rampOutCalendarTicks,
        long primaryVariationPeriod,
        long secondaryVariationPeriod,
        float primaryVariationWeight,
        IntermittentPattern intermittent,
        float windMin,
        float windMax,
        int flags,
        boolean forced,
        @Nullable UUID createdBy,
        FrontMotionParameters motion,
        FrontCoreParameters cores
) {
    /**
     * Inclusive upper bound on endCalendarTick minus startCalendarTick; the constructor rejects
     * anything longer.
     */
    public static final long MAX_DURATION_CALENDAR_TICKS = 720000L;
    /**
     * Each flag is a distinct bit, so several can be combined in flags and tested independently by
     * the is* accessors.
     */
    public static final int FLAG_DROUGHT = 1;
    public static final int FLAG_BLIZZARD = 1 << 1;
    public static final int FLAG_INTERMITTENT = 1 << 2;
    public static final int FLAG_FOG = 1 << 3;
    public static final int FLAG_WIND_ONLY = 1 << 4;

    /**
     * Validation comes before clamping: null references, a non-positive or over-long duration,
     * non-finite origin or velocity, and non-finite or non-positive radii throw instead of being
     * repaired.
     */
    public WeatherFrontDescriptor {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(sourceRegion, "sourceRegion");
        Objects.requireNonNull(intermittent, "intermittent");
        Objects.requireNonNull(motion, "motion");
        Objects.requireNonNull(cores, "cores");
        // Overflow is detected rather than wrapped: with start Long.MAX_VALUE and end
        // Long.MIN_VALUE the wrapped difference would be 1 and would pass as a one-tick front.
        long duration = checkedDuration(startCalendarTick, endCalendarTick);
        // Zero is rejected, so end must be strictly after start; because the active interval is
        // half-open, an equal start and end could never be active.
        if (duration <= 0L || duration > MAX_DURATION_CALENDAR_TICKS) {
            throw new IllegalArgumentException("A weather front must last between one tick and 30 TFC days");
        }
        if (!Double.isFinite(originX) || !Double.isFinite(originZ)
                || !Double.isFinite(velocityXPerDay) || !Double.isFinite(velocityZPerDay)) {
            throw new IllegalArgumentException("Front position and velocity must be finite");
        }
        if (!Float.isFinite(majorRadius) || !Float.isFinite(minorRadius)
                || majorRadius <= 0.0F || minorRadius <= 0.0F) {
            throw new IllegalArgumentException("Front radii must be finite and positive");
        }
        // The lower bound passed to the clamp is 0.0001 rather than 0, so the feather never
        // becomes zero.
        edgeFeather = (float) FrontGeometry.clamp(edgeFeather, 0.0001, 1.0);
        // Non-finite values fall to the lower bound rather than the upper, so NaN and +Infinity
        // both become 0; an intensityMax of 1.4 becomes 1.0.
        intensityMin = clampFinite(intensityMin, 0.0F, 1.0F);
        intensityMax = clampFinite(intensityMax, 0.0F, 1.0F);
        // Reversed bounds are swapped instead of rejected, so min 0.9 and max 0.3 become 0.3 and
        // 0.9, and later code always receives min ≤ max.
        if (intensityMin > intensityMax) {
            float swap = intensityMin;
            intensityMin = intensityMax;
            intensityMax = swap;
        }
        // Wind bounds follow the same clamp-then-swap rule as intensity; a windMax that ends up at
        // 0 makes windMagnitudeAt return 0 everywhere.
        windMin = clampFinite(windMin, 0.0F, 1.0F);
        windMax = clampFinite(windMax, 0.0F, 1.0F);
        if (windMin > windMax) {
            float swap = windMin;
            windMin = windMax;
            windMax = swap;
        }
        // Each ramp is limited to [0, duration]: on a 1000-tick front, -5 becomes 0 and 5000
        // becomes 1000. The two ramps are clamped independently, so together they may exceed the
        // duration.
        rampInCalendarTicks = Math.min(duration, Math.max(0L, rampInCalendarTicks));
        rampOutCalendarTicks = Math.min(duration, Math.max(0L, rampOutCalendarTicks));
        // Periods are raised to at least one tick, so a zero or negative period never reaches the
        // intensity and wind curves.
        primaryVariationPeriod = Math.max(1L, primaryVariationPeriod);
        secondaryVariationPeriod = Math.max(1L, secondaryVariationPeriod);
        primaryVariationWeight = clampFinite(primaryVariationWeight, 0.0F, 1.0F);
    }

    /**
     * Convenience construction using linear center motion and uniform core density.
     */
    public WeatherFrontDescriptor(
            long id,
            ResourceLocation type,
            long seed,
            RegionKey sourceRegion,
            long epoch,
            long startCalendarTick,
            long endCalendarTick,
            double originX,
            double originZ,
            double velocityXPerDay,
            double velocityZPerDay,
            float majorRadius,
            float minorRadius,
            float rotationRadians,
            float edgeFeather,
            float intensityMin,
            float intensityMax,
            long rampInCalendarTicks,
            long rampOutCalendarTicks,
            long primaryVariationPeriod,
            long secondaryVariationPeriod,
            float primaryVariationWeight,
            IntermittentPattern intermittent,
            float windMin,
            float windMax,
            int flags,
            boolean forced,
            @Nullable UUID createdBy
    ) {
        // Delegates to the canonical constructor, so the same validation and clamping apply to
        // this form.
        this(id, type, seed, sourceRegion, epoch, startCalendarTick, endCalendarTick,
                originX, originZ, velocityXPerDay, velocityZPerDay,
                majorRadius, minorRadius, rotationRadians, edgeFeather,
                intensityMin, intensityMax, rampInCalendarTicks, rampOutCalendarTicks,
                primaryVariationPeriod, secondaryVariationPeriod, primaryVariationWeight,
                intermittent, windMin, windMax, flags, forced, createdBy,
                FrontMotionParameters.LINEAR, FrontCoreParameters.UNIFORM);
    }

    /** The active interval is half-open: the end tick is no longer active. */
    public boolean isActiveAt(long calendarTick) {
        // Example: with start 100 and end 200, ticks 100 through 199 are active and tick 200 is
        // not.
        return calendarTick >= startCalendarTick && calendarTick < endCalendarTick;
    }

    /**
     * Each coordinate accessor evaluates the full motion state on its own, so a caller that needs
     * both X and Z can call motionAt once instead.
     */
    public double centerX(long calendarTick) {
        return motionAt(calendarTick).x();
    }

    public double centerZ(long calendarTick) {
        return motionAt(calendarTick).z();
    }

    /**
     * Elapsed time is counted from startCalendarTick in double precision. This is not gated by
     * isActiveAt, so a tick before the start passes a negative elapsed value through unchanged.
     */
    public FrontMotion.State motionAt(long calendarTick) {
        return FrontMotion.evaluate(seed, originX, originZ, velocityXPerDay, velocityZPerDay,
                (double) calendarTick - startCalendarTick, motion);
    }

    /** Internal core density; 1 when cores are disabled and for drought or wind-only fronts. */
    public float coreStrengthAt(double blockX, double blockZ, long calendarTick) {
        // Returning 1 makes core density a neutral factor in the products formed by intensityAt,
        // strengthAt and warmBlizzardRainIntensityAt.
        if (!cores.enabled() || isDrought() || isWindOnly()) {
            return 1.0F;
        }
        // Not gated by the active interval itself; intensityAt and strengthAt only reach this
        // after a positive influence.
        FrontMotion.State center = motionAt(calendarTick);
        // The offset from the center is rotated by minus rotationRadians into the front's own
        // axes, matching majorRadius and minorRadius. With rotation pi/2, an offset of dx 0, dz 10
        // becomes local (10, 0).
        double cosine = Math.cos(rotationRadians);
        double sine = Math.sin(rotationRadians);
        double dx = blockX - center.x();
        double dz = blockZ - center.z();
        return FrontCoreField.density(
                seed,
                dx * cosine + dz * sine,
                -dx * sine + dz * cosine,
                majorRadius,
                minorRadius,
                (double) calendarTick - startCalendarTick,
                cores);
    }

    public float influenceAt(BlockPos pos, long calendarTick) {
        // Samples the center of the block column by adding 0.5 to the integer X and Z.
        return influenceAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, calendarTick);
    }

    /**
     * Geometric influence of the front around its current center; zero outside the active interval.
     */
    public float influenceAt(double blockX, double blockZ, long calendarTick) {
        // Outside [start, end) the front contributes nothing, and the intensity, strength and wind
        // evaluators all build on this zero.
        if (!isActiveAt(calendarTick)) {
            return 0.0F;
        }
        FrontMotion.State center = motionAt(calendarTick);
        return FrontGeometry.influence(
                blockX,
                blockZ,
                center.x(),
                center.z(),
                majorRadius,
                minorRadius,
                rotationRadians,
                edgeFeather);
    }

    /**
     * Precipitation intensity: influence times core density times the ramped intensity curve. Zero while an
     * intermittent pattern is in an inactive phase.
     */
    public float intensityAt(BlockPos pos, long calendarTick) {
        return intensityAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, calendarTick);
    }

    public float intensityAt(double blockX, double blockZ, long calendarTick) {
        float influence = influenceAt(blockX, blockZ, calendarTick);
        // Returns before core and curve evaluation when the column lies outside the front, or when
        // a non-continuous intermittent pattern is in an inactive phase for this tick, given the
        // front's start tick.
        if (influence <= 0.0F || (!intermittent.isContinuous() && !intermittent.isActive(startCalendarTick, calendarTick))) {
            return 0.0F;
        }
        // The result is a product of three factors: influence 0.5, core 0.8 and a curve value of
        // 0.6 give 0.24.
        return influence
                * coreStrengthAt(blockX, blockZ, calendarTick)
                * IntensityCurve.sample(
                seed,
                calendarTick,
                startCalendarTick,
                endCalendarTick,
                rampInCalendarTicks,
                rampOutCalendarTicks,
                intensityMin,
                intensityMax,
                primaryVariationPeriod,
                secondaryVariationPeriod,
                primaryVariationWeight);
    }

    /** Like intensityAt, but with a unit intensity range and without intermittency gating. */
    public float strengthAt(BlockPos pos, long calendarTick) {
        float influence = influenceAt(pos, calendarTick);
        if (influence <= 0.0F) {
            return 0.0F;
        }
        // Unlike intensityAt, no intermittency check is made here, and this value is the scaling
        // input that blizzardWindMagnitudeAt passes to the wind curve.
        return influence
                * coreStrengthAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, calendarTick)
                * IntensityCurve.sample(
                seed,
                calendarTick,
                startCalendarTick,
                endCalendarTick,
                rampInCalendarTicks,
                rampOutCalendarTicks,
                1.0F,
                1.0F,
                primaryVariationPeriod,
                secondaryVariationPeriod,
                primaryVariationWeight);
    }

    public float windMagnitudeAt(BlockPos pos, long calendarTick) {
        float influence = influenceAt(pos, calendarTick);
        // A zero windMax returns before the curve is sampled; otherwise influence is passed as the
        // scaling argument.
        if (influence <= 0.0F || windMax <= 0.0F) {
            return 0.0F;
        }
        return IntensityCurve.windMagnitude(
                seed,
                calendarTick,
                primaryVariationPeriod,
                windMin,
                windMax,
                influence);
    }

    /**
     * Blizzard wind, ranging from the given minimum up to full strength and scaled by {@link #strengthAt}.
     */
    public float blizzardWindMagnitudeAt(BlockPos pos, long calendarTick, float currentMinimum) {
        // There is no early return: outside the front strengthAt yields 0, and that zero becomes
        // the scaling argument. The front's own windMin and windMax are not used here.
        return IntensityCurve.windMagnitude(
                seed,
                calendarTick,
                primaryVariationPeriod,
                currentMinimum,
                1.0F,
                strengthAt(pos, calendarTick));
    }

    /**
     * Warm-blizzard rain intensity in the 0.75..1 range of the intensity curve. The seed offset keeps this
     * curve decorrelated from the front's main intensity curve.
     */
    public float warmBlizzardRainIntensityAt(BlockPos pos, long calendarTick) {
        // Unlike the other intensity evaluators, this neither returns early nor consults the
        // intermittent pattern; it relies on the influence factor alone to bring the product down
        // at the front's edge.
        float influence = influenceAt(pos, calendarTick);
        return influence
                * coreStrengthAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, calendarTick)
                * IntensityCurve.sample(
                seed ^ 0x94d049bb133111ebL,
                calendarTick,
                startCalendarTick,
                endCalendarTick,
                rampInCalendarTicks,
                rampOutCalendarTicks,
                0.75F,
                1.0F,
                primaryVariationPeriod,
                secondaryVariationPeriod,
                primaryVariationWeight);
    }

    /** Unit travel direction; falls back to the rotation when the front is nearly stationary. */
    public float trajectoryDirectionX() {
        // Example: a velocity of (3, 4) per day gives magnitude 5 and direction (0.6, 0.8). Below
        // 1e-6 the (cos, sin) of rotationRadians is used, which is also unit length.
        double magnitude = Math.hypot(velocityXPerDay, velocityZPerDay);
        return magnitude < 1.0E-6D ? (float) Math.cos(rotationRadians) : (float) (velocityXPerDay / magnitude);
    }

    /**
     * Mirrors trajectoryDirectionX with the same threshold, so both components always come from
     * the same branch and together form a unit vector.
     */
    public float trajectoryDirectionZ() {
        double magnitude = Math.hypot(velocityXPerDay, velocityZPerDay);
        return magnitude < 1.0E-6D ? (float) Math.sin(rotationRadians) : (float) (velocityZPerDay / magnitude);
    }

    public boolean isDrought() {
        return (flags & FLAG_DROUGHT) != 0;
    }

    public boolean isBlizzard() {
        return (flags & FLAG_BLIZZARD) != 0;
    }

    /**
     * True either from the flag bit or from a non-continuous pattern, so a front can be
     * intermittent without FLAG_INTERMITTENT. The gating in intensityAt looks only at the pattern.
     */
    public boolean isIntermittent() {
        return (flags & FLAG_INTERMITTENT) != 0 || !intermittent.isContinuous();
    }

    public boolean isFog() {
        return (flags & FLAG_FOG) != 0;
    }

    public boolean isWindOnly() {
        return (flags & FLAG_WIND_ONLY) != 0;
    }

    private static float clampFinite(float value, float min, float max) {
        // Any non-finite input maps to min, including +Infinity, so clampFinite(+Infinity, 0, 1)
        // is 0 rather than 1.
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    private static long checkedDuration(long startCalendarTick, long endCalendarTick) {
        try {
            // Math.subtractExact throws ArithmeticException on overflow; it is rethrown as
            // IllegalArgumentException, so an overflowing range is reported like the other invalid
            // arguments.
            return Math.subtractExact(endCalendarTick, startCalendarTick);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("A weather front duration must not overflow", exception);
        }
    }

    @Nullable
    public UUID createdBy() {
        return createdBy;
    }
}
