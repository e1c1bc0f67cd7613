/*
 * Builds small GPU meshes of 2D triangle vertices, a full-screen quad or a ribbon of side-by-side
 * quads, and draws them instanced. Each factory fills a flipped float buffer, and the private
 * constructor uploads it into a new vertex array and buffer, with attribute 0 reading two floats
 * per vertex. draw binds the vertex array and issues the draw. close releases both GL objects.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL32C;

/** Tiny VAO-only geometry for full-screen quads and ribbons. */
public final class GeneratedMesh implements AutoCloseable {
    private final int vao;
    private final int vbo;
    private final int count;

    private GeneratedMesh(FloatBuffer vertices) {
        // Two floats per vertex, so the quad's 12 floats give 6 vertices.
        count = vertices.remaining() / 2;
        vao = GL32C.glGenVertexArrays();
        vbo = GL32C.glGenBuffers();
        // The vertex array is bound before the attribute setup, so it records buffer and layout:
        // stride 8 bytes, offset 0.
        GL32C.glBindVertexArray(vao);
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, vertices, GL32C.GL_STATIC_DRAW);
        GL32C.glEnableVertexAttribArray(0);
        GL32C.glVertexAttribPointer(0, 2, GL32C.GL_FLOAT, false, Float.BYTES * 2, 0L);
    }

    public static GeneratedMesh quad() {
        FloatBuffer buffer = BufferUtils.createFloatBuffer(12);
        buffer
                .put(new float[] {
                    -1.0F, -1.0F,
                    1.0F, -1.0F,
                    1.0F, 1.0F,
                    -1.0F, -1.0F,
                    1.0F, 1.0F,
                    -1.0F, 1.0F
                })
                .flip();
        return new GeneratedMesh(buffer);
    }

    /** Strip of quads spanning x in [0, 1] and y in [-1, 1], drawn without an index buffer. */
    public static GeneratedMesh ribbon(int segments) {
        // Each segment takes 12 floats: two triangles of three 2D vertices.
        FloatBuffer buffer = BufferUtils.createFloatBuffer(segments * 12);
        for (int i = 0; i < segments; i++) {
            // With 4 segments, i = 1 spans x from 0.25 to 0.5.
            float start = i / (float) segments;
            float end = (i + 1) / (float) segments;
            buffer.put(start).put(-1.0F)
                    .put(end).put(-1.0F)
                    .put(end).put(1.0F)
                    .put(start).put(-1.0F)
                    .put(end).put(1.0F)
                    .put(start).put(1.0F);
        }
        // Flipping sets the limit to the written floats, which the constructor's remaining()
        // counts; 0 segments yields count 0.
        buffer.flip();
        return new GeneratedMesh(buffer);
    }

    public void draw(int instances) {
        GL32C.glBindVertexArray(vao);
        // Every instance draws all count vertices as separate triangles.
        GL32C.glDrawArraysInstanced(GL32C.GL_TRIANGLES, 0, count, instances);
    }

    @Override
    public void close() {
        GL32C.glDeleteBuffers(vbo);
        GL32C.glDeleteVertexArrays(vao);
    }
}
