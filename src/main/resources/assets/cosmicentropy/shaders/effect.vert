#version 150
// Effect billboards: one camera-facing quad per drawn slot, half-size = effect radius.

#include "effect.glsl"

in vec2 aPosition;

out vec2 vLocal;
flat out vec4 vColor;
flat out float vDistortion;

void main() {
    int base = uIndices[gl_InstanceID] * 4;
    vec4 center = effects[base];
    vec3 toCamera = normalize(uCamera - center.xyz);
    vec3 right = normalize(cross(abs(toCamera.y) > 0.99 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 1.0, 0.0), toCamera));
    vec3 up = cross(toCamera, right);
    vLocal = aPosition;
    vColor = effectColor(base);
    vDistortion = effects[base + 3].z;
    gl_Position = project(center.xyz + (right * aPosition.x + up * aPosition.y) * center.w);
}
