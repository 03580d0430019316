// Stand-in for the host's net.minecraft.resources.RegistryOps: a data format paired with the registries that
// ids in the data are looked up in.
package net.minecraft.resources;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class RegistryOps<T> {
    private final Object delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(Object delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static RegistryOps<Tag> create(NbtOps delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public Object delegate() {
        return delegate;
    }

    public HolderLookup.Provider lookupProvider() {
        return lookupProvider;
    }
}
