#version 150 core
// Test fog gather: blue fog growing with the length of the view ray to the depth surface.
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uDepth;
uniform mat4 uInvViewProj;
void main() {
    vec4 p = uInvViewProj * vec4(vec3(vUv, texture(uDepth, vUv).r) * 2.0 - 1.0, 1.0);
    fragColor = vec4(0.0, 0.0, clamp(length(p.xyz / p.w) / 32.0, 0.0, 1.0), 1.0);
}
