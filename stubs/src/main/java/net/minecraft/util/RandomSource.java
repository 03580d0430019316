// Stand-in for the host's net.minecraft.util.RandomSource: a seeded source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new Seeded(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /**
     * Has no origin-below-bound check, unlike the game, which throws IllegalArgumentException
     * first; java.util.Random's nextInt still throws for a span that is not positive.
     */
    default int nextInt(int origin, int bound) {
        return origin + nextInt(bound - origin);
    }

    default RandomSource fork() {
        return create(nextLong());
    }

    /** The plain implementation: java.util.Random's 48-bit linear congruential generator. */
    final class Seeded implements RandomSource {
        private final Random random;

        Seeded(long seed) {
            random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
