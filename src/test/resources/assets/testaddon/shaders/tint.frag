#version 150 core
// Test post stage: multiplies the input colour by uTint.
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uInput;
uniform vec3 uTint;
void main() { vec4 c = texture(uInput, vUv); fragColor = vec4(c.rgb * uTint, c.a); }
