/*
 * Defines nine bit flags packed into one int on the wire, with helpers to test flags and to reject
 * any bit outside the known set.
 */
package com.norrirex.tfcweathersystems.network;

import io.netty.handler.codec.DecoderException;

public final class WeatherWireFlags {
	public static final int DROUGHT = 1;
	public static final int BLIZZARD = 1 << 1;
	public static final int INTERMITTENT = 1 << 2;
	public static final int FOG = 1 << 3;
	public static final int SEVERE_THUNDERSTORM = 1 << 4;
	public static final int PRECIPITATION_RAIN = 1 << 5;
	public static final int PRECIPITATION_SNOW = 1 << 6;
	public static final int DRY_GAP = 1 << 7;
	public static final int WIND_ONLY = 1 << 8;
	/**
	 * KNOWN_MASK covers bits 0 through 8, which is 511; a new flag must be added here or validate
	 * rejects it.
	 */
	public static final int KNOWN_MASK = DROUGHT | BLIZZARD | INTERMITTENT | FOG | SEVERE_THUNDERSTORM
			| PRECIPITATION_RAIN | PRECIPITATION_SNOW | DRY_GAP | WIND_ONLY;

	private WeatherWireFlags() {}

	/**
	 * Returns true if any bit of flag is set, so has(FOG | DROUGHT, BLIZZARD | FOG) is true, and a
	 * flag of 0 always gives false.
	 */
	public static boolean has(int flags, int flag) {
		return (flags & flag) != 0;
	}

	public static void validate(int flags, String field) {
		// For example, a value of 512 sets bit 9, which is outside the mask, so validate throws
		// Netty's DecoderException naming the field.
		if ((flags & ~KNOWN_MASK) != 0) {
			throw new DecoderException("Unknown weather bits in " + field);
		}
	}
}
