// Shared by effect.vert and ribbon.vert: effect records, drawn slots, projection and per-kind colour.

// 128 records of 4 vec4: position + radius, direction + kind, start / duration / seed / 0,
// intensity / speed / distortion / 0. Positions are relative to the origin, times in seconds.
#ifdef USE_SSBO
layout(std430, binding = 0) readonly buffer EffectBlock { vec4 effects[512]; };
#else
layout(std140) uniform EffectBlock { vec4 effects[512]; };
#endif

uniform int uIndices[128];
uniform mat4 uViewProj;
uniform vec3 uCamera, uRayOrigin;
uniform float uNow;

// One tint per EffectKind id.
const vec3 TINT[14] = vec3[14](
    vec3(0.6, 0.3, 1.0),  // SPHERE
    vec3(0.7, 0.2, 0.9),  // PORTAL
    vec3(1.0, 0.5, 0.1),  // FIRE
    vec3(0.3, 0.9, 1.0),  // BEAM
    vec3(0.8, 0.9, 1.0),  // TRAIL
    vec3(0.6, 0.7, 1.0),  // LIGHTNING
    vec3(1.0, 1.0, 1.0),  // SHOCKWAVE
    vec3(1.0, 0.3, 0.8),  // SPIRAL
    vec3(0.3, 1.0, 0.5),  // HELIX
    vec3(0.2, 0.8, 0.8),  // VORTEX
    vec3(1.0, 0.5, 0.7),  // NEBULA
    vec3(0.7, 0.7, 0.75), // CLOUD
    vec3(1.0, 0.9, 0.3),  // SDF
    vec3(0.4, 0.6, 1.0)   // ARC
);

// Clip position of a point given relative to the origin.
vec4 project(vec3 p) {
    return uViewProj * vec4(p - uCamera + uRayOrigin, 1.0);
}

// Kind tint times intensity, pulsing at the effect's speed (phase from its seed); alpha fades out over its life.
vec4 effectColor(int base) {
    vec4 kind = effects[base + 1], time = effects[base + 2], look = effects[base + 3];
    float life = clamp((uNow - time.x) / time.y, 0.0, 1.0);
    float pulse = 0.75 + 0.25 * sin(6.2832 * (uNow * look.y + time.z));
    return vec4(TINT[clamp(int(kind.w + 0.5), 0, 13)] * look.x * pulse, 1.0 - life);
}
