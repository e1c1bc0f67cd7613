#version 150
// Copies the input texture.

uniform sampler2D uInput;

in vec2 vUv;
out vec4 fragColor;

void main() {
    fragColor = texture(uInput, vUv);
}
