/*
 * Keeps an offset between the local calendar tick and the server's calendar tick so local time can
 * be mapped to server time. snap sets the offset at once, while correct snaps when not yet
 * anchored or when the new offset differs by more than 2,400 ticks, and otherwise sets a target
 * that tick walks toward over 20 calls. Until anchored, serverTick returns the local tick
 * unchanged, and clear returns to that state.
 */
package com.norrirex.tfcweathersystems.client;

final class ClientCalendarAnchor {
	private static final long SNAP_THRESHOLD = 2_400L;
	private static final int DEFAULT_BLEND_TICKS = 20;

	private long offset;
	private long targetOffset;
	private int blendTicksRemaining;
	private boolean anchored;

	void clear() {
		offset = 0L;
		targetOffset = 0L;
		blendTicksRemaining = 0;
		anchored = false;
	}

	void snap(long localCalendarTick, long serverCalendarTick) {
		offset = difference(serverCalendarTick, localCalendarTick);
		targetOffset = offset;
		blendTicksRemaining = 0;
		anchored = true;
	}

	void correct(long localCalendarTick, long serverCalendarTick) {
		var correctedOffset = difference(serverCalendarTick, localCalendarTick);
		// Small corrections are blended in over a few ticks; large jumps snap immediately.
		if (!anchored
				|| absoluteDifference(correctedOffset, offset) > SNAP_THRESHOLD) {
			snap(localCalendarTick, serverCalendarTick);
			return;
		}

		targetOffset = correctedOffset;
		blendTicksRemaining = DEFAULT_BLEND_TICKS;
	}

	void tick() {
		if (blendTicksRemaining <= 0)
			return;
		if (blendTicksRemaining == 1) {
			offset = targetOffset;
		} else {
			var difference = targetOffset - offset;
			// Each call moves a 1/n share of the remaining gap: a gap of 100 with 20 steps left
			// moves 5. Integer division can leave a remainder, which the final step at 1 closes by
			// assigning the target exactly.
			offset += difference / blendTicksRemaining;
		}
		blendTicksRemaining--;
	}

	ReadView readView() {
		return new ReadView(offset, anchored);
	}

	long serverTick(long localCalendarTick) {
		return readView().serverTick(localCalendarTick);
	}

	// Subtraction that saturates at the long bounds instead of overflowing.
	private static long difference(long left, long right) {
		try {
			return Math.subtractExact(left, right);
		} catch (ArithmeticException exception) {
			// Overflow only happens when the operands have opposite signs, so the sign of left
			// decides which bound the true result lies beyond.
			return left < right ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
	}

	private static long absoluteDifference(long left, long right) {
		var difference = difference(left, right);
		// Math.abs(Long.MIN_VALUE) is still negative, so a saturated negative difference is
		// reported as Long.MAX_VALUE, which always exceeds the snap threshold.
		return difference == Long.MIN_VALUE
				? Long.MAX_VALUE
				: Math.abs(difference);
	}

	// Addition that saturates at the long bounds instead of overflowing.
	private static long saturatedAdd(long left, long right) {
		try {
			return Math.addExact(left, right);
		} catch (ArithmeticException exception) {
			// Overflow needs right to share left's sign, so right's sign picks the bound.
			return right < 0L ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
	}

	record ReadView(long offset, boolean anchored) {
		long serverTick(long localCalendarTick) {
			return anchored ? saturatedAdd(localCalendarTick, offset) : localCalendarTick;
		}
	}
}
