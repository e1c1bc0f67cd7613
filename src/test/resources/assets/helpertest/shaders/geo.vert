#version 150 core
// Test geometry: camera-relative positions through the frame's view-projection.
in vec3 Position;
uniform mat4 uViewProj;
void main() { gl_Position = uViewProj * vec4(Position, 1.0); }
