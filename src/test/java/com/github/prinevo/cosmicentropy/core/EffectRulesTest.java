/*
 * Checks the limits EffectSpec enforces at construction, its direction normalisation and expiry,
 * EffectKind id lookup, and the Deterministic envelope and mix helpers.
 */
package com.github.prinevo.cosmicentropy.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EffectRulesTest {
    static EffectSpec spec(float dx, float dy, float dz, int duration, float radius) {
        // Builds a sphere at (0, 64, 0) starting at tick 100 with the given direction, duration
        // and radius, keeping every other argument valid.
        return new EffectSpec(1, EffectKind.SPHERE, 0, 64, 0, dx, dy, dz, 100, duration, 7, radius, 1f, 1f, 1f);
    }

    @Test
    void limitsRejectOutOfRangeValues() {
        assertThrows(IllegalArgumentException.class, () -> new EffectSpec(1, EffectKind.SPHERE, 30_000_001, 0, 0, 0, 1, 0, 0, 20, 1, 1, 1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new EffectSpec(1, null, 0, 0, 0, 0, 1, 0, 0, 20, 1, 1, 1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> spec(Float.NaN, 1, 0, 20, 1));
        assertThrows(IllegalArgumentException.class, () -> spec(0, 1, 0, 72_001, 1));
        assertThrows(IllegalArgumentException.class, () -> spec(0, 1, 0, 20, 65f));
        // A value of 4.5 in the thirteenth argument and 2.5 in the fifteenth are refused too.
        assertThrows(IllegalArgumentException.class,
            () -> new EffectSpec(1, EffectKind.SPHERE, 0, 0, 0, 0, 1, 0, 0, 20, 1, 1, 4.5f, 1, 1));
        assertThrows(IllegalArgumentException.class,
            () -> new EffectSpec(1, EffectKind.SPHERE, 0, 0, 0, 0, 1, 0, 0, 20, 1, 1, 1, 1, 2.5f));
        // With radius 2 and the longest allowed duration, the bound radius is 3.3.
        assertEquals(3.3f, spec(0, 1, 0, 72_000, 2f).boundRadius(), 1e-5f);
    }

    @Test
    void orientationIsNormalisedAndZeroFallsBackToUp() {
        // (3, 0, 4) has length 5, so it normalises to (0.6, 0, 0.8).
        EffectSpec tilted = spec(3, 0, 4, 20, 1);
        assertEquals(0.6f, tilted.dx(), 1e-6f);
        assertEquals(0.8f, tilted.dz(), 1e-6f);
        // A zero vector has no direction and becomes straight up.
        EffectSpec zero = spec(0, 0, 0, 20, 1);
        assertEquals(0f, zero.dx());
        assertEquals(1f, zero.dy());
        assertEquals(0f, zero.dz());
    }

    @Test
    void expiresOnlyOnceTheDurationHasPassed() {
        // Start 100 plus duration 20 gives 120, so expired is false at 119 and true from 120.
        EffectSpec effect = spec(0, 1, 0, 20, 1);
        assertFalse(effect.expired(119));
        assertTrue(effect.expired(120));
    }

    @Test
    void kindIdsMapToTheirKindsAndRejectUnknownIds() {
        // Every kind round-trips through its id, while -1 and 14 map to no kind.
        for (EffectKind kind : EffectKind.values()) assertSame(kind, EffectKind.fromId(kind.id));
        assertThrows(IllegalArgumentException.class, () -> EffectKind.fromId(-1));
        assertThrows(IllegalArgumentException.class, () -> EffectKind.fromId(14));
    }

    @Test
    void envelopeFadesInAndOutAndIsZeroOutside() {
        // Over a length of 40, the envelope is 0 at both ends, 1 at the middle, and 0.5 at 3.6 and
        // at 35.6.
        assertEquals(0f, Deterministic.envelope(0, 40));
        assertEquals(0f, Deterministic.envelope(40, 40));
        assertEquals(1f, Deterministic.envelope(20, 40), 1e-6f);
        assertEquals(0.5f, Deterministic.envelope(3.6, 40), 1e-6f);
        assertEquals(0.5f, Deterministic.envelope(35.6, 40), 1e-6f);
        // Neighbouring inputs give different mixes.
        assertNotEquals(Deterministic.mix(42), Deterministic.mix(43));
    }
}
