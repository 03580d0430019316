// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
