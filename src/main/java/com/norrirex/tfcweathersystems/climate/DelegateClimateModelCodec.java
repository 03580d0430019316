/*
 * Encodes a weather-aware wrapper as the registry id of its delegate's model type followed by the
 * delegate's own payload. Decoding reads the id, decodes the payload with that type's codec and
 * wraps the result. Both directions refuse a wrapper inside a wrapper. verifyRoundTrip runs the
 * pair once in memory, so a model whose codec fails can be rejected before it is selected.
 */
package com.norrirex.tfcweathersystems.climate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModelType;
import net.dries007.tfc.util.climate.ClimateModels;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Serializes a weather-aware model as its registered delegate's type id followed by the delegate's payload. */
public final class DelegateClimateModelCodec {
    public static final StreamCodec<ByteBuf, WeatherAwareClimateModel> CODEC = new StreamCodec<>() {
        @Override
        public WeatherAwareClimateModel decode(ByteBuf buffer) {
            final ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buffer);
            final ClimateModelType<?> type = ClimateModels.REGISTRY.getOptional(id)
                .orElseThrow(() -> new DecoderException("Unknown wrapped TFC climate model type " + id));
            // The isBound guard avoids calling get() before the weather-aware type is registered.
            if (ModClimateModels.WEATHER_AWARE.isBound() && type == ModClimateModels.WEATHER_AWARE.get()) {
                throw new DecoderException("Nested weather-aware climate models are not allowed");
            }
            final ClimateModel decoded = decodeModel(buffer, type);
            // A second guard, because a foreign type's codec could still produce a wrapper object.
            if (decoded instanceof WeatherAwareClimateModel) {
                throw new DecoderException("Nested weather-aware climate model payload");
            }
            return new WeatherAwareClimateModel(decoded);
        }

        @Override
        public void encode(ByteBuf buffer, WeatherAwareClimateModel model) {
            // The wrapper constructor already forbids a wrapper delegate, so this unwrap normally
            // returns the delegate itself.
            final ClimateModel delegate = WeatherAwareClimateModel.unwrap(model.delegate());
            final ClimateModelType<?> type = delegate.type();
            if (ModClimateModels.WEATHER_AWARE.isBound() && type == ModClimateModels.WEATHER_AWARE.get()) {
                throw new EncoderException("Nested weather-aware climate models are not allowed");
            }
            final ResourceLocation id = ClimateModels.REGISTRY.getKey(type);
            if (id == null) {
                throw new EncoderException("Wrapped climate model type is not registered: " + type.getClass().getName());
            }
            ResourceLocation.STREAM_CODEC.encode(buffer, id);
            encodeModel(buffer, type, delegate);
        }
    };

    static void verifyRoundTrip(WeatherAwareClimateModel model) {
        final ByteBuf buffer = Unpooled.buffer();
        try {
            CODEC.encode(buffer, model);
            final WeatherAwareClimateModel decoded = CODEC.decode(buffer);
            // Leftover bytes mean decode read less than encode wrote, and a different type means
            // the id resolved to another registry entry; either way the id-plus-payload layout did
            // not survive the trip.
            if (buffer.isReadable() || decoded.delegate().type() != model.delegate().type()) {
                throw new DecoderException("Wrapped TFC climate model codec did not round-trip cleanly");
            }
        } finally {
            // The buffer is reference-counted, so it is released here even when encode or decode
            // throws.
            buffer.release();
        }
    }

    private static ClimateModel decodeModel(ByteBuf buffer, ClimateModelType<?> type) {
        return type.codec().decode(buffer);
    }

    /**
     * The unchecked cast is needed because the codec of a wildcard type cannot accept a plain
     * ClimateModel; it holds because the caller passes delegate.type() together with that same
     * delegate.
     */
    @SuppressWarnings("unchecked")
    private static void encodeModel(ByteBuf buffer, ClimateModelType<?> type, ClimateModel model) {
        ((ClimateModelType<ClimateModel>) type).codec().encode(buffer, model);
    }

    private DelegateClimateModelCodec() {
    }
}
