/*
 * Connects calendar skip notifications to the skip ledger stored in the overworld's
 * WeatherSavedData, keyed per server between the started and stopped events. A skip reported
 * before the data is available only marks whether a rewind happened, and that mark invalidates the
 * ledger once when the server starts. Data flagged as a future version is never changed, gives
 * epoch 0 and permits nothing.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class SnowTimeSkips {
	private static final Map<MinecraftServer, WeatherSavedData> ACTIVE = new IdentityHashMap<>();
	/**
	 * Weak keys mean a server that reported a rewind but never started is not held in memory by
	 * this set.
	 */
	private static final Set<MinecraftServer> PENDING_REWINDS =
			Collections.newSetFromMap(new WeakHashMap<>());

	private SnowTimeSkips() {}

	public static void started(ServerStartedEvent event) {
		WeatherSavedData data = WeatherSavedData.get(event.getServer().overworld());
		ACTIVE.put(event.getServer(), data);
		// A pending rewind is applied once, and the data is marked dirty only when invalidate
		// actually changed it.
		if (PENDING_REWINDS.remove(event.getServer()) && !data.futureVersion()
				&& data.snowTimeSkips().invalidate()) data.setDirty();
	}

	public static void stopped(ServerStoppedEvent event) {
		ACTIVE.remove(event.getServer());
		PENDING_REWINDS.remove(event.getServer());
	}

	public static void record(MinecraftServer server, long beforeCalendar, long afterCalendar,
			long beforePlayer, long afterPlayer) {
		// Reports from other threads are ignored.
		if (server == null || !server.isSameThread()) return;
		WeatherSavedData data = ACTIVE.get(server);
		if (data == null) {
			// Only rewinds are remembered before start; forward skips in that window are dropped.
			if (afterCalendar < beforeCalendar || afterPlayer < beforePlayer) {
				PENDING_REWINDS.add(server);
			}
			return;
		}
		if (!data.futureVersion()
				&& data.snowTimeSkips().record(beforeCalendar, afterCalendar, beforePlayer, afterPlayer)) {
			data.setDirty();
		}
	}

	public static long epoch(ServerLevel level) {
		WeatherSavedData data = ACTIVE.get(level.getServer());
		// 0 never equals a ledger epoch, so plans begun without usable data are never permitted
		// later.
		return data == null || data.futureVersion() ? 0L : data.snowTimeSkips().epoch();
	}

	public static boolean permits(ServerLevel level, SnowOpportunityContext.Data origin) {
		WeatherSavedData data = ACTIVE.get(level.getServer());
		return data != null && !data.futureVersion()
				&& data.snowTimeSkips().permits(origin.calendarTick(), origin.previousRandomTick(), origin.skipEpoch());
	}
}
