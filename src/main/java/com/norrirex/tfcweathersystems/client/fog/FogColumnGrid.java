/*
 * Holds a square grid of fog columns spaced step blocks apart around the camera, each storing four
 * floats: morning density, snowfall density, ground and exterior height. Callers loop on
 * nextIndex, sample that column at x() and z(), and pass the result to putChanged or putMissing.
 * Dirty columns are served first, then the camera column and rings outward. invalidate marks areas
 * for resampling. Once every column is sampled, finish fills unloaded columns from loaded
 * neighbors and applies pool weighting. A previous grid with the same step seeds values, so the
 * new grid starts with data while its own refresh runs.
 */
package com.norrirex.tfcweathersystems.client.fog;

import java.util.Arrays;
import java.util.BitSet;

/** Incrementally sampled dense-fog column field, refreshed outward from the camera in rings. */
public final class FogColumnGrid {
	public static final int MAX_SIZE = 65;
	private final int originX, originZ, step, size;
	private final float[] values, ground, poolWeights;
	private final int[] sources, order;
	/**
	 * dirty holds invalidated columns that are served before the ring order; sampled holds columns
	 * written in the current refresh; loaded holds columns written with real data, and putMissing
	 * clears it.
	 */
	private final BitSet dirty = new BitSet(), sampled = new BitSet(), loaded = new BitSet();
	private int cursor, samples, denseColumns;

