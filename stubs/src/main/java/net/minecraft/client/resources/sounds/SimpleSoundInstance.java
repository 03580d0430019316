// Stand-in for the host's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
