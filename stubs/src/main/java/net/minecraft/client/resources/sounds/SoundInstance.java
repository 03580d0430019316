// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance: a sound to play, with its id,
// category, volume, pitch and placement.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    boolean isLooping();

    boolean isRelative();

    Attenuation getAttenuation();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
