/*
 * Immutable entropy source with a finite position, a radius of 1–2048 and a strength of 0–4. The
 * id and seed are unchecked.
 */
package com.github.prinevo.cosmicentropy.core;

public record WorldSource(long id, double x, double y, double z, float radius, float strength, long seed) {
    public WorldSource {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(radius) || radius < 1f
            || radius > 2048f || !Float.isFinite(strength) || strength < 0f || strength > 4f) {
            throw new IllegalArgumentException("Invalid entropy source");
        }
    }
}
