#version 150
// Ribbons: 4 strands per drawn slot, each a camera-facing strip following its kind's path.

#include "effect.glsl"

in vec2 aPosition; // x: 0..1 along the path, y: -1..1 across

out float vAlong, vAcross;
out vec2 vSide;
flat out vec4 vColor;
flat out float vDistortion;

vec2 hash(float n) {
    return fract(sin(vec2(n, n + 17.0)) * 43758.5453);
}

// Point at t (0..1) on one strand, around the centre. a is the effect direction, b and c are
// perpendicular to it, r is the radius, phase turns with time and differs per strand.
vec3 path(int kind, float t, float phase, float strand, float seed, float r, vec3 a, vec3 b, vec3 c) {
    vec3 side = b * cos(phase) + c * sin(phase);
    if (kind == 3) return a * t * 5.0 * r + side * 0.1 * r;                          // BEAM: straight out
    if (kind == 4) return -a * t * 4.0 * r + b * sin(t * 12.57 + phase) * 0.2 * r;  // TRAIL: wave behind
    if (kind == 5) {                                                                 // LIGHTNING: jagged, re-rolled 10x/s
        float k = t * 12.0, n = seed * 7.0 + strand * 101.0 + floor(uNow * 10.0) * 13.0;
        vec2 j = mix(hash(n + floor(k)), hash(n + floor(k) + 1.0), fract(k)) - 0.5;
        return a * t * 5.0 * r + (b * j.x + c * j.y) * r * sin(3.1416 * t);
    }
    float w = t * 12.57 + phase;
    vec3 ring = b * cos(w) + c * sin(w);
    if (kind == 7) return ring * t * 1.8 * r;                                        // SPIRAL: flat, outward
    if (kind == 8) return a * (t * 2.0 - 1.0) * 2.0 * r + ring * 0.5 * r;           // HELIX: along the axis
    if (kind == 9) return a * t * 2.0 * r + ring * (1.0 - t) * r;                    // VORTEX: narrowing funnel
    if (kind == 13) return (side * cos(3.1416 * t) + a * sin(3.1416 * t)) * 1.5 * r; // ARC: half circle
    return a * t * r;
}

void main() {
    int base = uIndices[gl_InstanceID / 4] * 4;
    float strand = float(gl_InstanceID % 4);
    vec4 center = effects[base], dir = effects[base + 1];
    vec3 a = dir.xyz;
    vec3 b = normalize(cross(a, abs(a.y) > 0.99 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 1.0, 0.0)));
    vec3 c = cross(a, b);
    int kind = int(dir.w + 0.5);
    float phase = strand * 1.5708 + uNow * effects[base + 3].y, seed = effects[base + 2].z;
    vec3 p = center.xyz + path(kind, aPosition.x, phase, strand, seed, center.w, a, b, c);
    vec3 q = center.xyz + path(kind, aPosition.x + 0.01, phase, strand, seed, center.w, a, b, c);
    vec3 side = normalize(cross(q - p, uCamera - p));
    vec4 clip = project(p), next = project(p + side);
    vAlong = aPosition.x;
    vAcross = aPosition.y;
    vSide = normalize(next.xy / next.w - clip.xy / clip.w + 1e-6);
    vColor = effectColor(base);
    vDistortion = effects[base + 3].z;
    gl_Position = project(p + side * aPosition.y * 0.08 * center.w);
}
