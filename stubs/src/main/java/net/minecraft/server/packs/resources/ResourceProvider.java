// Stand-in for the host's net.minecraft.server.packs.resources.ResourceProvider: only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
