// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType: only what the mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
