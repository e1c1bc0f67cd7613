#version 430 core
// Draws the vertex as given in clip space.

in vec2 Position;

void main() {
    gl_Position = vec4(Position, 0.0, 1.0);
}
