/*
 * Defines the server weather settings as sections of one NeoForge ModConfigSpec and turns the
 * loaded values into ServerConfigSnapshot objects for callers. The static block opens and closes
 * sections in a fixed order, and nested helper classes register their own sections on the same
 * shared builder before SPEC is built last. reload() applies one-time default migrations in
 * memory, then captures and validates a candidate snapshot. It either publishes the candidate as
 * current or rolls the migrated values back. Runtime state lives in atomic statics, and a
 * thread-local flag makes reload() ignore the reload caused by saving migrated values.
 */
package com.norrirex.tfcweathersystems.config;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/** NeoForge spec for every server-owned setting and the runtime snapshot captured from it. */
public final class ServerConfig {
    /**
     * Single builder shared by the static block and by every nested *Values constructor. Each key
     * path comes from the builder's section stack at the moment of definition, so each push must
     * be matched by a pop before SPEC is built at the end of the static block. Static fields
     * initialize in textual order, so this builder exists before the static block runs.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Profile id handed to capture() by the next reload. It only advances after a candidate is
     * published, so a rejected candidate or a failed save reuses the same id. The first accepted
     * snapshot therefore gets id 2 and the next gets 3. resetRuntimeState() puts it back to 2.
     */
    private static final AtomicLong NEXT_PROFILE_ID = new AtomicLong(2L);
    /**
     * Stays false until the first reload publishes a snapshot. While false, structural settings
     * may take any value the validator accepts. Once true, a candidate whose structuralHash
     * differs from the published one gets a restart message in place of the validator's messages.
     */
    private static final AtomicBoolean LOADED = new AtomicBoolean();
    // Set while saving migrated values so the reload triggered by the save is ignored.
    private static final ThreadLocal<Boolean> SAVING_EDGE_MIGRATION = new ThreadLocal<>();
    /**
     * Published snapshot returned by current(). It starts as the defaults snapshot, so callers get
     * a value before any config file has loaded. Only a successful reload() or resetRuntimeState()
     * replace it.
     */
    private static final AtomicReference<ServerConfigSnapshot> CURRENT = new AtomicReference<>(
            ServerConfigSnapshot.defaults());
    /**
     * Result of the most recent recorded reload, or of validating the defaults before any reload.
     * The early return in reload() taken during the migration save does not update it.
     */
    private static final AtomicReference<ConfigValidator.ValidationResult> LAST_VALIDATION = new AtomicReference<>(
            ConfigValidator.validate(ServerConfigSnapshot.defaults()));

    /**
     * Spec handles: get() returns the value currently held by the loaded config. These handles are
     * assigned in the static block, whose call order fixes each key's section and its place in the
     * file, and capture() reads all of them when building a snapshot.
     */
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_ALLOWLIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_DENYLIST;
    public static final ModConfigSpec.ConfigValue<String> SEED_SALT;
    public static final ModConfigSpec.IntValue REGION_SIZE;
    public static final ModConfigSpec.IntValue QUERY_TILE_SIZE;
    public static final ModConfigSpec.IntValue SCHEDULE_EPOCH_DAYS;
    public static final ModConfigSpec.IntValue MAJOR_RADIUS;
    public static final ModConfigSpec.IntValue MINOR_RADIUS;
    public static final ModConfigSpec.DoubleValue EDGE_FEATHER;
    public static final ModConfigSpec.IntValue EDGE_DEFAULT_REVISION;
    public static final ModConfigSpec.DoubleValue MOVEMENT_MIN;
    public static final ModConfigSpec.DoubleValue MOVEMENT_MAX;
    public static final ModConfigSpec.IntValue CANDIDATE_RADIUS;
    public static final ModConfigSpec.IntValue HISTORY_DAYS;
    public static final ModConfigSpec.IntValue QUERY_BUCKET;
    public static final ModConfigSpec.BooleanValue DYNAMIC_MOTION;
    public static final ModConfigSpec.BooleanValue CORES_ENABLED;
    public static final ModConfigSpec.DoubleValue MOTION_DEVIATION;
    public static final ModConfigSpec.DoubleValue MOTION_PERIOD;
    public static final ModConfigSpec.DoubleValue CORE_BACKGROUND;
    public static final ModConfigSpec.DoubleValue CORE_SPEED;
    public static final ModConfigSpec.IntValue CORE_COUNT_MIN;
    public static final ModConfigSpec.IntValue CORE_COUNT_MAX;

    /**
     * Per-event handle groups, each owning an events.<name> subsection. capture() pairs each group
     * with a BuiltinWeatherEvents id, and the order of the resulting definition list is fixed
     * there.
     */
    public static final EventValues HEAVY_RAIN;
    public static final EventValues VERY_HEAVY_RAIN;
    public static final EventValues DISASTER_RAIN;
    public static final EventValues INTERMITTENT_HEAVY;
    public static final EventValues INTERMITTENT_EXTREME;
    public static final EventValues NORMAL_DROUGHT;
    public static final EventValues SEVERE_DROUGHT;
    public static final EventValues DISASTER_DROUGHT;
    public static final EventValues BLIZZARD_EVENT;

    /**
     * Ramp seconds, variation periods and thresholds feed ServerConfigSnapshot.Intensity. The two
     * period keys are LongValues and pass through unnarrowed, while the weight and threshold are
     * narrowed to float in capture().
     */
    public static final ModConfigSpec.DoubleValue RAMP_IN_SECONDS;
    public static final ModConfigSpec.DoubleValue RAMP_OUT_SECONDS;
    public static final ModConfigSpec.LongValue PRIMARY_VARIATION_PERIOD;
    public static final ModConfigSpec.LongValue SECONDARY_VARIATION_PERIOD;
    public static final ModConfigSpec.DoubleValue PRIMARY_VARIATION_WEIGHT;
    public static final ModConfigSpec.DoubleValue MECHANICAL_THRESHOLD;

    /**
     * Climate weights and multipliers, all narrowed to float when captured.
     */
    public static final ModConfigSpec.DoubleValue AVERAGE_RAINFALL_WEIGHT;
    public static final ModConfigSpec.DoubleValue INSTANT_RAINFALL_WEIGHT;
    public static final ModConfigSpec.DoubleValue RAIN_DRY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue RAIN_WET_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DROUGHT_DRY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DROUGHT_WET_MULTIPLIER;

    /**
     * Temperature offsets and thresholds; capture() narrows all of them to float except the two
     * transition durations, which stay double.
     */
    public static final ModConfigSpec.DoubleValue WARM_THRESHOLD;
    public static final ModConfigSpec.DoubleValue COLD_THRESHOLD;
    public static final ModConfigSpec.DoubleValue WARM_OFFSET;
    public static final ModConfigSpec.DoubleValue COLD_OFFSET;
    public static final ModConfigSpec.DoubleValue BLIZZARD_OFFSET;
    public static final ModConfigSpec.DoubleValue SNOW_TYPE_THRESHOLD;
    public static final ModConfigSpec.DoubleValue TEMPERATURE_RAMP_IN;
    public static final ModConfigSpec.DoubleValue TEMPERATURE_RAMP_OUT;

