#version 150 core
// Chaos: pushes the scene's UVs away from each live chaos event, fading with distance and age.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uInput;
uniform sampler2D uDepth;

// 16-byte header (x = event count), then 4 vec4 per event:
// [0] x y z start, [1] radius duration strength seed,
// [2] chroma exposure distortion blockiness, [3] echo scanline burst reserved.
layout(std140) uniform ChaosBlock {
    ivec4 uEventHeader;
    vec4 uEvents[64];
};

uniform mat4 uViewProj;
uniform mat4 uInvViewProj;
uniform float uTime;
uniform vec2 uResolution;
uniform float uGlobalStrength;
uniform float uMaxDisplacement; // largest UV shift
uniform float uEdgeDarken;      // how much displaced pixels darken
uniform float uNoiseScale;      // ripple frequency

void main() {
    // Pixel position (camera-relative, like the matrices) from depth.
    vec4 p = uInvViewProj * vec4(vec3(vUv, texture(uDepth, vUv).r) * 2.0 - 1.0, 1.0);
    vec3 pos = p.xyz / p.w;
    float aspect = uResolution.x / max(uResolution.y, 1.0);

    vec2 push = vec2(0.0);
    int count = min(uEventHeader.x, 16);
    for (int i = 0; i < count; i++) {
        vec4 a = uEvents[i * 4];
        vec4 b = uEvents[i * 4 + 1];
        float age = (uTime - a.w) / b.y;
        if (age < 0.0 || age > 1.0) continue;
        float near = clamp(1.0 - distance(pos, a.xyz) / b.x, 0.0, 1.0);
        // Direction away from the event's point on screen.
        vec4 c = uViewProj * vec4(a.xyz, 1.0);
        vec2 centre = c.w > 0.0 ? c.xy / c.w * 0.5 + 0.5 : vec2(0.5);
        vec2 d = (vUv - centre) * vec2(aspect, 1.0);
        float len = length(d);
        if (len < 1e-4) continue;
        float ripple = sin(len * uNoiseScale * 40.0 - uTime * 8.0 + b.w);
        push += d / len * ripple * b.z * near * (1.0 - age);
    }

    vec2 shift = clamp(push * uGlobalStrength, -1.0, 1.0) * uMaxDisplacement;
    vec4 color = texture(uInput, vUv + shift / vec2(aspect, 1.0));
    color.rgb *= 1.0 - uEdgeDarken * clamp(length(push * uGlobalStrength), 0.0, 1.0);
    fragColor = color;
}
