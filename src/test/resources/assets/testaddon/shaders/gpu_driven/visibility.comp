#version 430 core
// Visibility: writes one command per object, with one instance when the object's x is at least uCullX.

layout(local_size_x = 64) in;

struct Command { uint count; uint instances; uint firstIndex; int baseVertex; uint baseInstance; };
layout(std430, binding = 0) readonly buffer Objects { vec4 objects[]; }; // x = object centre x
layout(std430, binding = 1) buffer Commands { Command commands[]; };

uniform float uCullX;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uint(commands.length())) return;
    commands[i] = Command(0u, objects[i].x >= uCullX ? 1u : 0u, 0u, 0, 0u);
}
