// Stand-in for the host's net.minecraft.client.resources.sounds.Sound: one sound file of a sound event, with its weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    /**
     * Volume and pitch are fixed numbers here, where the real class holds sampled values that are
     * drawn afresh for each play.
     */
    private final float volume;
    private final float pitch;
    private final int weight;
    private final boolean stream;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, boolean stream) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
