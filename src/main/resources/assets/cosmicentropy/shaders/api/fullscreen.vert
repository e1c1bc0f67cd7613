#version 150 core
// Fullscreen triangle from gl_VertexID (no vertex buffer); vUv runs 0..1 across the screen.

out vec2 vUv;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    vUv = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
