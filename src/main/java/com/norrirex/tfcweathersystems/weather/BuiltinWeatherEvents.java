/*
 * Declares the built-in weather event ids, all in the tfcweathersystems namespace, and supplies
 * default primary and wind event definitions built from fixed constants. isKnown accepts an id
 * that appears in either default list or equals MORNING_FOG. MORNING_FOG has an id here but no
 * definition in either list. Each call to the list methods builds new definition objects and
 * returns an unmodifiable List.of list.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class BuiltinWeatherEvents {
    public static final ResourceLocation HEAVY_RAIN = id("heavy_rain");
    public static final ResourceLocation VERY_HEAVY_RAIN = id("very_heavy_rain");
    public static final ResourceLocation DISASTER_RAIN = id("disaster_rain");
    public static final ResourceLocation INTERMITTENT_HEAVY = id("intermittent_heavy");
    public static final ResourceLocation INTERMITTENT_EXTREME = id("intermittent_extreme");
    public static final ResourceLocation NORMAL_DROUGHT = id("normal_drought");
    public static final ResourceLocation SEVERE_DROUGHT = id("severe_drought");
    public static final ResourceLocation DISASTER_DROUGHT = id("disaster_drought");
    public static final ResourceLocation BLIZZARD = id("blizzard");
    public static final ResourceLocation NORMAL_WIND = id("normal_wind");
    public static final ResourceLocation STRONG_WIND = id("strong_wind");
    public static final ResourceLocation DISASTER_WIND = id("disaster_wind");
    public static final ResourceLocation MORNING_FOG = id("morning_fog");

    private BuiltinWeatherEvents() {
    }

    /**
     * Returns nine definitions, one for each id above except the three wind ids and MORNING_FOG.
     * Only the two intermittent entries pass IntermittentSettings with a first argument of true;
     * the rest share NONE.
     */
    public static List<WeatherEventDefinition> defaultPrimaryEvents() {
        WeatherEventDefinition.IntermittentSettings none = WeatherEventDefinition.IntermittentSettings.NONE;
        return List.of(
                new WeatherEventDefinition(HEAVY_RAIN, 0.0250D, 1.0D, 2.0D,
                        0.05F, 0.50F, 2, 0.80F, 0, none),
                new WeatherEventDefinition(VERY_HEAVY_RAIN, 0.0060D, 2.0D, 4.0D,
                        0.50F, 0.80F, 6, 1.00F, 0, none),
                new WeatherEventDefinition(DISASTER_RAIN, 0.0005D, 3.0D, 5.0D,
                        0.75F, 1.00F, 20, 1.25F, 0, none),
                new WeatherEventDefinition(INTERMITTENT_HEAVY, 0.0125D, 0.05D, 1.0D,
                        0.70F, 0.85F, 3, 0.75F, 4,
                        new WeatherEventDefinition.IntermittentSettings(true, 2.0D, 5.0D, 2.0D, 5.0D, 5, 7)),
                new WeatherEventDefinition(INTERMITTENT_EXTREME, 0.0020D, 0.05D, 1.0D,
                        0.90F, 1.00F, 12, 0.85F, 4,
                        new WeatherEventDefinition.IntermittentSettings(true, 2.0D, 5.0D, 2.0D, 3.0D, 10, 10)),
                new WeatherEventDefinition(NORMAL_DROUGHT, 0.0125D, 2.0D, 2.0D,
                        0.00F, 0.00F, 5, 1.00F, 1, none),
                new WeatherEventDefinition(SEVERE_DROUGHT, 0.0030D, 3.0D, 3.0D,
                        0.00F, 0.00F, 12, 1.10F, 1, none),
                new WeatherEventDefinition(DISASTER_DROUGHT, 0.0003D, 5.0D, 5.0D,
                        0.00F, 0.00F, 30, 1.25F, 1, none),
                new WeatherEventDefinition(BLIZZARD, 0.0025D, 1.0D, 2.0D,
                        1.00F, 1.00F, 10, 0.90F, 2, none)
        );
    }

    /**
     * Returns three definitions, one for each wind id.
     */
    public static List<WindEventDefinition> defaultWindEvents() {
        return List.of(
                new WindEventDefinition(NORMAL_WIND, 0.08D, 0.5D, 1.5D, 0.35F, 0.55F, 0.5D),
                new WindEventDefinition(STRONG_WIND, 0.025D, 0.25D, 1.0D, 0.55F, 0.8F, 2.0D),
                new WindEventDefinition(DISASTER_WIND, 0.003D, 0.25D, 0.75D, 0.8F, 1.0F, 7.0D)
        );
    }

    /**
     * Rebuilds both default lists on every call. A null id matches nothing, because
     * ResourceLocation.equals(null) is false, so the method returns false.
     */
    public static boolean isKnown(ResourceLocation id) {
        return defaultPrimaryEvents().stream().anyMatch(definition -> definition.id().equals(id))
                || defaultWindEvents().stream().anyMatch(definition -> definition.id().equals(id))
                || MORNING_FOG.equals(id);
    }

    private static ResourceLocation id(String path) {
        // Every path used here contains only lowercase letters and underscores, which
        // fromNamespaceAndPath accepts.
        return ResourceLocation.fromNamespaceAndPath("tfcweathersystems", path);
    }
}
