#version 150 core
// Test transparent surface for weighted OIT: premultiplied colour and alpha (weight 1), revealage factor.
out vec4 fragAccum;
out float fragReveal;
uniform vec4 uColor;
void main() { fragAccum = vec4(uColor.rgb * uColor.a, uColor.a); fragReveal = uColor.a; }
