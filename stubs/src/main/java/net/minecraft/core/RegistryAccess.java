// Stand-in for the host's net.minecraft.core.RegistryAccess: the registries of a world, by key.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** A fixed set of registries. */
    final class Frozen implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries;

        /**
         * In the game Frozen is an interface; here it is one class over a copied map.
         */
        public Frozen(Map<ResourceKey<?>, Registry<?>> registries) {
            this.registries = Map.copyOf(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<E>) registry;
        }
    }
}
