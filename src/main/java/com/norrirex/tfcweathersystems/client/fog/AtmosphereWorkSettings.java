/*
 * Holds a per-tick CPU time budget and a per-frame upload size, and rejects out-of-range or
 * non-finite values at construction. DEFAULTS is 1 ms and 256 KiB.
 */
package com.norrirex.tfcweathersystems.client.fog;

public record AtmosphereWorkSettings(double millisecondsPerTick, int uploadKiBPerFrame) {

    public static final AtmosphereWorkSettings DEFAULTS = new AtmosphereWorkSettings(1.0, 256);

    public AtmosphereWorkSettings {
        if (!Double.isFinite(millisecondsPerTick) || millisecondsPerTick < 0.25 || millisecondsPerTick > 4.0
                || uploadKiBPerFrame < 64 || uploadKiBPerFrame > 4096) {
            throw new IllegalArgumentException("Atmosphere CPU budget must be0.25..4ms and upload64..4096KiB");
        }
    }

    public int uploadBytes() {
        // Example: 256 KiB gives 262144 bytes.
        return Math.multiplyExact(uploadKiBPerFrame, 1024);
    }
}
