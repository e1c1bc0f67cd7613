#version 150 core
// Chaos: per live event, pushes the scene's UVs away from it and applies its looks, fading with distance and age.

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
    float chroma = 0.0, exposure = 0.0, blocks = 0.0, echo = 0.0, scan = 0.0, burst = 0.0;
    int count = min(uEventHeader.x, 16);
    for (int i = 0; i < count; i++) {
        vec4 a = uEvents[i * 4];
        vec4 b = uEvents[i * 4 + 1];
        vec4 c = uEvents[i * 4 + 2];
        vec4 e = uEvents[i * 4 + 3];
        float age = (uTime - a.w) / b.y;
        if (age < 0.0 || age > 1.0) continue;
        float w = clamp(1.0 - distance(pos, a.xyz) / b.x, 0.0, 1.0) * (1.0 - age);
        // Direction away from the event's point on screen.
        vec4 s = uViewProj * vec4(a.xyz, 1.0);
        vec2 centre = s.w > 0.0 ? s.xy / s.w * 0.5 + 0.5 : vec2(0.5);
        vec2 d = (vUv - centre) * vec2(aspect, 1.0);
        float len = length(d);
        // Strength ripples outwards; distortion pushes steadily.
        float ripple = sin(len * uNoiseScale * 40.0 - uTime * 8.0 + b.w);
        if (len > 1e-4) push += d / len * (ripple * b.z + c.z) * w;
        chroma += c.x * w; exposure += c.y * w; blocks += c.w * w;
        echo += e.x * w; scan += e.y * w; burst += e.z * w;
    }
    float g = uGlobalStrength;

    // Blockiness snaps the UVs to cells up to 32 pixels wide.
    vec2 uv = vUv;
    if (blocks * g > 0.0) {
        float cell = 1.0 + 31.0 * clamp(blocks * g, 0.0, 1.0);
        uv = (floor(uv * uResolution / cell) + 0.5) * cell / uResolution;
    }
    vec2 shift = clamp(push * g, -1.0, 1.0) * uMaxDisplacement / vec2(aspect, 1.0);
    // Chroma pulls red and blue apart by up to 1% of the width per unit.
    vec2 split = vec2(0.01 * chroma * g, 0.0);
    vec4 color = texture(uInput, uv + shift);
    color.r = texture(uInput, uv + shift + split).r;
    color.b = texture(uInput, uv + shift - split).b;
    // Echo: a faint copy 8 pixels to the side.
    color.rgb = mix(color.rgb, texture(uInput, uv + shift + vec2(8.0 / uResolution.x, 0.0)).rgb, 0.5 * clamp(echo * g, 0.0, 1.0));
    color.rgb *= exp2(exposure * g);
    color.rgb *= 1.0 - 0.5 * clamp(scan * g, 0.0, 1.0) * mod(floor(gl_FragCoord.y), 2.0);
    color.rgb += burst * g;
    color.rgb *= 1.0 - uEdgeDarken * clamp(length(push * g), 0.0, 1.0);
    fragColor = color;
}
