// Stand-in for the host's net.dries007.tfc.network.CalendarUpdatePacket: sends the server calendar's state to a client,
// whose client calendar takes it over.
package net.dries007.tfc.network;

import io.netty.buffer.ByteBuf;

import net.dries007.tfc.util.calendar.Calendar;
import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CalendarUpdatePacket(long playerTicks, long calendarTicks, int daysInMonth, float calendarTickRate)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CalendarUpdatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tfc", "calendar_update"));

    public static final StreamCodec<ByteBuf, CalendarUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CalendarUpdatePacket decode(ByteBuf buffer) {
            return new CalendarUpdatePacket(buffer.readLong(), buffer.readLong(), buffer.readInt(), buffer.readFloat());
        }

        @Override
        public void encode(ByteBuf buffer, CalendarUpdatePacket packet) {
            buffer.writeLong(packet.playerTicks);
            buffer.writeLong(packet.calendarTicks);
            buffer.writeInt(packet.daysInMonth);
            buffer.writeFloat(packet.calendarTickRate);
        }
    };

    public CalendarUpdatePacket(Calendar calendar) {
        this(calendar.getTicks(), calendar.getCalendarTicks(), calendar.getCalendarDaysInMonth(), calendar.getCalendarTickRate());
    }

    @Override
    public Type<CalendarUpdatePacket> type() {
        return TYPE;
    }

    /** On the client: the client calendar takes over the server's state. */
    public void handle(IPayloadContext context) {
        Calendars.CLIENT.resetTo(playerTicks, calendarTicks, daysInMonth, calendarTickRate);
    }
}
