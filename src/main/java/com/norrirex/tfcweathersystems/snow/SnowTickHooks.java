/*
 * Wraps the native chunk and snow ticks so that weather snapshots decide precipitation and each
 * snow placement runs inside a context describing the weather at that moment. chunkTick and the
 * Frame scope both record which HistoricalSnowPlan was active beforehand, unwind any plans opened
 * during the tick back to it, close the initial snow cover scope, and report the chunk to
 * maintenance only after a tick that finished normally. Frames sit on a per-thread stack: open
 * pushes one, active and historicalPrecipitation read the top one, and close must pop them in LIFO
 * order. historicalPrecipitation adds weather slices to a plan, and historicalFuzz,
 * existingSnowPenalty and historicalOpportunity later read the active plan.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayDeque;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SnowTickHooks {
	private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = new ThreadLocal<>();

	private SnowTickHooks() {}

	public static void chunkTick(ServerLevel level, ChunkAccess chunk, Operation<Void> original) {
		// Captured before anything is begun so unwind stops exactly at this plan and leaves any
		// enclosing plan in place.
		HistoricalSnowPlan before = HistoricalSnowPlan.activeOrNull();
		var initial = InitialSnowCover.beginTick(level, chunk);
		boolean completed = false;
		try {
			// A fresh plan is begun here only when one was already active, seeded from the chunk's
			// last random tick and the current skip epoch; otherwise historicalPrecipitation
			// begins one lazily.
			if (before != null) HistoricalSnowPlan.beginActive(ChunkData.get(chunk).getLastRandomTick(), SnowTimeSkips.epoch(level));
			original.call(level, chunk);
			// If the original call throws, completed stays false, so initial.completed() and the
			// maintenance observation are skipped while the cleanup below still runs.
			completed = true;
			if (initial != null) initial.completed();
		} finally {
			// The nested try closes the initial cover scope even when unwinding throws.
			try {
				unwind(before);
			} finally {
				if (initial != null) initial.close();
			}
			if (completed) SnowMaintenance.observeLoadedChunk(level, chunk);
		}
	}

	private static void unwind(HistoricalSnowPlan before) {
		// Repeatedly ends whichever plan is active until activeOrNull returns the saved plan or
		// null, so a null before means every active plan is ended.
		for (HistoricalSnowPlan plan = HistoricalSnowPlan.activeOrNull(); plan != null && plan != before; plan = HistoricalSnowPlan.activeOrNull()) {
			HistoricalSnowPlan.endActive(plan);
		}
	}

	public static Frame open(ServerLevel level) {
		ArrayDeque<Frame> frames = FRAMES.get();
		if (frames == null) {
			// The deque is created lazily; Frame.close removes it from the ThreadLocal again once
			// it is empty.
			frames = new ArrayDeque<>();
			FRAMES.set(frames);
		}
		Frame frame = new Frame(level);
		frames.push(frame);
		return frame;
	}

	public static Frame active(ServerLevel level) {
		ArrayDeque<Frame> frames = FRAMES.get();
		Frame frame = frames == null ? null : frames.peek();
		// Throws when no frame is open on this thread or when the top frame belongs to a different
		// level.
		if (frame == null || frame.level != level) throw new IllegalStateException("Missing native snow tick frame");
		return frame;
	}

	/**
	 * Returns the same answer as resolve and, as a side effect, may record a slice. The plan is
	 * the top frame's per-chunk plan when that frame is for this level and has a chunk; otherwise
	 * the thread's active plan; otherwise a plan begun here.
	 */
	public static boolean historicalPrecipitation(ServerLevel level, BlockPos pos, long calendarTick, long previousRandomTick, float estimatedTemperature, ClimateModel model, float rain, float rainfall, Operation<Boolean> original) {
		WeatherSnapshot snapshot = WeatherApi.query(level, pos, calendarTick);
		boolean precipitating = resolve(snapshot, rain, rainfall, original);
		ArrayDeque<Frame> frames = FRAMES.get();
		Frame frame = frames == null ? null : frames.peek();
		HistoricalSnowPlan plan = (frame != null && frame.level == level && frame.chunk != null)
				? frame.history(previousRandomTick)
				: HistoricalSnowPlan.activeOrNull();
		if (plan == null) plan = HistoricalSnowPlan.beginActive(previousRandomTick, SnowTimeSkips.epoch(level));
		SnowWeatherAccess.Observation snow = SnowWeatherAccess.query(level, pos, calendarTick);
		// A slice is recorded only when it is precipitating, the estimate is below -2.0 and the
		// snow policy reports snowing; the multiplier comes from the blizzard profile only for a
		// blizzard whose mode is not PASS_THROUGH, otherwise it stays 1.0.
		if (precipitating && estimatedTemperature < -2.0F && SnowPlacementPolicy.snowing(snow)) {
			double multiplier = snapshot.blizzard() && snapshot.precipitation() != PrecipitationMode.PASS_THROUGH
					? WeatherService.get(level).profileAt(calendarTick).blizzard().snowOpportunityMultiplier()
					: 1.0D;
			// The slice stores the model's instant temperature at this tick rather than the
			// estimate that gated it.
			plan.add(new HistoricalSnowPlan.Slice(calendarTick, snapshot.eventId(), snow.intensity(),
					model.getInstantTemperature(level, pos, calendarTick, Calendars.get(level).getCalendarDaysInMonth()),
					snapshot.blizzard(), snapshot.precipitation() != PrecipitationMode.PASS_THROUGH, multiplier));
		}
		return precipitating;
	}

	public static boolean currentPrecipitation(ServerLevel level, BlockPos pos, float rain, float rainfall, Operation<Boolean> original) {
		// Same mapping as the historical path, but always queried at the current calendar tick.
		return resolve(WeatherApi.query(level, pos, Calendars.get(level).getCalendarTicks()), rain, rainfall, original);
	}

	public static int currentOpportunity(ServerLevel level, BlockPos pos, RandomSource random, int bound, Operation<Integer> original) {
		// The weather query is wrapped in a supplier, so it is not made here; the controller
		// decides whether to run it.
		return BlizzardSnowOpportunityController.rollCurrentSnowOpportunity(random, bound, original::call,
				() -> WeatherApi.query(level, pos, Calendars.get(level).getCalendarTicks()));
	}

	public static float historicalFuzz(float nativeFuzz) {
		HistoricalSnowPlan plan = HistoricalSnowPlan.activeOrNull();
		// The controller receives the newest slice of the active plan, or null when no plan is
		// active.
		return BlizzardSnowOpportunityController.scaleHistoricalFuzz(nativeFuzz,
				plan == null ? null : plan.latestSliceOrNull());
	}

	public static int existingSnowPenalty(ServerLevel level, int existing) {
		HistoricalSnowPlan plan = HistoricalSnowPlan.activeOrNull();
		ServerConfigSnapshot config = ServerConfig.current();
		// With no active plan the existing count is only clamped for catch-up; with one, the plan
		// computes the penalty, told whether natural accumulation is enabled in config and in this
		// dimension.
		return plan == null
				? HistoricalSnowPlan.clampExistingSnowCountForCatchup(existing)
				: plan.existingSnowPenalty(existing,
						config.snow().naturalAccumulationEnabled() && config.general().enabledIn(level.dimension().location()));
	}

	public static void historicalOpportunity(ServerLevel level, BlockPos pos, Operation<Void> original, int index, int count) {
		HistoricalSnowPlan plan = HistoricalSnowPlan.activeOrNull();
		SnowOpportunityContext.Scope scope = plan == null ? null : plan.openContribution(index, count);
		// When no plan is active or it opens no contribution, a fallback historical context is
		// pushed with the current calendar tick and zeroed weather values.
		if (scope == null) {
			scope = SnowOpportunityContext.push(new SnowOpportunityContext.Data(Calendars.get(level).getCalendarTicks(), 0L, 0.0D,
					0.0D, false, false, index).historical(Long.MIN_VALUE, 0L));
		}
		// try-with-resources pops the context even when the original call throws.
		try (SnowOpportunityContext.Scope bound = scope) {
			original.call(level, pos);
		}
	}

	public static void currentSnow(ServerLevel level, BlockPos pos, Operation<Void> original, ClimateModel model) {
		long tick = Calendars.get(level).getCalendarTicks();
		var snapshot = WeatherApi.query(level, pos, tick);
		var context = new SnowOpportunityContext.Data(tick, snapshot.eventId(),
				SnowWeatherAccess.query(level, pos, tick).intensity(),
				model.getInstantTemperature(level, pos, tick, Calendars.get(level).getCalendarDaysInMonth()),
				snapshot.blizzard(), snapshot.precipitation() != PrecipitationMode.PASS_THROUGH,
				level.getGameTime());
		// The pushed context describes live weather at this position, so the wrapped placement
		// sees the current event, intensity and temperature.
		try (var scope = SnowOpportunityContext.push(context)) {
			original.call(level, pos);
		}
	}

	private static boolean resolve(WeatherSnapshot snapshot, float rain, float rainfall, Operation<Boolean> original) {
		// PASS_THROUGH defers to the native rule with the native rain and rainfall values; DRY is
		// always false and RAIN and SNOW always true.
		return switch (snapshot.precipitation()) {
			case PASS_THROUGH -> original.call(rain, rainfall);
			case DRY -> false;
			case RAIN, SNOW -> true;
		};
	}

	/**
	 * Scope for one native snow pass on one level; it holds at most one chunk at a time,
	 * beginChunk and completeChunk must pair up, and close releases any chunk still open.
	 */
	public static final class Frame implements AutoCloseable {
		private final ServerLevel level;
		private final HistoricalSnowPlan before;
		private ChunkAccess chunk;
		private InitialSnowCover.Scope initial;
		private HistoricalSnowPlan history;
		private boolean closed;

		private Frame(ServerLevel level) {
			this.level = level;
			// Captured when the frame opens, so each releaseChunk unwinds plans back to what was
			// active before the frame.
			this.before = HistoricalSnowPlan.activeOrNull();
		}

		private HistoricalSnowPlan history(long previousRandomTick) {
			// Begun once per chunk: later calls reuse it and ignore their previousRandomTick until
			// releaseChunk clears the field.
			if (history == null) history = HistoricalSnowPlan.beginActive(previousRandomTick, SnowTimeSkips.epoch(level));
			return history;
		}

		public void beginChunk(ChunkAccess next) {
			if (closed || chunk != null) throw new IllegalStateException("Unclosed native snow chunk scope");
			chunk = next;
			initial = InitialSnowCover.beginTick(level, next);
		}

		public void completeChunk(ChunkAccess expected) {
			if (chunk == null || chunk != expected || closed) throw new IllegalStateException("Native snow chunk scope mismatch");
			if (initial != null) initial.completed();
			releaseChunk();
			// Observed only after release, so this chunk's plans and cover scope are already
			// closed.
			SnowMaintenance.observeLoadedChunk(level, expected);
		}

		private void releaseChunk() {
			try {
				unwind(before);
			} finally {
				try {
					if (initial != null) initial.close();
				} finally {
					// Cleared in the innermost finally so the frame can accept another chunk even
					// if closing the cover scope failed.
					initial = null;
					history = null;
					chunk = null;
				}
			}
		}

		@Override
		public void close() {
			// A second close does nothing.
			if (closed) return;
			ArrayDeque<Frame> frames = FRAMES.get();
			if (frames == null || frames.peek() != this) {
				throw new IllegalStateException("Native snow frames must close in LIFO order");
			}
			try {
				releaseChunk();
			} finally {
				// Popping and marking closed happen even if releaseChunk throws, keeping the stack
				// consistent.
				frames.pop();
				if (frames.isEmpty()) FRAMES.remove();
				closed = true;
			}
		}
	}
}
