#version 150 core
// Temporal resolve: blends history (moved by velocity, clamped to the current neighbourhood) into the current frame.

in vec2 vUv;
out vec4 fragColor;

uniform sampler2D uCurrent;
uniform sampler2D uHistory;
uniform sampler2D uVelocity;  // rg: uv now minus uv last frame
uniform int uHasVelocity;
uniform int uHistoryValid;
uniform float uHistoryWeight;
uniform float uClampExpand;   // how far history may leave the neighbourhood min/max
uniform float uLumaReject;    // luma difference above which history is dropped
uniform float uEcho;          // 0 = clamped history, 1 = unclamped (ghost trails)
uniform float uChromaDrift;   // pixels red and blue history are pulled apart
uniform float uFeedback;      // share of the history weight kept when rejected
uniform vec2 uInvResolution;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);

void main() {
    vec4 current = texture(uCurrent, vUv);
    if (uHistoryValid == 0) { fragColor = current; return; }

    vec2 prev = vUv;
    if (uHasVelocity != 0) prev -= texture(uVelocity, vUv).xy;
    vec2 drift = vec2(uChromaDrift * uInvResolution.x, 0.0);
    vec4 history = texture(uHistory, prev);
    history.r = texture(uHistory, prev + drift).r;
    history.b = texture(uHistory, prev - drift).b;

    // Min/max of the current frame's cross neighbourhood.
    vec4 lo = current, hi = current;
    vec2 o[4] = vec2[](vec2(1.0, 0.0), vec2(-1.0, 0.0), vec2(0.0, 1.0), vec2(0.0, -1.0));
    for (int i = 0; i < 4; i++) {
        vec4 n = texture(uCurrent, vUv + o[i] * uInvResolution);
        lo = min(lo, n); hi = max(hi, n);
    }
    history = mix(clamp(history, lo - uClampExpand, hi + uClampExpand), history, uEcho);

    float weight = uHistoryWeight;
    if (abs(dot(history.rgb - current.rgb, LUMA)) > uLumaReject) weight *= uFeedback;
    fragColor = mix(current, history, weight);
}