    /**
     * Grouped handles whose constructors push and pop their own sections on BUILDER. They are
     * created near the end of the static block, which places their sections after temperature in
     * the file.
     */
    public static final FogValues FOG;
    public static final WindValues NORMAL_WIND;
    public static final WindValues STRONG_WIND;
    public static final WindValues DISASTER_WIND;
    public static final TerrainValues TERRAIN;
    public static final ThunderValues THUNDER;
    public static final BlizzardValues BLIZZARD;
    public static final SnowValues SNOW;
    public static final PerformanceValues PERFORMANCE;
    public static final NetworkValues NETWORK;
    public static final LoggingValues LOGGING;
    /**
     * Built only after every section above has been pushed and popped. reload() saves through it
     * when migration markers advance.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Each push opens a TOML table and the matching pop returns to the root, so full keys read
        // general.enabled, simulation.regionSizeBlocks and so on.
        BUILDER.push("general");
        ENABLED = BUILDER.comment("Master switch for regional weather mechanics.").define("enabled", true);
        // The allowlist uses stringList, the variant without AllowEmpty, while the denylist may be
        // empty. In both lists, entries that ResourceLocation cannot parse are refused by validId.
        DIMENSION_ALLOWLIST = stringList("dimensionAllowlist", List.of("minecraft:overworld"), ServerConfig::validId);
        DIMENSION_DENYLIST = stringListAllowEmpty("dimensionDenylist", List.of(), ServerConfig::validId);
        BUILDER.pop();
        BUILDER.push("simulation");
        // Accepts only a String that is not blank and has at most 128 characters. For example, a
        // salt of only spaces, or one of 129 characters, fails the predicate.
        SEED_SALT = BUILDER.define("seedSalt", "tfcweathersystems:v1",
                value -> value instanceof String text && !text.isBlank() && text.length() <= 128);
        // Each defineInRange bounds one key on its own. No builder call here relates one key to
        // another, so any cross-key rule can only come from ConfigValidator.validate during
        // reload().
        REGION_SIZE = BUILDER.defineInRange("regionSizeBlocks", 2048, 512, 8192);
        QUERY_TILE_SIZE = BUILDER.defineInRange("queryTileSizeBlocks", 64, 16, 256);
        SCHEDULE_EPOCH_DAYS = BUILDER.defineInRange("scheduleEpochDays", 1, 1, 8);
        // The major and minor radius ranges overlap (256..4096 and 128..4096), so the spec alone
        // lets the minor radius exceed the major one.
        MAJOR_RADIUS = BUILDER.defineInRange("majorRadiusBlocks", 1280, 256, 4096);
        MINOR_RADIUS = BUILDER.defineInRange("minorRadiusBlocks", 768, 128, 4096);
        // Captured as a float into the simulation snapshot. reload() may replace this value in
        // memory through EdgeDefaultMigration before capture(), and it restores the old value if
        // the candidate is rejected or the save fails.
        EDGE_FEATHER = BUILDER.comment("Fraction of the front radius used to smoothly fade real precipitation at the outer edge. " +
                        "Default:0.30; range:0.05..0.50; units:fraction; next schedule profile. " +
                        "Active/historical descriptors retain their own value; cloud skirts never extend rain.")
                .defineInRange("edgeFeatherFraction", 0.30, 0.05, 0.50);
        // Read and advanced only by reload(). It keeps its stored value until a candidate passes
        // validation and the save succeeds. At that point this marker and both snow markers are
        // written to their top revisions together.
        EDGE_DEFAULT_REVISION = BUILDER.comment("One-time default migration marker. Default:1 for legacy detection; values:1..2; no units. " +
                        "Loading revision1 migrates only the old0.20 default to0.30, then records2. " +
                        "Custom values and historical profiles are preserved; do not reset this marker to repeat migration.")
                .defineInRange("edgeDefaultRevision", 1, 1, 2);
        // Both speed keys share the 0..512 range, so the builder itself accepts a minimum above
        // the maximum. The ordering stated in the key comments is not enforced by these
        // defineInRange calls.
        MOVEMENT_MIN = BUILDER.comment("Natural front minimum speed. Default: 256 blocks/TFC day; " +
                "range: 0..512; next schedule profile. Must not exceed maximum. Explicit stationary commands remain stationary.")
                .defineInRange("movementMinBlocksPerDay", 256.0, 0.0, 512.0);
        MOVEMENT_MAX = BUILDER.comment("Natural front maximum instantaneous speed. Default: 512 blocks/TFC day; range: 0..512; " +
                "next schedule profile. Radius plus lifetime displacement must fit the source search.")
                .defineInRange("movementMaxBlocksPerDay", 512.0, 0.0, 512.0);
        CANDIDATE_RADIUS = BUILDER.comment("Source-region search radius. Default: 2 (5x5 regions); range: 1..2 regions; " +
                "server restart required. Cross-field reach validation prevents missed fronts.")
                .defineInRange("maxCandidateNeighborRadius", 2, 1, 2);
        // History lookback and query bucket are plain bounded ints copied straight into the
        // simulation snapshot.
        HISTORY_DAYS = BUILDER.defineInRange("historyLookbackDays", 8, 1, 32);
        QUERY_BUCKET = BUILDER.defineInRange("queryBucketCalendarTicks", 200, 20, 2_000);
        // The motion and core keys that follow are independent entries. Their dependence on this
        // switch or on coresEnabled is not expressed in the spec, and capture() passes all of them
        // regardless of the switches.
        DYNAMIC_MOTION = BUILDER.comment("Smooth seed-based front steering and speed variation. Default: true; values: true/false; " +
                        "next schedule profile. False retains constant linear motion; TFC wind direction is never changed.")
                .define("dynamicMotionEnabled", true);
        MOTION_DEVIATION = BUILDER.comment("Maximum heading deviation from the seeded trajectory. Default: 20 degrees; range: 0..60; " +
                        "next profile; requires dynamic motion. Equal min/max speeds have no lateral headroom and remain straight.")
                .defineInRange("directionDeviationDegrees", 20.0, 0.0, 60.0);
        MOTION_PERIOD = BUILDER.comment("Smooth steering period. Default: 1 TFC calendar day; range: 0.25..8 days; next profile; " +
                        "requires dynamic motion. Position uses an analytic integral, not tick RNG.")
                .defineInRange("motionPeriodDays", 1.0, 0.25, 8.0);
        CORES_ENABLED = BUILDER.comment("Moving local intensity cores for precipitation and morning fog. Default: true; values: true/false; " +
                        "next profile. Affects real rain/snow and visuals equally; drought footprints remain continuous.")
                .define("coresEnabled", true);
        // The core count bounds are separate 1..8 keys, so a minimum of 5 with a maximum of 3
        // still passes the builder.
        CORE_COUNT_MIN = BUILDER.comment("Minimum seeded intensity-core count. Default: 2 cores; range: 1..8; next profile; " +
                        "requires coresEnabled; must not exceed maximum.")
                .defineInRange("coreCountMin", 2, 1, 8);
        CORE_COUNT_MAX = BUILDER.comment("Maximum seeded intensity-core count. Default: 4 cores; range: 1..8; next profile; " +
                        "requires coresEnabled; must not be below minimum.")
                .defineInRange("coreCountMax", 4, 1, 8);
        // Narrowed to float in capture(), unlike the core relative speed, which stays a double.
        CORE_BACKGROUND = BUILDER.comment("Intensity multiplier outside dense cores but inside the front. Default: 0.35; range: 0..1; next profile; " +
                        "requires coresEnabled. Outer edge feather applies separately.")
                .defineInRange("coreBackgroundStrength", 0.35, 0.0, 1.0);
        CORE_SPEED = BUILDER.comment("Maximum core speed relative to its front. Default: 32 blocks/TFC day; range: 0..128; " +
                        "next profile; requires coresEnabled. Zero keeps core centers stationary relative to the front.")
                .defineInRange("coreRelativeSpeedBlocksPerDay", 32.0, 0.0, 128.0);
        BUILDER.pop();

        // Each factory call opens events.<name> and registers that event's keys there. Continuous
        // arguments are: chance, duration min/max days, precipitation min/max, cooldown days,
        // radius scale and flags. For example, heavyRain gets chancePerCellDay 0.025, durations
        // 1.0..2.0, precipitation 0.05..0.50, cooldownDays 2, radiusScale 0.8 and flags 0.
        BUILDER.push("events");
        HEAVY_RAIN = EventValues.continuous("heavyRain", 0.025, 1.0, 2.0, 0.05, 0.50, 2, 0.8, 0);
        VERY_HEAVY_RAIN = EventValues.continuous("veryHeavyRain", 0.006, 2.0, 4.0, 0.50, 0.80, 6, 1.0, 0);
        DISASTER_RAIN = EventValues.continuous("disasterRain", 0.0005, 3.0, 5.0, 0.75, 1.0, 20, 1.25, 0);
        // Intermittent arguments are: chance, precipitation min/max, cooldown, radius scale, burst
        // min/max minutes, gap min/max minutes and burst count min/max. intermittentHeavy
        // therefore gets chance 0.0125, precipitation 0.70..0.85, cooldown 3, radius 0.75, bursts
        // of 2..5 minutes, gaps of 2..5 minutes and 5..7 bursts.
        INTERMITTENT_HEAVY = EventValues.intermittent("intermittentHeavy", 0.0125, 0.70, 0.85, 3, 0.75, 2, 5, 2, 5, 5, 7);
        INTERMITTENT_EXTREME = EventValues.intermittent("intermittentExtreme", 0.002, 0.90, 1.0, 12, 0.85, 2, 5, 2, 3, 10, 10);
        // The droughts and the blizzard pass equal duration bounds and fixed precipitation values:
        // 0.0 for the droughts and 1.0 for the blizzard. Their trailing flags (1 for each drought,
        // 2 for the blizzard) are stored as given and are not config keys.
        NORMAL_DROUGHT = EventValues.continuous("normalDrought", 0.0125, 2.0, 2.0, 0.0, 0.0, 5, 1.0, 1);
        SEVERE_DROUGHT = EventValues.continuous("severeDrought", 0.003, 3.0, 3.0, 0.0, 0.0, 12, 1.1, 1);
        DISASTER_DROUGHT = EventValues.continuous("disasterDrought", 0.0003, 5.0, 5.0, 0.0, 0.0, 30, 1.25, 1);
        BLIZZARD_EVENT = EventValues.continuous("blizzard", 0.0025, 1.0, 2.0, 1.0, 1.0, 10, 0.9, 2);
        BUILDER.pop();

        BUILDER.push("intensity");
        RAMP_IN_SECONDS = BUILDER.defineInRange("rampInDefaultSeconds", 60.0, 0.0, 600.0);
        RAMP_OUT_SECONDS = BUILDER.defineInRange("rampOutDefaultSeconds", 90.0, 0.0, 600.0);
        // Periods are measured in calendar ticks and held as longs. The secondary range reaches
        // 192000, twice the primary's upper bound of 96000.
        PRIMARY_VARIATION_PERIOD = BUILDER.defineInRange("primaryVariationPeriodCalendarTicks", 6_000L, 200L, 96_000L);
        SECONDARY_VARIATION_PERIOD = BUILDER.defineInRange("secondaryVariationPeriodCalendarTicks", 18_000L, 200L, 192_000L);
        PRIMARY_VARIATION_WEIGHT = BUILDER.defineInRange("primaryVariationWeight", 0.65, 0.0, 1.0);
        // The mechanical threshold is capped at 0.25, well below the 0..1 range of the other
        // weights.
        MECHANICAL_THRESHOLD = BUILDER.defineInRange("mechanicalThreshold", 0.01, 0.0, 0.25);
        BUILDER.pop();

        BUILDER.push("climate");
        // The two rainfall weights are separate 0..1 keys. Nothing here requires them to sum to 1,
        // although the defaults of 0.70 and 0.30 do.
        AVERAGE_RAINFALL_WEIGHT = BUILDER.defineInRange("averageRainfallWeight", 0.70, 0.0, 1.0);
        INSTANT_RAINFALL_WEIGHT = BUILDER.defineInRange("instantRainfallWeight", 0.30, 0.0, 1.0);
        RAIN_DRY_MULTIPLIER = BUILDER.defineInRange("rainDryMultiplier", 0.55, 0.0, 4.0);
        RAIN_WET_MULTIPLIER = BUILDER.defineInRange("rainWetMultiplier", 1.65, 0.0, 4.0);
        DROUGHT_DRY_MULTIPLIER = BUILDER.defineInRange("droughtDryMultiplier", 1.70, 0.0, 4.0);
        DROUGHT_WET_MULTIPLIER = BUILDER.defineInRange("droughtWetMultiplier", 0.45, 0.0, 4.0);
        BUILDER.pop();

        BUILDER.push("temperature");
        // The warm and cold thresholds share -50..50, so the builder alone allows the cold
        // threshold to sit above the warm one.
        WARM_THRESHOLD = BUILDER.defineInRange("warmThresholdCelsius", 2.0, -50.0, 50.0);
        COLD_THRESHOLD = BUILDER.defineInRange("coldThresholdCelsius", -3.0, -50.0, 50.0);
        WARM_OFFSET = BUILDER.defineInRange("warmPrecipitationOffsetCelsius", -2.0, -20.0, 20.0);
        COLD_OFFSET = BUILDER.defineInRange("coldPrecipitationOffsetCelsius", 2.0, -20.0, 20.0);
        // The blizzard offset is bounded to 0 or below, so it can only lower a temperature, never
        // raise it.
        BLIZZARD_OFFSET = BUILDER.defineInRange("blizzardAdditionalOffsetCelsius", -5.0, -30.0, 0.0);
        SNOW_TYPE_THRESHOLD = BUILDER.defineInRange("snowTypeThresholdCelsius", 0.0, -20.0, 20.0);
        TEMPERATURE_RAMP_IN = BUILDER.defineInRange("transitionInDefaultSeconds", 60.0, 0.0, 600.0);
        TEMPERATURE_RAMP_OUT = BUILDER.defineInRange("transitionOutDefaultSeconds", 90.0, 0.0, 600.0);
        BUILDER.pop();

        // Fog, wind, terrain and the remaining groups are created in this order, which is also the
        // order of their sections in the file. Each constructor balances its own push and pop.
        FOG = new FogValues();
        // Wind arguments are: chance per cell-day, duration min/max days, magnitude min/max and
        // cooldown days. The normal profile, for example, gets chance 0.08, durations 0.5..1.5,
        // magnitude 0.35..0.55 and a 0.5-day cooldown under wind.normal.
        NORMAL_WIND = new WindValues("normal", 0.08, 0.5, 1.5, 0.35, 0.55, 0.5);
        STRONG_WIND = new WindValues("strong", 0.025, 0.25, 1.0, 0.55, 0.8, 2.0);
        DISASTER_WIND = new WindValues("disaster", 0.003, 0.25, 0.75, 0.8, 1.0, 7.0);
        TERRAIN = new TerrainValues();
        THUNDER = new ThunderValues();
        BLIZZARD = new BlizzardValues();
        SNOW = new SnowValues();
        PERFORMANCE = new PerformanceValues();
        NETWORK = new NetworkValues();
        LOGGING = new LoggingValues();
        // Called once all sections are closed. The result is the spec the loader fills and
        // reload() saves.
        SPEC = BUILDER.build();
    }

    /**
     * No instances; all state is static.
     */
    private ServerConfig() {}

