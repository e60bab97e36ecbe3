// Stand-in for Minecraft's RandomSource: a java.util.Random behind the game's random interface.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    int nextInt();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    long nextLong();

    double nextGaussian();

    static RandomSource create() { return create(new Random().nextLong()); }

    /**
     * Uses java.util.Random; Minecraft returns its own LegacyRandomSource here.
     */
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) { return r.nextInt(bound); }
            public int nextInt() { return r.nextInt(); }
            public float nextFloat() { return r.nextFloat(); }
            public double nextDouble() { return r.nextDouble(); }
            public boolean nextBoolean() { return r.nextBoolean(); }
            public long nextLong() { return r.nextLong(); }
            public double nextGaussian() { return r.nextGaussian(); }
        };
    }
}
