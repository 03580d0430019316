/*
 * Keeps a bounded, persisted list of forward calendar jumps, each interval stored with the player
 * tick count before the skip, plus an epoch that changes whenever the list is invalidated. permits
 * lets a historical catch-up proceed only while the caller's epoch still matches and its calendar
 * tick falls inside a recorded jump. Data saved under another version is kept verbatim and made
 * inert: record and invalidate return false, permits refuses, and save returns a copy of it.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class SnowTimeSkipLedger {
	public static final int MAX_INTERVALS = 64;
	private static final long LOOKBACK = 192_000L;

	private long epoch = 1L;
	private List<Interval> intervals = List.of();
	private CompoundTag unsupported;

	public long epoch() {
		return epoch;
	}

	public List<Interval> intervals() {
		return intervals;
	}

	public boolean record(long beforeCalendar, long afterCalendar, long beforePlayerTicks, long afterPlayerTicks) {
		if (unsupported != null) return false;
		// A rewind in either clock discards every interval and bumps the epoch instead of being
		// recorded.
		if (afterCalendar < beforeCalendar || afterPlayerTicks < beforePlayerTicks) return invalidate();
		if (afterCalendar == beforeCalendar) return false;
		// Intervals ending at or before the cutoff are dropped, e.g. after = 500000 gives cutoff
		// 308000, so an interval ending at 300000 goes; near Long.MIN_VALUE the cutoff saturates
		// instead of underflowing.
		long cutoff = afterCalendar < Long.MIN_VALUE + LOOKBACK ? Long.MIN_VALUE : afterCalendar - LOOKBACK;
		ArrayList<Interval> next = new ArrayList<>();
		for (Interval interval : intervals) if (interval.toCalendar() > cutoff) next.add(interval);
		next.add(new Interval(beforeCalendar, afterCalendar, beforePlayerTicks));
		// The kept list holds at most MAX_INTERVALS, so adding one overflows by at most one and
		// dropping the oldest is enough.
		if (next.size() > MAX_INTERVALS) next.removeFirst();
		intervals = List.copyOf(next);
		return true;
	}

	public boolean invalidate() {
		if (unsupported != null) return false;
		intervals = List.of();
		// The epoch starts at 1, load clamps it to at least 1 and it wraps to 1, so it is never 0
		// and an expected epoch of 0 never matches.
		epoch = epoch == Long.MAX_VALUE ? 1L : epoch + 1L;
		return true;
	}

	public boolean permits(long calendarTick, long previousRandomTick, long expectedEpoch) {
		if (unsupported != null || expectedEpoch != epoch) return false;
		if (previousRandomTick == Integer.MIN_VALUE || previousRandomTick == Long.MIN_VALUE) return false;
		for (Interval interval : intervals) {
			// Intervals are half-open [from, to), and the chunk must have last been random-ticked
			// no later than the player tick count before the skip.
			if (calendarTick >= interval.fromCalendar() && calendarTick < interval.toCalendar()
					&& previousRandomTick <= interval.beforePlayerTicks()) {
				return true;
			}
		}
		return false;
	}

	public CompoundTag save() {
		if (unsupported != null) return unsupported.copy();
		CompoundTag tag = new CompoundTag();
		tag.putInt("Version", 1);
		tag.putLong("Epoch", epoch);
		ListTag list = new ListTag();
		for (Interval interval : intervals) {
			CompoundTag row = new CompoundTag();
			row.putLong("From", interval.fromCalendar());
			row.putLong("To", interval.toCalendar());
			row.putLong("BeforePlayer", interval.beforePlayerTicks());
			list.add(row);
		}
		tag.put("Intervals", list);
		return tag;
	}

	public static SnowTimeSkipLedger load(CompoundTag tag) {
		SnowTimeSkipLedger ledger = new SnowTimeSkipLedger();
		if (tag.isEmpty()) return ledger;
		if (tag.getInt("Version") != 1) {
			ledger.unsupported = tag.copy();
			return ledger;
		}
		ledger.epoch = Math.max(1L, tag.getLong("Epoch"));
		ListTag list = tag.getList("Intervals", CompoundTag.TAG_COMPOUND);
		// An oversized list is ignored whole: the epoch is kept but no intervals are.
		if (list.size() > MAX_INTERVALS) return ledger;
		ArrayList<Interval> checked = new ArrayList<>();
		long previousEnd = Long.MIN_VALUE;
		for (Tag value : list) {
			CompoundTag row = (CompoundTag) value;
			if (!row.contains("From", Tag.TAG_LONG) || !row.contains("To", Tag.TAG_LONG)
					|| !row.contains("BeforePlayer", Tag.TAG_LONG)) continue;
			long from = row.getLong("From");
			long to = row.getLong("To");
			// Rows that are empty or start before the previous kept row ends are skipped, so
			// loaded intervals are ordered and non-overlapping; touching ends are allowed.
			if (to <= from || from < previousEnd) continue;
			checked.add(new Interval(from, to, row.getLong("BeforePlayer")));
			previousEnd = to;
		}
		ledger.intervals = List.copyOf(checked);
		return ledger;
	}

	public record Interval(long fromCalendar, long toCalendar, long beforePlayerTicks) {
		public Interval {
			if (toCalendar <= fromCalendar) throw new IllegalArgumentException("Invalid skip interval");
		}
	}
}
