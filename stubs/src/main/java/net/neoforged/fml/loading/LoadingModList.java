// Stand-in for the host's net.neoforged.fml.loading.LoadingModList: the mods the loader found, which it fills before
// mixins are selected and before any mod is constructed.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    static final LoadingModList INSTANCE = new LoadingModList();

    private final List<ModInfo> mods = new ArrayList<>();

    public List<ModInfo> getMods() {
        return mods;
    }
}
