#version 150 core
// Test: shows a texture upright across the target (image rows run top-down).
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uTexture;
void main() { fragColor = texture(uTexture, vec2(vUv.x, 1.0 - vUv.y)); }
