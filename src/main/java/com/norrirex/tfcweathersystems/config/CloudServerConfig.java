/*
 * Holds the server's cloud policy as a static spec with two entries, plus a cached Settings value
 * that readers get through current(). reload() copies the spec values into a new Settings and
 * keeps the old one if reading or validation throws; reset() restores the defaults of true and
 * 1024.
 */
package com.norrirex.tfcweathersystems.config;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CloudServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Allow custom client clouds in weather-enabled dimensions. Default: true. Values: true/false. Units: none.",
                    "Presentation only; never changes precipitation, climate, saved weather profiles or chunk loading. Immediate reload.")
            .define("enabled", true);
    public static final ModConfigSpec.IntValue HORIZON = BUILDER
            .comment("Maximum horizontal cloud interest radius. Default: 1024 blocks. Range: 128–1024 blocks.",
                    "Requires enabled and client cloud preference. Existing descriptor/payload/refresh budgets still apply. Immediate reload.")
            .defineInRange("maximumHorizonBlocks", 1024, 128, 1024);
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Marked volatile so a Settings swapped in by reload() or reset() is seen by other threads
     * without locking; the record is replaced whole, never changed in place.
     */
    private static volatile Settings current = new Settings(true, 1024);

    private CloudServerConfig() {
    }

    public static Settings current() {
        return current;
    }

    public static void reset() {
        current = new Settings(true, 1024);
    }

    public static void reload() {
        try {
            current = new Settings(ENABLED.get(), HORIZON.get());
        } catch (RuntimeException exception) {
            TFCWeatherSystems.LOGGER.warn("Invalid cloud presentation policy; retaining previous settings", exception);
        }
    }

    /**
     * Rejects horizons outside 128–1024, the same bounds as HORIZON, so a bad value makes reload()
     * keep the previous settings.
     */
    public record Settings(boolean enabled, int maximumHorizonBlocks) {
        public Settings {
            if (maximumHorizonBlocks < 128 || maximumHorizonBlocks > 1024) {
                throw new IllegalArgumentException("Cloud horizon must be 128–1024 blocks");
            }
        }
    }
}
