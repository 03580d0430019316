// Stand-in for the host's net.minecraft.resources.RegistryOps: a data format; the registries it is created with are
// not kept, since nothing here looks ids up in them.
package net.minecraft.resources;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class RegistryOps<T> {
    private final Object delegate;

    private RegistryOps(Object delegate) {
        this.delegate = delegate;
    }

    public static RegistryOps<Tag> create(NbtOps delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate);
    }

    public Object delegate() {
        return delegate;
    }
}
