// Stand-in for the host's net.neoforged.neoforge.registries.DeferredHolder: a registry entry known by id
// before the registry is filled, bound when its DeferredRegister registers it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public boolean isBound() {
        return value != null;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry entry not bound yet: " + key);
        }
        return value;
    }

    /** Binds the holder to its registered value; DeferredRegister calls it, and a host may for its own entries. */
    public void bind(T value) {
        this.value = value;
    }
}
