#version 150
// Fullscreen triangle from gl_VertexID; the Java side draws 3 vertices from an empty VAO.

out vec2 vUv;

void main() {
    vec2 p = vec2(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0);
    vUv = p * 0.5 + 0.5;
    gl_Position = vec4(p, 0.0, 1.0);
}
