// Stand-in for the host's net.minecraft.network.codec.StreamCodec: only what the mod calls.
package net.minecraft.network.codec;

public class StreamCodec<A, B> {
}
