/*
 * Declares the client-side settings for the weather mod as one NeoForge ModConfigSpec, held in
 * public static handles that other client code reads. A single shared builder is filled in textual
 * order: static blocks push and pop section names around the field initializers, so each key's
 * section depends on where its field sits in the class. Sections are visuals, particles, fog,
 * audio, lightning, debug and clouds.detail. The builder is then handed to CloudClientConfig, and
 * SPEC is built last, after every handle has been defined on it.
 */
package com.norrirex.tfcweathersystems.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Final class with a private constructor, used only as a holder of static config handles and the
 * built spec.
 */
public final class ClientConfig {
    /**
     * Stored by constant name through defineEnum, so renaming a constant invalidates values
     * already saved in config files.
     */
    public enum Quality { LOW, MEDIUM, HIGH }

    /**
     * Three-way setting whose default is AUTO, as defined for SHADER_SAFE_MODE below.
     */
    public enum ShaderSafeMode { AUTO, ON, OFF }

    /**
     * Must be declared before every static block and field that uses it. Java runs static
     * initializers in textual order, so a later declaration would leave it null during the pushes
     * and defines above it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    static {
        // Opens the visuals section. Every define up to the matching pop gets the visuals prefix,
        // for example visuals.enabled.
        BUILDER.push("visuals");
    }

    /**
     * Master switch that the other comments in this class cite as visuals.enabled. The key name
     * enabled is reused in the fog and audio sections, which works only because each use sits
     * under a different pushed section.
     */
    public static final ModConfigSpec.BooleanValue VISUALS_ENABLED =
            BUILDER.define("enabled", true);
    /**
     * Double overload of defineInRange, so the default 1.0 and both bounds must be doubles. A
     * value such as 5.0 falls outside 0.25..4.0 and fails the range check.
     */
    public static final ModConfigSpec.DoubleValue ATMOSPHERE_WORK_BUDGET_MILLIS =
            BUILDER.comment("Shared client CPU preparation budget for cloud/fog fields, "
                            + "terrain and enclosure work. Default: 1 ms per client tick; "
                            + "range: 0.25..4 ms. Applies while atmospheric visuals are enabled; "
                            + "exhausted work resumes later without changing server mechanics. "
                            + "Immediate valid reload; invalid reload retains the previous valid budgets.")
                    .defineInRange("atmosphereWorkBudgetMillis", 1.0D, 0.25D, 4.0D);
    /**
     * Int overload, so the default and bounds are whole KiB. The default of 256 lies inside
     * 64..4096.
     */
    public static final ModConfigSpec.IntValue ATMOSPHERE_UPLOAD_KIB_PER_FRAME =
            BUILDER.comment("Maximum cloud/fog/mask field texture transfer per rendered frame. "
                            + "Default: 256 KiB; range: 64..4096 KiB. Completed snapshots replace "
                            + "old textures only after all bounded transfers finish. Requires atmospheric "
                            + "visuals; immediate valid reload; invalid reload retains the previous valid budgets. "
                            + "Render-target allocation and rendered pixels are not transfer bytes.")
                    .defineInRange("atmosphereUploadKiBPerFrame", 256, 64, 4096);
    /**
     * Plain boolean with a comment attached; the builder applies the pending comment to the next
     * define only.
     */
    public static final ModConfigSpec.BooleanValue OCCLUDED_SKY_SKIPPING =
            BUILDER.comment("Skip background cloud rays fully hidden by opaque terrain. Default: true; "
                            + "accepted: true/false; units: none. Uses a bounded client depth "
                            + "snapshot after solid terrain; surface fog, glass, water and particles "
                            + "keep their real-depth atmosphere. Requires custom clouds without an "
                            + "active Iris pack. Immediate valid reload; false retains the early full-sky "
                            + "path, invalid reload retains the previous value.")
                    .define("occludedSkySkipping", true);
    /**
     * Default HIGH; the cloud detail comment below refers to the LOW level of this enum.
     */
    public static final ModConfigSpec.EnumValue<Quality> VISUALS_QUALITY =
            BUILDER.defineEnum("quality", Quality.HIGH);
    /**
     * Defaults to false, unlike most booleans in this class, so this option must be turned on
     * explicitly.
     */
    public static final ModConfigSpec.BooleanValue CUSTOM_PRECIPITATION_PARTICLES =
            BUILDER.define("customPrecipitationParticles", false);
    public static final ModConfigSpec.BooleanValue CONTINUOUS_SNOW_ANIMATION =
            BUILDER.comment("Integrate TFC snow texture motion continuously across its 512-render-tick "
                            + "wrap and wind-speed changes. Default: true; accepted: true/false; units: none. "
                            + "Keeps TFC textures, geometry and server mechanics. Client-only; immediate "
                            + "valid reload, false restores native animation; cleared on world/dimension exit. "
                            + "One shared phase, no per-particle state.")
                    .define("continuousSnowAnimation", true);
    /**
     * Last entry of the visuals section; the pop that follows returns the builder to the root
     * before particles is pushed.
     */
    public static final ModConfigSpec.EnumValue<ShaderSafeMode> SHADER_SAFE_MODE =
            BUILDER.defineEnum("shaderSafeMode", ShaderSafeMode.AUTO);
    static { BUILDER.pop(); }

