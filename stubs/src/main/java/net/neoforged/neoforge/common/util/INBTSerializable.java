// Stand-in for the host's net.neoforged.neoforge.common.util.INBTSerializable: only what the mod calls.
package net.neoforged.neoforge.common.util;

public interface INBTSerializable<A> {
}
