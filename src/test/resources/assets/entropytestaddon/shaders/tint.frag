#version 150 core
// Test addon: the provided scene attachment times the external buffer's tint, scaled by uAmount.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uAttachment;
layout(std140) uniform TintBlock {
    vec4 uTint;
};
uniform float uAmount;

void main() {
    vec3 c = texture(uAttachment, vUv).rgb * uTint.rgb * uAmount;
    fragColor = vec4(c, 1.0);
}