    static { BUILDER.push("particles"); }
    /**
     * Multiplier in 0.0..2.0. Zero is accepted, and the default of 1.0 sits in the middle of the
     * range.
     */
    public static final ModConfigSpec.DoubleValue PARTICLE_DENSITY = BUILDER.defineInRange("densityMultiplier", 1.0, 0.0, 2.0);
    /**
     * Cap in 0..4000; the underscore in 4_000 is only a digit separator. Zero is a valid value.
     */
    public static final ModConfigSpec.IntValue MAXIMUM_WEATHER_PARTICLES = BUILDER.defineInRange("maximumWeatherParticles", 800, 0, 4_000);
    /**
     * Per-tick spawn cap in 0..200, default 40. Zero is accepted like the total cap above.
     */
    public static final ModConfigSpec.IntValue MAXIMUM_SPAWNS_PER_TICK = BUILDER.defineInRange("maximumSpawnsPerTick", 40, 0, 200);
    public static final ModConfigSpec.BooleanValue PARTICLE_WIND_ENABLED = BUILDER.define("windEnabled", true);
    /**
     * Defaults to an empty list. The supplier gives "minecraft:smoke" as the starter value when a
     * new element is added. The validator accepts only String elements that
     * ResourceLocation.tryParse can read, so an entry it cannot parse, such as one with upper-case
     * letters, fails validation.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ADDITIONAL_WIND_PARTICLES =
            BUILDER.defineListAllowEmpty("additionalWindAffectedTypes", List.of(), () -> "minecraft:smoke",
                    value -> value instanceof String text && ResourceLocation.tryParse(text) != null);
    static { BUILDER.pop(); }

    static { BUILDER.push("fog"); }
    /**
     * Read as fog.enabled; the requirement notes in the fog options below refer to it.
     */
    public static final ModConfigSpec.BooleanValue FOG_ENABLED = BUILDER.define("enabled", true);
    public static final ModConfigSpec.BooleanValue FOG_POOLS_ENABLED =
            BUILDER.comment("Shape morning/valley fog as low connected pools with rounded edges and "
                            + "clear peaks. Default: true; accepted: true/false. Requires fog.enabled "
                            + "and fog.spatialEnabled. Visual only; immediate valid reload rebuilds "
                            + "the completed field.")
                    .define("valleyPoolsEnabled", true);
    /**
     * Int range of 32..256 blocks with a default of 96; fractional block scales cannot be stored.
     */
    public static final ModConfigSpec.IntValue FOG_POOL_SCALE =
            BUILDER.comment("Horizontal scale of connected valley fog pools. Default: 96 blocks; "
                            + "range: 32..256 blocks. Requires fog.valleyPoolsEnabled. Larger values "
                            + "form broader banks. Immediate valid client reload; no extra world reads "
                            + "or server work.")
                    .defineInRange("valleyPoolScaleBlocks", 96, 32, 256);
    public static final ModConfigSpec.IntValue FOG_POOL_UPPER_FEATHER =
            BUILDER.comment("Vertical fade at the rounded top of morning fog pools. Default: 16 blocks; "
                            + "range: 1..64 blocks. Requires fog.valleyPoolsEnabled. Does not change "
                            + "snowfall or Blizzard fog. Immediate valid client reload; invalid reload "
                            + "retains the previous pool settings.")
                    .defineInRange("valleyPoolUpperFeatherBlocks", 16, 1, 64);
    /**
     * Double range of 0.25..15.0 seconds; the default 3.5D is chosen over the double overload by
     * its literal type.
     */
    public static final ModConfigSpec.DoubleValue SNOW_FOG_TRANSITION_SECONDS =
            BUILDER.comment("Time for natural/regional snow and Blizzard fog to complete95% of "
                            + "an optical-density change. Default:3.5seconds; range:0.25..15seconds. "
                            + "Requires fog.enabled. Responds immediately, including recession and "
                            + "mid-transition reversals; does not delay weather mechanics. Client-only, "
                            + "immediate valid reload; invalid reload retains the last valid response setting.")
                    .defineInRange("snowTransitionSeconds", 3.5D, 0.25D, 15.0D);
    public static final ModConfigSpec.BooleanValue FOG_PRECIPITATION_HEIGHT_LIMIT =
            BUILDER.comment("Limit snow/Blizzard fog to the precipitation cloud upper band, "
                            + "even with cloud drawing disabled. Default: true; accepted: true/false; "
                            + "units: none. Requires fog.enabled. Does not change valley pools, native "
                            + "mechanics or cloud-interior fog. Client-only, immediate valid reload; "
                            + "invalid values retain the previous snapshot.")
                    .define("precipitationHeightLimit", true);
    /**
     * Range of 1..128 blocks, so a feather of zero is rejected; the lower bound stays at 1.
     */
    public static final ModConfigSpec.IntValue FOG_PRECIPITATION_UPPER_FEATHER =
            BUILDER.comment("Smooth vertical fade below the snow/Blizzard fog ceiling. Default: 32 blocks; "
                            + "range: 1..128 blocks. Requires fog.precipitationHeightLimit. Uses the "
                            + "configured precipitation band and generator sea level/world ceiling. "
                            + "Client-only, immediate valid reload; no additional block/climate reads.")
                    .defineInRange("precipitationUpperFeatherBlocks", 32, 1, 128);
    public static final ModConfigSpec.BooleanValue FOG_OPACITY_SKIPPING =
            BUILDER.comment("Skip hidden cloud work below transmittance0.0005; fully exposed opaque "
                            + "fog also reduces angular atlas work while preserving every depth layer. "
                            + "Default: true; accepted: true/false; units: none. Requires spatial fog; "
                            + "cloud prepass additionally requires continuous clouds. Clear air/interiors "
                            + "retain full angular detail. No chunk culling or fragment-depth changes. "
                            + "Client-only, immediate valid reload; false restores full work.")
                    .define("opacityWorkSkipping", true);
    public static final ModConfigSpec.BooleanValue FOG_PREFIX_ACCELERATION =
            BUILDER.comment("Integrate each fog/cloud depth ray in one compute dispatch instead of "
                            + "repeated full-atlas draws. Default: true; accepted: true/false; units: none. "
                            + "Requires OpenGL4.3 and spatial atmosphere rendering; unsupported devices or "
                            + "false use the existing fragment path. Keeps every depth layer and transparent "
                            + "surface. Client-only, immediate valid reload; releases its program when disabled; "
                            + "no extra textures or server work.")
                    .define("prefixAcceleration", true);
    /**
     * Visibility floor in 1.0..64.0 blocks, default 2.0. Values below one block are rejected.
     */
    public static final ModConfigSpec.DoubleValue MINIMUM_VISIBILITY = BUILDER.defineInRange("minimumVisibilityBlocks", 2.0, 1.0, 64.0);
    /**
     * Unitless factor in 0.0..1.0. A value of 0.15 is fifteen percent of full strength, and 0.0 is
     * allowed.
     */
    public static final ModConfigSpec.DoubleValue INDOOR_FOG_STRENGTH = BUILDER.defineInRange("indoorStrengthMultiplier", 0.15, 0.0, 1.0);
    /**
     * Interval in ticks from 1 to 100, default 10; zero is excluded by the lower bound.
     */
    public static final ModConfigSpec.IntValue EXPOSURE_SAMPLE_INTERVAL = BUILDER.defineInRange("exposureSampleIntervalTicks", 10, 1, 100);
    /**
     * Unitless blend factor in 0.0..1.0 with a default of 0.2.
     */
    public static final ModConfigSpec.DoubleValue FOG_COLOR_BLEND = BUILDER.defineInRange("colorBlendStrength", 0.2, 0.0, 1.0);
    /**
     * Defined after several fog options that already name fog.spatialEnabled. Order inside a
     * section changes only how entries are laid out in the file, not the key paths.
     */
    public static final ModConfigSpec.BooleanValue SPATIAL_FOG_ENABLED = BUILDER
            .comment("Enable world-space weather fog on supported renderers. Default: true. Values: true/false.",
                    "Requires visuals.enabled and fog.enabled. Client-only; immediate reload. Unsupported shader packs use compatible distance fog.")
            .define("spatialEnabled", true);
    public static final ModConfigSpec.BooleanValue FOG_ENCLOSURE_ENABLED = BUILDER
            .comment("Exclude closed interiors from spatial weather fog; leaves remain permeable. Default: true. Values: true/false.",
                    "Requires fog.spatialEnabled. Client-only; immediate reload and mask rebuild. Does not alter TFC roof mechanics or audio.")
            .define("enclosureEnabled", true);
    /**
     * Zero is inside the 0..16 range; the attached comment gives it a specific meaning.
     */
    public static final ModConfigSpec.IntValue FOG_ENTRANCE_PENETRATION = BUILDER
            .comment("Distance for outdoor fog to fade inside open entrances. Default: 4 blocks. Range: 0–16 blocks.",
                    "Requires fog.enclosureEnabled. Zero prevents inward propagation. Immediate reload and mask rebuild.")
            .defineInRange("entrancePenetrationBlocks", 4, 0, 16);
    /**
     * Range of 8..48 blocks, default 24; a value of 60 fails the range check.
     */
    public static final ModConfigSpec.IntValue FOG_ENCLOSURE_RADIUS = BUILDER
            .comment("Radius of the precise loaded-block enclosure mask. Default: 24 blocks. Range: 8–48 blocks.",
                    "Higher values use more client memory and take longer to refresh. Immediate reload; no chunks are created or requested.")
            .defineInRange("enclosureRadiusBlocks", 24, 8, 48);
    /**
     * Reads per tick in 256..32768, default 8192, which is a quarter of the maximum.
     */
    public static final ModConfigSpec.IntValue FOG_BLOCK_READ_BUDGET = BUILDER
            .comment("Shared maximum loaded-block reads per client tick for the fog field and enclosure mask. Default: 8192. Range: 256–32768 reads/tick.",
                    "Requires an active spatial fog field. Lower values defer refresh; disabled fog performs no regular enclosure work. Immediate reload.")
            .defineInRange("maximumBlockReadsPerTick", 8192, 256, 32768);
    /**
     * Samples per tick in 16..1024, default 128.
     */
    public static final ModConfigSpec.IntValue FOG_CLIMATE_SAMPLE_BUDGET = BUILDER
            .comment("Maximum loaded-position climate samples per client tick for spatial fog. Default: 128. Range: 16–1024 samples/tick.",
                    "Higher values refresh distant fog faster at greater client CPU cost. Never changes server mechanics. Immediate reload.")
            .defineInRange("maximumClimateSamplesPerTick", 128, 16, 1024);
    static { BUILDER.pop(); }

