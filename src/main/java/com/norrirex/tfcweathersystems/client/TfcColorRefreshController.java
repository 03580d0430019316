/*
 * Spreads client-side chunk re-renders over several ticks when climate colors may have changed.
 * Each tick builds a signature from the calendar day and the rounded temperature offset at the
 * player. When that signature or the level changes, it queues the loaded chunks within render
 * distance, nearest first, and clears the tint caches. It then drains a few queued columns per
 * tick, marking their top sections dirty. All state is static and shared across calls, and reset()
 * drops it.
 */
package com.norrirex.tfcweathersystems.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Refreshes TFC-owned climate colors without asking vanilla to rebuild every visible chunk by itself.
 */
public final class TfcColorRefreshController {
    private static final int CHUNK_COLUMNS_PER_TICK = 4;
    private static final int SURFACE_SECTIONS_PER_COLUMN = 8;
    private static final int MAX_RENDER_DISTANCE_CHUNKS = 32;

    /**
     * Chunk columns still waiting to be marked dirty, in nearest-first order; each reschedule
     * replaces the whole queue.
     */
    private static final ArrayDeque<ChunkPos> PENDING = new ArrayDeque<>();

    private static ClientLevel trackedLevel;
    /**
     * Because trackedLevel starts null, the first tick that has a level always reschedules,
     * whatever this holds.
     */
    private static long lastSignature = Long.MIN_VALUE;

    private TfcColorRefreshController() {
    }

    public static void reset() {
        PENDING.clear();
        trackedLevel = null;
        lastSignature = Long.MIN_VALUE;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;

        // With no level or player, state is dropped so the next world starts from an empty queue.
        if (level == null || minecraft.player == null) {
            reset();
            return;
        }

        ClientWeatherSample weather = ClientWeatherState.INSTANCE.query(minecraft.player.blockPosition());
        long signature = refreshSignature(
                Calendars.CLIENT.getCalendarTicks(),
                weather.temperatureOffset());

        // Otherwise the existing queue keeps draining without rescanning.
        if (level != trackedLevel || signature != lastSignature) {
            trackedLevel = level;
            lastSignature = signature;

            scheduleVisible(
                    level,
                    minecraft.player.chunkPosition(),
                    minecraft.options.getEffectiveRenderDistance());

            // Clearing the tint caches lets sampled grass/foliage colors such as snowy grass
            // derive cleanly from the current climate context.
            level.clearTintCaches();
        }

        int remaining = CHUNK_COLUMNS_PER_TICK;

        // The budget drops even when a column is skipped below, so unloaded or empty columns still
        // use up one of the four slots.
        while (remaining-- > 0 && !PENDING.isEmpty()) {
            ChunkPos chunk = PENDING.removeFirst();
            // Passing false means an unloaded chunk is not loaded here and null comes back.
            LevelChunk loadedChunk = level.getChunkSource().getChunk(
                    chunk.x,
                    chunk.z,
                    ChunkStatus.FULL,
                    false);

            if (loadedChunk == null) {
                continue;
            }

            int highest = loadedChunk.getHighestFilledSectionIndex();

            if (highest < 0) {
                continue;
            }

            // Only the top eight filled sections are dirtied: highest 12 gives sections 5 to 12,
            // and highest 3 gives 0 to 3.
            int lowest = Math.max(0, highest - SURFACE_SECTIONS_PER_COLUMN + 1);

            for (int sectionIndex = lowest; sectionIndex <= highest; sectionIndex++) {
                minecraft.levelRenderer.setSectionDirty(
                        chunk.x,
                        level.getSectionYFromSectionIndex(sectionIndex),
                        chunk.z);
            }
        }
    }

    static long refreshSignature(long calendarTick, float temperatureOffset) {
        // There are 24000 ticks per day, so tick 50000 is day 2; floorDiv keeps negative ticks on
        // the earlier day.
        long calendarDay = Math.floorDiv(calendarTick, 24000L);
        // A NaN or infinite offset is treated as 0.
        int wholeDegreeOffset = Float.isFinite(temperatureOffset)
                ? Math.round(temperatureOffset)
                : 0;

        // The day sits in the upper 32 bits and the offset's raw bits in the lower 32, so day 2
        // with offset -1 gives 0x00000002FFFFFFFF. The signature changes only on a new day or a
        // whole-degree shift.
        return (calendarDay << 32) ^ Integer.toUnsignedLong(wholeDegreeOffset);
    }

    private static void scheduleVisible(ClientLevel level, ChunkPos center, int requestedDistance) {
        PENDING.clear();

        // Clamped to the range 2 to 32 chunks.
        int distance = Math.clamp(
                requestedDistance,
                2,
                MAX_RENDER_DISTANCE_CHUNKS);

        // Sized for the full square, so a distance of 12 gives 625 slots.
        List<ChunkPos> nearestFirst = new ArrayList<>((distance * 2 + 1) * (distance * 2 + 1));

        for (int dz = -distance; dz <= distance; dz++) {
            for (int dx = -distance; dx <= distance; dx++) {
                int chunkX = center.x + dx;
                int chunkZ = center.z + dz;

                if (level.hasChunk(chunkX, chunkZ)) {
                    nearestFirst.add(new ChunkPos(chunkX, chunkZ));
                }
            }
        }

        // List.sort is stable, so chunks at equal distance keep their row-scan order.
        nearestFirst.sort(Comparator.comparingInt(chunk -> distanceSquared(center, chunk)));
        PENDING.addAll(nearestFirst);
    }

    /**
     * Squared distance avoids a square root and stays small, at most 2048 for a distance of 32.
     */
    private static int distanceSquared(ChunkPos center, ChunkPos other) {
        int dx = other.x - center.x;
        int dz = other.z - center.z;
        return dx * dx + dz * dz;
    }
}
