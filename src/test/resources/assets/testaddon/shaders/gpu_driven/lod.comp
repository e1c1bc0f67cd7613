#version 430 core
// LOD: level 0 draws the whole quad (6 indices), level 1 only its first triangle (3 indices).

layout(local_size_x = 64) in;

struct Command { uint count; uint instances; uint firstIndex; int baseVertex; uint baseInstance; };
layout(std430, binding = 1) buffer Commands { Command commands[]; };

uniform int uLod;

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uint(commands.length())) return;
    commands[i].count = uLod == 0 ? 6u : 3u;
}
