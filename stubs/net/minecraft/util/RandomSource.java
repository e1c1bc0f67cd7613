package net.minecraft.util;

import java.util.Random;

/** Stand-in for the game's random source. */
public final class RandomSource {
    private final Random random;

    public RandomSource(long seed) { random = new Random(seed); }

    public long nextLong() { return random.nextLong(); }
}
