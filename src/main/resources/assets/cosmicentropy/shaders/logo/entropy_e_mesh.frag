#version 150 core
// Logo mesh: emissive colour times intensity, soft at the edges; glow feeds the bloom.

in vec2 vUv;
in vec2 vMeta;

out vec4 fragColor; // premultiplied
out vec4 fragGlow;  // added to the glow attachment

uniform float uTime;
uniform float uIntensity;

void main() {
    // Main strokes (role 0) violet-white, everything else cyan.
    vec3 tint = vMeta.y < 0.5 ? vec3(0.85, 0.65, 1.0) : vec3(0.4, 0.85, 1.0);
    // Sparks (2) and shards (3) fade from their centre, strokes across their width.
    float d = (vMeta.y > 1.5 && vMeta.y < 3.5) ? length(vUv) : abs(vUv.y);
    float a = clamp(1.0 - d, 0.0, 1.0);
    float pulse = 0.8 + 0.2 * sin(uTime * 2.0 + vMeta.x);
    vec3 c = tint * uIntensity * pulse * a;
    fragColor = vec4(c, a);
    fragGlow = vec4(c, a);
}
