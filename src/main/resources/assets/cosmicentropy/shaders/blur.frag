#version 150
// 9-tap Gaussian blur along uStep (one input texel on the blurred axis).

uniform sampler2D uInput;
uniform vec2 uStep;

in vec2 vUv;
out vec4 fragColor;

const float WEIGHT[5] = float[5](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);

void main() {
    vec4 sum = texture(uInput, vUv) * WEIGHT[0];
    for (int i = 1; i < 5; i++) {
        vec2 o = uStep * float(i);
        sum += (texture(uInput, vUv + o) + texture(uInput, vUv - o)) * WEIGHT[i];
    }
    fragColor = sum;
}
