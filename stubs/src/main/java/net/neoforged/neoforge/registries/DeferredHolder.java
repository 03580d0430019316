// Stand-in for the host's net.neoforged.neoforge.registries.DeferredHolder: only what the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<A, B> {
}