	public FogColumnGrid(int cameraX, int cameraZ, int radius, int preferredStep, FogColumnGrid previous) {
		if (radius < 16 || radius > 512 || preferredStep < 4 || preferredStep > 32) throw new IllegalArgumentException("Invalid fog field bounds");
		int selected = preferredStep;
		while (2 * (int) Math.ceil((double) radius / selected) + 1 > MAX_SIZE) selected *= 2;
		this.step = selected;
		int half = (int) Math.ceil((double) radius / step);
		this.size = half * 2 + 1;
		// Snapping the camera to the step grid and backing off half steps puts the camera's column
		// at local index half, and keeps both origins multiples of step so copied positions line
		// up exactly.
		originX = Math.floorDiv(cameraX, step) * step - half * step;
		originZ = Math.floorDiv(cameraZ, step) * step - half * step;
		values = new float[size * size * 4];
		ground = new float[size * size];
		poolWeights = new float[size * size];
		sources = new int[size * size];
		java.util.Arrays.fill(poolWeights, 1.0f);
		java.util.Arrays.fill(sources, -1);
		order = new int[size * size]; int n = 0;
		// Fills order ring by ring in Chebyshev distance from the center, row-major within each
		// ring, so every index appears exactly once.
		for (int ring = 0; ring <= half; ring++) for (int z = -ring; z <= ring; z++) for (int x = -ring; x <= ring; x++)
			if (Math.max(Math.abs(x), Math.abs(z)) == ring) order[n++] = x + half + size * (z + half);
		// Copied columns are not marked sampled, so the refresh still resamples them.
		if (previous != null && previous.step == step) for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
			int px = Math.floorDiv(originX + x * step - previous.originX, step), pz = Math.floorDiv(originZ + z * step - previous.originZ, step);
			if (px < 0 || pz < 0 || px >= previous.size || pz >= previous.size) continue;
			System.arraycopy(previous.values, (px + pz * previous.size) * 4, values, (x + z * size) * 4, 4);
			ground[x + z * size] = previous.ground[px + pz * previous.size];
			poolWeights[x + z * size] = previous.poolWeights[px + pz * previous.size];
			if (isDense((x + z * size) * 4)) denseColumns++;
		}
	}

	public int nextIndex() {
		int pending = dirty.nextSetBit(0);
		if (pending < 0 && !refreshComplete())
			for (int visited = 0; visited < order.length && sampled.get(order[cursor]); visited++) cursor = (cursor + 1) % order.length;
		return pending < 0 ? order[cursor] : pending;
	}

	public int x(int index) { return originX + (index % size) * step; }
	public int z(int index) { return originZ + (index / size) * step; }
	public void put(int index, float morning, float snowfall, float ground, float exteriorHeight) { putChanged(index, morning, snowfall, ground, exteriorHeight); }
	public boolean putChanged(int index, float morning, float snowfall, float ground, float exteriorHeight) {
		// A write must use exactly the index from nextIndex, and densities must be finite and
		// non-negative.
		if (index != nextIndex() || !Float.isFinite(morning) || !Float.isFinite(snowfall) || !Float.isFinite(ground) || !Float.isFinite(exteriorHeight) || morning < 0 || snowfall < 0) throw new IllegalArgumentException("Invalid or out-of-order fog column");
		int offset = index * 4; boolean wasDense = isDense(offset);
		float nextMorning = morning, nextSnowfall = snowfall;
		boolean changed = values[offset] != nextMorning || values[offset + 1] != nextSnowfall || values[offset + 2] != ground || values[offset + 3] != exteriorHeight;
		// A fresh sample resets the pool weight to 1 and makes the column its own source, undoing
		// any earlier finish.
		values[offset] = nextMorning; values[offset + 1] = nextSnowfall; values[offset + 2] = ground; values[offset + 3] = exteriorHeight; this.ground[index] = ground; poolWeights[index] = 1; sources[index] = index;
		boolean nowDense = isDense(offset); if (wasDense != nowDense) denseColumns += nowDense ? 1 : -1;
		samples++; sampled.set(index); loaded.set(index);
		// A write to a dirty column leaves the ring cursor alone, so the ring resumes where it
		// left off.
		if (dirty.get(index)) dirty.clear(index); else cursor = (cursor + 1) % order.length;
		return changed;
	}

	public void invalidate(int minX, int minZ, int maxX, int maxZ) { invalidate(minX, minZ, maxX, maxZ, dirty); }
	public boolean touches(int minX, int minZ, int maxX, int maxZ) {
		// The grid extent is widened by one step on every side before the overlap test.
		return maxX >= originX - step && maxZ >= originZ - step && minX <= originX + size * step && minZ <= originZ + size * step;
	}
	public void invalidate(int minX, int minZ, int maxX, int maxZ, BitSet destination) {
		// The world box becomes a column range widened by one column on each side and clamped; for
		// example, step 8, origin 0 and x from 20 to 20 give columns 1 to 3.
		int left = Math.max(0, Math.floorDiv(minX - originX, step) - 1), top = Math.max(0, Math.floorDiv(minZ - originZ, step) - 1),
				right = Math.min(size - 1, Math.floorDiv(maxX - originX, step) + 1), bottom = Math.min(size - 1, Math.floorDiv(maxZ - originZ, step) + 1);
		if (left > right || top > bottom) return;
		// Only the grid's own dirty set clears sampled; any other destination just collects a mask
		// for invalidate(BitSet).
		for (int z = top; z <= bottom; z++) { destination.set(left + z * size, right + z * size + 1); if (destination == dirty) sampled.clear(left + z * size, right + z * size + 1); }
	}
	public void invalidate(BitSet changed) { dirty.or(changed); sampled.andNot(changed); }
	public void consumeInvalidations() { dirty.clear(); }
	public void reuseTerrain(FogColumnGrid previous) {
		if (previous == null || step != previous.step) return;
		for (int i = 0; i < size * size; i++) {
			int old = previous.indexAt(x(i), z(i));
			if (old < 0 || !previous.sampled.get(old) || !previous.loaded.get(old)) continue;
			System.arraycopy(previous.values, old * 4, values, i * 4, 4);
			// Undoes the previous pool weighting on morning density, and component 2 gets the raw
			// ground back, because finish had replaced it with the pool plane.
			if (previous.poolWeights[old] > 0) values[i * 4] /= previous.poolWeights[old];
			values[i * 4 + 2] = ground[i] = previous.ground[old]; poolWeights[i] = 1; sources[i] = i; sampled.set(i); loaded.set(i);
		}
		recountDensity();
	}

	public int indexAt(int x, int z) {
		int dx = x - originX, dz = z - originZ;
		// Only exact grid points map to an index; anything else gives -1.
		if (dx < 0 || dz < 0 || dx % step != 0 || dz % step != 0 || dx / step >= size || dz / step >= size) return -1;
		return dx / step + (dz / step) * size;
	}
	public boolean updateWeather(int index, float morning, float snow) {
		if (!Float.isFinite(morning) || !Float.isFinite(snow) || morning < 0 || snow < 0) throw new IllegalArgumentException("Invalid weather density");
		// Unlike putChanged, this takes any index and leaves ground, height, sampled state and the
		// cursor untouched.
		int o = index * 4; boolean before = isDense(o), changed = values[o] != morning || values[o + 1] != snow;
		values[o] = morning; values[o + 1] = snow; boolean after = isDense(o); if (before != after) denseColumns += after ? 1 : -1; return changed;
	}

	/**
	 * True when x and z each lie within two steps of the center column.
	 */
	public boolean containsCenter(int x, int z) { return Math.abs(x - (originX + (size / 2) * step)) <= step * 2 && Math.abs(z - (originZ + (size / 2) * step)) <= step * 2; }
	public boolean hasDensity() { return denseColumns > 0; }

	public boolean intersects(double minX, double maxX, double minY, double maxY, double minZ, double maxZ,
			float denseHeight, float feather, double snowCeiling) {
		int left = Math.max(0, (int) Math.floor((minX - originX) / step) - 1), right = Math.min(size - 1, (int) Math.ceil((maxX - originX) / step) + 1);
		int top = Math.max(0, (int) Math.floor((minZ - originZ) / step) - 1), bottom = Math.min(size - 1, (int) Math.ceil((maxZ - originZ) / step) + 1);
		for (int z = top; z <= bottom; z++) for (int x = left; x <= right; x++) {
			int i = (x + z * size) * 4;
			// A column meets the box through morning fog if the box bottom is below ground plus
			// dense height plus feather, or through snow if it is below the snow ceiling; either
			// way the box top must reach exterior height minus one.
			if ((values[i] > 0 && minY <= values[i + 2] + denseHeight + feather && maxY >= values[i + 3] - 1.0)
					|| (values[i + 1] > 0 && minY < snowCeiling && maxY >= values[i + 3] - 1.0)) return true;
		}
		return false;
	}

	public boolean refreshComplete() { return sampled.cardinality() == size * size; }
	/**
	 * Re-records the current values to keep the required order, then clears loaded so that finish
	 * fills this column from its neighbors.
	 */
	public void putMissing(int index) { putChanged(index, value(index, 0), value(index, 1), value(index, 2), value(index, 3)); loaded.clear(index); }
	public void finish(FogPoolSettings pools, long seed, float denseHeight, int fallbackHeight) {
		if (!refreshComplete()) throw new IllegalStateException("Cannot publish an incomplete fog field");
		// Breadth-first fill from all loaded columns: each unassigned neighbor copies values,
		// ground and source from the column that reached it first.
		int count = size * size, head = 0, tail = 0; int[] queue = new int[count]; BitSet assigned = (BitSet) loaded.clone();
		for (int i = loaded.nextSetBit(0); i >= 0; i = loaded.nextSetBit(i + 1)) queue[tail++] = i;
		while (head < tail) { int i = queue[head++], x = i % size, z = i / size; for (int d = 0; d < 4; d++) {
			int nx = x + (d == 0 ? -1 : d == 1 ? 1 : 0), nz = z + (d == 2 ? -1 : d == 3 ? 1 : 0);
			if (nx < 0 || nx >= size || nz < 0 || nz >= size) continue; int n = nx + nz * size; if (assigned.get(n)) continue;
			assigned.set(n); System.arraycopy(values, i * 4, values, n * 4, 4); ground[n] = ground[i]; sources[n] = sources[i]; queue[tail++] = n;
		}}
		// With no loaded column at all, every column takes fallbackHeight for ground and exterior
		// height.
		if (tail == 0) for (int i = 0; i < count; i++) values[i * 4 + 2] = values[i * 4 + 3] = ground[i] = fallbackHeight;
		if (pools.enabled()) {
			// The 5x5 ground sample spans four strides, about horizontalScale blocks; for example,
			// scale 256 and step 16 give stride 4.
			int stride = Math.max(1, pools.horizontalScale() / (step * 4));
			for (int i = 0; i < count; i++) {
				float sum = 0, low = Float.POSITIVE_INFINITY;
				for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
					int sx = Math.clamp(i % size + dx * stride, 0, size - 1), sz = Math.clamp(i / size + dz * stride, 0, size - 1);
					float h = ground[sx + sz * size]; sum += h; low = Math.min(low, h);
				}
				// The pool plane averages the mean and the minimum of those 25 ground heights,
				// pulling it toward low ground.
				float plane = (sum / 25f + low) * 0.5f;
				float support = FogPoolProfile.support(seed, x(i), z(i), pools.horizontalScale());
				poolWeights[i] = support * FogPoolProfile.peakAttenuation(ground[i], plane, denseHeight, pools.upperFeather());
				// Morning density is scaled by the weight and component 2 becomes the plane, while
				// ground keeps the raw height that reuseTerrain reads back.
				values[i * 4] *= poolWeights[i]; values[i * 4 + 2] = plane;
			}
		}
		recountDensity();
	}

	private void recountDensity() {
		denseColumns = 0;
		for (int i = 0; i < size * size; i++) if (isDense(i * 4)) denseColumns++;
	}

	public float ground(int index) { return ground[index]; }
	public float poolWeight(int index) { return poolWeights[index]; }
	public int source(int index) { return sources[index]; }
	/**
	 * Compares only the geometry and the four value floats.
	 */
	public boolean sameData(FogColumnGrid other) { return other != null && originX == other.originX && originZ == other.originZ && step == other.step && size == other.size && java.util.Arrays.equals(values, other.values); }
	private boolean isDense(int offset) { return values[offset] > 0 || values[offset + 1] > 0; }
	public int size() { return size; }
	public FogColumnGrid snapshot() {
		// Only values and the dense count are copied; ground, pool weights and sources return to
		// their defaults. Radius half * step, capped at 512, rebuilds the same step and size.
		FogColumnGrid copy = new FogColumnGrid(originX + (size / 2) * step, originZ + (size / 2) * step, Math.min(512, (size / 2) * step), step, null);
		System.arraycopy(values, 0, copy.values, 0, values.length); copy.denseColumns = denseColumns; return copy;
	}
	public int step() { return step; }
	public int originX() { return originX; }
	public int originZ() { return originZ; }
	public int samples() { return samples; }
	public float value(int index, int component) { return values[index * 4 + component]; }
	public int floatCount() { return values.length; }
}
