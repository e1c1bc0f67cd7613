#version 150 core
// Contact shadows: marches from each pixel towards the light; r = 1 lit, 0 occluded.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uDepth;
uniform mat4 uInvViewProj;
uniform mat4 uViewProj;
uniform vec2 uResolution;    // mask size in pixels
uniform int uSamples;
uniform float uDistance;     // march length, world units
uniform float uThickness;    // how far behind a surface still counts as occluding
uniform float uSoftness;     // later hits shade less
uniform vec3 uLightDirection; // towards the light; set by the caller's LightSetup

vec3 positionAt(vec2 uv) {
    vec4 p = uInvViewProj * vec4(vec3(uv, texture(uDepth, uv).r) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

void main() {
    if (texture(uDepth, vUv).r >= 1.0) { fragColor = vec4(1.0); return; }
    vec3 l = dot(uLightDirection, uLightDirection) > 1e-8 ? normalize(uLightDirection) : vec3(0.0, 1.0, 0.0);
    vec3 start = positionAt(vUv);
    float lit = 1.0;
    for (int i = 1; i <= uSamples; i++) {
        float t = float(i) / float(uSamples);
        vec3 p = start + l * uDistance * t;
        vec4 c = uViewProj * vec4(p, 1.0);
        if (c.w <= 0.0) break;
        vec2 uv = c.xy / c.w * 0.5 + 0.5;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        if (length((uv - vUv) * uResolution) < 1.0) continue; // still on our own pixel
        // Ray point is behind the surface seen there, by less than the thickness.
        float behind = length(p) - length(positionAt(uv));
        if (behind > 0.0 && behind < uThickness) { lit = clamp(uSoftness * t, 0.0, 1.0); break; }
    }
    fragColor = vec4(lit, lit, lit, 1.0);
}
