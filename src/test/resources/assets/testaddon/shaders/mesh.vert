#version 150 core
// Test: draws a model-space mesh shrunk to a fifth and moved by uOffset (clip space).
in vec3 Position;
uniform vec2 uOffset;
void main() { gl_Position = vec4(Position.xy * 0.2 + uOffset, 0.0, 1.0); }
