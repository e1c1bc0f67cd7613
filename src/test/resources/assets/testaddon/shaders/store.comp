#version 430 core
// Test: stores green in texel (0, 0) of a packed-float image.
layout(local_size_x = 1) in;
layout(binding = 0, r11f_g11f_b10f) uniform writeonly image2D uImage;
void main() { imageStore(uImage, ivec2(0), vec4(0.0, 1.0, 0.0, 1.0)); }
