#version 150 core
// Volumetric temporal: blends this frame's (jittered) volume sample with last frame's history.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uCurrent;
uniform sampler2D uHistory;
uniform int uHistoryValid;
uniform float uHistoryWeight;
uniform float uJitter;  // sub-texel shift of the current sample per frame, in texels
uniform float uFrame;   // frame index, low 16 bits

void main() {
    vec2 shift = (fract(uFrame * vec2(0.754877, 0.569840)) - 0.5) * uJitter / vec2(textureSize(uCurrent, 0));
    vec4 current = texture(uCurrent, vUv + shift);
    if (uHistoryValid == 0) { fragColor = current; return; }
    fragColor = mix(current, texture(uHistory, vUv), uHistoryWeight);
}
