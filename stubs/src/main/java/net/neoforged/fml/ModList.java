// Stand-in for the host's net.neoforged.fml.ModList: the mods a host has registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> mods = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: adds a mod, replacing one with the same id. */
    public synchronized void register(ModContainer container) {
        mods.removeIf(mod -> mod.getModId().equals(container.getModId()));
        mods.add(container);
    }

    public synchronized boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }

    public synchronized List<ModContainer> getMods() {
        return List.copyOf(mods);
    }
}
