// Stand-in for the host's net.dries007.tfc.network.UpdateClimateModelPacket: sends a level's climate model to a client,
// as its registered type id followed by the type's own payload; the client keeps it for its level. TFC registers it as a
// payload to the client.
package net.dries007.tfc.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModelType;
import net.dries007.tfc.util.climate.ClimateModels;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record UpdateClimateModelPacket(ClimateModel model) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateClimateModelPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tfc", "update_climate_model"));

    public static final StreamCodec<ByteBuf, UpdateClimateModelPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UpdateClimateModelPacket decode(ByteBuf buffer) {
            final ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buffer);
            final ClimateModelType<?> type = ClimateModels.REGISTRY.getOptional(id)
                    .orElseThrow(() -> new DecoderException("Unknown climate model type " + id));
            return new UpdateClimateModelPacket(type.codec().decode(buffer));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void encode(ByteBuf buffer, UpdateClimateModelPacket packet) {
            final ClimateModelType<ClimateModel> type = (ClimateModelType<ClimateModel>) packet.model.type();
            final ResourceLocation id = ClimateModels.REGISTRY.getKey(type);
            if (id == null) {
                throw new EncoderException("Climate model type is not registered: " + packet.model.getClass().getName());
            }
            ResourceLocation.STREAM_CODEC.encode(buffer, id);
            type.codec().encode(buffer, packet.model);
        }
    };

    static {
        new PayloadRegistrar("1").playToClient(TYPE, STREAM_CODEC, UpdateClimateModelPacket::handle);
    }

    @Override
    public Type<UpdateClimateModelPacket> type() {
        return TYPE;
    }

    /** On the client: the receiving player's level now uses the model. */
    public void handle(IPayloadContext context) {
        WorldTracker.get(context.player().level()).setClimateModel(model);
    }
}
