// Stand-in for the host's net.dries007.tfc.util.calendar.ServerCalendar: the calendar the server advances every tick,
// kept in the world folder so that it goes on after a restart.
package net.dries007.tfc.util.calendar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class ServerCalendar extends Calendar {
    private MinecraftServer server;

    /** Host side: binds the calendar to the server that is starting and reads it from the world folder. */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
        try {
            CompoundTag tag = Files.exists(file()) ? NbtIo.readCompressed(file(), NbtAccounter.unlimitedHeap()) : new CompoundTag();
            resetTo(tag.getLong("PlayerTicks"), tag.getLong("CalendarTicks"),
                    tag.contains("DaysInMonth") ? tag.getInt("DaysInMonth") : DEFAULT_DAYS_IN_MONTH, 1f);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Host side: writes the calendar to the world folder. */
    public void save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("PlayerTicks", playerTicks);
        tag.putLong("CalendarTicks", calendarTicks);
        tag.putInt("DaysInMonth", daysInMonth);
        try {
            NbtIo.writeCompressed(tag, file());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Host side: called once per server tick. */
    public void onServerTick() {
        advance();
    }

    /** Moves both clocks by the given amount of ticks; a negative amount moves them back. */
    public void skipForwardBy(long amount) {
        playerTicks += amount;
        calendarTicks += amount;
    }

    public void setCalendarTickRate(float rate) {
        calendarTickRate = rate;
    }

    private MinecraftServer getServer() {
        return server;
    }

    private Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve("tfc_calendar.dat");
    }
}
