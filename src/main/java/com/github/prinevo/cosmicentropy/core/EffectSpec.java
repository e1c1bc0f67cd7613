/*
 * Immutable, validated description of one placed effect: world position, orientation, start tick
 * and lifetime, seed and shape parameters. The compact constructor throws IllegalArgumentException
 * on out-of-range input and normalizes the direction, so every instance holds a unit vector.
 */
package com.github.prinevo.cosmicentropy.core;

public record EffectSpec(
    long id,
    EffectKind kind,
    double x,
    double y,
    double z,
    float dx,
    float dy,
    float dz,
    long startTick,
    int durationTicks,
    long seed,
    float radius,
    float intensity,
    float speed,
    float distortion
) {
    public EffectSpec {
        if (kind == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || Math.abs(x) > 30_000_000 || Math.abs(y) > 30_000_000 || Math.abs(z) > 30_000_000) {
            throw new IllegalArgumentException("Invalid effect position");
        }
        if (!Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(dz)) {
            throw new IllegalArgumentException("Invalid orientation");
        }
        // A near-zero vector cannot be normalized, so it falls back to straight up (0, 1, 0).
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1e-4f) {
            dx = 0f;
            dy = 1f;
            dz = 0f;
        } else {
            dx /= length;
            dy /= length;
            dz /= length;
        }
        // Limits: duration 1 to 72000 ticks, radius 0.1 to 64, intensity 0 to 4, speed 0 to 8,
        // distortion 0 to 2. Each must be finite.
        if (durationTicks < 1 || durationTicks > 72_000
            || radius < 0.1f || radius > 64f || !Float.isFinite(radius)
            || !Float.isFinite(intensity) || intensity < 0f || intensity > 4f
            || !Float.isFinite(speed) || speed < 0f || speed > 8f
            || !Float.isFinite(distortion) || distortion < 0f || distortion > 2f) {
            throw new IllegalArgumentException("Effect parameters outside supported limits");
        }
    }

    public boolean expired(long tick) {
        // An effect counts as expired from tick startTick + durationTicks onward, so a 1-tick
        // effect is live only on its start tick.
        return tick - startTick >= durationTicks;
    }

    public float boundRadius() {
        return radius * kind.bounds;
    }

    public double distanceSquared(double cameraX, double cameraY, double cameraZ) {
        double ax = x - cameraX;
        double ay = y - cameraY;
        double az = z - cameraZ;
        return ax * ax + ay * ay + az * az;
    }

    public float seedFloat() {
        // Keeps the low 16 bits of the mixed seed and scales them by 1/256. This gives values from
        // 0 up to 65535/256 (about 255.996) in steps of 1/256.
        return (Deterministic.mix(seed) & 0xFFFFL) * (1f / 256f);
    }
}
