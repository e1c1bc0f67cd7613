/*
 * Lists the effect types. Each has a numeric id, a multiplier that EffectSpec.boundRadius applies
 * to the effect radius, and a ribbon flag.
 */
package com.github.prinevo.cosmicentropy.core;

public enum EffectKind {
    SPHERE(0, 1.65f, false),
    PORTAL(1, 1.60f, false),
    FIRE(2, 3.00f, false),
    BEAM(3, 5.00f, true),
    TRAIL(4, 4.00f, true),
    LIGHTNING(5, 5.00f, true),
    SHOCKWAVE(6, 4.40f, false),
    SPIRAL(7, 2.00f, true),
    HELIX(8, 4.50f, true),
    VORTEX(9, 3.00f, true),
    NEBULA(10, 1.80f, false),
    CLOUD(11, 2.00f, false),
    SDF(12, 1.60f, false),
    ARC(13, 2.00f, true);

    public final int id;
    public final float bounds;
    public final boolean ribbon;

    EffectKind(int id, float bounds, boolean ribbon) {
        this.id = id;
        this.bounds = bounds;
        this.ribbon = ribbon;
    }

    public static EffectKind fromId(int id) {
        // Indexes values() directly, so it relies on each id equaling its constant's declaration
        // position, which holds for 0 through 13. Reordering the constants would break the
        // mapping.
        if (id < 0 || id >= values().length) throw new IllegalArgumentException("Unknown effect: " + id);
        return values()[id];
    }
}
