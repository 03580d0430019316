// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
