// Stand-in for the host's net.minecraft.client.particle.ParticleEngine: creates the particles a client level
// asks for and ticks them until they die.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private static final int LIFETIME = 40;

    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        if (level == null) {
            return null;
        }
        // The options are ignored and every particle lives 40 ticks, where the real engine builds
        // the particle through the provider registered for its type.
        Particle particle = new Particle(level, x, y, z, xSpeed, ySpeed, zSpeed, LIFETIME);
        add(particle);
        return particle;
    }

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        particles.removeIf(particle -> {
            tickParticle(particle);
            return !particle.isAlive();
        });
    }

    private void tickParticle(Particle particle) {
        particle.tick();
    }

    public int countParticles() {
        return particles.size();
    }
}
