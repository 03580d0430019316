/*
 * Deterministically derives weather-front candidates per region and day-long epoch from hashed
 * seeds, so the same world seed, dimension, config salt, profile, region and epoch give the same
 * result on every call. descriptorSupersetNear walks a square of regions around the query and
 * enough past epochs to reach the longest configured event, asking primaryCandidate, windCandidate
 * and fogCandidate for each region-epoch. descriptorsNear then keeps only those active at the
 * tick. Each candidate derives its seed with candidateSeed, draws independent uniform values
 * through random(seed, salt), picks a definition by a cumulative chance walk, and is dropped if a
 * nearby epoch drew the same definition with a higher priority. createDescriptor turns a survivor
 * into a descriptor whose speed is capped to stay within the search radius, and no field changes
 * after construction.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Derives bounded candidate events without mutable simulation state. */
public final class ProceduralSchedule {
	/**
	 * One epoch is one calendar day of this many ticks, and day-based durations are multiplied by
	 * it, so 0.5 days becomes 12000 ticks.
	 */
	private static final long CALENDAR_TICKS_IN_DAY = 24_000L;
	/**
	 * Scales each primary chance before selection, so a chance of 0.1 takes 0.18 of the unit draw;
	 * fog's base chance is scaled by it too.
	 */
	private static final double PRIMARY_SUPERSET_MULTIPLIER = 1.8D;
	private static final double WIND_SUPERSET_MULTIPLIER = 1.5D;
	private final ServerConfigSnapshot config;
	private final long worldSeed;
	private final ResourceLocation dimension;
	private final long calendarTicksPerDefaultMinute;
	private final long rampInCalendarTicks;
	private final long rampOutCalendarTicks;

	public ProceduralSchedule(ServerConfigSnapshot config, long worldSeed,
							  ResourceLocation dimension, long calendarTicksPerDefaultMinute,
							  long rampInCalendarTicks, long rampOutCalendarTicks) {
		this.config = config;
		this.worldSeed = worldSeed;
		this.dimension = dimension;
		// At least one tick per minute, and ramps are never negative, whatever the caller passes.
		this.calendarTicksPerDefaultMinute = Math.max(1L, calendarTicksPerDefaultMinute);
		this.rampInCalendarTicks = Math.max(0L, rampInCalendarTicks);
		this.rampOutCalendarTicks = Math.max(0L, rampOutCalendarTicks);
	}

	/**
	 * Same candidates as the superset, minus those whose isActiveAt reports false for this tick.
	 */
	public List<WeatherFrontDescriptor> descriptorsNear(BlockPos position, long calendarTick) {
		return descriptorSupersetNear(position, calendarTick).stream()
				.filter(descriptor -> descriptor.isActiveAt(calendarTick))
				.toList();
	}

	/**
	 * Returns the cooldown-winning candidate descriptors of nearby regions and recent epochs
	 * without filtering them by active time.
	 */
	public List<WeatherFrontDescriptor> descriptorSupersetNear(BlockPos position, long calendarTick) {
		ServerConfigSnapshot.Simulation simulation = config.simulation();
		int regionRadius = simulation.maxCandidateNeighborRadius();
		RegionKey center = RegionKey.containing(position, simulation.regionSizeBlocks());
		long epochLength = epochLength();
		long currentEpoch = Math.floorDiv(calendarTick, epochLength);
		// Lookback is the ceiling of the longest duration plus one, so with a 2.5-day maximum an
		// event started three or four days back is still checked; maxDurationDays is at least 1,
		// so this is at least 2.
		int primaryPriorEpochs = Math.max(1, (int) Math.ceil(maxDurationDays()) + 1);
		int windPriorEpochs = Math.max(1, (int) Math.ceil(maxWindDurationDays()) + 1);
		int priorEpochs = Math.max(primaryPriorEpochs, windPriorEpochs);
		List<WeatherFrontDescriptor> result = new ArrayList<>(63);
		// The square spans 2r+1 regions per side, so a radius of 1 checks 9 regions.
		for (int dx = -regionRadius; dx <= regionRadius; dx++) {
			for (int dz = -regionRadius; dz <= regionRadius; dz++) {
				RegionKey region = new RegionKey(center.x() + dx, center.z() + dz);
				for (int age = 0; age <= priorEpochs; age++) {
					long epoch = currentEpoch - age;
					// Each stream stops at its own lookback, while fog is only checked for the
					// current and previous epoch.
					if (age <= primaryPriorEpochs) addIfPresent(result, primaryCandidate(region, epoch));
					if (age <= windPriorEpochs) addIfPresent(result, windCandidate(region, epoch));
					if (age <= 1) addIfPresent(result, fogCandidate(region, epoch));
				}
			}
		}
		// The returned list is immutable.
		return List.copyOf(result);
	}

