/*
 * Declares the client cloud options on a NeoForge config builder, keeps a live handle for each,
 * and copies their current values into settings objects on request. The constructor nests sections
 * as clouds, clouds.fairWeather, clouds.performance, clouds.performance.temporal and one
 * clouds.<family key> section per cloud family. Each entry's file comment joins a purpose line, a
 * generated default/range/units line and the shared dependency text. snapshot() feeds the general
 * and fair-weather settings, and samplingSnapshot() feeds the ray-sampling and temporal settings;
 * both read the handles at call time, so a later call sees reloaded values.
 */
package com.norrirex.tfcweathersystems.config;

import com.norrirex.tfcweathersystems.client.cloud.CloudFairWeather;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamily;
import com.norrirex.tfcweathersystems.client.cloud.CloudFamilySettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudRaySampling;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudTemporalSettings;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CloudClientConfig {
    /**
     * Field lines are grouped by value type, not by section: fairVariation sits in fairWeather
     * while lightReuse sits in performance, so go by the constructor for each key's path.
     */
    private final ModConfigSpec.BooleanValue enabled, mountain, interiorFog, lightning;
    private final ModConfigSpec.IntValue horizon, extension, mountainSpread;
    private final ModConfigSpec.DoubleValue fairCoverage, droughtMultiplier, mountainExpansion, coreVisibility, lightReuseDistance;
    private final ModConfigSpec.BooleanValue lightReuse, adaptiveFog, fairVariation, emptySkipping, distantFiltering, continuousDensity;
    private final ModConfigSpec.DoubleValue clearWeight, brokenWeight, denseWeight, fairMinimumDays, fairMaximumDays, skyResolutionScale;
    private final ModConfigSpec.IntValue fairTransition, fogOnlySamples, surfaceVolumeWidth, distantFadeStart, distantFadeEnd;
    private final ModConfigSpec.EnumValue<CloudRaySampling.Profile> profile;
    private final ModConfigSpec.BooleanValue temporalEnabled, supportSkipping, occludedLighting, macroCache, spatialReconstruction, refineRejected;
    private final ModConfigSpec.DoubleValue balancedResolutionFactor;
    private final ModConfigSpec.IntValue balancedSteps, qualitySteps, historyFrames;
    private final ModConfigSpec.DoubleValue depthTolerance, opacityTolerance, temporalLightSpacing;
    /**
     * Holds one set of handles per CloudFamily, filled by the constructor loop for every enum
     * constant; EnumMap keeps ordinal order, so snapshot() visits families in declaration order.
     */
    private final Map<CloudFamily, FamilyValues> families = new EnumMap<>(CloudFamily.class);

    /**
     * Each push opens a nested section and its matching pop closes it, so the pops must balance
     * exactly; the per-family sections land directly under clouds only because performance and
     * temporal are closed first. Reused keys such as enabled stay distinct because each one lives
     * under a different path.
     */
    CloudClientConfig(ModConfigSpec.Builder builder) {
        builder.push("clouds");
        enabled = toggle(builder, "enabled", true, "Enable custom cloud presentation and its owned resources.");
        mountain = toggle(builder, "mountainInteraction", true, "Allow bounded visual cloud banking against loaded mountain terrain.");
        interiorFog = toggle(builder, "interiorFog", true,
                "Enable local dense fog while the camera is inside a cloud. Exterior cloud appearance remains enabled; closed interiors stay clear.");
        lightning = toggle(builder, "lightning", true,
                "Allow atmospheric cloud flashes without lightning entities, damage or fire. Existing flash accessibility controls also apply.");
        horizon = integer(builder, "horizonBlocks", 1024, 128, 1024,
                "Horizontal cloud horizon, further limited by the server. Never changes terrain view distance.", "blocks");
        fairCoverage = number(builder, "fairCoverage", 0.35, 0.0, 1.0,
                "Coverage multiplier for non-precipitating cloud families.", "fraction");
        droughtMultiplier = number(builder, "droughtMultiplier", 0.05, 0.0, 1.0,
                "Remaining fair cloud coverage in a full drought; zero gives clear skies.", "multiplier");
        extension = integer(builder, "frontExtensionBlocks", 128, 0, 256,
                "Sparse visual cloud extension beyond the precipitation front. Does not extend real rain.", "blocks");
        mountainSpread = integer(builder, "mountainSpreadBlocks", 32, 4, 128,
                "Maximum loaded-terrain neighborhood for visual windward banking; requires mountainInteraction.", "blocks");
        mountainExpansion = number(builder, "mountainExpansion", 1.30, 1.0, 2.0,
                "Maximum visual banking expansion; requires mountainInteraction. No precipitation or terrain mutation.", "multiplier");
        coreVisibility = number(builder, "coreVisibilityBlocks", 2.0, 1.0, 64.0,
                "Visibility target in a dense cloud core; requires interiorFog. The fog accessibility minimum still takes precedence.", "blocks");

        // These entries feed CloudFairWeather.Settings in snapshot(). The spec range-checks each
        // entry on its own, so the sum-to-one and minimum-not-above-maximum rules described in the
        // comments are not checked by it.
        builder.push("fairWeather");
        fairVariation = toggle(builder, "enabled", true,
                "Vary fair-sky cover deterministically across TFC calendar periods. False restores the fixed fairCoverage multiplier; no weather mechanics change.");
        // With the defaults the three weights are 0.60 + 0.30 + 0.10 = 1.0.
        clearWeight = number(builder, "clearWeight", 0.60, 0.0, 1.0,
                "Weight of clear/lightly clouded periods. All three period weights must sum to one.", "probability");
        brokenWeight = number(builder, "brokenWeight", 0.30, 0.0, 1.0,
                "Weight of broken-cloud periods. All three period weights must sum to one.", "probability");
        denseWeight = number(builder, "denseWeight", 0.10, 0.0, 1.0,
                "Weight of denser fair-sky periods, not a rain event. All three weights must sum to one.", "probability");
        fairMinimumDays = number(builder, "minimumDurationDays", 0.5, 0.125, 8.0,
                "Minimum fair-sky period duration; must not exceed maximumDurationDays. Transition must fit half this duration.", "TFC calendar days");
        fairMaximumDays = number(builder, "maximumDurationDays", 2.0, 0.125, 8.0,
                "Maximum fair-sky period duration; must not be below minimumDurationDays.", "TFC calendar days");
        // The lower bound equals the default, so 1000 calendar ticks is the shortest transition
        // the spec allows.
        fairTransition = integer(builder, "transitionCalendarTicks", 1000, 1000, 24000,
                "Smooth fair-period ingress; must fit half minimumDurationDays. Uses the TFC calendar, not wall time.", "calendar ticks");
        builder.pop();

        // performance stays open through the temporal subsection below and is closed by the second
        // pop after it.
        builder.push("performance");
        // Built inline because an enum entry needs defineEnum rather than the
        // toggle/number/integer helpers; its Default/Values/Units line is written by hand in the
        // same form, and the dependency text is still appended.
        profile = builder.comment(
                        "BALANCED bounds sky rays to 160 steps, cloud-depth intervals to 8 samples "
                                + "and light integration to 3 probes; QUALITY permits 512/24/6. LOW/MEDIUM may lower these maxima. "
                                + "No terrain resolution or server change.",
                        "Default: BALANCED. Values: BALANCED/QUALITY. Units: none.", dependency())
                .defineEnum("profile", CloudRaySampling.Profile.BALANCED);
        emptySkipping = toggle(builder, "emptySpaceSkipping", true,
                "Skip provably empty cloud height intervals, clear nearby surface paths and empty coarse support before detailed sampling. " +
                        "Nearby rejection is disabled while weather fog is present; it never clears actual clouds or changes chunk culling.");
        distantFiltering = toggle(builder, "distantSmallCloudFiltering", true,
                "Smoothly remove small high-frequency fair-cloud fragments at distance while preserving large rain/storm banks and world-anchored silhouettes.");
        // The defaults 384 and 768 keep start below end, but the two ranges overlap (64–1024 and
        // 128–2048), so a start of 900 with an end of 800 passes both range checks.
        distantFadeStart = integer(builder, "distantFadeStartBlocks", 384, 64, 1024,
                "Start reducing small distant fair-cloud detail; must be below distantFadeEndBlocks. Requires distantSmallCloudFiltering.", "horizontal blocks");
        distantFadeEnd = integer(builder, "distantFadeEndBlocks", 768, 128, 2048,
                "End reducing small distant fair-cloud detail; must exceed distantFadeStartBlocks. Large precipitation banks are not removed.", "horizontal blocks");
        continuousDensity = toggle(builder, "continuousDensity", true,
                "Use continuous realistic cloud density, lighting and sharp spatial sky reconstruction. False selects the older simpler model. "
                        + "Switching rebuilds only client cloud resources; no active shader-pack clouds or server mechanics are changed.");
        lightReuse = toggle(builder, "lightReuse", true,
                "Reuse interpolated illumination endpoints within each cloud ray. Full-step rejected-pixel refinement reuses "
                        + "that same current ray's integrated lighting, with a current-world light probe for newly visible clouds. "
                        + "Primary shape/density/depth samples remain unchanged; false restores per-sample lighting in the continuous renderer.");
        // Zero lies inside the range and, per the text, turns reuse off. Under the stated
        // near-spacing rule, a ray 100 blocks away gets max(2, 5) = 5-block spacing, which is
        // still under the 24-block default cap.
        lightReuseDistance = number(builder, "lightReuseDistanceBlocks", 24.0, 0.0, 64.0,
                "Maximum spacing of illumination endpoints; requires lightReuse. Current-frame near spacing uses max(2 blocks,5% of distance); " +
                        "temporal rays may share across two primary steps, still capped by this value. Zero disables reuse. Larger values trade subtle lighting precision for GPU speed.", "blocks");
        adaptiveFog = toggle(builder, "adaptiveFogSamples", true,
                "Use fogOnlySamples only in depth intervals that cannot contain an enabled cloud band. Mixed cloud/fog intervals retain full cloud sampling.");
        fogOnlySamples = integer(builder, "fogOnlySamples", 4, 1, 24,
                "Samples per fog-only depth interval; requires adaptiveFogSamples. Does not reduce primary cloud detail or the configured sky sampling resolution.", "samples/interval");
        // At the default of 0.5 per axis, a 1920×1080 frame is traced at 960×540, which is a
        // quarter of the pixels.
        skyResolutionScale = number(builder, "skyResolutionScale", 0.5, 0.25, 1.0,
                "Scale of the sky ray calculation;" +
                        "0.5 uses one quarter of the pixels. Validated temporal reconstruction is optional; premultiplied cubic interpolation restores display resolution." +
                        "1 disables spatial downscaling. Does not change terrain view distance, HUD or surface fog depth.", "fraction of framebuffer width/height");
        // The range check covers only 128–512; the multiple-of-8 requirement in the text is a
        // separate rule, e.g. 256 meets it and 250 does not.
        surfaceVolumeWidth = integer(builder, "surfaceVolumeWidth", 256, 128, 512,
                "Angular width of the continuous cloud/fog depth volume, independent of the sharper sky. Must be a multiple of 8. HIGH retains 96 depth layers; " +
                        "LOW/MEDIUM use 32/64 layers and cap width to 128/192. Larger values refine fog on surfaces at increased GPU/memory cost.", "texels");
        // temporal is nested inside performance, so these keys resolve as
        // clouds.performance.temporal.*; every one of them goes into CloudTemporalSettings in
        // samplingSnapshot().
        builder.push("temporal");
        temporalEnabled = toggle(builder, "enabled", true,
                "Reuse validated moving-cloud sky samples across frames. Does not upscale terrain, hands or HUD. False restores current-frame sky sampling; mode changes clear all history.");
        spatialReconstruction = toggle(builder, "spatialReconstruction", true,
                "Apply a small depth/family/opacity-aware spatial filter only to the atmosphere buffer, including rejected-history pixels. " +
                        "Preserves cloud boundaries; never filters terrain, hands or HUD. Works without temporal accumulation in the continuous renderer.");
        // The defaults give an effective BALANCED sky scale of 0.5 × 0.60 = 0.30; the lowest
        // settings give 0.25 × 0.50 = 0.125, which the text says is held at 0.25.
        balancedResolutionFactor = number(builder, "balancedResolutionFactor", 0.60, 0.50, 1.0,
                "BALANCED-only multiplier on the existing skyResolutionScale while spatialReconstruction is enabled. Effective scale never falls below" +
                        "0.25. Pays for full-step disocclusion refinement using fewer atmosphere pixels; terrain and real-depth fog resolution are unchanged. Set" +
                        "1 to retain the configured sky scale; QUALITY is unchanged.", "resolution multiplier");
        refineRejected = toggle(builder, "refineRejected", true,
                "Recompute only pixels with missing or rejected history at the full current profile limit (BALANCED" +
                        "160 / QUALITY512). " +
                        "Requires temporal.enabled. Prevents raw low-step disocclusion grain after motion, teleport or reload; disabling restores the cheaper raw rejected result.");
        // The upper bound of 160 matches the BALANCED step limit stated for profile, while
        // qualitySteps may go to 512; balanced not exceeding quality is a cross-entry rule outside
        // the range checks.
        balancedSteps = integer(builder, "balancedSteps", 64, 16, 160,
                "Primary sky samples with temporal reconstruction in BALANCED. Requires temporal.enabled; must not exceed qualitySteps. More samples reduce noise but increase GPU work.", "samples/ray");
        qualitySteps = integer(builder, "qualitySteps", 128, 16, 512,
                "Primary sky samples with temporal reconstruction in QUALITY. Requires temporal.enabled; must be at least balancedSteps.", "samples/ray");
        // The default of 8 is already the upper bound, so history confidence can only be lowered
        // from its default.
        historyFrames = integer(builder, "maximumFrames", 8, 1, 8,
                "Maximum validated history confidence. Requires temporal.enabled. Disocclusions are current-frame, not forced history; teleports/reload/world changes clear it.", "frames");
        // The default equals the 64-block maximum, so temporal rays start at the widest permitted
        // spacing, while current-frame rays use the 24-block lightReuseDistanceBlocks.
        temporalLightSpacing = number(builder, "lightSpacingBlocks", 64.0, 0.0, 64.0,
                "Maximum shared illumination spacing for temporal sky rays; requires temporal.enabled and lightReuse. Spans at least two primary samples where this cap permits. Zero disables temporal light reuse. Current-frame and surface lighting retain lightReuseDistanceBlocks; no cloud shape/detail is replaced.", "blocks");
        supportSkipping = toggle(builder, "conservativeSupport", true,
                "Reject exactly empty fair-cloud support before detail/lighting; no center-only cloud culling. Requires continuousDensity and emptySpaceSkipping.");
        macroCache = toggle(builder, "macroCornerCache", true,
                "Cache exact world-seeded cloud hash corners in a bounded client texture. Requires continuousDensity, not temporal history. Out-of-cache positions use the identical hash; no repeating cloud pattern or shape approximation. Disable to compare GPU cost.");
        occludedLighting = toggle(builder, "occludedLighting", true,
                "Compute extinction first and skip expensive interval lighting behind near-zero accumulated transmittance. Requires continuousDensity. Never changes fragment depth or chunk culling.");
        // At the default 0.05, a history sample 200 blocks away may differ by 10 blocks in depth,
        // alongside the fixed two-block near allowance.
        depthTolerance = number(builder, "depthTolerance", 0.05, 0.005, 0.20,
                "Relative depth mismatch allowed for cloud history; requires temporal.enabled. A two-block near-depth allowance also applies. Smaller values reject history more readily.", "fraction");
        opacityTolerance = number(builder, "opacityTolerance", 0.15, 0.01, 0.30,
                "Maximum cloud-opacity mismatch before rejecting history; requires temporal.enabled. " +
                        "Neighborhood clamping additionally prevents bright trails.", "fraction");
        // Closes temporal and then performance, so the family loop below runs directly inside
        // clouds.
        builder.pop();
        builder.pop();

        // Creates one section per CloudFamily constant, keyed by configKey(). Defaults come from
        // CloudSettings.DEFAULTS, so a freshly written file matches the built-in settings for that
        // family.
        for (CloudFamily family : CloudFamily.values()) {
            CloudFamilySettings defaults = CloudSettings.DEFAULTS.family(family);
            builder.push(family.configKey());
            // The arguments fill FamilyValues by position: enabled, bottom, top, size, density,
            // coverage, motion, variation, vertical, amplitude, period. Most are doubles, so a
            // swapped pair still compiles.
            families.put(family, new FamilyValues(
                    toggle(builder, "enabled", defaults.enabled(), "Enable only this cloud family."),
                    number(builder, "bottomFraction", defaults.bottomFraction(), 0.0, 1.0,
                            "Bottom altitude as a fraction from the generator sea level to the world ceiling. Must be below topFraction.", "fraction"),
                    number(builder, "topFraction", defaults.topFraction(), 0.0, 1.0,
                            "Top altitude as a fraction from the generator sea level to the world ceiling. Must exceed bottomFraction.", "fraction"),
                    number(builder, "sizeBlocks", defaults.sizeBlocks(), 64.0, 1024.0,
                            "Horizontal size of this family's broad cloud structures.", "blocks"),
                    number(builder, "density", defaults.density(), 0.0, 2.0,
                            "Density multiplier; zero disables density and sampling for this family.", "multiplier"),
                    number(builder, "coverage", defaults.coverage(), 0.0, 1.0,
                            "Coverage multiplier in addition to fair coverage or precipitation-front coverage. Zero disables this family.", "fraction"),
                    number(builder, "internalMotionBlocksPerDay", defaults.internalMotionBlocksPerDay(), 0.0, 128.0,
                            "Analytic horizontal cloud drift, in addition to the weather front's motion. Zero freezes horizontal drift only.",
                            "blocks/TFC calendar day"),
                    number(builder, "altitudeVariationFraction", defaults.altitudeVariationFraction(), 0.0, 0.9,
                            "Variation in individual cluster center heights within this family's band. Zero disables spatial height variation. " +
                                    "Half this value plus active verticalAmplitudeFraction must be at most 0.45.",
                            "fraction of family band thickness"),
                    toggle(builder, "verticalMotion", defaults.verticalMotion(),
                            "Enable continuous rising and sinking of this family's clusters; independent of horizontal drift."),
                    number(builder, "verticalAmplitudeFraction", defaults.verticalAmplitudeFraction(), 0.0, 0.2,
                            "Maximum rising/sinking distance from a cluster's center; requires verticalMotion. Zero freezes vertical motion. " +
                                    "Half altitudeVariationFraction plus this value must be at most 0.45.",
                            "fraction of family band thickness"),
                    number(builder, "verticalPeriodDays", defaults.verticalPeriodDays(), 0.125, 8.0,
                            "Full rise-and-fall period; requires verticalMotion. Uses the TFC calendar, not wall-clock time.", "TFC calendar days")));
            builder.pop();
        }
        // Closes clouds, matching the push at the start of the constructor.
        builder.pop();
    }

    /**
     * Builds a fresh EnumMap of per-family snapshots on every call, then passes the current value
     * of each handle by position to CloudSettings, with the fair-weather values bundled into their
     * own CloudFairWeather.Settings. Neighbouring arguments often share a type (fairCoverage and
     * droughtMultiplier, extension and mountainSpread), so keep the order aligned with that
     * constructor.
     */
    public CloudSettings snapshot() {
        EnumMap<CloudFamily, CloudFamilySettings> values = new EnumMap<>(CloudFamily.class);
        families.forEach((family, value) -> values.put(family, value.snapshot()));
        return new CloudSettings(enabled.get(), mountain.get(), interiorFog.get(), lightning.get(), horizon.get(),
                fairCoverage.get(), droughtMultiplier.get(), extension.get(), mountainSpread.get(),
                mountainExpansion.get(), coreVisibility.get(), values,
                new CloudFairWeather.Settings(fairVariation.get(), clearWeight.get(), brokenWeight.get(),
                        denseWeight.get(), fairMinimumDays.get(), fairMaximumDays.get(), fairTransition.get()));
    }

    /**
     * Reads the performance and temporal handles into a CloudRaySampling.Settings with a nested
     * CloudTemporalSettings. Like snapshot(), it reads values at call time and relies on argument
     * position, and its runs of same-typed booleans and doubles would still compile if swapped.
     */
    public CloudRaySampling.Settings samplingSnapshot() {
        return new CloudRaySampling.Settings(lightReuse.get(), lightReuseDistance.get(), adaptiveFog.get(),
                fogOnlySamples.get(), skyResolutionScale.get(), surfaceVolumeWidth.get(), continuousDensity.get(),
                profile.get(), emptySkipping.get(), distantFiltering.get(),
                distantFadeStart.get(), distantFadeEnd.get(),
                new CloudTemporalSettings(temporalEnabled.get(), balancedSteps.get(), qualitySteps.get(),
                        historyFrames.get(), supportSkipping.get(), occludedLighting.get(),
                        depthTolerance.get(), opacityTolerance.get(), temporalLightSpacing.get(),
                        macroCache.get(), spatialReconstruction.get(), refineRejected.get(), balancedResolutionFactor.get()));
    }

    /**
     * Attaches three comment lines (the purpose, a generated values line and the shared dependency
     * text), then defines a boolean entry; for interiorFog the second line reads "Default: true.
     * Values: true/false. Units: none."
     */
    private static ModConfigSpec.BooleanValue toggle(ModConfigSpec.Builder builder, String key,
                                                     boolean value, String purpose) {
        return builder.comment(purpose, "Default: " + value + ". Values: true/false. Units: none.", dependency()).define(key, value);
    }

    /**
     * Works like toggle but with a range check. Doubles print with a decimal point, so
     * fairCoverage gets "Default: 0.35. Range: 0.0–1.0. Units: fraction." and values outside
     * min–max fail the spec's range check.
     */
    private static ModConfigSpec.DoubleValue number(ModConfigSpec.Builder builder, String key, double value,
                                                    double min, double max, String purpose, String units) {
        return builder.comment(purpose, "Default: " + value + ". Range: " + min + "–" + max + ". Units: " + units + ".",
                        dependency())
                .defineInRange(key, value, min, max);
    }

    /**
     * The integer counterpart of number(); horizonBlocks gets "Default: 1024. Range: 128–1024.
     * Units: blocks."
     */
    private static ModConfigSpec.IntValue integer(ModConfigSpec.Builder builder, String key, int value,
                                                  int min, int max, String purpose, String units) {
        return builder.comment(purpose, "Default: " + value + ". Range: " + min + "–" + max + ". Units: " + units + ".",
                        dependency())
                .defineInRange(key, value, min, max);
    }

    /**
     * This is the final comment line appended to every entry in this class, including profile, so
     * editing it changes the file text of all cloud options at once.
     */
    private static String dependency() {
        return "Client-only; immediate reload. Requires visuals.enabled, clouds.enabled and a supported renderer without an active shader pack. " +
                "Indoor protection additionally requires fog.enclosureEnabled and the shared fog work budget. " +
                "No server mechanics or schedule-profile changes. An invalid cloud snapshot retains all previous cloud settings.";
    }

    /**
     * Keeps one family's eleven handles together so the constructor can store them under a single
     * map key.
     */
    private record FamilyValues(ModConfigSpec.BooleanValue enabled, ModConfigSpec.DoubleValue bottom,
                                ModConfigSpec.DoubleValue top, ModConfigSpec.DoubleValue size,
                                ModConfigSpec.DoubleValue density, ModConfigSpec.DoubleValue coverage,
                                ModConfigSpec.DoubleValue motion, ModConfigSpec.DoubleValue variation,
                                ModConfigSpec.BooleanValue vertical, ModConfigSpec.DoubleValue amplitude,
                                ModConfigSpec.DoubleValue period) {
        /**
         * Reads all eleven handles at call time, in the same positional order as the
         * CloudFamilySettings constructor.
         */
        CloudFamilySettings snapshot() {
            return new CloudFamilySettings(enabled.get(), bottom.get(), top.get(), size.get(), density.get(),
                    coverage.get(), motion.get(), variation.get(), vertical.get(), amplitude.get(), period.get());
        }
    }
}
