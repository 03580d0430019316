/*
 * Builds a cubic grid of air cells from a fixed corner and spreads outdoor exposure through
 * connected openings, fading with step distance. advance works in resumable slices under read,
 * visit and time budgets. It first samples every cell, reusing cells from a finished previous grid
 * where the column predicate allows. It then seeds the outdoor cells and runs a breadth-first
 * flood from them. Only after the flood drains does ready turn true, which the exposure getters
 * need, and the previous grid and predicate are then released.
 */
package com.norrirex.tfcweathersystems.client.fog;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

/** Finite 3D flood field that spreads outdoor exposure into connected air cells. */
public final class FogAirGrid {
	/**
	 * The low six bits of a cell flag which of the six directions, in DX/DY/DZ order, are open;
	 * bit 6 marks the cell as outdoors.
	 */
	public static final int OPEN = 63;
	public static final int OUTDOOR = 64;
	/**
	 * Directions come in opposite pairs (0/1, 2/3, 4/5), so direction ^ 1 gives the reverse
	 * direction.
	 */
	private static final int[] DX = { 1, -1, 0, 0, 0, 0 };
	private static final int[] DY = { 0, 0, 1, -1, 0, 0 };
	private static final int[] DZ = { 0, 0, 0, 0, 1, -1 };
	private final int size;
	private final int originX, originY, originZ, penetration;
	private final byte[] cells;
	private final byte[] distance;
	private final byte[] exposure;
	private final int[] queue;
	/**
	 * Progress cursors for the three phases; head and tail index the flood queue, and a cell
	 * enters it at most once because its distance is set before it is enqueued.
	 */
	private int sampled, initialized, head, tail;
	private boolean ready;
	private FogAirGrid previous;
	private BiPredicate<Integer, Integer> reusableColumn;

	public FogAirGrid(int radius, int originX, int originY, int originZ, int penetration) {
		if (radius < 1 || radius > 48 || penetration < 0 || penetration > 16) throw new IllegalArgumentException("Invalid fog air-grid bounds");
		this.size = radius * 2 + 1;
		this.originX = originX;
		this.originY = originY;
		this.originZ = originZ;
		this.penetration = penetration;
		int count = Math.multiplyExact(Math.multiplyExact(size, size), size);
		cells = new byte[count];
		distance = new byte[count];
		java.util.Arrays.fill(distance, (byte) -1);
		exposure = new byte[count];
		queue = new int[count];
	}

	public FogAirGrid(int radius, int originX, int originY, int originZ, int penetration,
			FogAirGrid previous, BiPredicate<Integer, Integer> reusableColumn) {
		this(radius, originX, originY, originZ, penetration);
		// A previous grid is kept only if it finished its flood, so all of its cells are sampled.
		this.previous = previous != null && previous.ready ? previous : null;
		this.reusableColumn = Objects.requireNonNull(reusableColumn);
	}

	public Work advance(CellSampler sampler, int readBudget, int visitBudget) {
		return advance(sampler, readBudget, visitBudget, () -> true);
	}