    static { BUILDER.push("audio"); }
    /**
     * Key audio.enabled, the third enabled key in this class, kept apart from the others by its
     * section.
     */
    public static final ModConfigSpec.BooleanValue AUDIO_ENABLED = BUILDER.define("enabled", true);
    /**
     * Volume multiplier in 0.0..2.0, so values above 1.0 amplify; the blizzard and thunder volumes
     * below use the same range.
     */
    public static final ModConfigSpec.DoubleValue WIND_VOLUME = BUILDER.defineInRange("windVolume", 1.0, 0.0, 2.0);
    public static final ModConfigSpec.DoubleValue BLIZZARD_VOLUME = BUILDER.defineInRange("blizzardVolume", 1.0, 0.0, 2.0);
    public static final ModConfigSpec.DoubleValue THUNDER_VOLUME = BUILDER.defineInRange("thunderVolume", 1.0, 0.0, 2.0);
    /**
     * Unitless factor in 0.0..1.0 with a default of 0.35.
     */
    public static final ModConfigSpec.DoubleValue INDOOR_MUFFLE = BUILDER.defineInRange("indoorMuffleMultiplier", 0.35, 0.0, 1.0);
    /**
     * Count in 0..16, default 4; zero is a valid setting.
     */
    public static final ModConfigSpec.IntValue MAXIMUM_THUNDER_SOUNDS = BUILDER.defineInRange("maximumThunderSounds", 4, 0, 16);
    static { BUILDER.pop(); }

