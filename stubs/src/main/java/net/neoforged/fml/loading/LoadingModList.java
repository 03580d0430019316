// Stand-in for the host's net.neoforged.fml.loading.LoadingModList: the mods a host registered in ModList.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    static final LoadingModList INSTANCE = new LoadingModList();

    public List<ModInfo> getMods() {
        return ModList.get().getMods().stream().map(ModContainer::getModInfo).toList();
    }
}
