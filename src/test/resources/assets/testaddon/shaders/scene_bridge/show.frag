#version 150 core
// Shows the bridged scene buffer bound as uSource (absolute value, so normals show as colour).

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uSource;

void main() {
    fragColor = vec4(abs(texture(uSource, vUv).rgb), 1.0);
}
