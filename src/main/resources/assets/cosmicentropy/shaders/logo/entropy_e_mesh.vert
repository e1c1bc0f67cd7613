#version 150 core
// Logo mesh: places the 2D "E" mesh in the middle of the screen, keeping its aspect.

in vec2 aPosition; // mesh space, about -1..1
in vec2 aUv;       // strokes: (arc, side -1..1); sparks and shards: local corner
in vec2 aMeta;     // (seed, role)

out vec2 vUv;
out vec2 vMeta;

uniform vec2 uResolution;

void main() {
    vec2 p = aPosition * 0.8;
    p.x *= uResolution.y / max(uResolution.x, 1.0);
    vUv = aUv;
    vMeta = aMeta;
    gl_Position = vec4(p, 0.0, 1.0);
}
