// Stand-in for the host's net.minecraft.client.renderer.DimensionSpecialEffects: a dimension's sky look; the mod
// only names its class.
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
    public static class OverworldEffects extends DimensionSpecialEffects {
    }
}
