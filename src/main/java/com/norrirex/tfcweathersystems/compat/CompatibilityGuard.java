/*
 * Checks loaded mod versions at startup and fails fast with IllegalStateException. An installed
 * DeepSnowStack must meet the cooperative minimum, and TerraFirmaCraft must be present and meet
 * its own minimum. A TerraFirmaCraft version that passes the minimum but is outside the tested
 * list only logs a warning.
 */
package com.norrirex.tfcweathersystems.compat;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class CompatibilityGuard {
    private CompatibilityGuard() {}

    public static void verify() {
        ModList mods = ModList.get();
        // DeepSnowStack is optional; the lookup below cannot be empty because isLoaded has already
        // found it.
        if (mods.isLoaded("deepsnowstack")) {
            String version = ((ModContainer) mods.getModContainerById("deepsnowstack")
                    .orElseThrow())
                    .getModInfo()
                    .getVersion()
                    .toString();
            if (!CompatibilityPolicy.atLeast(version, CompatibilityPolicy.MINIMUM_COOPERATIVE_DSS)) {
                throw new IllegalStateException(
                        "Update DeepSnowStack to 1.4.2+ for passive coinstallation");
            }
            TFCWeatherSystems.LOGGER.info(
                    "Cooperative DeepSnowStack {} is installed; Weather Systems owns snow and fog", version);
        }

        // A missing TerraFirmaCraft throws here, before any version comparison.
        String version = mods.getModContainerById("tfc")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElseThrow(() -> new IllegalStateException("TerraFirmaCraft is required"));
        if (!CompatibilityPolicy.atLeast(version, CompatibilityPolicy.MINIMUM_TFC)) {
            throw new IllegalStateException(
                    "Unsupported TerraFirmaCraft version " + version + "; minimum is "
                            + CompatibilityPolicy.MINIMUM_TFC);
        }
        // This runs only after the minimum check passed, so the warning is reached only for
        // admitted versions.
        if (!CompatibilityPolicy.testedTfc(version)) {
            TFCWeatherSystems.LOGGER.warn("TerraFirmaCraft {} is admitted but not in the tested "
                    + "4.2.9/4.2.11/4.2.12/4.2.13 matrix; required private weather hooks remain enforced", version);
        }
        TFCWeatherSystems.LOGGER.info("Initializing TerraFirmaCraft {} integration", version);
    }
}
