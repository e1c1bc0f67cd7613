#version 150 core
// Shadow composite: multiplies the scene towards the tint colour where the mask is shadowed.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uColor;
uniform sampler2D uShadow;   // r: 1 lit, 0 shadowed
uniform float uStrength;
uniform float uPosterize;    // shadow levels, 0 = smooth
uniform vec3 uShadowTint;

void main() {
    vec4 color = texture(uColor, vUv);
    float s = texture(uShadow, vUv).r;
    if (uPosterize > 0.0) s = floor(s * uPosterize + 0.5) / uPosterize;
    color.rgb *= mix(vec3(1.0), uShadowTint, (1.0 - s) * uStrength);
    fragColor = color;
}
