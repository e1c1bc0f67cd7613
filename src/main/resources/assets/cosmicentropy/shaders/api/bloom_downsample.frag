#version 150 core
// Bloom downsample: average of 4 taps of the larger level.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uInput;

void main() {
    vec2 t = 0.5 / vec2(textureSize(uInput, 0));
    vec3 c = texture(uInput, vUv + vec2(-t.x, -t.y)).rgb
           + texture(uInput, vUv + vec2( t.x, -t.y)).rgb
           + texture(uInput, vUv + vec2(-t.x,  t.y)).rgb
           + texture(uInput, vUv + vec2( t.x,  t.y)).rgb;
    fragColor = vec4(c * 0.25, 1.0);
}
