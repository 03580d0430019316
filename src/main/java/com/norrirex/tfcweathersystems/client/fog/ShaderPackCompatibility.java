/*
 * Decides whether the spatial fog path may run. It checks which replacement renderers are loaded
 * and, through reflection, whether a shader pack is active. Both answers are cached in static
 * fields after the first call.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

public final class ShaderPackCompatibility {
    private static Object irisApi;
    private static Method packInUse;
    private static boolean discovered;
    private static boolean failed;
    /**
     * Null until the first supportedRenderer call caches the result.
     */
    private static Boolean rendererSupported;

    private ShaderPackCompatibility() {
    }

    public static boolean supportedRenderer() {
        if (rendererSupported == null) {
            // Embeddium or Rubidium always counts as unsupported; Sodium is accepted only when its
            // version string exactly matches one of the two listed forms.
            rendererSupported = !ModList.get().isLoaded("embeddium")
                    && !ModList.get().isLoaded("rubidium")
                    && (!ModList.get().isLoaded("sodium") || ModList.get().getModContainerById("sodium")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .map(version -> version.equals("0.6.13") || version.equals("0.6.13+mc1.21.1"))
                    .orElse(false));
            if (!rendererSupported) {
                TFCWeatherSystems.LOGGER.warn("Unaudited replacement renderer; using simple fog instead of private spatial-render hooks");
            }
        }
        return rendererSupported;
    }

    public static boolean activePack() {
        if (!discovered) {
            discovered = true;
            if (ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus")) {
                try {
                    Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = type.getMethod("getInstance").invoke(null);
                    packInUse = type.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError e) {
                    failed = true;
                    TFCWeatherSystems.LOGGER.warn("Shader API is unavailable; using compatible weather fog", e);
                }
            }
        }
        // Any failed lookup or call makes every later call report an active pack, so callers fall
        // back to the compatible fog.
        if (failed) return true;
        // Neither mod is loaded, so no pack can be active.
        if (packInUse == null) return false;
        try {
            // Anything but Boolean.TRUE, including null, counts as no pack.
            return Boolean.TRUE.equals(packInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException e) {
            failed = true;
            TFCWeatherSystems.LOGGER.warn("Shader API failed; using compatible weather fog", e);
            return true;
        }
    }
}
