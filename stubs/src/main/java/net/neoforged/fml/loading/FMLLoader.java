// Stand-in for the host's net.neoforged.fml.loading.FMLLoader: only what the mod calls.
package net.neoforged.fml.loading;

public class FMLLoader {
}
