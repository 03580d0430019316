// Stand-in for the host's net.neoforged.fml.loading.FMLEnvironment: only what the mod calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
