#version 150 core
// Lighting: adds point, spot and capsule lights (diffuse + rim) and ambient to the scene.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uInput;
uniform sampler2D uDepth;
uniform sampler2D uShadow;      // r: 1 lit, 0 shadowed
uniform sampler2D uNormalDepth; // xyz normal, w view depth
uniform int uHasShadow;
uniform int uHasNormalDepth;

// 16-byte header (x = light count), then 5 vec4 per light (64 lights):
// [0] x y z radius, [1] r g b intensity, [2] dx dy dz extent,
// [3] innerCos outerCos falloffPower styleAmount, [4] kind shadowSlot 0 0.
layout(std140) uniform LightBlock {
    ivec4 uLightHeader;
    vec4 uLights[320];
};

uniform mat4 uInvViewProj;
uniform vec3 uCamera;
uniform vec2 uInvResolution;
uniform vec3 uAmbient;
uniform float uDiffuseStrength;
uniform float uRimStrength;
uniform float uRimPower;
uniform float uMaxAdded;

// Camera-relative position of the surface at uv.
vec3 positionAt(vec2 uv) {
    vec4 p = uInvViewProj * vec4(vec3(uv, texture(uDepth, uv).r) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

void main() {
    vec4 scene = texture(uInput, vUv);
    if (texture(uDepth, vUv).r >= 1.0) { fragColor = scene; return; }

    vec3 rel = positionAt(vUv);
    vec3 world = rel + uCamera;
    vec3 n;
    if (uHasNormalDepth != 0) n = normalize(texture(uNormalDepth, vUv).xyz);
    else {
        n = normalize(cross(positionAt(vUv + vec2(uInvResolution.x, 0.0)) - rel,
                            positionAt(vUv + vec2(0.0, uInvResolution.y)) - rel));
        if (dot(n, rel) > 0.0) n = -n;
    }
    vec3 v = normalize(-rel);
    float rim = uRimStrength * pow(1.0 - max(dot(n, v), 0.0), uRimPower);

    vec3 added = vec3(0.0);
    int count = min(uLightHeader.x, 64);
    for (int i = 0; i < count; i++) {
        vec4 a = uLights[i * 5];
        vec4 col = uLights[i * 5 + 1];
        vec4 dir = uLights[i * 5 + 2];
        vec4 shape = uLights[i * 5 + 3];
        int kind = int(uLights[i * 5 + 4].x + 0.5);
        vec3 lp = a.xyz;
        // Capsule: nearest point on the segment of half length extent.
        if (kind == 2) lp += dir.xyz * clamp(dot(world - lp, dir.xyz), -dir.w, dir.w);
        vec3 l = lp - world;
        float d = length(l);
        l /= max(d, 1e-4);
        float atten = pow(clamp(1.0 - d / a.w, 0.0, 1.0), shape.z);
        // Spot: cone between outer and inner cosine.
        if (kind == 1) atten *= clamp((dot(-l, dir.xyz) - shape.y) / max(shape.x - shape.y, 1e-4), 0.0, 1.0);
        float diffuse = uDiffuseStrength * max(dot(n, l), 0.0);
        added += col.rgb * col.w * atten * (diffuse + rim);
    }
    if (uHasShadow != 0) added *= texture(uShadow, vUv).r;
    added = min(added, vec3(uMaxAdded));
    fragColor = vec4(scene.rgb * (1.0 + uAmbient + added), scene.a);
}
