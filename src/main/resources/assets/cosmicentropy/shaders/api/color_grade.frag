#version 150 core
// Colour grade: channel mix, exposure, white balance, hue, saturation, contrast, roll-off, gamma, bands, palette.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uInput;
uniform float uExposure;         // stops
uniform float uContrast;
uniform float uSaturation;
uniform float uGamma;
uniform float uTemperature;      // > 0 warmer, < 0 cooler
uniform float uTint;             // > 0 greener, < 0 more magenta
uniform float uPosterize;        // levels per channel, 0 = off
uniform float uHighlightRollOff; // 0 = none, 1 = full x / (1 + x)
uniform float uLuminanceBands;   // 0 = off
uniform float uChromaBands;      // 0 = off
uniform float uHueShift;         // radians
uniform vec4 uChannel0;          // r weights + offset
uniform vec4 uChannel1;          // g weights + offset
uniform vec4 uChannel2;          // b weights + offset
uniform int uPaletteCount;       // 0 = no palette
uniform float uPaletteAt[8];
uniform vec4 uPaletteColor[8];
uniform float uPaletteAmount;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);

void main() {
    vec4 src = texture(uInput, vUv);
    vec3 c = src.rgb;
    c = vec3(dot(uChannel0.xyz, c) + uChannel0.w,
             dot(uChannel1.xyz, c) + uChannel1.w,
             dot(uChannel2.xyz, c) + uChannel2.w);
    c *= exp2(uExposure);
    c *= vec3(1.0 + 0.1 * uTemperature, 1.0 + 0.1 * uTint, 1.0 - 0.1 * uTemperature);
    // Hue rotation around the grey axis.
    vec3 k = vec3(0.57735);
    c = c * cos(uHueShift) + cross(k, c) * sin(uHueShift) + k * dot(k, c) * (1.0 - cos(uHueShift));
    c = mix(vec3(dot(c, LUMA)), c, uSaturation);
    c = (c - 0.5) * uContrast + 0.5;
    c = max(c, 0.0);
    c = mix(c, c / (1.0 + c), uHighlightRollOff);
    c = pow(c, vec3(1.0 / uGamma));

    if (uLuminanceBands > 0.0) {
        float l = dot(c, LUMA);
        c *= (floor(l * uLuminanceBands + 0.5) / uLuminanceBands) / max(l, 1e-4);
    }
    if (uChromaBands > 0.0) {
        float l = dot(c, LUMA);
        c = l + floor((c - l) * uChromaBands + 0.5) / uChromaBands;
    }
    if (uPosterize > 0.0) c = floor(c * uPosterize + 0.5) / uPosterize;

    // Palette: luma picks a colour between sorted stops.
    if (uPaletteCount > 0) {
        float t = clamp(dot(c, LUMA), 0.0, 1.0);
        vec3 pc = uPaletteColor[0].rgb;
        for (int i = 1; i < min(uPaletteCount, 8); i++) {
            float f = (t - uPaletteAt[i - 1]) / max(uPaletteAt[i] - uPaletteAt[i - 1], 1e-5);
            pc = mix(pc, uPaletteColor[i].rgb, clamp(f, 0.0, 1.0));
        }
        c = mix(c, pc, uPaletteAmount);
    }
    fragColor = vec4(c, src.a);
}
