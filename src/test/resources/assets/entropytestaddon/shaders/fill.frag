#version 150 core
// Test fill: writes the colour held in the pass's uniform buffer.

out vec4 fragColor;

layout(std140) uniform FillBlock {
    vec4 uColor;
};

void main() {
    fragColor = uColor;
}
