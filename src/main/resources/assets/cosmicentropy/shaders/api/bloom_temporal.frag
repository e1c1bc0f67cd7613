#version 150 core
// Bloom temporal: blends last frame's bloom into this one by the weight.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uCurrent;
uniform sampler2D uHistory;
uniform int uHistoryValid; // 0 on frames where the history is not usable
uniform float uWeight;

void main() {
    vec3 current = texture(uCurrent, vUv).rgb;
    vec3 history = texture(uHistory, vUv).rgb;
    float w = uHistoryValid != 0 ? uWeight : 0.0;
    fragColor = vec4(mix(current, history, w), 1.0);
}
