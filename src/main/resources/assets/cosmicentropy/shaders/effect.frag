#version 150
// Effect billboards: a soft tinted disc. Layer 0 only writes depth for the solid centre.

uniform int uLayer;

in vec2 vLocal;
flat in vec4 vColor;
flat in float vDistortion;

out vec4 fragColor, fragGlow, fragWarp;

void main() {
    float d = length(vLocal);
    float a = (1.0 - smoothstep(0.3, 1.0, d)) * vColor.a;
    if (uLayer == 0) {
        // Depth pre-pass: keep the centre, leave colour untouched (premultiplied zero).
        if (a < 0.9) discard;
        fragColor = fragGlow = fragWarp = vec4(0.0);
        return;
    }
    if (a <= 0.0) discard;
    fragColor = vec4(vColor.rgb * a, a);
    fragGlow = fragColor;
    // Pushes the scene outward from the centre, in pixels.
    fragWarp = vec4(vLocal * (1.0 - d) * vDistortion * 16.0 * a, 0.0, a);
}