	public WeatherFrontDescriptor primaryCandidate(RegionKey region, long epoch) {
		long seed = candidateSeed(worldSeed, dimension, config.simulation().seedSalt(),
				config.profileId(), region, epoch, CandidateStream.PRIMARY);
		WeatherEventDefinition definition = selectPrimary(seed);
		// Null when the weighted draw picks nothing or another epoch within the cooldown wins the
		// same definition.
		if (definition == null || !winsPrimaryCooldown(region, epoch, seed, definition)) return null;
		return createPrimary(region, epoch, seed, definition);
	}

	public WeatherFrontDescriptor windCandidate(RegionKey region, long epoch) {
		long seed = candidateSeed(worldSeed, dimension, config.simulation().seedSalt(),
				config.profileId(), region, epoch, CandidateStream.WIND);
		WindEventDefinition definition = selectWind(seed);
		if (definition == null || !winsWindCooldown(region, epoch, seed, definition)) return null;
		// Draw 3 picks the duration and draw 4 the start within the epoch, the reverse of the
		// primary stream.
		double duration = interpolate(definition.durationMinDays(), definition.durationMaxDays(),
				random(seed, 3));
		long epochLength = epochLength();
		long start = epoch * epochLength + (long) (random(seed, 4) * epochLength);
		// End lies at least one tick after start, even for a zero-day duration.
		long end = start + Math.max(1L, Math.round(duration * CALENDAR_TICKS_IN_DAY));
		// Wind fronts carry zero precipitation intensity and take their wind range from the
		// definition.
		return createDescriptor(region, epoch, seed, definition.id(), start, end, 0.0F, 0.0F,
				16, IntermittentPattern.CONTINUOUS,
				definition.magnitudeMin(), definition.magnitudeMax(), 0.80F);
	}

	public WeatherFrontDescriptor fogCandidate(RegionKey region, long epoch) {
		if (!config.fog().enabled()) return null;
		long seed = candidateSeed(worldSeed, dimension, config.simulation().seedSalt(),
				config.profileId(), region, epoch, CandidateStream.FOG);
		// Fog forms when draw 0 falls below the scaled chance; a base chance of 0.25 passes draws
		// below 0.45.
		if (random(seed, 0) >= config.fog().baseChancePerDay() * PRIMARY_SUPERSET_MULTIPLIER) {
			return null;
		}
		// A reversed formation window collapses to zero width, so fog then always starts at the
		// formation start hour.
		double formationRange = Math.max(0.0D,
				config.fog().formationEndHour() - config.fog().formationStartHour());
		double startHour = config.fog().formationStartHour() + formationRange * random(seed, 1);
		long dayStart = epoch * epochLength();
		// Hours become ticks at 1000 per hour, so a start hour of 4.5 lands 4500 ticks after the
		// epoch start.
		long start = dayStart + Math.round(startHour * 1_000.0D);
		long end = dayStart + Math.round(config.fog().coldEndHour() * 1_000.0D);
		// If the cold end hour is at or before the drawn start there is no fog.
		if (end <= start) return null;
		// Fog passes its own formation ramp for both ramp-in and ramp-out instead of the
		// schedule's ramps.
		return createDescriptor(region, epoch, seed, BuiltinWeatherEvents.MORNING_FOG,
				start, end, 1.0F, 1.0F, 8,
				IntermittentPattern.CONTINUOUS, 0.0F, 0.0F, 0.85F,
				config.fog().formationRampCalendarTicks(),
				config.fog().formationRampCalendarTicks());
	}

	/**
	 * Same draw as the static formationGate(long) on the descriptor's seed.
	 */
	public double formationGate(WeatherFrontDescriptor descriptor) {
		return random(descriptor.seed(), 31);
	}

	private WeatherFrontDescriptor createPrimary(RegionKey region, long epoch, long seed,
												 WeatherEventDefinition definition) {
		long epochLength = epochLength();
		// Draw 3 places the start uniformly inside the epoch.
		long start = epoch * epochLength + (long) (random(seed, 3) * epochLength);
		long end;
		IntermittentPattern pattern;
		if (definition.isIntermittent()) {
			pattern = createIntermittent(seed, definition.intermittent());
			// An intermittent event ends exactly when its burst-and-gap pattern ends.
			end = start + pattern.totalDuration();
		} else {
			pattern = IntermittentPattern.CONTINUOUS;
			double duration = interpolate(definition.durationMinDays(), definition.durationMaxDays(), random(seed, 4));
			end = start + Math.max(1L, Math.round(duration * CALENDAR_TICKS_IN_DAY));
		}
		// Only blizzards get a wind range, from the configured minimum up to 1.
		float windMin = definition.isBlizzard() ? config.blizzard().minimumWindMagnitude() : 0.0F;
		float windMax = definition.isBlizzard() ? 1.0F : 0.0F;
		return createDescriptor(region, epoch, seed, definition.id(), start, end,
				definition.precipitationMin(), definition.precipitationMax(), definition.flags(),
				pattern, windMin, windMax, definition.radiusScale());
	}

