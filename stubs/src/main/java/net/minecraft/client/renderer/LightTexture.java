// Stand-in for the host's net.minecraft.client.renderer.LightTexture: the light map the host hands to weather
// rendering; nothing is lit here, so it carries no state.
package net.minecraft.client.renderer;

public class LightTexture {
}