    static { BUILDER.push("lightning"); }
    /**
     * Upper bound of 1.0 equals the default, so intensity can only be lowered from its default.
     */
    public static final ModConfigSpec.DoubleValue FLASH_INTENSITY = BUILDER.defineInRange("flashIntensity", 1.0, 0.0, 1.0);
    /**
     * This and the disable option below both default to false; each is a separate key, and nothing
     * here ties them together.
     */
    public static final ModConfigSpec.BooleanValue REDUCE_FREQUENT_FLASHES = BUILDER.define("reduceFrequentFlashes", false);
    public static final ModConfigSpec.BooleanValue DISABLE_FLASHES = BUILDER.define("disableVisualLightningFlashes", false);
    /**
     * Gap in seconds from 2.0 to 60.0, default 8.0.
     */
    public static final ModConfigSpec.DoubleValue REDUCED_FLASH_GAP = BUILDER.defineInRange("minimumReducedFlashGapSeconds", 8.0, 2.0, 60.0);
    static { BUILDER.pop(); }

    static { BUILDER.push("debug"); }
    /**
     * Only entry in the debug section; defaults to false.
     */
    public static final ModConfigSpec.BooleanValue DEBUG_RENDER_FRONTS = BUILDER.define("renderFronts", false);
    static { BUILDER.pop(); }