	private WeatherFrontDescriptor createDescriptor(RegionKey region, long epoch, long seed,
													ResourceLocation type, long start, long end,
													float intensityMin, float intensityMax,
													int flags, IntermittentPattern pattern,
													float windMin, float windMax,
													float radiusScale) {
		return createDescriptor(region, epoch, seed, type, start, end, intensityMin, intensityMax,
				flags, pattern, windMin, windMax, radiusScale, rampInCalendarTicks, rampOutCalendarTicks);
	}

	private WeatherFrontDescriptor createDescriptor(RegionKey region, long epoch, long seed,
													ResourceLocation type, long start, long end,
													float intensityMin, float intensityMax,
													int flags, IntermittentPattern pattern,
													float windMin, float windMax,
													float radiusScale, long descriptorRampIn,
													long descriptorRampOut) {
		ServerConfigSnapshot.Simulation simulation = config.simulation();
		// Draws 7 and 8 set heading and speed, draws 5 and 6 the origin offset.
		double angle = random(seed, 7) * Math.PI * 2.0D;
		double configuredSpeed = interpolate(simulation.movementMinBlocksPerDay(),
				simulation.movementMaxBlocksPerDay(), random(seed, 8));
		// Cap the speed so the front cannot travel past the candidate search radius during its lifetime.
		double speed = Math.min(configuredSpeed,
				maximumSearchSafeSpeed(simulation, radiusScale, start, end));
		// The origin is jittered up to a quarter region on each axis, so a 512-block region allows
		// 128 blocks either way of its center.
		double originJitter = simulation.regionSizeBlocks() * 0.25D;
		double originX = region.centerX(simulation.regionSizeBlocks())
				+ (random(seed, 5) * 2.0D - 1.0D) * originJitter;
		double originZ = region.centerZ(simulation.regionSizeBlocks())
				+ (random(seed, 6) * 2.0D - 1.0D) * originJitter;
		// Setting the top bit makes every generated id negative as a long.
		long id = mix64(seed ^ type.toString().hashCode()) | 0x8000_0000_0000_0000L;
		// The speed cap is recomputed for the motion parameters with the same inputs as above.
		return new WeatherFrontDescriptor(id, type, seed, region, epoch, start, end,
				originX, originZ, Math.cos(angle) * speed, Math.sin(angle) * speed,
				simulation.majorRadiusBlocks() * radiusScale,
				simulation.minorRadiusBlocks() * radiusScale, (float) angle,
				simulation.edgeFeatherFraction(), intensityMin, intensityMax,
				descriptorRampIn, descriptorRampOut,
				config.intensity().primaryVariationPeriodCalendarTicks(),
				config.intensity().secondaryVariationPeriodCalendarTicks(),
				config.intensity().primaryVariationWeight(), pattern, windMin, windMax, flags,
				false, null,
				simulation.motionParameters(speed, maximumSearchSafeSpeed(
						simulation, radiusScale, start, end)),
				simulation.coreParameters(seed, flags));
	}

	private static double maximumSearchSafeSpeed(ServerConfigSnapshot.Simulation simulation,
												 float radiusScale, long start, long end) {
		// Duration is floored at one tick expressed in days, so the division below never divides
		// by zero.
		double durationDays = Math.max(1.0D / CALENDAR_TICKS_IN_DAY,
				((double) end - start) / CALENDAR_TICKS_IN_DAY);
		// Distance to the first region outside the search square, with a quarter region matching
		// the largest origin jitter.
		double nearestExcludedSource = (simulation.maxCandidateNeighborRadius() + 0.25D)
				* simulation.regionSizeBlocks();
		double majorRadius = simulation.majorRadiusBlocks() * radiusScale;
		// With radius 2 and 512-block regions this is 1152, minus a 300-block major radius leaves
		// 852; over 2 days the cap is just under 426 blocks per day.
		double availableDisplacement = Math.max(0.0D, nearestExcludedSource - majorRadius);
		if (availableDisplacement == 0.0D) return 0.0D;
		// The margin and nextDown keep the result strictly below the exact limit despite
		// floating-point rounding.
		double roundingMargin = Math.max(1.0E-9D, Math.ulp(nearestExcludedSource) * 8.0D);
		return Math.max(0.0D, Math.nextDown(
				Math.max(0.0D, availableDisplacement - roundingMargin) / durationDays));
	}

