// Stand-in for the host's net.minecraft.resources.RegistryOps: only what the mod calls.
package net.minecraft.resources;

public class RegistryOps {
}