    /**
     * Lock-free read. A caller sees either the previously published snapshot or the new one,
     * because reload() fully builds the candidate before storing it in CURRENT.
     */
    public static ServerConfigSnapshot current() { return CURRENT.get(); }
    public static ConfigValidator.ValidationResult lastValidation() { return LAST_VALIDATION.get(); }

    /**
     * Returns the runtime statics to their class-load state: the defaults snapshot and its
     * validation, profile id 2, and LOADED false. The next reload can therefore choose structural
     * settings freely again. Spec values and the revision markers held by the config are not
     * touched.
     */
    public static void resetRuntimeState() {
        ServerConfigSnapshot defaults = ServerConfigSnapshot.defaults();
        CURRENT.set(defaults);
        LAST_VALIDATION.set(ConfigValidator.validate(defaults));
        NEXT_PROFILE_ID.set(2L);
        LOADED.set(false);
    }

    /**
     * On success this publishes the candidate. On any rejection the in-memory spec values are put
     * back, and CURRENT keeps the last accepted snapshot. Every path except the thread-local early
     * return records its result in LAST_VALIDATION.
     */
    public static ConfigValidator.ValidationResult reload() {
        // This branch handles a re-entrant call from inside SPEC.save() on this thread. It
        // validates the snapshot already published and returns without migrating, capturing or
        // recording anything.
        if (Boolean.TRUE.equals(SAVING_EDGE_MIGRATION.get())) return ConfigValidator.validate(CURRENT.get());
        // Raw values and revision markers are remembered before migrating, because both the
        // invalid branch and a failed save restore exactly these.
        double previousEdge = EDGE_FEATHER.get();
        int previousRevision = EDGE_DEFAULT_REVISION.get();
        // Each migration helper receives the stored revision and value and returns the value to
        // use. When the returned value equals the stored one, the set() calls below are skipped.
        double migratedEdge = EdgeDefaultMigration.value(previousRevision, previousEdge);
        int previousSettling = SNOW.settlingDifference.get();
        int previousSettlingRevision = SNOW.settlingDefaultRevision.get();
        int migratedSettling = SettlingDefaultMigration.value(previousSettlingRevision, previousSettling);
        int previousCoverRevision = SNOW.initialCoverDefaultRevision.get();
        // Budgets bundles the three initial-cover throughput keys (evaluations, columns and queued
        // chunks). They are migrated, applied and restored as one unit through
        // SnowValues.coverBudgets.
        InitialCoverDefaultMigration.Budgets previousCover = new InitialCoverDefaultMigration.Budgets(
                SNOW.initialCoverEvaluations.get(), SNOW.initialCoverColumns.get(), SNOW.initialCoverQueue.get());
        InitialCoverDefaultMigration.Budgets migratedCover = InitialCoverDefaultMigration.values(
                previousCoverRevision, previousCover.evaluations(), previousCover.columns(), previousCover.queued());
        // Migrated values are written into the in-memory spec before capture(), so the candidate
        // reflects them. They reach the file only through the save further down.
        if (migratedEdge != previousEdge) EDGE_FEATHER.set(migratedEdge);
        if (migratedSettling != previousSettling) SNOW.settlingDifference.set(migratedSettling);
        SNOW.coverBudgets(migratedCover);
        // The pending id is used without being consumed; it advances only once this candidate is
        // published.
        ServerConfigSnapshot candidate = capture(NEXT_PROFILE_ID.get());
        ConfigValidator.ValidationResult result = ConfigValidator.validate(candidate);
        // The structural comparison only runs after a first successful load. Any edit that changes
        // candidate.structuralHash() on a running server then has the validator's messages
        // replaced by the single restart message, while the validator's warnings are kept.
        if (result.valid() && LOADED.get()
                && candidate.structuralHash() != CURRENT.get().structuralHash()) {
            result = new ConfigValidator.ValidationResult(List.of("Structural weather settings changed and require a server restart"),
                    result.warnings());
        }
        if (result.valid()) {
            // A save is needed only when at least one marker is behind its top revision: edge 2,
            // settling 2, cover 3. For example, stored markers of 2, 2 and 2 meet the condition,
            // so all three are written as 2, 2 and 3 and saved together. With 2, 2 and 3 nothing
            // is written and the candidate is published directly.
            if (previousRevision < 2 || previousSettlingRevision < 2 || previousCoverRevision < 3) {
                EDGE_DEFAULT_REVISION.set(2);
                SNOW.settlingDefaultRevision.set(2);
                SNOW.initialCoverDefaultRevision.set(3);
                // The flag must be set before save(), so a reload triggered by the save on this
                // thread takes the early return instead of migrating and capturing again.
                try {
                    SAVING_EDGE_MIGRATION.set(true);
                    SPEC.save();
                } catch (RuntimeException failure) {
                    EDGE_DEFAULT_REVISION.set(previousRevision);
                    EDGE_FEATHER.set(previousEdge);
                    SNOW.settlingDefaultRevision.set(previousSettlingRevision);
                    SNOW.settlingDifference.set(previousSettling);
                    SNOW.initialCoverDefaultRevision.set(previousCoverRevision);
                    SNOW.coverBudgets(previousCover);
                    result = new ConfigValidator.ValidationResult(List.of("Cannot save one-time config migrations; previous runtime configuration retained: "
                            + failure.getClass().getSimpleName()), result.warnings());
                    LAST_VALIDATION.set(result);
                    return result;
                } finally {
                    // Cleared in finally, so the flag does not stay set for later reloads on this
                    // thread, whether the save returned or threw.
                    SAVING_EDGE_MIGRATION.remove();
                }
            }
            // Publication order is: the snapshot first, then the id for the next capture, then
            // LOADED. Later reloads compare their structural hash against this snapshot.
            CURRENT.set(candidate);
            NEXT_PROFILE_ID.incrementAndGet();
            LOADED.set(true);
        } else {
            // For an invalid candidate, migrated values are withdrawn from the in-memory spec and
            // the markers were never advanced. The next reload therefore retries the same
            // migration from the same stored revisions.
            if (migratedEdge != previousEdge) EDGE_FEATHER.set(previousEdge);
            if (migratedSettling != previousSettling) SNOW.settlingDifference.set(previousSettling);
            SNOW.coverBudgets(previousCover);
        }
        LAST_VALIDATION.set(result);
        return result;
    }

