/*
 * Builds a linked OpenGL program from a vertex and a fragment shader read through a
 * caller-supplied Resources reader, splicing #include lines recursively before compiling.
 * Construction fixes attribute 0 and three fragment output locations before linking and, for the
 * non-SSBO variant, assigns two named uniform blocks to binding points 0 and 1. If any step fails,
 * the partly built program is deleted and the exception rethrown; the shader objects are deleted
 * in every case once the constructor ends. Uniform locations are looked up once per name and
 * cached for the typed setters, and close() deletes the program.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;

/** One linked effect program with resolved shared-block bindings. */
public final class ShaderProgram implements AutoCloseable {
    @FunctionalInterface
    public interface Resources { String read(String path) throws IOException; }

    /**
     * Multiline mode matches a whole line of the form #include "path", allowing trailing
     * whitespace; the quoted path is group 1.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^#include \\\"([^\\\"]+)\\\"\\s*$");

    private final int id;
    private final Map<String, Integer> uniforms = new HashMap<>();
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    public ShaderProgram(Resources resources, String vertexPath,
            String fragmentPath, boolean ssbo) throws IOException {
        int vertex = 0;
        int fragment = 0;
        int program = 0;
        try {
            vertex = compile(GL31C.GL_VERTEX_SHADER,
                expand(resources, vertexPath, new HashSet<>()), ssbo, vertexPath);
            fragment = compile(GL31C.GL_FRAGMENT_SHADER,
                expand(resources, fragmentPath, new HashSet<>()), ssbo, fragmentPath);
            program = GL31C.glCreateProgram();
            GL31C.glAttachShader(program, vertex);
            GL31C.glAttachShader(program, fragment);
            // These locations must be fixed before glLinkProgram to take effect.
            GL31C.glBindAttribLocation(program, 0, "aPosition");
            GL30C.glBindFragDataLocation(program, 0, "fragColor");
            GL30C.glBindFragDataLocation(program, 1, "fragGlow");
            GL30C.glBindFragDataLocation(program, 2, "fragWarp");
            GL31C.glLinkProgram(program);
            if (GL31C.glGetProgrami(program, GL31C.GL_LINK_STATUS) == 0) {
                throw new IOException(fragmentPath + " link: "
                    + GL31C.glGetProgramInfoLog(program));
            }
            // bindBlock skips any block name the linked program does not contain.
            if (!ssbo) {
                bindBlock(program, "EffectBlock", 0);
                bindBlock(program, "SourceBlock", 1);
            }
            id = program;
        } catch (IOException | RuntimeException e) {
            if (program != 0) GL31C.glDeleteProgram(program);
            throw e;
        } finally {
            // Runs on success too; the attached shaders stay in use by the program after deletion.
            if (vertex != 0) GL31C.glDeleteShader(vertex);
            if (fragment != 0) GL31C.glDeleteShader(fragment);
        }
    }

    private static void bindBlock(int program, String name, int binding) {
        int index = GL31C.glGetUniformBlockIndex(program, name);
        if (index != GL31C.GL_INVALID_INDEX) {
            GL31C.glUniformBlockBinding(program, index, binding);
        }
    }

    private static String expand(Resources resources, String path,
            Set<String> stack) throws IOException {
        // rejects parent-directory paths and include cycles
        if (path.contains("..") || !stack.add(path)) {
            throw new IOException("Invalid shader include: " + path);
        }
        Matcher matcher = INCLUDE.matcher(resources.read(path));
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or backslash in the included text literal instead of
            // treating it as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                expand(resources, matcher.group(1), stack)));
        }
        matcher.appendTail(out);
        stack.remove(path);
        return out.toString();
    }

    private static int compile(int type, String source, boolean ssbo, String name)
            throws IOException {
        // SSBO variant: raise the GLSL version and enable the SSBO code path
        if (ssbo) source = source.replaceFirst("#version 150",
            "#version 430\n#define USE_SSBO 1");
        int shader = GL31C.glCreateShader(type);
        try {
            ShaderSource.upload(shader, source);
            GL31C.glCompileShader(shader);
            if (GL31C.glGetShaderi(shader, GL31C.GL_COMPILE_STATUS) == 0) {
                throw new IOException(name + ": " + GL31C.glGetShaderInfoLog(shader));
            }
            return shader;
        } catch (IOException | RuntimeException e) {
            GL31C.glDeleteShader(shader);
            throw e;
        }
    }

    /**
     * Missing uniforms are cached too, as -1, so GL is queried only once per name; the setters
     * then pass -1, which GL ignores.
     */
    public int location(String name) {
        Integer value = uniforms.get(name);
        if (value != null) return value;
        int loc = GL31C.glGetUniformLocation(id, name);
        uniforms.put(name, loc);
        return loc;
    }

    public void use() { GL31C.glUseProgram(id); }
    public void i(String n, int v) { GL31C.glUniform1i(location(n), v); }
    public void f(String n, float v) { GL31C.glUniform1f(location(n), v); }
    public void v2(String n, float x, float y) { GL31C.glUniform2f(location(n), x, y); }
    public void v3(String n, float x, float y, float z) { GL31C.glUniform3f(location(n), x, y, z); }
    /**
     * clear() resets the position to 0 before the matrix is written into the buffer for the
     * upload.
     */
    public void matrix(String name, Matrix4f mat) { matrixBuffer.clear(); mat.get(matrixBuffer); GL31C.glUniformMatrix4fv(location(name), false, matrixBuffer); }

    @Override
    public void close() { GL31C.glDeleteProgram(id); }
}
