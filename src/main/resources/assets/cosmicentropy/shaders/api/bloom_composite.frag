#version 150 core
// Bloom composite: scene colour plus bloom times strength, with optional streaks.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uColor;
uniform sampler2D uBloom;
uniform float uStrength;
uniform float uSaturation;     // 1 keeps bloom colour, 0 makes it grey
uniform float uSpectralSpread; // pixels that red and blue are pulled apart
uniform float uAnamorphic;     // > 0 widens bloom sideways, < 0 upwards
uniform float uStreakStrength;
uniform float uStreakAngle;    // degrees
uniform float uStreakLength;   // pixels
uniform vec2 uInvResolution;

// Bloom averaged over 3 taps stretched by the anamorphic amount.
vec3 bloomAt(vec2 uv) {
    vec2 a = 8.0 * uInvResolution * vec2(max(uAnamorphic, 0.0), max(-uAnamorphic, 0.0));
    return (texture(uBloom, uv).rgb + texture(uBloom, uv + a).rgb + texture(uBloom, uv - a).rgb) / 3.0;
}

void main() {
    vec4 color = texture(uColor, vUv);

    vec2 s = vec2(uSpectralSpread, 0.0) * uInvResolution;
    vec3 bloom = vec3(bloomAt(vUv + s).r, bloomAt(vUv).g, bloomAt(vUv - s).b);
    float grey = dot(bloom, vec3(0.2126, 0.7152, 0.0722));
    bloom = max(mix(vec3(grey), bloom, uSaturation), 0.0);

    float a = radians(uStreakAngle);
    vec2 d = vec2(cos(a), sin(a)) * uStreakLength * uInvResolution;
    vec3 streak = vec3(0.0);
    for (int i = 1; i <= 4; i++) {
        float f = float(i) / 4.0;
        streak += texture(uBloom, vUv + d * f).rgb + texture(uBloom, vUv - d * f).rgb;
    }

    fragColor = vec4(color.rgb + bloom * uStrength + streak * (uStreakStrength / 8.0), color.a);
}
