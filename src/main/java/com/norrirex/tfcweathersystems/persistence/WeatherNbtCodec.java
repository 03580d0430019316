/*
 * Converts weather front descriptors to and from NBT compound tags for persistence. writeFront
 * copies each field under a fixed key and hands motion and core parameters to RecordNbtCodec.
 * readFront reads the same keys back but accepts only forced fronts of a known type, checking
 * duration, value ranges, burst boundaries, flags and per-type limits before building the
 * descriptor. It then builds the network form too, so a stored front that could not be sent to
 * clients is refused. Every rejection surfaces as an IllegalArgumentException, wrapping the caught
 * exception where there is one.
 */
package com.norrirex.tfcweathersystems.persistence;

import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FrontCoreParameters;
import com.norrirex.tfcweathersystems.weather.FrontMotionParameters;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

final class WeatherNbtCodec {
    private WeatherNbtCodec() {
    }

    static CompoundTag writeFront(WeatherFrontDescriptor value) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Id", value.id());
        tag.putString("Type", value.type().toString());
        tag.putLong("Seed", value.seed());
        tag.putInt("RegionX", value.sourceRegion().x());
        tag.putInt("RegionZ", value.sourceRegion().z());
        tag.putLong("Epoch", value.epoch());
        tag.putLong("Start", value.startCalendarTick());
        tag.putLong("End", value.endCalendarTick());
        tag.putDouble("OriginX", value.originX());
        tag.putDouble("OriginZ", value.originZ());
        tag.putDouble("VelocityX", value.velocityXPerDay());
        tag.putDouble("VelocityZ", value.velocityZPerDay());
        tag.putFloat("MajorRadius", value.majorRadius());
        tag.putFloat("MinorRadius", value.minorRadius());
        tag.putFloat("Rotation", value.rotationRadians());
        tag.putFloat("EdgeFeather", value.edgeFeather());
        tag.putFloat("IntensityMin", value.intensityMin());
        tag.putFloat("IntensityMax", value.intensityMax());
        tag.putLong("RampIn", value.rampInCalendarTicks());
        tag.putLong("RampOut", value.rampOutCalendarTicks());
        tag.putLong("PrimaryPeriod", value.primaryVariationPeriod());
        tag.putLong("SecondaryPeriod", value.secondaryVariationPeriod());
        tag.putFloat("PrimaryWeight", value.primaryVariationWeight());
        tag.putLongArray("BurstBoundaries", value.intermittent().burstBoundaries());
        tag.putFloat("WindMin", value.windMin());
        tag.putFloat("WindMax", value.windMax());
        tag.putInt("Flags", value.flags());
        tag.putBoolean("Forced", value.forced());
        tag.put("Motion", RecordNbtCodec.writeRecord(value.motion()));
        tag.put("Cores", RecordNbtCodec.writeRecord(value.cores()));
        // CreatedBy is optional; readFront restores null when the key is absent.
        if (value.createdBy() != null) {
            tag.putUUID("CreatedBy", value.createdBy());
        }
        return tag;
    }

    static WeatherFrontDescriptor readFront(CompoundTag tag) {
        // tryParse returns null for a malformed string, so a malformed or unregistered type is
        // rejected here.
        ResourceLocation type = ResourceLocation.tryParse(tag.getString("Type"));
        if (type == null || !BuiltinWeatherEvents.isKnown(type)) {
            throw new IllegalArgumentException("Invalid weather event ID");
        }
        // Only forced fronts are stored, with IDs from 1 to Long.MAX_VALUE - 1; CompoundTag reads
        // absent keys as false or 0, so a tag missing Forced or Id fails here.
        if (!tag.getBoolean("Forced") || tag.getLong("Id") <= 0L
                || tag.getLong("Id") >= Long.MAX_VALUE) {
            throw new IllegalArgumentException("Only valid forced events may be persisted");
        }
        double velocityX = tag.getDouble("VelocityX");
        double velocityZ = tag.getDouble("VelocityZ");
        double originX = tag.getDouble("OriginX");
        double originZ = tag.getDouble("OriginZ");
        float majorRadius = tag.getFloat("MajorRadius");
        float minorRadius = tag.getFloat("MinorRadius");
        float edgeFeather = tag.getFloat("EdgeFeather");
        float intensityMin = tag.getFloat("IntensityMin");
        float intensityMax = tag.getFloat("IntensityMax");
        float primaryWeight = tag.getFloat("PrimaryWeight");
        float windMin = tag.getFloat("WindMin");
        float windMax = tag.getFloat("WindMax");
        float rotation = tag.getFloat("Rotation");
        long start = tag.getLong("Start");
        long end = tag.getLong("End");
        long duration;
        try {
            // subtractExact turns an end - start that would overflow, such as end Long.MAX_VALUE
            // with start -1, into a rejection instead of a wrapped value.
            duration = Math.subtractExact(end, start);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Forced weather duration overflow", exception);
        }
        try {
            // Geometry is checked against the network encoder's limits before any other range, so
            // a front that loads can also be sent to clients.
            NetworkWeatherDescriptor.validateWireGeometry(originX, originZ, velocityX, velocityZ,
                    majorRadius, minorRadius, rotation, edgeFeather);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Forced weather geometry is not wire-compatible", exception);
        }
        long[] boundaries = tag.getLongArray("BurstBoundaries");
        int flags = tag.getInt("Flags");
        // Speed is the length of the per-day velocity vector, at most 512.001; (300, 400) gives
        // 500 and passes. Intensities, primary weight and wind must lie in [0, 1] with min not
        // above max; ramps lie between 0 and duration; duration lies in (0, 720000]; burst
        // boundaries, at most 128 entries, are present exactly for intermittent types.
        if (Math.hypot(velocityX, velocityZ) > 512.001D
                || !unit(intensityMin)
                || !unit(intensityMax) || intensityMin > intensityMax || !unit(primaryWeight)
                || !unit(windMin) || !unit(windMax) || windMin > windMax
                || tag.getLong("RampIn") < 0L || tag.getLong("RampOut") < 0L
                || tag.getLong("RampIn") > duration || tag.getLong("RampOut") > duration
                || tag.getLong("PrimaryPeriod") < 200L
                || tag.getLong("PrimaryPeriod") > 96_000L
                || tag.getLong("SecondaryPeriod") < 200L
                || tag.getLong("SecondaryPeriod") > 192_000L
                || duration <= 0L || duration > 720_000L
                || boundaries.length > 128 || isIntermittent(type) != boundaries.length > 0
                || !validBoundaries(boundaries, duration) || flags != expectedFlags(type)
                || !validTypeSpecificRanges(type, intensityMin, intensityMax, windMin, windMax)) {
            throw new IllegalArgumentException("Invalid forced weather descriptor ranges");
        }
        UUID createdBy = tag.hasUUID("CreatedBy") ? tag.getUUID("CreatedBy") : null;
        // Forced is passed as true, matching the earlier requirement that the stored flag be set.
        WeatherFrontDescriptor descriptor = new WeatherFrontDescriptor(tag.getLong("Id"), type, tag.getLong("Seed"),
                new RegionKey(tag.getInt("RegionX"), tag.getInt("RegionZ")), tag.getLong("Epoch"), start, end,
                originX, originZ, velocityX, velocityZ, majorRadius, minorRadius, rotation, edgeFeather,
                intensityMin, intensityMax, tag.getLong("RampIn"), tag.getLong("RampOut"),
                tag.getLong("PrimaryPeriod"), tag.getLong("SecondaryPeriod"), primaryWeight,
                new IntermittentPattern(boundaries), windMin, windMax, flags, true, createdBy,
                RecordNbtCodec.readRecord(tag.getCompound("Motion"), FrontMotionParameters.class),
                RecordNbtCodec.readRecord(tag.getCompound("Cores"), FrontCoreParameters.class));
        try {
            // The result is discarded; the call only proves the complete descriptor converts to
            // its network form.
            NetworkWeatherDescriptor.from(descriptor);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Forced weather descriptor is not wire-compatible", exception);
        }
        return descriptor;
    }

    /**
     * Rejects NaN and infinities as well as values outside [0, 1]; both ends are inclusive.
     */
    private static boolean unit(float value) {
        return Float.isFinite(value) && value >= 0.0F && value <= 1.0F;
    }

    /**
     * Only these two types carry burst boundaries; readFront requires a non-empty array for them
     * and an empty one for every other type.
     */
    private static boolean isIntermittent(ResourceLocation type) {
        return type.equals(BuiltinWeatherEvents.INTERMITTENT_HEAVY)
                || type.equals(BuiltinWeatherEvents.INTERMITTENT_EXTREME);
    }

    /**
     * Each type family has one fixed flag value that a stored front must match exactly: drought 1,
     * blizzard 2, intermittent 4, morning fog 8, wind 16, any other type 0.
     */
    private static int expectedFlags(ResourceLocation type) {
        if (type.equals(BuiltinWeatherEvents.NORMAL_DROUGHT)
                || type.equals(BuiltinWeatherEvents.SEVERE_DROUGHT)
                || type.equals(BuiltinWeatherEvents.DISASTER_DROUGHT)) {
            return 1;
        }
        if (type.equals(BuiltinWeatherEvents.BLIZZARD)) {
            return 2;
        }
        if (type.equals(BuiltinWeatherEvents.INTERMITTENT_HEAVY)
                || type.equals(BuiltinWeatherEvents.INTERMITTENT_EXTREME)) {
            return 4;
        }
        if (type.equals(BuiltinWeatherEvents.NORMAL_WIND)
                || type.equals(BuiltinWeatherEvents.STRONG_WIND)
                || type.equals(BuiltinWeatherEvents.DISASTER_WIND)) {
            return 16;
        }
        return type.equals(BuiltinWeatherEvents.MORNING_FOG) ? 8 : 0;
    }

    /**
     * Boundaries are (start, end) pairs of offsets from the front's start: the first start is 0,
     * the last end equals duration, each span is non-empty and none begins before the previous one
     * ends. With duration 1000, [0, 300, 500, 1000] passes, while [0, 300, 200, 1000] fails
     * because 200 is below 300. An empty array passes here, because readFront checks separately
     * whether the type needs boundaries.
     */
    private static boolean validBoundaries(long[] boundaries, long duration) {
        if (boundaries.length == 0) {
            return true;
        }
        if ((boundaries.length & 1) != 0 || boundaries[0] != 0L
                || boundaries[boundaries.length - 1] != duration) {
            return false;
        }
        long previousEnd = -1L;
        for (int index = 0; index < boundaries.length; index += 2) {
            long start = boundaries[index];
            long end = boundaries[index + 1];
            if (start < previousEnd || start < 0L || end <= start || end > duration) {
                return false;
            }
            previousEnd = end;
        }
        return true;
    }

    private static boolean validTypeSpecificRanges(
            ResourceLocation type,
            float intensityMin,
            float intensityMax,
            float windMin,
            float windMax
    ) {
        boolean drought = type.equals(BuiltinWeatherEvents.NORMAL_DROUGHT)
                || type.equals(BuiltinWeatherEvents.SEVERE_DROUGHT)
                || type.equals(BuiltinWeatherEvents.DISASTER_DROUGHT);
        boolean windOnly = type.equals(BuiltinWeatherEvents.NORMAL_WIND)
                || type.equals(BuiltinWeatherEvents.STRONG_WIND)
                || type.equals(BuiltinWeatherEvents.DISASTER_WIND);
        // Drought and wind-only fronts must have zero intensity.
        if ((drought || windOnly) && (intensityMin != 0.0F || intensityMax != 0.0F)) {
            return false;
        }
        // Blizzard and morning fog must have intensity fixed at exactly 1.
        if ((type.equals(BuiltinWeatherEvents.BLIZZARD)
                || type.equals(BuiltinWeatherEvents.MORNING_FOG))
                && (intensityMin != 1.0F || intensityMax != 1.0F)) {
            return false;
        }
        // Nonzero wind is allowed only for wind-only types and blizzard; every other type needs
        // windMin and windMax both 0.
        return windOnly || type.equals(BuiltinWeatherEvents.BLIZZARD)
                || windMin == 0.0F && windMax == 0.0F;
    }
}
