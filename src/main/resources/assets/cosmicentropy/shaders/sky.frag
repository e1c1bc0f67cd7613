#version 150
// Chaos sky: vertical gradient whose hue comes from the seed and drifts with time, plus a glow
// toward each entropy source the camera is within range of.

// 32 sources of 2 vec4: position (relative to the origin) + radius, strength / seed / 0 / 0.
#ifdef USE_SSBO
layout(std430, binding = 1) readonly buffer SourceBlock { vec4 sources[64]; };
#else
layout(std140) uniform SourceBlock { vec4 sources[64]; };
#endif

uniform mat4 uInvViewProj;
uniform vec3 uRayOrigin, uCamera;
uniform float uGlobalTime, uSkySeed;
uniform int uSourceCount;

in vec2 vUv;
out vec4 fragColor;

vec3 hue(float h) {
    return 0.5 + 0.5 * cos(6.2832 * (h + vec3(0.0, 0.33, 0.67)));
}

void main() {
    vec4 far = uInvViewProj * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w - uRayOrigin);
    vec3 tint = hue(uSkySeed / 256.0 + uGlobalTime * 0.01);
    vec3 col = mix(tint * 0.05, tint * 0.5, dir.y * 0.5 + 0.5);
    for (int i = 0; i < uSourceCount && i < 32; i++) {
        vec4 s = sources[i * 2], p = sources[i * 2 + 1];
        vec3 to = s.xyz - uCamera + vec3(0.0, 0.001, 0.0);
        float near = clamp(1.0 - length(to) / s.w, 0.0, 1.0);
        float spot = pow(max(dot(dir, normalize(to)), 0.0), 16.0);
        col += hue(p.y / 256.0) * p.x * near * spot;
    }
    fragColor = vec4(col, 1.0);
}
