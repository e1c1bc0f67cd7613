/*
 * Pure static helpers with no shared state: a bit mixer that spreads a seed's bits, a smoothstep
 * fade-in and fade-out envelope over an effect's lifetime, and a logarithmic spiral radius.
 */
package com.github.prinevo.cosmicentropy.core;

/** Fixed random values and analytic spiral formulas. */
public final class Deterministic {
    private Deterministic() {}

    /**
     * Alternates xor-shifts with odd multiplications to scatter input bits over the result; equal
     * inputs always give equal outputs.
     */
    public static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    public static float envelope(double age, int duration) {
        // Zero outside the open range (0, duration). Attack lasts min(12, 18% of duration) ticks
        // and release lasts min(24, 22%). For duration 100 and age 6, attack is 12, so smooth(0.5)
        // = 0.5, and the release term clamps to 1, giving 0.5.
        if (age <= 0 || age >= duration) return 0f;
        double attack = Math.min(12.0, duration * 0.18);
        double release = Math.min(24.0, duration * 0.22);
        return smooth((float) (age / attack))
            * smooth((float) ((duration - age) / release));
    }

    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    public static double logarithmicRadius(double angle, double initial, double pitch) {
        // The result is 1 where angle equals initial full turns.
        return Math.exp(pitch * (angle - initial * Math.PI * 2.0));
    }
}
