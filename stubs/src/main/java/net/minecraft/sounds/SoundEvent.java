// Stand-in for the host's net.minecraft.sounds.SoundEvent: a sound's id and its hearing range.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;

    private final ResourceLocation location;
    private final Float fixedRange;

    private SoundEvent(ResourceLocation location, Float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, null);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The distance the sound carries when played at the given volume. */
    public float getRange(float volume) {
        return fixedRange != null ? fixedRange : volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
