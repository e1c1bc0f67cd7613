#version 430 core
// Draws the mesh once per particle, moved to its position and scaled by its half size.

in vec2 Position;

layout(std430, binding = 0) readonly buffer State { vec4 particles[]; };

void main() {
    vec4 p = particles[gl_InstanceID];
    gl_Position = vec4(p.xy + Position * p.z, 0.0, 1.0);
}
