// Stand-in for the host's net.minecraft.client.sounds.SoundManager: only what the mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
