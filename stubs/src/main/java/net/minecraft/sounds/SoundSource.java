// Stand-in for the host's net.minecraft.sounds.SoundSource: only what the mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
