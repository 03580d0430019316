// Stand-in for the host's net.minecraft.client.renderer.FogRenderer: names the fog passes of a frame.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
