#version 430 core
// Places particle i on a row centred on the screen, uSpacing apart, uSize in half size, and draws them all.

layout(local_size_x = 64) in;

layout(std430, binding = 0) buffer State { vec4 particles[]; }; // xy position, z half size
layout(std430, binding = 1) buffer Command { uint count; uint instances; uint firstIndex; int baseVertex; uint baseInstance; };

uniform float uSpacing;
uniform float uSize;

void main() {
    uint i = gl_GlobalInvocationID.x, n = uint(particles.length());
    if (i >= n) return;
    particles[i] = vec4((float(i) - float(n - 1u) * 0.5) * uSpacing, 0.0, uSize, 0.0);
    if (i == 0u) instances = n;
}