	private IntermittentPattern createIntermittent(long seed,
												   WeatherEventDefinition.IntermittentSettings settings) {
		// Draw 11 picks the burst count inclusively; bursts use draws 20+i and the count-1 gaps
		// use draws 100+i.
		int count = randomInt(seed, 11, settings.burstCountMin(), settings.burstCountMax());
		double[] bursts = new double[count];
		double[] gaps = new double[Math.max(0, count - 1)];
		double totalMinutes = 0.0D;
		for (int i = 0; i < count; i++) {
			bursts[i] = interpolate(settings.burstMinMinutes(), settings.burstMaxMinutes(),
					random(seed, 20 + i));
			totalMinutes += bursts[i];
			if (i < gaps.length) {
				gaps[i] = interpolate(settings.gapMinMinutes(), settings.gapMaxMinutes(),
						random(seed, 100 + i));
				totalMinutes += gaps[i];
			}
		}
		// Minutes are scaled to ticks, capped at 720000 ticks, which is 30 days like the cap in
		// maxDurationDays, and kept at no fewer ticks than bursts.
		long targetDuration = Math.max(count,
				Math.min(720_000L,
						saturatedRound(totalMinutes * calendarTicksPerDefaultMinute)));
		return IntermittentPattern.fromWeightedDurations(bursts, gaps, targetDuration);
	}

	private boolean winsPrimaryCooldown(RegionKey region, long epoch, long seed,
										WeatherEventDefinition selected) {
		// Each other epoch within the ceiling of the cooldown that drew the same definition
		// competes by draw 251; a cooldown of 1.2 checks two epochs each side, and 0 checks none.
		int epochs = (int) Math.ceil(selected.cooldownDays());
		double priority = random(seed, 251);
		for (int offset = -epochs; offset <= epochs; offset++) {
			if (offset == 0) continue;
			long competingEpoch;
			try {
				// Epochs past the long range are skipped rather than wrapped.
				competingEpoch = Math.addExact(epoch, offset);
			} catch (ArithmeticException ignored) {
				// Skip epochs outside the representable range.
				continue;
			}
			long previousSeed = candidateSeed(worldSeed, dimension,
					config.simulation().seedSalt(), config.profileId(), region, competingEpoch,
					CandidateStream.PRIMARY);
			WeatherEventDefinition previous = selectPrimary(previousSeed);
			// Only the same definition competes, and a competitor counts whether or not it won its
			// own cooldown.
			if (previous == null || !previous.id().equals(selected.id())) continue;
			double competingPriority = random(previousSeed, 251);
			// Higher priority wins; an exact tie goes to the earlier epoch, so only one side of a
			// pair can win.
			if (competingPriority > priority
					|| (competingPriority == priority && competingEpoch < epoch)) {
				return false;
			}
		}
		return true;
	}

	private boolean winsWindCooldown(RegionKey region, long epoch, long seed,
									 WindEventDefinition selected) {
		// Same rule as the primary cooldown, over the wind stream seeds.
		int epochs = (int) Math.ceil(selected.cooldownDays());
		double priority = random(seed, 251);
		for (int offset = -epochs; offset <= epochs; offset++) {
			if (offset == 0) continue;
			long competingEpoch;
			try {
				competingEpoch = Math.addExact(epoch, offset);
			} catch (ArithmeticException ignored) {
				continue;
			}
			long previousSeed = candidateSeed(worldSeed, dimension,
					config.simulation().seedSalt(), config.profileId(), region, competingEpoch,
					CandidateStream.WIND);
			WindEventDefinition previous = selectWind(previousSeed);
			if (previous == null || !previous.id().equals(selected.id())) continue;
			double competingPriority = random(previousSeed, 251);
			if (competingPriority > priority
					|| (competingPriority == priority && competingEpoch < epoch)) {
				return false;
			}
		}
		return true;
	}

	private WeatherEventDefinition selectPrimary(long seed) {
		// Walks the list in config order subtracting scaled chances; with chances 0.2 and 0.1
		// (0.36, 0.18), draw 0.30 picks the first, 0.45 the second and 0.60 nothing.
		double cursor = random(seed, 0);
		for (WeatherEventDefinition definition : config.primaryEvents()) {
			cursor -= definition.chancePerRegionDay() * PRIMARY_SUPERSET_MULTIPLIER;
			if (cursor < 0.0D) return definition;
		}
		return null;
	}

