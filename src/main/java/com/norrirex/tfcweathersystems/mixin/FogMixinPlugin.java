/*
 * Vetoes or admits each mixin of the config by its class name, while every other plugin hook does
 * nothing and getMixins adds no mixins. The checks run in order and the first matching rule
 * decides. The three climate cache mixins drop out in a non-production indoor-reference run, and
 * the debug Indoor mixins need a non-production proof run. The legacy and split snow-tick mixins
 * are picked by TFC's version, and the Sodium fog and cloud mixins need one exact Sodium version.
 * Names that match no rule apply.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.compat.CompatibilityPolicy;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class FogMixinPlugin implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if ((mixinClassName.endsWith("ClimateTemperatureCacheMixin")
                || mixinClassName.endsWith("NativeDailyTemperatureCacheMixin")
                || mixinClassName.endsWith("ClimateScopeReuseMixin"))
                && !FMLEnvironment.production
                && Boolean.getBoolean("tfcweathersystems.indoorReference")) {
            // A development indoor-reference run leaves these climate mixins out.
            return false;
        }
        // Off by default: Boolean.getBoolean is true only when the system property is set to
        // "true", ignoring case, and production builds never apply these.
        if (mixinClassName.contains(".client.debug.Indoor")) {
            return !FMLEnvironment.production
                    && Boolean.getBoolean("tfcweathersystems.indoorTransitionProof");
        }
        if (mixinClassName.endsWith("WeatherHelpersLegacySnowTickMixin")
                || mixinClassName.endsWith("WeatherHelpersSplitSnowTickMixin")) {
            // Throws NoSuchElementException if no mod with id tfc is in the loading list.
            var tfc = FMLLoader.getLoadingModList().getMods().stream()
                    .filter(mod -> mod.getModId().equals("tfc"))
                    .findFirst()
                    .orElseThrow();
            boolean split = CompatibilityPolicy.splitSnowTicks(
                    tfc.getVersion().toString());
            // Exactly one of the pair applies: with split true only the split mixin passes, and
            // with split false only the legacy one.
            return mixinClassName.endsWith("WeatherHelpersSplitSnowTickMixin") == split;
        }
        if (mixinClassName.contains("SodiumFog") || mixinClassName.contains("SodiumCloud")) {
            // The version strings must match exactly, so any other Sodium build, or no Sodium at
            // all, leaves these mixins out.
            return FMLLoader.getLoadingModList().getMods().stream()
                    .anyMatch(mod -> mod.getModId().equals("sodium")
                            && (mod.getVersion().toString().equals("0.6.13+mc1.21.1")
                            || mod.getVersion().toString().equals("0.6.13")));
        }
        return true;
    }
}
