#version 150 core
// Test post stage: inverts the input colour.
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uInput;
void main() { vec4 c = texture(uInput, vUv); fragColor = vec4(1.0 - c.rgb, c.a); }
