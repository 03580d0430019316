// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType: a particle kind without extra options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
