// Stand-in for the host's net.minecraft.client.renderer.FogRenderer: only what the mod calls.
package net.minecraft.client.renderer;

public class FogRenderer {
}
