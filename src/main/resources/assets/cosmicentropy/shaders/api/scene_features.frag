#version 150 core
// Scene features from depth: normal + distance, screen velocity from the previous matrix, and an edge mask.

in vec2 vUv;
out vec4 fragNormalDepth; // xyz normal (camera-relative world axes), w distance to camera
out vec2 fragVelocity;    // uv now minus uv last frame
out float fragEdge;       // 0..1

uniform sampler2D uDepth;
uniform mat4 uInvViewProj;
uniform mat4 uPreviousViewProj;
uniform vec3 uCamera;
uniform vec3 uPreviousCamera;
uniform vec2 uInvResolution;
uniform int uHistoryValid;
uniform float uDepthEdgeScale;
uniform float uNormalEdgeScale;
uniform float uEdgeBias;

vec3 positionAt(vec2 uv) {
    vec4 p = uInvViewProj * vec4(vec3(uv, texture(uDepth, uv).r) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

vec3 facing(vec3 n, vec3 p) { n = normalize(n); return dot(n, p) > 0.0 ? -n : n; }

void main() {
    vec2 dx = vec2(uInvResolution.x, 0.0), dy = vec2(0.0, uInvResolution.y);
    vec3 p = positionAt(vUv);
    vec3 r = positionAt(vUv + dx), u = positionAt(vUv + dy);
    vec3 l = positionAt(vUv - dx), d = positionAt(vUv - dy);
    // Normal from forward differences, and a second from backward ones to find creases.
    vec3 n = facing(cross(r - p, u - p), p);
    vec3 nBack = facing(cross(p - l, p - d), p);
    float dist = length(p);
    fragNormalDepth = vec4(n, dist);

    // Velocity: where this point was on screen last frame, relative to last frame's camera.
    vec2 velocity = vec2(0.0);
    if (uHistoryValid != 0) {
        vec4 c = uPreviousViewProj * vec4(p + (uCamera - uPreviousCamera), 1.0);
        if (c.w > 0.0) velocity = vUv - (c.xy / c.w * 0.5 + 0.5);
    }
    fragVelocity = velocity;

    // Edge: relative depth jump between neighbours, plus normal change.
    float jump = max(abs(length(r) + length(l) - 2.0 * dist), abs(length(u) + length(d) - 2.0 * dist)) / max(dist, 1e-4);
    float edge = max(jump * uDepthEdgeScale, (1.0 - dot(n, nBack)) * uNormalEdgeScale);
    fragEdge = clamp(edge - uEdgeBias, 0.0, 1.0);
}
