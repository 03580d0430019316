/*
 * Keeps frame intervals in nanoseconds in a fixed-size ring buffer, plus a count and sum over
 * every interval ever added, so the lifetime average survives after old samples are overwritten.
 * summary() works on a sorted copy of the retained samples only.
 */
package com.norrirex.tfcweathersystems.client.debug;

import java.util.Arrays;

/** Owns one bounded frame-interval reservoir plus running totals over every observed interval. */
public final class FrameTimeSamples {
	private final long[] nanos;
	private int next;
	private int size;
	private long observedCount;
	private double observedNanos;

	public FrameTimeSamples(int capacity) {
		if (capacity < 1 || capacity > 8192) {
			throw new IllegalArgumentException("Sample capacity must be 1..8192");
		}
		nanos = new long[capacity];
	}

	public void add(long intervalNanos) {
		if (intervalNanos <= 0) {
			throw new IllegalArgumentException("Frame interval must be positive");
		}
		// Writes at next and then wraps it, so once size reaches capacity each add overwrites the
		// oldest sample: capacity 3 after five adds keeps the last three.
		nanos[next] = intervalNanos;
		next = (next + 1) % nanos.length;
		size = Math.min(size + 1, nanos.length);
		observedCount++;
		observedNanos += intervalNanos;
	}

	public long observedCount() {
		return observedCount;
	}

	public double observedSeconds() {
		return observedNanos / 1e9D;
	}

	public double observedAverageFps() {
		return observedCount == 0 ? 0D : observedCount * 1e9D / observedNanos;
	}

	public Summary summary() {
		if (size == 0) {
			return new Summary(0, 0D, 0D, 0D, 0D, 0D, 0D, 0D);
		}
		var sorted = Arrays.copyOf(nanos, size);
		Arrays.sort(sorted);
		double total = 0D;
		for (long value : sorted) {
			total += value;
		}
		// At least one sample counts as the slowest one percent: 250 samples give ceil(2.5) = 3,
		// summed from the sorted tail.
		int slowCount = Math.max(1, (int) Math.ceil(size * 0.01D));
		double slowTotal = 0D;
		for (int index = size - slowCount; index < size; index++) {
			slowTotal += sorted[index];
		}
		return new Summary(size, total / 1e9D, size * 1e9D / total, total / size / 1e6D,
				percentile(sorted, 0.50D), percentile(sorted, 0.95D), percentile(sorted, 0.99D),
				slowCount * 1e9D / slowTotal);
	}

	/**
	 * Nearest-rank lookup: with 10 samples, 0.95 picks index ceil(9.5) - 1 = 9 (the largest) and
	 * 0.50 picks index 4.
	 */
	private static double percentile(long[] sorted, double percentile) {
		return sorted[Math.max(0, (int) Math.ceil(sorted.length * percentile) - 1)] / 1e6D;
	}

	public record Summary(int count, double seconds, double averageFps, double meanMs,
			double p50Ms, double p95Ms, double p99Ms, double slowestOnePercentFps) {
	}
}