    static { BUILDER.push("clouds").push("detail"); }
    /**
     * A comment given as several strings is stored as separate comment lines on this key.
     */
    public static final ModConfigSpec.BooleanValue CLOUD_DETAIL_ENABLED = BUILDER
            .comment("Use deterministic cloud density texture and soft contour detail. Default: true. Values: true/false.",
                    "Requires visuals.enabled, clouds.enabled and a supported renderer without an active shader pack. Client-only, immediate reload.",
                    "No server mechanics or work. Disabling detail removes extra shading/erosion reads; the shared base-shape volume remains while clouds are enabled. LOW quality omits extra detail reads.")
            .define("enabled", true);
    /**
     * Unitless range 0.0..1.0, default 0.75; the attached comment assigns zero its own meaning.
     */
    public static final ModConfigSpec.DoubleValue CLOUD_DETAIL_STRENGTH = BUILDER
            .comment("Strength of cloud edge erosion, billows and shaded detail. Default: 0.75. Range: 0–1 (unitless).",
                    "Requires clouds.detail.enabled. Zero disables detail work; higher values are more textured, not brighter. Immediate client reload.")
            .defineInRange("strength", 0.75D, 0.0D, 1.0D);
    /**
     * Double block length in 32.0..512.0, default 128.0.
     */
    public static final ModConfigSpec.DoubleValue CLOUD_DETAIL_SCALE = BUILDER
            .comment("World length of the repeated base detail volume. Default: 128 blocks. Range: 32–512 blocks.",
                    "Requires clouds.detail.enabled. Larger values give broader billows; small values give finer detail. Immediate client reload.",
                    "Uses a fixed small precomputed atlas and bounded samples; never requests chunks or changes view distance.")
            .defineInRange("scaleBlocks", 128.0D, 32.0D, 512.0D);
    static { BUILDER.pop(2); }

    /**
     * Must run after the last pop and before build, so that anything CloudClientConfig defines on
     * the shared builder is part of SPEC and starts from the root section.
     */
    public static final CloudClientConfig CLOUDS = new CloudClientConfig(BUILDER);
    /**
     * Built last because it captures only the entries defined before this call; any handle defined
     * after it would not belong to the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private so the class cannot be instantiated; all state is static.
     */
    private ClientConfig() {
    }
}
