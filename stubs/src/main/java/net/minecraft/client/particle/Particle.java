// Stand-in for the host's net.minecraft.client.particle.Particle: only what the mod calls.
package net.minecraft.client.particle;

public class Particle {
}
