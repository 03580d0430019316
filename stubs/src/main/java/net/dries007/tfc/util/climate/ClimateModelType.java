// Stand-in for the host's net.dries007.tfc.util.climate.ClimateModelType: a registered kind of climate model and its network codec.
package net.dries007.tfc.util.climate;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

public class ClimateModelType<T extends ClimateModel> {
    private final StreamCodec<ByteBuf, T> codec;

    public ClimateModelType(StreamCodec<ByteBuf, T> codec) {
        this.codec = codec;
    }

    public StreamCodec<ByteBuf, T> codec() {
        return codec;
    }
}