	public Work advance(CellSampler sampler, int readBudget, int visitBudget, BooleanSupplier hasTime) {
		if (readBudget < 0 || visitBudget < 0) throw new IllegalArgumentException("Negative fog work budget");
		int reads = 0, visits = 0;
		while (sampled < cells.length && reads < readBudget && visits < visitBudget && hasTime.getAsBoolean()) {
			int index = sampled;
			// Sampling walks each z slab from the top y row down, while cells are stored by local
			// coordinates, so the sample index and the storage index differ.
			int x = index % size, y = size - 1 - index / size % size, z = index / (size * size);
			int wx = originX + x, wy = originY + y, wz = originZ + z;
			boolean reuse = previous != null && previous.contains(wx, wy, wz) && reusableColumn.test(wx, wz);
			int sample = reuse ? previous.rawCell(wx, wy, wz) : sampler.sample(wx, wy, wz);
			// A negative sample ends this slice without advancing, so the same cell is asked for
			// again on the next call.
			if (sample < 0) break;
			cells[x + size * (y + size * z)] = (byte) (sample & 0x7f);
			sampled++;
			// Reused cells cost a visit but not a read.
			if (!reuse) reads++;
			visits++;
		}
		if (sampled != cells.length) return new Work(reads, visits, false);
		while (initialized < cells.length && visits < visitBudget && hasTime.getAsBoolean()) {
			int i = initialized++;
			visits++;
			// Only outdoor cells with at least one open face seed the flood, at distance 0 and
			// full exposure 255.
			if ((cells[i] & OUTDOOR) != 0 && (cells[i] & 0x3f) != 0) {
				distance[i] = 0;
				exposure[i] = (byte) 0xff;
				queue[tail++] = i;
			}
		}
		if (initialized != cells.length) return new Work(reads, visits, false);
		while (head < tail && visits < visitBudget && hasTime.getAsBoolean()) {
			int current = queue[head++];
			visits++;
			int next = distance[current] + 1;
			// Cells at distance penetration - 1 do not spread, so the flood reaches at most
			// penetration - 1 steps from a seed.
			if (next >= penetration || penetration == 0) continue;
			int x = current % size, y = current / size % size, z = current / (size * size);
			for (int direction = 0; direction < 6; direction++) {
				if ((cells[current] & (1 << direction)) == 0) continue;
				int nx = x + DX[direction], ny = y + DY[direction], nz = z + DZ[direction];
				if (nx < 0 || ny < 0 || nz < 0 || nx >= size || ny >= size || nz >= size) continue;
				int m = nx + size * (ny + size * nz);
				// A step needs the current cell open toward the neighbor and the neighbor open
				// back toward it; distance -1 marks a cell not yet reached.
				if (distance[m] != -1 || (cells[m] & (1 << (direction ^ 1))) == 0) continue;
				distance[m] = (byte) next;
				// Exposure is a smoothstep of the remaining fraction; for example, penetration 4
				// and distance 2 give amount 0.5, smoothstep 0.5 and byte round(127.5) = 128.
				float amount = 1f - next / (float) penetration;
				exposure[m] = (byte) Math.round(255f * amount * amount * (3f - 2f * amount));
				queue[tail++] = m;
			}
		}
		// If the visit budget or time ran out mid-flood, head < tail, and the next call resumes
		// from the queue.
		ready = head == tail;
		if (ready) {
			previous = null;
			reusableColumn = null;
		}
		return new Work(reads, visits, ready);
	}

	private int rawCell(int x, int y, int z) {
		return Byte.toUnsignedInt(cells[(x - originX) + size * ((y - originY) + size * (z - originZ))]);
	}

	public boolean ready() { return ready; }
	public int size() { return size; }
	public int originX() { return originX; }
	public int originY() { return originY; }
	public int originZ() { return originZ; }
	public int cellCount() { return cells.length; }
	public int exposureByte(int x, int y, int z) {
		if (!ready || x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) throw new IllegalStateException("Fog cell is unavailable");
		return Byte.toUnsignedInt(exposure[x + size * (y + size * z)]);
	}
	public float exposureAt(int x, int y, int z) { return exposureByte(x - originX, y - originY, z - originZ) / 255f; }
	public boolean contains(int x, int y, int z) {
		// Longs keep the subtraction from overflowing for coordinates far from the origin.
		long localX = (long) x - originX, localY = (long) y - originY, localZ = (long) z - originZ;
		return localX >= 0 && localY >= 0 && localZ >= 0 && localX < size && localY < size && localZ < size;
	}

	public float exposureAtOrElse(int x, int y, int z, float fallback) {
		if (!(fallback >= 0 && fallback <= 1)) throw new IllegalArgumentException("Fog exposure fallback must be 0–1");
		return ready && contains(x, y, z) ? exposureAt(x, y, z) : fallback;
	}

	@FunctionalInterface public interface CellSampler { int sample(int x, int y, int z); }
	public record Work(int reads, int visits, boolean ready) { }
}
