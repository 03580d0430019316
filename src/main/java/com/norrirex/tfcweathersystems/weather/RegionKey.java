package com.norrirex.tfcweathersystems.weather;

import net.minecraft.core.BlockPos;

/** Identifies a deterministic weather-generation region. */
public record RegionKey(int x, int z) {
	/**
	 * Integer block coordinates convert to double exactly.
	 */
	public static RegionKey containing(BlockPos pos, int regionSize) {
		return containing(pos.getX(), pos.getZ(), regionSize);
	}

	/**
	 * Returns the region containing an exact horizontal coordinate, including fractional
	 * particle positions immediately adjacent to negative integer block boundaries.
	 * Rounding those coordinates toward the origin would misclassify points just before zero.
	 */
	public static RegionKey containing(double blockX, double blockZ, int regionSize) {
		if (regionSize <= 0) throw new IllegalArgumentException("regionSize must be positive");
		return new RegionKey(
				Math.floorDiv((int) Math.floor(blockX), regionSize),
				Math.floorDiv((int) Math.floor(blockZ), regionSize));
	}

	public double centerX(int regionSize) {
		// Half a region past the region's minimum edge. For example, region −1 of size 512 has its
		// center at −256.
		return (x + 0.5D) * regionSize;
	}

	public double centerZ(int regionSize) {
		return (z + 0.5D) * regionSize;
	}
}
