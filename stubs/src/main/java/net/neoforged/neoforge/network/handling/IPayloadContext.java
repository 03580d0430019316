// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext: only what the mod calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
