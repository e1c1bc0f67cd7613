#version 150
// Scene shifted by the warp offsets, effects blended over it, bloom added, chaos tint by depth.

uniform sampler2D uScene, uColor, uWarp, uBloomNear, uBloomFar, uSceneDepth;
uniform float uBloom, uDistortion, uChaos;
uniform vec2 uResolution;

in vec2 vUv;
out vec4 fragColor;

void main() {
    // Warp holds premultiplied pixel offsets.
    vec2 offset = texture(uWarp, vUv).xy * uDistortion / uResolution;
    vec4 fx = texture(uColor, vUv);
    vec3 col = texture(uScene, vUv + offset).rgb * (1.0 - fx.a) + fx.rgb;
    // Bloom targets are not drawn while bloom is 0.
    if (uBloom > 0.0) col += (texture(uBloomNear, vUv).rgb + texture(uBloomFar, vUv).rgb) * uBloom;
    col = mix(col, col * vec3(0.8, 0.6, 1.2), uChaos * 0.5 * texture(uSceneDepth, vUv).r);
    fragColor = vec4(col, 1.0);
}