    /**
     * Reads every spec handle at call time into a snapshot under the given id. It neither
     * validates nor publishes, so reload() can build a candidate without affecting current().
     * Double settings stored as float are narrowed with floatValue(). Event and wind definitions
     * are listed in a fixed order, each paired with its BuiltinWeatherEvents id.
     */
    public static ServerConfigSnapshot capture(long profileId) {
        return ServerConfigSnapshot.create(profileId,
                new ServerConfigSnapshot.General(ENABLED.get(), ids(DIMENSION_ALLOWLIST.get()), ids(DIMENSION_DENYLIST.get())),
                new ServerConfigSnapshot.Simulation(SEED_SALT.get(), REGION_SIZE.get(), QUERY_TILE_SIZE.get(), SCHEDULE_EPOCH_DAYS.get(),
                        MAJOR_RADIUS.get(), MINOR_RADIUS.get(), EDGE_FEATHER.get().floatValue(),
                        MOVEMENT_MIN.get(), MOVEMENT_MAX.get(), CANDIDATE_RADIUS.get(),
                        HISTORY_DAYS.get(), QUERY_BUCKET.get(), DYNAMIC_MOTION.get(), MOTION_DEVIATION.get(), MOTION_PERIOD.get(),
                        CORES_ENABLED.get(), CORE_COUNT_MIN.get(), CORE_COUNT_MAX.get(), CORE_BACKGROUND.get().floatValue(), CORE_SPEED.get()),
                List.of(
                        HEAVY_RAIN.definition(BuiltinWeatherEvents.HEAVY_RAIN),
                        VERY_HEAVY_RAIN.definition(BuiltinWeatherEvents.VERY_HEAVY_RAIN),
                        DISASTER_RAIN.definition(BuiltinWeatherEvents.DISASTER_RAIN),
                        INTERMITTENT_HEAVY.definition(BuiltinWeatherEvents.INTERMITTENT_HEAVY),
                        INTERMITTENT_EXTREME.definition(BuiltinWeatherEvents.INTERMITTENT_EXTREME),
                        NORMAL_DROUGHT.definition(BuiltinWeatherEvents.NORMAL_DROUGHT),
                        SEVERE_DROUGHT.definition(BuiltinWeatherEvents.SEVERE_DROUGHT),
                        DISASTER_DROUGHT.definition(BuiltinWeatherEvents.DISASTER_DROUGHT),
                        BLIZZARD_EVENT.definition(BuiltinWeatherEvents.BLIZZARD)
                ),
                new ServerConfigSnapshot.Intensity(RAMP_IN_SECONDS.get(), RAMP_OUT_SECONDS.get(),
                        PRIMARY_VARIATION_PERIOD.get(), SECONDARY_VARIATION_PERIOD.get(),
                        PRIMARY_VARIATION_WEIGHT.get().floatValue(), MECHANICAL_THRESHOLD.get().floatValue()),
                new ServerConfigSnapshot.Climate(AVERAGE_RAINFALL_WEIGHT.get().floatValue(), INSTANT_RAINFALL_WEIGHT.get().floatValue(),
                        RAIN_DRY_MULTIPLIER.get().floatValue(), RAIN_WET_MULTIPLIER.get().floatValue(),
                        DROUGHT_DRY_MULTIPLIER.get().floatValue(), DROUGHT_WET_MULTIPLIER.get().floatValue()),
                new ServerConfigSnapshot.Temperature(WARM_THRESHOLD.get().floatValue(), COLD_THRESHOLD.get().floatValue(),
                        WARM_OFFSET.get().floatValue(), COLD_OFFSET.get().floatValue(), BLIZZARD_OFFSET.get().floatValue(),
                        SNOW_TYPE_THRESHOLD.get().floatValue(), TEMPERATURE_RAMP_IN.get(), TEMPERATURE_RAMP_OUT.get()),
                FOG.snapshot(),
                List.of(NORMAL_WIND.definition(BuiltinWeatherEvents.NORMAL_WIND),
                        STRONG_WIND.definition(BuiltinWeatherEvents.STRONG_WIND),
                        DISASTER_WIND.definition(BuiltinWeatherEvents.DISASTER_WIND)),
                TERRAIN.snapshot(), THUNDER.snapshot(), BLIZZARD.snapshot(),
                SNOW.snapshot(), PERFORMANCE.snapshot(), NETWORK.snapshot(), LOGGING.snapshot());
    }

