/*
 * Holds one weather front as an immutable record that can be sent to clients, and answers
 * questions about where and how strongly it acts at a given calendar tick. The server builds it
 * with from, which turns the domain descriptor's kind into wire flags. STREAM_CODEC writes it with
 * encode and reads it back with decode, and encodedSize predicts the byte count of that same
 * layout. Every construction path runs the compact constructor's validation, so a decoded packet
 * and a server-built instance must pass the same range, flag and burst checks. The sampling
 * methods build on influenceAt, motionAt and coreStrengthAt, and none of them changes any state.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FrontCoreField;
import com.norrirex.tfcweathersystems.weather.FrontCoreParameters;
import com.norrirex.tfcweathersystems.weather.FrontMotion;
import com.norrirex.tfcweathersystems.weather.FrontMotionParameters;
import com.norrirex.tfcweathersystems.weather.IntensityCurve;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Validated immutable analytic front data sent to clients.
 *
 * <p>Burst boundaries are alternating start and end offsets, relative to the
 * start tick, of the bursts of an intermittent descriptor.</p>
 */
public record NetworkWeatherDescriptor(
        long id,
        ResourceLocation type,
        long seed,
        int sourceRegionX,
        int sourceRegionZ,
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
        List<Long> burstBoundaries,
        float windMin,
        float windMax,
        int flags,
        boolean forced,
        FrontMotionParameters motion,
        FrontCoreParameters cores) {

    /**
     * Binds the instance method encode as the writer and the static decode as the reader. The two
     * must list fields in the same order and with the same widths, or every field after the first
     * mismatch is read wrong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkWeatherDescriptor> STREAM_CODEC = StreamCodec.ofMember(
            NetworkWeatherDescriptor::encode,
            NetworkWeatherDescriptor::decode);

    /**
     * Every constructor and decode pass through here, so an invalid descriptor cannot exist, and
     * failures are reported as DecoderException even for server-side construction.
     */
    public NetworkWeatherDescriptor {
        Objects.requireNonNull(motion, "motion");
        Objects.requireNonNull(cores, "cores");
        // Takes an immutable copy so that later changes to the caller's list cannot get past
        // validation; List.copyOf also rejects null elements.
        burstBoundaries = List.copyOf(burstBoundaries);
        // The wire carries velocities as floats, so they are rounded to float precision here and a
        // decoded copy compares equal to the sent one. For example, 0.1 is stored as
        // 0.10000000149011612 on both sides.
        velocityXPerDay = (float) velocityXPerDay;
        velocityZPerDay = (float) velocityZPerDay;
        WeatherWireFlags.validate(flags, "descriptor.flags");
        validate(id, type, startCalendarTick, endCalendarTick,
                originX, originZ, velocityXPerDay, velocityZPerDay, majorRadius, minorRadius,
                rotationRadians, edgeFeather, intensityMin, intensityMax,
                rampInCalendarTicks, rampOutCalendarTicks, primaryVariationPeriod,
                secondaryVariationPeriod, primaryVariationWeight, burstBoundaries,
                windMin, windMax, flags);
    }

    /**
     * Convenience form for fronts without custom motion or cores: it fills in linear motion and
     * uniform core parameters and then delegates, so the same validation applies.
     */
    public NetworkWeatherDescriptor(
            long id,
            ResourceLocation type,
            long seed,
            int sourceRegionX,
            int sourceRegionZ,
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
            List<Long> burstBoundaries,
            float windMin,
            float windMax,
            int flags,
            boolean forced) {
        this(id, type, seed, sourceRegionX, sourceRegionZ, epoch, startCalendarTick,
                endCalendarTick, originX, originZ, velocityXPerDay, velocityZPerDay, majorRadius, minorRadius,
                rotationRadians, edgeFeather, intensityMin, intensityMax, rampInCalendarTicks,
                rampOutCalendarTicks, primaryVariationPeriod, secondaryVariationPeriod,
                primaryVariationWeight, burstBoundaries, windMin, windMax, flags, forced,
                FrontMotionParameters.LINEAR, FrontCoreParameters.UNIFORM);
    }

    /**
     * Shared geometry bounds. Each one throws DecoderException through NetworkProtocol.range, or
     * directly for the combined checks.
     */
    public static void validateWireGeometry(
            double originX,
            double originZ,
            double velocityXPerDay,
            double velocityZPerDay,
            float majorRadius,
            float minorRadius,
            float rotationRadians,
            float edgeFeather) {
        NetworkProtocol.range(originX, -60_000_000.0D, 60_000_000.0D, "originX");
        NetworkProtocol.range(originZ, -60_000_000.0D, 60_000_000.0D, "originZ");
        NetworkProtocol.range(velocityXPerDay, -512.0D, 512.0D, "velocityXPerDay");
        NetworkProtocol.range(velocityZPerDay, -512.0D, 512.0D, "velocityZPerDay");
        // The per-axis limits still allow diagonal speeds above 512, so the combined speed is
        // checked too, with a small tolerance for float rounding. For example, (400, 400) passes
        // each axis but has a speed of about 565.7 and is rejected.
        if (Math.hypot(velocityXPerDay, velocityZPerDay) > 512.001D) {
            throw new DecoderException("Weather descriptor total speed exceeds 512 blocks per day");
        }
        NetworkProtocol.range(majorRadius, 1.0F, 8192.0F, "majorRadius");
        NetworkProtocol.range(minorRadius, 1.0F, 8192.0F, "minorRadius");
        // The limit is 2π rounded to float, so one full turn either way is allowed.
        NetworkProtocol.range(rotationRadians, -6.2831855F, 6.2831855F, "rotationRadians");
        NetworkProtocol.range(edgeFeather, 0.01F, 0.99F, "edgeFeather");
        // Ensures the major axis is never the shorter one, since influenceAt and the core field
        // both take major before minor.
        if (minorRadius > majorRadius) {
            throw new DecoderException("Weather descriptor minor radius exceeds its major radius");
        }
    }

    /**
     * Copies the primitive boundary array into a list and picks exactly one kind flag in priority
     * order, adding 4 for intermittent fronts. An intermittent front that falls into the last
     * branch gets 0x20 | 4 = 0x24, the value validFlagsForType requires for intermittent types.
     */
    public static NetworkWeatherDescriptor from(WeatherFrontDescriptor descriptor) {
        List<Long> boundaries = new ArrayList<>();
        for (long boundary : descriptor.intermittent().burstBoundaries()) {
            boundaries.add(boundary);
        }
        int wireFlags = 0;
        if (descriptor.isDrought()) {
            wireFlags |= 1;
        } else if (descriptor.isBlizzard()) {
            wireFlags |= 0x42;
        } else if (descriptor.isFog()) {
            wireFlags |= 8;
        } else if (descriptor.isWindOnly()) {
            wireFlags |= 0x100;
        } else {
            wireFlags |= 0x20;
        }
        if (descriptor.isIntermittent()) {
            wireFlags |= 4;
        }
        return new NetworkWeatherDescriptor(
                descriptor.id(), descriptor.type(), descriptor.seed(),
                descriptor.sourceRegion().x(), descriptor.sourceRegion().z(),
                descriptor.epoch(), descriptor.startCalendarTick(), descriptor.endCalendarTick(),
                descriptor.originX(), descriptor.originZ(),
                descriptor.velocityXPerDay(), descriptor.velocityZPerDay(),
                descriptor.majorRadius(), descriptor.minorRadius(), descriptor.rotationRadians(),
                descriptor.edgeFeather(), descriptor.intensityMin(), descriptor.intensityMax(),
                descriptor.rampInCalendarTicks(), descriptor.rampOutCalendarTicks(),
                descriptor.primaryVariationPeriod(), descriptor.secondaryVariationPeriod(),
                descriptor.primaryVariationWeight(), boundaries,
                descriptor.windMin(), descriptor.windMax(), wireFlags, descriptor.forced(),
                descriptor.motion(), descriptor.cores());
    }

    /**
     * Boundaries are written as differences from the previous boundary, so the small offsets fit
     * in short varlongs. For example, [0, 1000, 3000, 5000] is written as 0, 1000, 2000, 2000.
     * Motion and core parameters go last, in the same order that decode reads them.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(id);
        buffer.writeResourceLocation(type);
        buffer.writeLong(seed);
        buffer.writeVarInt(sourceRegionX);
        buffer.writeVarInt(sourceRegionZ);
        buffer.writeVarLong(epoch);
        buffer.writeVarLong(startCalendarTick);
        buffer.writeVarLong(endCalendarTick);
        buffer.writeDouble(originX);
        buffer.writeDouble(originZ);
        buffer.writeFloat((float) velocityXPerDay);
        buffer.writeFloat((float) velocityZPerDay);
        buffer.writeFloat(majorRadius);
        buffer.writeFloat(minorRadius);
        buffer.writeFloat(rotationRadians);
        buffer.writeFloat(edgeFeather);
        buffer.writeFloat(intensityMin);
        buffer.writeFloat(intensityMax);
        buffer.writeVarLong(rampInCalendarTicks);
        buffer.writeVarLong(rampOutCalendarTicks);
        buffer.writeVarLong(primaryVariationPeriod);
        buffer.writeVarLong(secondaryVariationPeriod);
        buffer.writeFloat(primaryVariationWeight);
        buffer.writeVarInt(burstBoundaries.size());
        long previous = 0L;
        for (long boundary : burstBoundaries) {
            buffer.writeVarLong(boundary - previous);
            previous = boundary;
        }
        buffer.writeFloat(windMin);
        buffer.writeFloat(windMax);
        buffer.writeVarInt(flags);
        buffer.writeBoolean(forced);
        buffer.writeBoolean(motion.enabled());
        buffer.writeDouble(motion.minimumSpeed());
        buffer.writeDouble(motion.maximumSpeed());
        buffer.writeFloat(motion.deviationDegrees());
        buffer.writeVarLong(motion.periodCalendarTicks());
        buffer.writeBoolean(cores.enabled());
        buffer.writeVarInt(cores.count());
        buffer.writeFloat(cores.background());
        buffer.writeFloat(cores.relativeSpeedPerDay());
    }

    /**
     * Reads fields in exactly the order encode writes them. Local checks guard only what would
     * break before the constructor can validate: the list size and the running boundary sum.
     */
    private static NetworkWeatherDescriptor decode(RegistryFriendlyByteBuf buffer) {
        long id = buffer.readVarLong();
        ResourceLocation type = buffer.readResourceLocation();
        long seed = buffer.readLong();
        int sourceRegionX = buffer.readVarInt();
        int sourceRegionZ = buffer.readVarInt();
        long epoch = buffer.readVarLong();
        long startTick = buffer.readVarLong();
        long endTick = buffer.readVarLong();
        double originX = buffer.readDouble();
        double originZ = buffer.readDouble();
        // Velocities travel as floats and are widened back to double here; the constructor's float
        // rounding then leaves them unchanged.
        double velocityX = buffer.readFloat();
        double velocityZ = buffer.readFloat();
        float majorRadius = buffer.readFloat();
        float minorRadius = buffer.readFloat();
        float rotationRadians = buffer.readFloat();
        float edgeFeather = buffer.readFloat();
        float intensityMin = buffer.readFloat();
        float intensityMax = buffer.readFloat();
        long rampIn = buffer.readVarLong();
        long rampOut = buffer.readVarLong();
        long primaryPeriod = buffer.readVarLong();
        long secondaryPeriod = buffer.readVarLong();
        float primaryWeight = buffer.readFloat();

        int boundaryCount = buffer.readVarInt();
        // Rejects the count before allocating, so a bogus varint cannot request a huge list. 128
        // matches the limit in validate.
        if (boundaryCount < 0 || boundaryCount > 128) {
            throw new DecoderException("Invalid intermittent boundary count: " + boundaryCount);
        }
        List<Long> boundaries = new ArrayList<>(boundaryCount);
        long previous = 0L;
        for (int index = 0; index < boundaryCount; index++) {
            long delta = buffer.readVarLong();
            // Negative deltas and sums past Long.MAX_VALUE are rejected here, because the rebuilt
            // absolute offsets must never wrap.
            if (delta < 0L || previous > Long.MAX_VALUE - delta) {
                throw new DecoderException("Overflowing intermittent boundary");
            }
            previous += delta;
            boundaries.add(previous);
        }
        float windMin = buffer.readFloat();
        float windMax = buffer.readFloat();
        int flags = buffer.readVarInt();
        boolean forced = buffer.readBoolean();
        FrontMotionParameters motion;
        FrontCoreParameters cores;
        // Only IllegalArgumentException from the parameter constructors is converted to
        // DecoderException, so malformed motion or core values fail like any other bad packet.
        // Errors from the buffer reads themselves propagate unchanged.
        try {
            motion = new FrontMotionParameters(
                    buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readVarLong());
            cores = new FrontCoreParameters(
                    buffer.readBoolean(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid front motion/core parameters", exception);
        }
        return new NetworkWeatherDescriptor(
                id, type, seed, sourceRegionX, sourceRegionZ, epoch, startTick, endTick,
                originX, originZ, velocityX, velocityZ, majorRadius, minorRadius, rotationRadians,
                edgeFeather, intensityMin, intensityMax, rampIn, rampOut, primaryPeriod,
                secondaryPeriod, primaryWeight, boundaries, windMin, windMax, flags,
                forced, motion, cores);
    }

    /**
     * Checks the whole descriptor except seed, source region, epoch and forced. Type and duration
     * are checked first because the ramp and boundary limits depend on the duration.
     */
    private static void validate(
            long id,
            ResourceLocation type,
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
            long rampIn,
            long rampOut,
            long primaryPeriod,
            long secondaryPeriod,
            float primaryWeight,
            List<Long> boundaries,
            float windMin,
            float windMax,
            int flags) {
        NetworkProtocol.resourceLocation(type, "descriptor.type");
        long duration;
        try {
            // subtractExact fails on wrap-around, for example an end near Long.MAX_VALUE with a
            // negative start, instead of producing a misleading duration.
            duration = Math.subtractExact(endCalendarTick, startCalendarTick);
        } catch (ArithmeticException exception) {
            throw new DecoderException("Overflowing weather descriptor duration", exception);
        }
        // An id of 0 is not accepted, and the duration must fall between 1 and 720,000 ticks.
        if (id == 0L || !BuiltinWeatherEvents.isKnown(type)
                || duration <= 0L || duration > 720_000L) {
            throw new DecoderException("Invalid weather descriptor type or duration");
        }
        validateWireGeometry(originX, originZ, velocityXPerDay, velocityZPerDay, majorRadius,
                minorRadius, rotationRadians, edgeFeather);
        NetworkProtocol.unit(intensityMin, "intensityMin");
        NetworkProtocol.unit(intensityMax, "intensityMax");
        NetworkProtocol.unit(windMin, "windMin");
        NetworkProtocol.unit(windMax, "windMax");
        NetworkProtocol.unit(primaryWeight, "primaryVariationWeight");
        // Each ramp may be as long as the whole duration here. strengthAt separately caps each
        // ramp at a quarter of the duration when it evaluates. The even-size check also guarantees
        // that the pair loop below can always read index + 1.
        if (intensityMin > intensityMax || windMin > windMax
                || rampIn < 0L || rampOut < 0L || rampIn > duration || rampOut > duration
                || primaryPeriod <= 0L || secondaryPeriod <= 0L
                || boundaries.size() > 128 || (boundaries.size() & 1) != 0
                || !validFlagsForType(type, flags)) {
            throw new DecoderException("Invalid weather descriptor ranges");
        }
        // Only the two intermittent types may carry boundaries, and they must carry at least one
        // burst.
        if (boundaries.isEmpty()) {
            if (isIntermittentType(type)) {
                throw new DecoderException("Intermittent descriptors require at least one burst");
            }
            return;
        }
        if (!isIntermittentType(type)) {
            throw new DecoderException("Continuous descriptors cannot contain burst boundaries");
        }
        // The first burst must start at offset 0 and the last must end exactly at the duration.
        if (boundaries.getFirst() != 0L || boundaries.getLast() != duration) {
            throw new DecoderException("Intermittent boundaries must cover the complete descriptor duration");
        }
        // Walks the boundaries as start/end pairs. Each burst must be non-empty, and it may begin
        // exactly where the previous burst ended, because the check is start < previous rather
        // than start <= previous.
        long previous = -1L;
        for (int index = 0; index < boundaries.size(); index += 2) {
            long start = boundaries.get(index);
            long end = boundaries.get(index + 1);
            if (start < previous || start < 0L || end <= start || end > duration) {
                throw new DecoderException("Unordered intermittent boundary");
            }
            previous = end;
        }
    }

    /**
     * Each type accepts exactly one flag word, so stray or combined bits fail validation.
     * Intermittent types are matched first and expect 0x24. Any type not named here expects 0x20.
     */
    private static boolean validFlagsForType(ResourceLocation type, int flags) {
        int expected;
        if (isIntermittentType(type)) {
            expected = 0x24;
        } else if (BuiltinWeatherEvents.NORMAL_DROUGHT.equals(type)
                || BuiltinWeatherEvents.SEVERE_DROUGHT.equals(type)
                || BuiltinWeatherEvents.DISASTER_DROUGHT.equals(type)) {
            expected = 1;
        } else if (BuiltinWeatherEvents.BLIZZARD.equals(type)) {
            expected = 0x42;
        } else if (BuiltinWeatherEvents.MORNING_FOG.equals(type)) {
            expected = 8;
        } else if (BuiltinWeatherEvents.NORMAL_WIND.equals(type)
                || BuiltinWeatherEvents.STRONG_WIND.equals(type)
                || BuiltinWeatherEvents.DISASTER_WIND.equals(type)) {
            expected = 0x100;
        } else {
            expected = 0x20;
        }
        return flags == expected;
    }

    private static boolean isIntermittentType(ResourceLocation type) {
        return BuiltinWeatherEvents.INTERMITTENT_HEAVY.equals(type)
                || BuiltinWeatherEvents.INTERMITTENT_EXTREME.equals(type);
    }

    /**
     * Half-open window: the end tick itself is already inactive.
     */
    public boolean isActive(long calendarTick) {
        return calendarTick >= startCalendarTick && calendarTick < endCalendarTick;
    }

    public double centerX(long calendarTick) {
        return motionAt(calendarTick).x();
    }

    public double centerZ(long calendarTick) {
        return motionAt(calendarTick).z();
    }

    /**
     * Passes the elapsed time as a double measured from the start tick, so ticks before the start
     * give negative elapsed values rather than being clamped.
     */
    public FrontMotion.State motionAt(long calendarTick) {
        return FrontMotion.evaluate(seed, originX, originZ, velocityXPerDay, velocityZPerDay,
                calendarTick - (double) startCalendarTick, motion);
    }

    /** Relative core density at a position; 1 when cores are disabled or do not apply to this type. */
    public float coreStrengthAt(double worldX, double worldZ, long calendarTick) {
        // Returns full strength when cores are disabled or when the descriptor carries flag 1 or
        // 0x100, the flags that from assigns to drought and wind-only fronts.
        if (!cores.enabled() || hasFlag(1)
                || hasFlag(0x100)) {
            return 1.0F;
        }
        FrontMotion.State center = motionAt(calendarTick);
        double relativeX = worldX - center.x();
        double relativeZ = worldZ - center.z();
        // Rotates the offset into the front's own axes with the same transform as influenceAt, so
        // the core field and the ellipse share one frame.
        double cosine = Math.cos(rotationRadians);
        double sine = Math.sin(rotationRadians);
        return FrontCoreField.density(seed,
                relativeX * cosine + relativeZ * sine,
                -relativeX * sine + relativeZ * cosine,
                majorRadius, minorRadius,
                calendarTick - (double) startCalendarTick, cores);
    }

    /**
     * Gives 1 inside the solid core, 0 outside the ellipse or outside the active window, and a
     * smoothstep falloff across the feathered rim.
     */
    public float influenceAt(double worldX, double worldZ, long calendarTick) {
        if (!isActive(calendarTick)) {
            return 0.0F;
        }
        FrontMotion.State center = motionAt(calendarTick);
        double relativeX = worldX - center.x();
        double relativeZ = worldZ - center.z();
        double cosine = Math.cos(rotationRadians);
        double sine = Math.sin(rotationRadians);
        double local0 = relativeX * cosine + relativeZ * sine;
        double local1 = -relativeX * sine + relativeZ * cosine;
        // A normalized elliptical radius: 1 on the boundary, below 1 inside. On the major axis,
        // with majorRadius 100, a point 50 blocks out gives 0.5.
        double elliptical = Math.sqrt(square(local0 / majorRadius) + square(local1 / minorRadius));

        if (elliptical >= 1.0D) {
            return 0.0F;
        }
        double solidRadius = 1.0D - edgeFeather;
        if (elliptical <= solidRadius) {
            return 1.0F;
        }
        // For example, with edgeFeather 0.2 and elliptical 0.9, the rim position is 0.1 / 0.2 =
        // 0.5, and smoothstep(0.5) = 0.5.
        return smoothstep((float) ((1.0D - elliptical) / edgeFeather));
    }

    /**
     * Zero outside the ellipse, outside the window, or between bursts. Otherwise the shape, core
     * density and the time curve from IntensityCurve are multiplied together.
     */
    public float intensityAt(double worldX, double worldZ, long calendarTick) {
        float influence = influenceAt(worldX, worldZ, calendarTick);
        if (influence <= 0.0F || !isBurstActive(calendarTick)) {
            return 0.0F;
        }
        return influence * coreStrengthAt(worldX, worldZ, calendarTick)
                * IntensityCurve.sample(seed, calendarTick, startCalendarTick,
                endCalendarTick, rampInCalendarTicks, rampOutCalendarTicks,
                intensityMin, intensityMax, primaryVariationPeriod,
                secondaryVariationPeriod, primaryVariationWeight);
    }

    /**
     * Unlike intensityAt, this ignores bursts and the intensity range. It multiplies shape and
     * cores by smoothstep ramps at both ends of the window.
     */
    public float strengthAt(double worldX, double worldZ, long calendarTick) {
        float influence = influenceAt(worldX, worldZ, calendarTick);
        if (influence <= 0.0F) {
            return 0.0F;
        }

        long duration = endCalendarTick - startCalendarTick;
        // Each ramp is capped at a quarter of the duration, so the in and out ramps cannot
        // overlap. For example, with duration 24000 and rampIn 10000 the ramp becomes 6000, and
        // 3000 ticks after the start the ingress is smoothstep(0.5) = 0.5.
        long safeRampIn = Math.min(rampInCalendarTicks, duration / 4L);
        long safeRampOut = Math.min(rampOutCalendarTicks, duration / 4L);
        float ingress = safeRampIn == 0L ? 1.0F : smoothstep(Mth.clamp(
                (float) (calendarTick - startCalendarTick) / (float) safeRampIn, 0.0F, 1.0F));
        float egress = safeRampOut == 0L ? 1.0F : smoothstep(Mth.clamp(
                (float) (endCalendarTick - calendarTick) / (float) safeRampOut, 0.0F, 1.0F));
        return influence * coreStrengthAt(worldX, worldZ, calendarTick) * ingress * egress;
    }

    /**
     * Uses the unramped influence and the descriptor's own wind range, and gives zero outside the
     * active window.
     */
    public float windMagnitudeAt(double worldX, double worldZ, long calendarTick) {
        if (!isActive(calendarTick)) {
            return 0.0F;
        }
        return IntensityCurve.windMagnitude(seed, calendarTick, primaryVariationPeriod,
                windMin, windMax, influenceAt(worldX, worldZ, calendarTick));
    }

    /**
     * Wind magnitude between the given minimum and full strength, weighted by
     * this descriptor's ramped strength at the position.
     */
    public float blizzardWindMagnitudeAt(
            double worldX, double worldZ, long calendarTick, float currentMinimum) {
        // No activity check is needed here, because strengthAt returns zero outside the window
        // through influenceAt.
        return IntensityCurve.windMagnitude(seed, calendarTick, primaryVariationPeriod,
                currentMinimum, 1.0F, strengthAt(worldX, worldZ, calendarTick));
    }

    /**
     * Unit X component of the velocity. Below 1e-6 blocks per day the direction is taken from the
     * rotation's major axis instead, because dividing by a near-zero speed would blow up. For
     * example, velocity (3, 4) gives 0.6.
     */
    public float trajectoryDirectionX() {
        double magnitude = Math.hypot(velocityXPerDay, velocityZPerDay);
        return magnitude < 1.0e-6D ? (float) Math.cos(rotationRadians)
                : (float) (velocityXPerDay / magnitude);
    }

    /**
     * Mixes a constant into the seed so that this curve varies independently of intensityAt's
     * curve, and uses a fixed 0.75 to 1.0 range instead of the descriptor's intensity range.
     */
    public float warmBlizzardRainIntensityAt(
            double worldX, double worldZ, long calendarTick) {
        return influenceAt(worldX, worldZ, calendarTick) * coreStrengthAt(worldX, worldZ, calendarTick) * IntensityCurve.sample(
                seed ^ 0x94D0_49BB_1331_11EBL, calendarTick,
                startCalendarTick, endCalendarTick, rampInCalendarTicks, rampOutCalendarTicks,
                0.75F, 1.0F, primaryVariationPeriod, secondaryVariationPeriod,
                primaryVariationWeight);
    }

    /**
     * Z counterpart of trajectoryDirectionX, using the same near-zero fallback. Velocity (3, 4)
     * gives 0.8.
     */
    public float trajectoryDirectionZ() {
        double magnitude = Math.hypot(velocityXPerDay, velocityZPerDay);
        return magnitude < 1.0e-6D ? (float) Math.sin(rotationRadians)
                : (float) (velocityZPerDay / magnitude);
    }

    /**
     * Continuous fronts have no boundaries and count as always in a burst.
     */
    public boolean isBurstActive(long calendarTick) {
        if (burstBoundaries.isEmpty()) {
            return true;
        }
        // Boundaries alternate burst start and end offsets; an odd count of boundaries at or
        // before the elapsed time means the tick lies inside a burst.
        long elapsed = calendarTick - startCalendarTick;
        // An upper-bound binary search: low ends up as the number of boundaries at or before the
        // elapsed time. With [0, 1000, 3000, 5000], elapsed 500 gives 1 (in a burst), 1000 gives 2
        // (a gap), 3000 gives 3 (in a burst), and 5000 gives 4 (ended). A negative elapsed value
        // gives 0.
        int low = 0;
        int high = burstBoundaries.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (burstBoundaries.get(middle) <= elapsed) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return (low & 1) == 1;
    }

    /**
     * Returns the offset from the start tick at which the containing burst began, or -1 when the
     * tick is before the start or in a gap. Continuous fronts report 0 from the start tick on,
     * even after the end tick.
     */
    public long activeBurstStartOffset(long calendarTick) {
        if (burstBoundaries.isEmpty()) {
            return calendarTick >= startCalendarTick ? 0L : -1L;
        }
        long elapsed = calendarTick - startCalendarTick;
        if (elapsed < 0L) {
            return -1L;
        }
        int low = 0;
        int high = burstBoundaries.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (burstBoundaries.get(middle) <= elapsed) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // When the count is odd, the boundary just before the search position is the burst's
        // start. For example, elapsed 3500 with [0, 1000, 3000, 5000] gives low 3 and returns
        // 3000.
        return (low & 1) == 1 ? burstBoundaries.get(low - 1) : -1L;
    }

    public boolean hasFlag(int mask) {
        return WeatherWireFlags.has(flags, mask);
    }

    /**
     * Mirrors encode term by term: 8 for the raw long seed, 8 per double, 4 per float, 1 per
     * boolean, and varint or varlong sizes elsewhere. Any change to encode's layout must be
     * repeated here.
     */
    public int encodedSize() {
        int size = NetworkProtocol.varLongSize(id)
                + NetworkProtocol.resourceLocationSize(type)
                + 8
                + NetworkProtocol.varIntSize(sourceRegionX)
                + NetworkProtocol.varIntSize(sourceRegionZ)
                + NetworkProtocol.varLongSize(epoch)
                + NetworkProtocol.varLongSize(startCalendarTick)
                + NetworkProtocol.varLongSize(endCalendarTick)
                + 8 + 8
                + 4 + 4
                + 4 + 4 + 4 + 4
                + 4 + 4
                + NetworkProtocol.varLongSize(rampInCalendarTicks)
                + NetworkProtocol.varLongSize(rampOutCalendarTicks)
                + NetworkProtocol.varLongSize(primaryVariationPeriod)
                + NetworkProtocol.varLongSize(secondaryVariationPeriod)
                + 4
                + NetworkProtocol.varIntSize(burstBoundaries.size())
                + 4 + 4
                + NetworkProtocol.varIntSize(flags)
                + 1
                + 1 + 8 + 8 + 4 + NetworkProtocol.varLongSize(motion.periodCalendarTicks())
                + 1 + NetworkProtocol.varIntSize(cores.count()) + 4 + 4;
        // Boundary sizes depend on the same deltas that encode writes, not on the absolute
        // offsets.
        long previous = 0L;
        for (long boundary : burstBoundaries) {
            size += NetworkProtocol.varLongSize(boundary - previous);
            previous = boundary;
        }
        return size;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Clamps to [0, 1] and applies 3t² − 2t³, which is flat at both ends. For example, 0.5 maps to
     * 0.5 and 0.25 maps to 0.15625.
     */
    private static float smoothstep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Scrambles the input with xor-shifts and multiplications, so nearby inputs such as
     * consecutive lattice indices produce unrelated outputs.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Interpolates with smoothstep between hashed values at the lattice points on either side of
     * the tick. floorDiv and floorMod keep negative ticks on the correct cell: tick -1 with period
     * 10 gives lattice -1 and local 9. The period must be positive, because floorDiv throws on
     * zero.
     */
    private static double valueNoise(long noiseSeed, long tick, long period) {
        long lattice = Math.floorDiv(tick, period);
        long local = Math.floorMod(tick, period);
        double fraction = smoothstep((float) ((double) local / (double) period));
        double first = unitDouble(mix64(noiseSeed ^ lattice));
        double second = unitDouble(mix64(noiseSeed ^ (lattice + 1L)));
        return first + (second - first) * fraction;
    }

    /**
     * Keeps the top 53 bits and scales them by 2^-53, giving a double in [0, 1) that uses every
     * bit of the double's mantissa.
     */
    private static double unitDouble(long bits) {
        return (bits >>> 11) * 0x1.0p-53D;
    }
}