	private WindEventDefinition selectWind(long seed) {
		// Same cumulative walk with the wind multiplier.
		double cursor = random(seed, 0);
		for (WindEventDefinition definition : config.windEvents()) {
			cursor -= definition.chancePerRegionDay() * WIND_SUPERSET_MULTIPLIER;
			if (cursor < 0.0D) return definition;
		}
		return null;
	}

	private double maxDurationDays() {
		// Never below one day, which keeps the superset lookback at least two epochs.
		double maximum = 1.0D;
		for (WeatherEventDefinition definition : config.primaryEvents()) {
			if (definition.isIntermittent()) {
				WeatherEventDefinition.IntermittentSettings settings = definition.intermittent();
				// Worst case takes the most bursts at their longest plus one fewer gaps at their
				// longest, converted to days and capped at 30.
				double minutes = settings.burstCountMax() * settings.burstMaxMinutes()
						+ Math.max(0, settings.burstCountMax() - 1) * settings.gapMaxMinutes();
				maximum = Math.max(maximum, Math.min(30.0D,
						minutes * calendarTicksPerDefaultMinute / CALENDAR_TICKS_IN_DAY));
			} else {
				maximum = Math.max(maximum, definition.durationMaxDays());
			}
		}
		return maximum;
	}

	private double maxWindDurationDays() {
		double maximum = 1.0D;
		for (WindEventDefinition definition : config.windEvents()) {
			maximum = Math.max(maximum, definition.durationMaxDays());
		}
		return maximum;
	}

	private long epochLength() {
		return CALENDAR_TICKS_IN_DAY;
	}

	private static long saturatedRound(double value) {
		// NaN, infinities and values at or beyond the long range saturate; anything else rounds to
		// at least 1.
		if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;
		return Math.max(1L, Math.round(value));
	}

	private static void addIfPresent(List<WeatherFrontDescriptor> result,
									 WeatherFrontDescriptor descriptor) {
		if (descriptor != null) result.add(descriptor);
	}

	static int randomInt(long seed, int salt, int minimum, int maximum) {
		if (minimum == maximum) return minimum;
		// Inclusive range: for 2 to 4, floor(u*3) adds 0, 1 or 2.
		return minimum + (int) Math.floor(random(seed, salt) * (maximum - minimum + 1));
	}

	static double random(long seed, int salt) {
		// Each salt is multiplied by the 64-bit golden-ratio constant before mixing, and salt+1
		// keeps salt 0 from leaving the seed unchanged.
		return IntensityCurve.unitDouble(mix64(seed ^ (0x9E3779B97F4A7C15L * (salt + 1L))));
	}

	public static double formationGate(long seed) {
		return random(seed, 31);
	}

	static double interpolate(double minimum, double maximum, double alpha) {
		return minimum + (maximum - minimum) * alpha;
	}

	/** Separate salts keep primary, fog, and wind arrivals independent by region-day. */
	public static long candidateSeed(long worldSeed, ResourceLocation dimension,
									 String seedSalt, long profileId, RegionKey region,
									 long epoch, long streamSalt) {
		// Each input is folded in through its own mix64 round, stream salt first, so the three
		// streams diverge at the start; z is shifted one bit so swapped coordinates hash
		// differently.
		long hash = mix64(worldSeed ^ streamSalt);
		hash = mix64(hash ^ stableStringHash(dimension.toString()));
		hash = mix64(hash ^ stableStringHash(seedSalt));
		hash = mix64(hash ^ profileId);
		hash = mix64(hash ^ Integer.toUnsignedLong(region.x()));
		hash = mix64(hash ^ (Integer.toUnsignedLong(region.z()) << 1));
		return mix64(hash ^ epoch);
	}

	public static long mix64(long value) {
		// SplitMix64 finalizer: xor-shift and multiply rounds that spread every input bit over the
		// whole word.
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private static long stableStringHash(String value) {
		// FNV-1a over the UTF-16 chars, with the standard 64-bit offset basis and prime.
		long hash = 0xCBF29CE484222325L;
		for (int i = 0; i < value.length(); i++) {
			hash ^= value.charAt(i);
			hash *= 0x100000001B3L;
		}
		return hash;
	}

	/** Stream salts mixed into candidate seeds. */
	private static final class CandidateStream {
		/**
		 * Fixed salts; changing one reshuffles every candidate of that stream.
		 */
		static final long PRIMARY = 7640891576956012809L;
		static final long FOG = 4354685564936845355L;
		static final long WIND = -4942790177534073029L;

		private CandidateStream() {
		}
	}

}