    /**
     * Parses each string and keeps the parseable ones in insertion order. Duplicates collapse, so
     * two copies of "minecraft:overworld" yield one id. An entry that fails tryParse is dropped
     * rather than raising, and an empty list yields an empty set.
     */
    private static Set<ResourceLocation> ids(List<? extends String> values) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (String value : values) {
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) result.add(id);
        }
        return result;
    }

    /**
     * List element validator: it accepts only String values that ResourceLocation.tryParse can
     * parse. Non-strings, such as a number written into the file, fail.
     */
    private static boolean validId(Object value) {
        return value instanceof String text && ResourceLocation.tryParse(text) != null;
    }

    private static boolean nonBlank(Object value) {
        return value instanceof String text && !text.isBlank();
    }

    /**
     * Defines a list through defineList rather than defineListAllowEmpty. The new-element supplier
     * returns the first default, so the defaults passed in must hold at least one entry, because
     * getFirst throws on an empty list.
     */
    private static ModConfigSpec.ConfigValue<List<? extends String>> stringList(String key, List<String> defaults, Predicate<Object> validator) {
        return BUILDER.defineList(key, defaults, () -> defaults.getFirst(), validator);
    }

    /**
     * Variant that accepts an empty list. Because its defaults may be empty, the new-element
     * supplier returns a fixed id instead of reading the defaults.
     */
    private static ModConfigSpec.ConfigValue<List<? extends String>> stringListAllowEmpty(String key, List<String> defaults, Predicate<Object> validator) {
        return BUILDER.defineListAllowEmpty(key, defaults, () -> "minecraft:overworld", validator);
    }

    /**
     * Holds one event's spec handles under events.<name> and turns them into a
     * WeatherEventDefinition on demand. The flags value is fixed at construction and has no config
     * key.
     */
    public static final class EventValues {
        private final ModConfigSpec.DoubleValue chance;
        private final ModConfigSpec.DoubleValue durationMin;
        private final ModConfigSpec.DoubleValue durationMax;
        private final ModConfigSpec.DoubleValue precipitationMin;
        private final ModConfigSpec.DoubleValue precipitationMax;
        private final ModConfigSpec.IntValue cooldown;
        private final ModConfigSpec.DoubleValue radiusScale;
        private final int flags;
        private final IntermittentValues intermittent;

        /**
         * Pushes the event section, registers its seven keys and, for intermittent events, the
         * burst keys, all inside the same section before popping. The order of these calls is the
         * order of the keys in the file.
         */
        private EventValues(String name, double chance, double durationMin, double durationMax, double precipitationMin,
                            double precipitationMax, int cooldown, double radiusScale, int flags,
                            IntermittentValues intermittent) {
            BUILDER.push(name);
            this.chance = BUILDER.defineInRange("chancePerCellDay", chance, 0.0, 1.0);
            this.durationMin = BUILDER.defineInRange("durationMinDays", durationMin, 0.05, 30.0);
            this.durationMax = BUILDER.defineInRange("durationMaxDays", durationMax, 0.05, 30.0);
            this.precipitationMin = BUILDER.defineInRange("precipitationMin", precipitationMin, 0.0, 1.0);
            this.precipitationMax = BUILDER.defineInRange("precipitationMax", precipitationMax, 0.0, 1.0);
            this.cooldown = BUILDER.defineInRange("cooldownDays", cooldown, 0, 120);
            this.radiusScale = BUILDER.defineInRange("radiusScale", radiusScale, 0.25, 2.0);
            this.flags = flags;
            // Events without bursts share the disabled NONE instance, which registers no keys.
            this.intermittent = intermittent == null ? IntermittentValues.NONE : intermittent.define();
            BUILDER.pop();
        }

        static EventValues continuous(String name, double chance, double durationMin, double durationMax,
                                      double precipitationMin, double precipitationMax, int cooldown,
                                      double radiusScale, int flags) {
            return new EventValues(name, chance, durationMin, durationMax, precipitationMin, precipitationMax,
                    cooldown, radiusScale, flags, null);
        }

        /**
         * Factory for burst events. It fixes the duration defaults at 0.05..1.0 days, sets flags
         * to 4 and enables burst settings. durationMinDays and durationMaxDays remain editable
         * keys in the file.
         */
        static EventValues intermittent(String name, double chance, double precipitationMin, double precipitationMax,
                                        int cooldown, double radiusScale, double burstMin, double burstMax,
                                        double gapMin, double gapMax, int countMin, int countMax) {
            return new EventValues(name, chance, 0.05, 1.0, precipitationMin, precipitationMax, cooldown,
                    radiusScale, 4,
                    new IntermittentValues(true, burstMin, burstMax, gapMin, gapMax, countMin, countMax));
        }

        /**
         * Reads the current values on each call, so a definition built after a reload reflects the
         * new values. Precipitation and radius scale are narrowed to float.
         */
        WeatherEventDefinition definition(ResourceLocation id) {
            return new WeatherEventDefinition(id, chance.get(), durationMin.get(), durationMax.get(),
                    precipitationMin.get().floatValue(), precipitationMax.get().floatValue(), cooldown.get(),
                    radiusScale.get().floatValue(), flags, intermittent.settings());
        }
    }

    /**
     * Keeps the burst defaults until define() registers them. The six spec fields stay null when
     * the instance is disabled, which is why settings() checks enabled before reading them.
     */
    private static final class IntermittentValues {
        /**
         * Shared disabled instance: define() returns it unchanged, and settings() maps it to
         * IntermittentSettings.NONE.
         */
        static final IntermittentValues NONE = new IntermittentValues(false, 0, 0, 0, 0, 0, 0);
        private final boolean enabled;
        private final double defaultBurstMin;
        private final double defaultBurstMax;
        private final double defaultGapMin;
        private final double defaultGapMax;
        private final int defaultCountMin;
        private final int defaultCountMax;
        private ModConfigSpec.DoubleValue burstMin;
        private ModConfigSpec.DoubleValue burstMax;
        private ModConfigSpec.DoubleValue gapMin;
        private ModConfigSpec.DoubleValue gapMax;
        private ModConfigSpec.IntValue countMin;
        private ModConfigSpec.IntValue countMax;

        IntermittentValues(boolean enabled, double burstMin, double burstMax, double gapMin, double gapMax,
                           int countMin, int countMax) {
            this.enabled = enabled;
            this.defaultBurstMin = burstMin;
            this.defaultBurstMax = burstMax;
            this.defaultGapMin = gapMin;
            this.defaultGapMax = gapMax;
            this.defaultCountMin = countMin;
            this.defaultCountMax = countMax;
        }

        /**
         * Must run while the owning event's section is pushed, because these keys land in whatever
         * section is current. For an enabled instance they therefore appear right after
         * radiusScale.
         */
        IntermittentValues define() {
            if (!enabled) return this;
            burstMin = BUILDER.defineInRange("burstMinMinutes", defaultBurstMin, 0.25, 30.0);
            burstMax = BUILDER.defineInRange("burstMaxMinutes", defaultBurstMax, 0.25, 30.0);
            gapMin = BUILDER.defineInRange("gapMinMinutes", defaultGapMin, 0.0, 30.0);
            gapMax = BUILDER.defineInRange("gapMaxMinutes", defaultGapMax, 0.0, 30.0);
            countMin = BUILDER.defineInRange("burstCountMin", defaultCountMin, 1, 64);
            countMax = BUILDER.defineInRange("burstCountMax", defaultCountMax, 1, 64);
            return this;
        }

        /**
         * For disabled instances this returns the library's NONE settings without touching the
         * null spec fields.
         */
        WeatherEventDefinition.IntermittentSettings settings() {
            return enabled ? new WeatherEventDefinition.IntermittentSettings(true, burstMin.get(), burstMax.get(),
                    gapMin.get(), gapMax.get(), countMin.get(), countMax.get()) : WeatherEventDefinition.IntermittentSettings.NONE;
        }
    }

    /**
     * Fog settings in the fog section. snapshot() passes the chance and the hour values as
     * doubles, and narrows temperatures, visibilities and multipliers to float.
     */
    public static final class FogValues {
        final ModConfigSpec.BooleanValue enabled;
        final ModConfigSpec.DoubleValue chance;
        final ModConfigSpec.DoubleValue startHour;
        final ModConfigSpec.DoubleValue formationEndHour;
        final ModConfigSpec.DoubleValue warmEndHour;
        final ModConfigSpec.DoubleValue coldEndHour;
        final ModConfigSpec.DoubleValue coldBoundary;
        final ModConfigSpec.DoubleValue warmSuppression;
        final ModConfigSpec.DoubleValue weakVisibility;
        final ModConfigSpec.DoubleValue strongVisibility;
        final ModConfigSpec.LongValue formationRamp;
        final ModConfigSpec.LongValue precipitationDissolve;
        final ModConfigSpec.DoubleValue dryHumidity;
        final ModConfigSpec.DoubleValue wetHumidity;
        final ModConfigSpec.DoubleValue spring;
        final ModConfigSpec.DoubleValue summer;
        final ModConfigSpec.DoubleValue autumn;
        final ModConfigSpec.DoubleValue winter;
        final ModConfigSpec.DoubleValue cold;
        final ModConfigSpec.DoubleValue warm;
        final ModConfigSpec.IntValue denseHeight;
        final ModConfigSpec.IntValue upperFeather;

        FogValues() {
            BUILDER.push("fog");
            enabled = BUILDER.define("enabled", true);
            // The hour keys are independent 0..24 ranges. The builder does not require formation
            // start before formation end, or warm end before cold end.
            chance = BUILDER.defineInRange("baseChancePerDay", 0.10, 0.0, 1.0);
            startHour = BUILDER.defineInRange("formationStartHour", 4.0, 0.0, 24.0);
            formationEndHour = BUILDER.defineInRange("formationEndHour", 8.0, 0.0, 24.0);
            warmEndHour = BUILDER.defineInRange("warmEndHour", 12.0, 0.0, 24.0);
            coldEndHour = BUILDER.defineInRange("coldEndHour", 17.0, 0.0, 24.0);
            coldBoundary = BUILDER.defineInRange("coldBoundaryCelsius", 0.0, -30.0, 30.0);
            warmSuppression = BUILDER.defineInRange("warmSuppressionCelsius", 15.0, -10.0, 50.0);
            weakVisibility = BUILDER.defineInRange("weakVisibilityBlocks", 75.0, 3.0, 512.0);
            // The weak visibility may go as low as 3 and the strong visibility as high as 75, so
            // their ranges overlap over 3..75 and either one can exceed the other.
            strongVisibility = BUILDER.defineInRange("strongVisibilityBlocks", 3.0, 1.0, 75.0);
            // Both tick durations are LongValues, passed to the snapshot without narrowing.
            formationRamp = BUILDER.defineInRange("formationRampCalendarTicks", 1_000L, 20L, 12_000L);
            precipitationDissolve = BUILDER.defineInRange("precipitationDissolveCalendarTicks", 600L, 20L, 12_000L);
            dryHumidity = BUILDER.defineInRange("dryHumidityMultiplier", 0.40, 0.0, 4.0);
            wetHumidity = BUILDER.defineInRange("wetHumidityMultiplier", 1.80, 0.0, 4.0);
            spring = BUILDER.defineInRange("springMultiplier", 1.25, 0.0, 4.0);
            summer = BUILDER.defineInRange("summerMultiplier", 0.55, 0.0, 4.0);
            autumn = BUILDER.defineInRange("autumnMultiplier", 1.35, 0.0, 4.0);
            winter = BUILDER.defineInRange("winterMultiplier", 1.15, 0.0, 4.0);
            cold = BUILDER.defineInRange("coldMultiplier", 1.30, 0.0, 4.0);
            warm = BUILDER.defineInRange("warmMultiplier", 0.60, 0.0, 4.0);
            denseHeight = BUILDER.comment("Morning fog full-density height above local ground. Default: 16 blocks; range: 2..64; " +
                            "immediate visual application. Snow/Blizzard fog uses the exterior air volume instead.")
                    .defineInRange("denseHeightBlocks", 16, 2, 64);
            upperFeather = BUILDER.comment("Morning fog fade height above its dense layer. Default: 16 blocks; range: 1..64; " +
                            "immediate visual application; requires fog.enabled.")
                    .defineInRange("upperFeatherBlocks", 16, 1, 64);
            BUILDER.pop();
        }

        /**
         * Argument order here must match the Fog constructor's parameter order; many neighbouring
         * arguments share a type, so a swap would still compile.
         */
        ServerConfigSnapshot.Fog snapshot() {
            return new ServerConfigSnapshot.Fog(enabled.get(), chance.get(), startHour.get(),
                    formationEndHour.get(), warmEndHour.get(), coldEndHour.get(),
                    coldBoundary.get().floatValue(), warmSuppression.get().floatValue(),
                    weakVisibility.get().floatValue(), strongVisibility.get().floatValue(),
                    formationRamp.get(), precipitationDissolve.get(), dryHumidity.get().floatValue(),
                    wetHumidity.get().floatValue(), spring.get().floatValue(), summer.get().floatValue(),
                    autumn.get().floatValue(), winter.get().floatValue(), cold.get().floatValue(),
                    warm.get().floatValue(), denseHeight.get(), upperFeather.get());
        }
    }

    /**
     * Wind profile handles under wind.<name>. Unlike EventValues, cooldownDays here is a
     * DoubleValue, so fractional cooldowns such as the 0.5 default are accepted.
     */
    public static final class WindValues {
        final ModConfigSpec.DoubleValue chance;
        final ModConfigSpec.DoubleValue durationMin;
        final ModConfigSpec.DoubleValue durationMax;
        final ModConfigSpec.DoubleValue magnitudeMin;
        final ModConfigSpec.DoubleValue magnitudeMax;
        final ModConfigSpec.DoubleValue cooldown;

        WindValues(String name, double chance, double durationMin, double durationMax,
                   double magnitudeMin, double magnitudeMax, double cooldown) {
            // A two-element path pushes two levels at once, which is why the constructor ends with
            // pop(2). A single pop would leave every later group nested inside wind.
            BUILDER.push(List.of("wind", name));
            this.chance = BUILDER.defineInRange("chancePerCellDay", chance, 0.0, 1.0);
            this.durationMin = BUILDER.defineInRange("durationMinDays", durationMin, 0.05, 30.0);
            this.durationMax = BUILDER.defineInRange("durationMaxDays", durationMax, 0.05, 30.0);
            this.magnitudeMin = BUILDER.defineInRange("magnitudeMin", magnitudeMin, 0.0, 1.0);
            this.magnitudeMax = BUILDER.defineInRange("magnitudeMax", magnitudeMax, 0.0, 1.0);
            this.cooldown = BUILDER.defineInRange("cooldownDays", cooldown, 0.0, 120.0);
            BUILDER.pop(2);
        }

        /**
         * Magnitudes are narrowed to float, while chance, durations and cooldown are passed as
         * doubles.
         */
        WindEventDefinition definition(ResourceLocation id) {
            return new WindEventDefinition(id, chance.get(), durationMin.get(), durationMax.get(),
                    magnitudeMin.get().floatValue(), magnitudeMax.get().floatValue(), cooldown.get());
        }
    }

    /**
     * Terrain section. The maximum multiplier is bounded to 1..4 and the minimum to 0..1, so the
     * ranges alone keep the minimum at or below the maximum; for example, 1.0 and 1.0 is the
     * closest they can get.
     */
    public static final class TerrainValues {
        final ModConfigSpec.BooleanValue enabled;
        final ModConfigSpec.IntValue sectorSize;
        final ModConfigSpec.IntValue ttl;
        final ModConfigSpec.DoubleValue maxMultiplier;
        final ModConfigSpec.DoubleValue minMultiplier;
        final ModConfigSpec.DoubleValue open;
        final ModConfigSpec.DoubleValue coast;
        final ModConfigSpec.DoubleValue peak;
        final ModConfigSpec.DoubleValue channel;
        final ModConfigSpec.DoubleValue shelter;

        TerrainValues() {
            BUILDER.push("terrain");
            enabled = BUILDER.define("enabled", true);
            sectorSize = BUILDER.defineInRange("sectorSizeBlocks", 64, 16, 256);
            // The cache time-to-live is counted in days, from 1 to a full 365.
            ttl = BUILDER.defineInRange("cacheTtlDays", 30, 1, 365);
            maxMultiplier = BUILDER.defineInRange("maxProbabilityMultiplier", 1.50, 1.0, 4.0);
            minMultiplier = BUILDER.defineInRange("minProbabilityMultiplier", 0.50, 0.0, 1.0);
            open = BUILDER.defineInRange("openWeight", 0.25, 0.0, 1.0);
            coast = BUILDER.defineInRange("coastWeight", 0.20, 0.0, 1.0);
            peak = BUILDER.defineInRange("peakWeight", 0.20, 0.0, 1.0);
            channel = BUILDER.defineInRange("channelWeight", 0.15, 0.0, 1.0);
            shelter = BUILDER.defineInRange("vegetationShelterWeight", 0.20, 0.0, 1.0);
            BUILDER.pop();
        }

        /**
         * The booleans and ints pass through unchanged; the multipliers and weights are narrowed
         * to float.
         */
        ServerConfigSnapshot.Terrain snapshot() {
            return new ServerConfigSnapshot.Terrain(enabled.get(), sectorSize.get(), ttl.get(),
                    maxMultiplier.get().floatValue(), minMultiplier.get().floatValue(),
                    open.get().floatValue(), coast.get().floatValue(), peak.get().floatValue(),
                    channel.get().floatValue(), shelter.get().floatValue());
        }
    }

    /**
     * Thunderstorm activation and deactivation pairs. The defaults leave a gap (0.85 on and 0.80
     * off for precipitation, 0.55 and 0.50 for wind), but the builder does not require
     * deactivation to be below activation.
     */
    public static final class ThunderValues {
        final ModConfigSpec.DoubleValue activationPrecipitation;
        final ModConfigSpec.DoubleValue deactivationPrecipitation;
        final ModConfigSpec.DoubleValue activationWind;
        final ModConfigSpec.DoubleValue deactivationWind;

        ThunderValues() {
            BUILDER.push("thunderstorm");
            activationPrecipitation = BUILDER.defineInRange("activationPrecipitation", 0.85, 0.0, 1.0);
            deactivationPrecipitation = BUILDER.defineInRange("deactivationPrecipitation", 0.80, 0.0, 1.0);
            activationWind = BUILDER.defineInRange("activationWind", 0.55, 0.0, 1.0);
            deactivationWind = BUILDER.defineInRange("deactivationWind", 0.50, 0.0, 1.0);
            BUILDER.pop();
        }

        ServerConfigSnapshot.Thunderstorm snapshot() {
            return new ServerConfigSnapshot.Thunderstorm(activationPrecipitation.get().floatValue(),
                    deactivationPrecipitation.get().floatValue(), activationWind.get().floatValue(),
                    deactivationWind.get().floatValue());
        }
    }

    /**
     * Blizzard section. snowOpportunityMultiplier has a floor of 1, while the icicle and ice
     * multipliers may be set to 0.
     */
    public static final class BlizzardValues {
        final ModConfigSpec.DoubleValue eligibility;
        final ModConfigSpec.DoubleValue visibility;
        final ModConfigSpec.DoubleValue snowMultiplier;
        final ModConfigSpec.DoubleValue icicleMultiplier;
        final ModConfigSpec.DoubleValue iceMultiplier;
        final ModConfigSpec.DoubleValue minimumWind;

        BlizzardValues() {
            BUILDER.push("blizzard");
            eligibility = BUILDER.defineInRange("eligibilityBaseTemperatureCelsius", -2.0, -50.0, 20.0);
            visibility = BUILDER.defineInRange("visibilityBlocks", 2.0, 1.0, 32.0);
            snowMultiplier = BUILDER.comment("Maximum multiplier for TFC's current-snowfall opportunity during a full Blizzard. " +
                            "The multiplier scales from 1 with Blizzard precipitation intensity.")
                    .defineInRange("snowOpportunityMultiplier", 4.0, 1.0, 16.0);
            icicleMultiplier = BUILDER.defineInRange("icicleOpportunityMultiplier", 4.0, 0.0, 16.0);
            iceMultiplier = BUILDER.defineInRange("iceOpportunityMultiplier", 2.5, 0.0, 8.0);
            minimumWind = BUILDER.defineInRange("minimumWindMagnitude", 0.65, 0.0, 1.0);
            BUILDER.pop();
        }

        ServerConfigSnapshot.Blizzard snapshot() {
            return new ServerConfigSnapshot.Blizzard(eligibility.get().floatValue(),
                    visibility.get().floatValue(), snowMultiplier.get().floatValue(),
                    icicleMultiplier.get().floatValue(), iceMultiplier.get().floatValue(),
                    minimumWind.get().floatValue());
        }
    }

    /**
     * Snow settings, including a nested initialCover section. It also holds the migration-tracked
     * keys (settlingDifference, its marker, the three initial-cover budgets and their marker) that
     * reload() reads and writes directly.
     */
    public static final class SnowValues {
        final ModConfigSpec.BooleanValue naturalAccumulation;
        final ModConfigSpec.BooleanValue initialCoverEnabled;
        final ModConfigSpec.BooleanValue requireCurrentPrecipitation;
        final ModConfigSpec.EnumValue<ServerConfigSnapshot.HistoricalSnowMode> historicalSnowMode;
        final ModConfigSpec.IntValue maxDeferredAge;
        final ModConfigSpec.DoubleValue initialCoverThreshold;
        final ModConfigSpec.DoubleValue initialCoverMillis;
        final ModConfigSpec.IntValue initialCoverEvaluations;
        final ModConfigSpec.IntValue initialCoverColumns;
        final ModConfigSpec.IntValue initialCoverQueue;
        final ModConfigSpec.IntValue initialCoverWrites;
        final ModConfigSpec.IntValue initialCoverDefaultRevision;
        final ModConfigSpec.IntValue initialCoverRegions;
        final ModConfigSpec.IntValue initialCoverRadius;
        final ModConfigSpec.IntValue initialCoverInterestUpdates;
        final ModConfigSpec.DoubleValue spreadingChance;
        final ModConfigSpec.IntValue spreadingCooldown;
        final ModConfigSpec.IntValue spreadingReads;
        final ModConfigSpec.IntValue spreadingMinimumSource;
        final ModConfigSpec.BooleanValue spreadingNewPlacement;
        final ModConfigSpec.ConfigValue<List<? extends String>> depthBands;
        final ModConfigSpec.ConfigValue<List<? extends String>> light;
        final ModConfigSpec.ConfigValue<List<? extends String>> moderate;
        final ModConfigSpec.ConfigValue<List<? extends String>> heavy;
        final ModConfigSpec.ConfigValue<List<? extends String>> extreme;
        final ModConfigSpec.ConfigValue<List<? extends String>> blizzard;
        final ModConfigSpec.DoubleValue moderateThreshold;
        final ModConfigSpec.DoubleValue heavyThreshold;
        final ModConfigSpec.DoubleValue extremeThreshold;
        final ModConfigSpec.DoubleValue settlingMaximum;
        final ModConfigSpec.IntValue maxVerticalSearch;
        final ModConfigSpec.IntValue overCapSamples;
        final ModConfigSpec.IntValue settlingInterval;
        final ModConfigSpec.IntValue settlingAttempts;
        final ModConfigSpec.IntValue settlingDifference;
        final ModConfigSpec.IntValue settlingDefaultRevision;
        final ModConfigSpec.LongValue overCapInterval;
        final ModConfigSpec.BooleanValue overCapEnabled;
        final ModConfigSpec.BooleanValue settlingEnabled;

        SnowValues() {
            BUILDER.push("snow");
            naturalAccumulation = BUILDER.comment("Apply the existing intensity distributions, temperature caps and deep-column handling to natural TFC snowfall too. " +
                            "Default: true; accepted: true/false; units: none. False delegates natural quantities to TFC; the separate snow admission policy still applies. " +
                            "Preserves TFC's 1-in-80 opportunity and historical timestamps. Server-owned; immediate valid reload; no schedule reseeding.")
                    .define("naturalAccumulationEnabled", true);
            requireCurrentPrecipitation = BUILDER.comment("Require instantaneous SNOW, positive intensity and effective surface temperature below -2 Celsius at the actual snowfall target. " +
                            "Default: true; accepted: true/false; units: none. Prevents dry snowfall caused by TFC's averaged rainfall gate. " +
                            "False restores the native current gate; initial cover and mass-conserving spreading are separate. Requires enabled weather/dimension; immediate valid reload; does not reseed events.")
                    .define("requireCurrentPrecipitation", true);
            // Stored as an enum value; the file accepts only the constant names of
            // ServerConfigSnapshot.HistoricalSnowMode.
            historicalSnowMode = BUILDER.comment("Permission for historical snowfall when current weather is dry. Default: CURRENT_OR_EXPLICIT_TIME_SKIP; accepted: " +
                            "CURRENT_OR_EXPLICIT_TIME_SKIP (only recorded command/sleep/addon calendar skips), CURRENT_ONLY (current snowfall required), TFC_HISTORY (legacy native catch-up). " +
                            "All modes require a valid historical snow sample. Normal ticks, lag and chunk loading grant no skip. Units: none; requires enabled weather/dimension; immediate valid reload without schedule changes.")
                    .defineEnum("historicalAccumulationMode", ServerConfigSnapshot.HistoricalSnowMode.CURRENT_OR_EXPLICIT_TIME_SKIP);
            maxDeferredAge = BUILDER.comment("Maximum age of optional queued snow layers. Default: 20 game ticks " +
                            "(one second at 20 TPS); range: 1..200 game ticks. Weather/temperature are rechecked before writing; " +
                            "unloaded targets are discarded immediately. Shares the extra-snow write/examination budget. " +
                            "Requires enabled weather/dimension; immediate valid reload, including existing jobs.")
                    .defineInRange("maxDeferredAgeGameTicks", 20, 1, 200);
            // Opens snow.initialCover. Its keys, including an enabled key separate from
            // fog.enabled, stay there until the pop below returns to snow.
            BUILDER.push("initialCover");
            initialCoverEnabled = BUILDER.comment("Replace only newly generated chunks' initial historical snow with one safe " +
                            "layer selected by annual climate. Default: true; accepted: true/false; units: none. Old chunks are " +
                            "not enrolled. False restores native TFC startup placement, subject to the separate historical " +
                            "admission policy, and stops this queue; re-enabling may resume already marked partial jobs. " +
                            "Requires " +
                            "enabled weather/dimension; immediate valid server reload.")
                    .define("enabled", true);
            initialCoverThreshold = BUILDER.comment("Strict upper limit for the arithmetic mean of annual base temperatures at the " +
                            "native-height center and four corners. Default: -15 degrees Celsius; range: -50..20. Equal values do not qualify. " +
                            "Weather cooling does not affect this decision. Requires initialCover.enabled; valid reload applies to not-yet-evaluated chunks; recorded decisions are retained.")
                    .defineInRange("averageTemperatureThresholdCelsius", -15.0, -50.0, 20.0);
            initialCoverRadius = BUILDER.comment("Maximum square chunk distance from any same-dimension player, including " +
                            "spectators, for initial-cover work. Default: 16 chunks (256 blocks per axis); range: 1..32 chunks. " +
                            "Independent of view/simulation distance. Outside jobs perform no climate, terrain or placement work " +
                            "and resume their saved decision/cursor on return; completed chunks never restart. No players means no work. " +
                            "Requires initialCover.enabled; server-owned; immediate valid reload.")
                    .defineInRange("playerRadiusChunks", 16, 1, 32);
            initialCoverInterestUpdates = BUILDER.comment("Maximum coalesced player-interest area refreshes per dimension/game tick. " +
                            "Default: 4; range: 1..32 player areas/tick. Movement, login/logout, dimension and radius changes invalidate " +
                            "numeric interest; current positions still guard every placement immediately. No loaded-world scan or chunk requests. " +
                            "Requires initialCover.enabled; immediate valid reload; existing column/write/time limits also apply.")
                    .defineInRange("maxInterestUpdatesPerTick", 4, 1, 32);
            // One of the three budgets passed to InitialCoverDefaultMigration and rewritten by
            // coverBudgets during reload().
            initialCoverEvaluations = BUILDER.comment("Maximum fresh chunk climate decisions per dimension/game tick, five " +
                            "loaded-position samples each. Default: 8; range: 1..8 chunks/tick. Also bounded by the existing work time/column/write limits. Requires initialCover.enabled. Never requests chunks. Server-owned; immediate valid reload.")
                    .defineInRange("maxEvaluationsPerTick", 8, 1, 8);
            initialCoverColumns = BUILDER.comment("Maximum initial-cover surface columns per dimension/game tick. Default: " +
                            "512 (two complete chunks); " +
                            "range: 1..2048 columns/tick. Finish a chunk before starting the next; dedicated write/time limits also apply. Independent of extra snowfall's budget. Requires initialCover.enabled; immediate valid server reload; exhausted budgets retain progress.")
                    .defineInRange("maxColumnsPerTick", 512, 1, 2048);
            initialCoverQueue = BUILDER.comment("Upper bound for new active initial-cover admissions per dimension. Default: " +
                            "4096; range: 16..4096 chunks. The worker uses at most" +
                            "32 active slots for responsiveness; remaining jobs enter compact pending-region bits and refill " +
                            "automatically. Lowering a live cap lets already accepted jobs drain without deletion. Late FULL publication does not expire jobs. No tickets; " +
                            "explicit unload removes runtime work. Requires initialCover.enabled; immediate valid server reload.")
                    .defineInRange("maxQueuedChunks", 4096, 16, 4096);
            initialCoverRegions = BUILDER.comment("Maximum compact pending-region bitmaps per dimension. Default: 1024; " +
                            "range: 16..8192 regions. Each32x32-chunk bitmap holds at most1024 numeric positions " +
                            "(128 bytes of bits); no chunk references or tickets. " +
                            "Only playerRadiusChunks areas are searched, with one fair local admission in four. Outside jobs " +
                            "remain dormant until player interest changes. Saved marked progress remains authoritative. At " +
                            "capacity, later load/sent/weather events retry and a warning is rate limited. Requires initialCover.enabled; immediate valid reload; lowering the cap blocks new regions while existing work drains without deletion.")
                    .defineInRange("maxTrackedRegions", 1024, 16, 8192);
            initialCoverWrites = BUILDER.comment("Dedicated native block mutation allowance for initial cover per dimension/game tick. Default: 1024; range: 2..4096 block writes/tick. " +
                            "A pile may reserve two writes atomically. Real/deferred snowfall cannot consume this allowance; column/time limits still apply. Requires initialCover.enabled; immediate valid server reload.")
                    .defineInRange("maxBlockMutationsPerTick", 1_024, 2, 4_096);
            initialCoverMillis = BUILDER.comment("Soft server-thread time slice for initial cover per dimension/game tick. Default: 1.0; range: 0.1..10 milliseconds/tick. " +
                            "Checked between atomic native placements; one placement or JVM pause can exceed it. Does not raise column/write limits. Requires initialCover.enabled; immediate valid server reload.")
                    .defineInRange("maxWorkMillisPerTick", 1.0, 0.1, 10.0);
            // Accepted values are 1..3, unlike the other two markers, which stop at 2. reload()
            // treats anything below 3 as needing a save.
            initialCoverDefaultRevision = BUILDER.comment("Internal one-time throughput-default migration. Initial default: 1; accepted revisions: 1..3; no units. " +
                            "Legacy defaults1/32/256 become8/512/4096; revision2's evaluation default2 becomes8. Other custom values, including custom evaluation1 at revision2, are preserved. Saved only after valid reload; do not reset.")
                    .defineInRange("throughputDefaultRevision", 1, 1, 3);
            BUILDER.pop();
            // Back in the snow section. Depth bands and the intensity distributions are non-empty
            // lists of non-blank strings. Their entries reach the snapshot as raw text copied by
            // strings().
            depthBands = stringList("depthBands", List.of("-21:-1", "-15:64", "-11:32", "-8:24", "-6:16", "-4:8", "-2:3"), nonBlank());
            // The three intensity thresholds are separate 0..1 keys, so their ascending order is
            // not enforced here.
            moderateThreshold = BUILDER.defineInRange("moderateThreshold", 0.50, 0.0, 1.0);
            heavyThreshold = BUILDER.defineInRange("heavyThreshold", 0.75, 0.0, 1.0);
            extremeThreshold = BUILDER.defineInRange("extremeThreshold", 0.90, 0.0, 1.0);
            light = stringList("lightDistribution", List.of("1@1.0"), nonBlank());
            moderate = stringList("moderateDistribution", List.of("1@0.75", "2@0.20", "3@0.05"), nonBlank());
            heavy = stringList("heavyDistribution", List.of("1@0.50", "2@0.30", "3@0.20"), nonBlank());
            extreme = stringList("extremeDistribution", List.of("2@0.50", "3@0.20", "4@0.20", "5@0.10"), nonBlank());
            blizzard = stringList("blizzardDistribution", List.of("2@0.20", "3@0.50", "4@0.15", "5@0.15"), nonBlank());
            // The vertical search limit also enters the read requirement described on
            // settlingReadsPerTick. With the default 16, that requirement is 25*(16+2)+32 = 482
            // reads, below the 512 default.
            maxVerticalSearch = BUILDER.defineInRange("maxVerticalSearchBlocks", 16, 2, 64);
            overCapEnabled = BUILDER.define("overCapDecayEnabled", true);
            overCapInterval = BUILDER.defineInRange("overCapLayerIntervalCalendarTicks", 1_000L, 20L, 24_000L);
            // Allows 0, unlike the interval key above it.
            overCapSamples = BUILDER.defineInRange("overCapSamplesPerSecond", 8, 0, 256);
            settlingEnabled = BUILDER.define("settlingEnabled", true);
            settlingInterval = BUILDER.defineInRange("settlingIntervalGameTicks", 100, 20, 72_000);
            settlingAttempts = BUILDER.defineInRange("settlingAttemptsPerCycle", 8, 0, 256);
            // Read and restored by reload() around SettlingDefaultMigration. Its floor of 2 means
            // a migrated value can never fall below the range.
            settlingDifference = BUILDER.comment("Minimum source-minus-target depth for a one-layer dry-snow transfer. Default: 2 " +
                            "logical layers; range: 2..32; immediate after valid reload. Requires settlingEnabled. A two-layer column can spread into bare ground while retaining one layer.")
                    .defineInRange("settlingMinDifferenceLayers", 2, 2, 32);
            settlingDefaultRevision = BUILDER.comment("Internal one-time default migration marker. Initial default: 1; accepted revisions: 1..2. Revision 2 changes only the old default difference 3 to 2; custom values are preserved. Applied and saved after valid reload; do not manually reset.")
                    .defineInRange("settlingDefaultRevision", 1, 1, 2);
            settlingMaximum = BUILDER.defineInRange("settlingMaximumPrecipitation", 0.50, 0.0, 1.0);
            // The five spreading keys are grouped into one ServerConfigSnapshot.Settling object by
            // snapshot().
            spreadingChance = BUILDER.comment("Chance to attempt a one-layer transfer from a dry, non-melting snow column. Default: 0.20; units: probability; range: 0..1; immediate after valid reload. Requires settlingEnabled; zero clears spreading state and stops scans. Snowfall and Blizzard always prevent transfers.")
                    .defineInRange("settlingTransferChance", 0.20, 0.0, 1.0);
            spreadingCooldown = BUILDER.comment("Minimum delay before either endpoint may participate in another transfer. Default: 200; units: game ticks; range: 0..72000; immediate for new deadlines after valid reload. Existing deadlines keep their expiry; requires settlingEnabled.")
                    .defineInRange("settlingCooldownGameTicks", 200, 0, 72_000);
            spreadingReads = BUILDER.comment("Maximum controlled block reads for one spreading candidate per dimension/tick. Default: 512; units: reads; range: 64..4096; immediate after valid reload. Must be at least 25*(maxVerticalSearchBlocks+2)+32 for the complete 5x5 search and rollback. Exhaustion skips optional transfer.")
                    .defineInRange("settlingReadsPerTick", 512, 64, 4_096);
            spreadingMinimumSource = BUILDER.comment("Minimum total loose layers before a column may donate one layer. Default: 2; units: logical snow layers; range: 2..2048; immediate after valid reload. A column's last layer and a pile's hidden ground are never removed by spreading.")
                    .defineInRange("settlingMinimumSourceLayers", 2, 2, 2_048);
            spreadingNewPlacement = BUILDER.comment("Allow one layer to spread into air on reachable, sturdy ground at the same original base height. " +
                            "Default: true; accepted: true/false; immediate after valid reload; requires settlingEnabled. Never replaces plants or creates upper TFC piles.")
                    .define("settlingAllowNewPlacement", true);
            BUILDER.pop();
        }

        /**
         * Builds the snow snapshot from the current values and copies each string list through
         * strings(). The settling, initial-cover and admission groups are built as their own
         * nested objects.
         */
        ServerConfigSnapshot.Snow snapshot() {
            return new ServerConfigSnapshot.Snow(strings(depthBands), moderateThreshold.get().floatValue(),
                    heavyThreshold.get().floatValue(), extremeThreshold.get().floatValue(), strings(light),
                    strings(moderate), strings(heavy), strings(extreme), strings(blizzard),
                    maxVerticalSearch.get(), overCapEnabled.get(), overCapInterval.get(), overCapSamples.get(),
                    settlingEnabled.get(), settlingInterval.get(), settlingAttempts.get(),
                    settlingDifference.get(), settlingMaximum.get().floatValue(),
                    new ServerConfigSnapshot.Settling(spreadingChance.get(), spreadingCooldown.get(),
                            spreadingReads.get(), spreadingMinimumSource.get(), spreadingNewPlacement.get()),
                    naturalAccumulation.get(), new ServerConfigSnapshot.InitialCover(
                    initialCoverEnabled.get(), initialCoverThreshold.get(), initialCoverEvaluations.get(),
                    initialCoverColumns.get(), initialCoverQueue.get(), initialCoverWrites.get(),
                    initialCoverMillis.get(), initialCoverRegions.get(), initialCoverRadius.get(),
                    initialCoverInterestUpdates.get()),
                    new ServerConfigSnapshot.SnowAdmission(requireCurrentPrecipitation.get(),
                            historicalSnowMode.get(), maxDeferredAge.get()));
        }

        /**
         * Writes only the budgets that differ from the current values, so calling it with the
         * values already held performs no set(). reload() uses it both to apply migrated budgets
         * and to put back the previous ones.
         */
        void coverBudgets(InitialCoverDefaultMigration.Budgets budgets) {
            if (initialCoverEvaluations.get() != budgets.evaluations()) {
                initialCoverEvaluations.set(budgets.evaluations());
            }
            if (initialCoverColumns.get() != budgets.columns()) {
                initialCoverColumns.set(budgets.columns());
            }
            if (initialCoverQueue.get() != budgets.queued()) {
                initialCoverQueue.set(budgets.queued());
            }
        }
    }

    /**
     * Per-tick and per-second caps. Most accept 0 (for example maxExtraSnowMutationsPerTick),
     * except the cache size, whose floor is 128. snapshot() passes the ints as read.
     */
    public static final class PerformanceValues {
        final ModConfigSpec.IntValue cacheEntries;
        final ModConfigSpec.IntValue terrainPerTick;
        final ModConfigSpec.IntValue snowMutations;
        final ModConfigSpec.IntValue snowQueue;
        final ModConfigSpec.IntValue overCap;
        final ModConfigSpec.IntValue settling;

        PerformanceValues() {
            BUILDER.push("performance");
            cacheEntries = BUILDER.defineInRange("weatherCacheEntriesPerDimension", 4_096, 128, 65_536);
            terrainPerTick = BUILDER.defineInRange("maxTerrainClassificationsPerTick", 2, 0, 64);
            snowMutations = BUILDER.defineInRange("maxExtraSnowMutationsPerTick", 64, 0, 1024);
            snowQueue = BUILDER.defineInRange("maxQueuedSnowMutations", 4_096, 0, 65_536);
            overCap = BUILDER.defineInRange("maxOverCapRemovalsPerSecond", 8, 0, 256);
            settling = BUILDER.defineInRange("maxSettlingTransfersPerCycle", 8, 0, 256);
            BUILDER.pop();
        }

        ServerConfigSnapshot.Performance snapshot() {
            return new ServerConfigSnapshot.Performance(cacheEntries.get(), terrainPerTick.get(),
                    snowMutations.get(), snowQueue.get(), overCap.get(), settling.get());
        }
    }

    public static final class NetworkValues {
        final ModConfigSpec.IntValue active;
        final ModConfigSpec.IntValue idle;
        final ModConfigSpec.IntValue maxBytes;
        final ModConfigSpec.IntValue interestRefreshes;

        NetworkValues() {
            BUILDER.push("network");
            // The active and idle correction intervals share a floor of 20 ticks. The idle ceiling
            // of 12000 is twice the active one.
            active = BUILDER.defineInRange("activeCorrectionIntervalTicks", 200, 20, 6_000);
            idle = BUILDER.defineInRange("idleCorrectionIntervalTicks", 600, 20, 12_000);
            // The payload ceiling of 32767 is the largest value a signed 16-bit number can hold.
            maxBytes = BUILDER.defineInRange("maxPayloadBytes", 4_096, 512, 32_767);
            interestRefreshes = BUILDER.comment("Maximum heavy visual-interest descriptor refreshes across all players per server tick. " +
                            "Default: 4; range: 1..32; immediate. Each player has at most one pending refresh; local correction queries remain authoritative.")
                    .defineInRange("maxInterestRefreshesPerTick", 4, 1, 32);
            BUILDER.pop();
        }

        ServerConfigSnapshot.Network snapshot() {
            return new ServerConfigSnapshot.Network(active.get(), idle.get(), maxBytes.get(), interestRefreshes.get());
        }
    }

    /**
     * Two debug switches, both off by default.
     */
    public static final class LoggingValues {
        final ModConfigSpec.BooleanValue debug;
        final ModConfigSpec.BooleanValue cache;

        LoggingValues() {
            BUILDER.push("logging");
            debug = BUILDER.define("debugWeather", false);
            cache = BUILDER.define("logCacheStatistics", false);
            BUILDER.pop();
        }

        ServerConfigSnapshot.Logging snapshot() { return new ServerConfigSnapshot.Logging(debug.get(), cache.get()); }
    }

    /**
     * Returns the nonBlank(Object) method as a Predicate, so the SnowValues list definitions can
     * pass it to stringList.
     */
    private static Predicate<Object> nonBlank() {
        return ServerConfig::nonBlank;
    }

    /**
     * Copies the list into a new ArrayList after an unchecked cast to a Collection. The snapshot
     * therefore holds its own list, separate from the one returned by get().
     */
    private static List<String> strings(ModConfigSpec.ConfigValue<List<? extends String>> value) {
        return new ArrayList<>((Collection<? extends String>) value.get());
    }
}
