// Stand-in for the host's net.neoforged.neoforge.registries.RegisterEvent: posted on the mod bus once per
// registry, so DeferredRegisters add their entries to it.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final MappedRegistry<?> registry;

    public RegisterEvent(MappedRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    public MappedRegistry<?> getRegistry() {
        return registry;
    }
}
