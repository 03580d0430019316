// Stand-in for the host's net.minecraft.resources.ResourceLocation: only what the mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
