#version 150 core
// Bloom upsample: this level plus a 4-tap tent of the smaller level, scaled by scatter.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uLow;   // smaller, already upsampled level
uniform sampler2D uHigh;  // downsample level at this size
uniform float uScatter;

void main() {
    vec2 t = 0.5 / vec2(textureSize(uLow, 0));
    vec3 low = texture(uLow, vUv + vec2(-t.x, -t.y)).rgb
             + texture(uLow, vUv + vec2( t.x, -t.y)).rgb
             + texture(uLow, vUv + vec2(-t.x,  t.y)).rgb
             + texture(uLow, vUv + vec2( t.x,  t.y)).rgb;
    fragColor = vec4(texture(uHigh, vUv).rgb + low * 0.25 * uScatter, 1.0);
}
