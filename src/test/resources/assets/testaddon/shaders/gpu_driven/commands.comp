#version 430 core
// Commands: points command i at object i's four vertices.

layout(local_size_x = 64) in;

struct Command { uint count; uint instances; uint firstIndex; int baseVertex; uint baseInstance; };
layout(std430, binding = 1) buffer Commands { Command commands[]; };

void main() {
    uint i = gl_GlobalInvocationID.x;
    if (i >= uint(commands.length())) return;
    commands[i].baseVertex = int(i) * 4;
}
