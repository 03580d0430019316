// Stand-in for the host's net.neoforged.neoforge.registries.DeferredRegister: only what the mod calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<A> {
}
