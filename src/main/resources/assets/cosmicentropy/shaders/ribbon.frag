#version 150
// Ribbons: tinted strip, bright on its centre line, faded at both ends.

uniform int uLayer;

in float vAlong, vAcross;
in vec2 vSide;
flat in vec4 vColor;
flat in float vDistortion;

out vec4 fragColor, fragGlow, fragWarp;

void main() {
    // Ribbons have no depth pre-pass.
    if (uLayer == 0) discard;
    float a = (1.0 - abs(vAcross)) * max(sin(3.1416 * vAlong), 0.0) * vColor.a;
    fragColor = vec4(vColor.rgb * a, a);
    fragGlow = fragColor;
    // Pushes the scene away from the centre line, in pixels.
    fragWarp = vec4(vSide * vAcross * vDistortion * 16.0 * a, 0.0, a);
}
