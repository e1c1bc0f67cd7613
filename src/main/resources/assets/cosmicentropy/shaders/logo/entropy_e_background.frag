#version 150 core
// Logo background: a slowly moving dark violet gradient, scaled by intensity.

out vec4 fragColor;
out vec4 fragGlow;

uniform float uTime;
uniform float uIntensity;
uniform vec2 uResolution;

void main() {
    vec2 uv = gl_FragCoord.xy / uResolution;
    float wave = 0.75 + 0.25 * sin(uTime * 0.5 + uv.x * 3.0);
    vec3 col = mix(vec3(0.01, 0.01, 0.03), vec3(0.10, 0.04, 0.18), uv.y * wave) * uIntensity;
    fragColor = vec4(col, 1.0);
    fragGlow = vec4(0.0); // the background does not bloom
}
