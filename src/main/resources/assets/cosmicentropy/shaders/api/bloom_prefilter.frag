#version 150 core
// Bloom prefilter: keeps emission brighter than the threshold, with a soft knee.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uEmission;
uniform float uThreshold;
uniform float uKnee;
uniform float uGraphicHardness; // 0 = soft knee, 1 = hard cut at the threshold

void main() {
    vec3 c = texture(uEmission, vUv).rgb;
    float b = max(c.r, max(c.g, c.b));
    float k = clamp(b - uThreshold + uKnee, 0.0, 2.0 * uKnee);
    k = k * k / (4.0 * uKnee + 1e-4);
    float soft = max(k, b - uThreshold) / max(b, 1e-4);
    float hard = step(uThreshold, b);
    fragColor = vec4(c * mix(soft, hard, uGraphicHardness), 1.0);
}
