#version 150 core
// Weighted-blended OIT resolve: average colour = accum.rgb / accum.a, coverage = 1 - revealage, premultiplied.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uAccum;
uniform sampler2D uReveal;

void main() {
    vec4 accum = texture(uAccum, vUv);
    float alpha = 1.0 - texture(uReveal, vUv).r;
    vec3 color = accum.rgb / max(accum.a, 1e-5);
    fragColor = vec4(color * alpha, alpha);
}
