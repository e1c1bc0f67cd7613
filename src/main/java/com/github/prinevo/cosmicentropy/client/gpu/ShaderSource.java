package com.github.prinevo.cosmicentropy.client.gpu;

import org.lwjgl.opengl.GL20C;

/** Hands shader source text to a shader object. */
final class ShaderSource {
    private ShaderSource() {}

    static void upload(int shader, String source) {
        GL20C.glShaderSource(shader, source);
    }
}
