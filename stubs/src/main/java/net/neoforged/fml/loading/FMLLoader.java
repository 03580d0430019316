// Stand-in for the host's net.neoforged.fml.loading.FMLLoader: the list of mods being loaded.
package net.neoforged.fml.loading;

public class FMLLoader {
    public static LoadingModList getLoadingModList() {
        return LoadingModList.INSTANCE;
    }
}
