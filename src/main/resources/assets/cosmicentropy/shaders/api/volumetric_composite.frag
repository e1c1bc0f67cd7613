#version 150 core
// Volumetric composite: adds the upsampled volume to the scene, skipping taps across depth edges.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uScene;
uniform sampler2D uVolume;
uniform sampler2D uDepth;
uniform float uIntensity;
uniform float uDepthReject;   // depth difference at which a neighbour tap is ignored
uniform vec2 uInvResolution;

void main() {
    float d = texture(uDepth, vUv).r;
    vec4 sum = texture(uVolume, vUv);
    float weight = 1.0;
    // Four neighbour taps two pixels away, weighted by how close their depth is.
    vec2 o[4] = vec2[](vec2(2.0, 0.0), vec2(-2.0, 0.0), vec2(0.0, 2.0), vec2(0.0, -2.0));
    for (int i = 0; i < 4; i++) {
        vec2 uv = vUv + o[i] * uInvResolution;
        float w = max(1.0 - abs(texture(uDepth, uv).r - d) / uDepthReject, 0.0);
        sum += texture(uVolume, uv) * w;
        weight += w;
    }
    vec4 scene = texture(uScene, vUv);
    fragColor = vec4(scene.rgb + sum.rgb / weight * uIntensity, scene.a);
}
