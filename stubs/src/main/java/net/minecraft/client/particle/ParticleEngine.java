// Stand-in for the host's net.minecraft.client.particle.ParticleEngine: only what the mod calls.
package net.minecraft.client.particle;

public class ParticleEngine {
}
