#version 150
// World pass: marches the voxel volume along a view ray bent by curvature, shows the hit block's
// RGB565 colour lit by the sky/block light of the cell the ray came from, mixed into the scene by
// strength.

#ifdef USE_SSBO
// 144 sections of 16^3 words, section = ring slot, word = x + 16 * (y + 16 * z).
layout(std430, binding = 2) readonly buffer VoxelBlock { uint voxels[]; };
#else
// 96x64x96 texture; section slot s sits at 16 * (s % 6, (s / 6) % 4, s / 24).
uniform usampler3D uVoxelTexture;
#endif

uniform mat4 uInvViewProj;
uniform vec3 uRayOrigin, uCamera, uVoxelMin;
uniform ivec3 uVoxelRing;
uniform int uResident[5];
uniform int uQuality, uWorldMode;
uniform float uWorldStrength, uCurvature;
uniform sampler2D uSceneColor;

in vec2 vUv;
out vec4 fragColor, fragGlow, fragWarp;

// Packed word at a position relative to the origin; 0 outside the window or in unready sections.
uint voxel(vec3 p) {
    ivec3 c = ivec3(floor(p - uVoxelMin));
    if (any(lessThan(c, ivec3(0))) || any(greaterThanEqual(c, ivec3(96, 64, 96)))) return 0u;
    ivec3 t = (c + uVoxelRing) % ivec3(96, 64, 96);
    int slot = t.x / 16 + 6 * (t.y / 16 + 4 * (t.z / 16));
    if (((uResident[slot / 32] >> (slot % 32)) & 1) == 0) return 0u;
#ifdef USE_SSBO
    ivec3 l = t % 16;
    return voxels[slot * 4096 + l.x + 16 * (l.y + 16 * l.z)];
#else
    return texelFetch(uVoxelTexture, t, 0).r;
#endif
}

void main() {
    vec4 far = uInvViewProj * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w - uRayOrigin);
    // Surface curves the world down away from the camera (samples rise), fold curves it up.
    float bend = (uWorldMode == 2 ? -1.0 : 1.0) * uCurvature * 0.004;
    fragColor = fragGlow = fragWarp = vec4(0.0);
    uint open = 0u;
    for (int i = 0; i < 96 * (uQuality + 1); i++) {
        float t = float(i) * 0.5;
        uint w = voxel(uCamera + dir * t + vec3(0.0, bend * t * t, 0.0));
        // SOLID, FLUID or PARTIAL
        if ((w & 0x07000000u) != 0u) {
            vec3 rgb = vec3((w >> 11) & 31u, (w >> 5) & 63u, w & 31u) / vec3(31.0, 63.0, 31.0);
            float sky = float((open >> 16) & 15u) / 15.0, block = float((open >> 20) & 15u) / 15.0;
            vec3 col = rgb * max(max(sky, block), 0.1);
            fragColor = vec4(mix(texture(uSceneColor, vUv).rgb, col, uWorldStrength), 1.0);
            fragGlow = vec4(rgb * block * uWorldStrength, 1.0);
            break;
        }
        open = w;
    }
}
