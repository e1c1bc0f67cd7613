/*
 * Compiles and links an OpenGL shader program from a RenderGraph.Program spec and caches uniform
 * locations for later uploads. The constructor checks stage and slot limits, expands #include
 * lines per stage through expand, applies ShaderPatches, inserts the spec's defines after
 * #version, compiles each stage, then binds attribute and output slots before linking. Shader
 * objects are deleted after linking or failure, and the program is deleted if anything throws;
 * otherwise close deletes it. Uniform uploads affect the currently bound program, so this one must
 * be in use first.
 */
package com.github.prinevo.cosmicentropy.client.pipeline;

import com.github.prinevo.cosmicentropy.api.render.Capabilities;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.api.render.ShaderPatches;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL43C.*;

final class GpuProgram implements AutoCloseable {
    /**
     * tessellation is keyed on the TESS_CONTROL stage alone.
     */
    final int id; final boolean compute, tessellation;
    /**
     * Caches glGetUniformLocation results per name, including -1 for missing uniforms.
     */
    private final Map<String, Integer> locations = new HashMap<>();
    /**
     * A single direct buffer reused by every matrix call.
     */
    private final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    /**
     * Matches a line holding only #include "path", optionally followed by a // comment; group 1 is
     * the path.
     */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#include\\s+\"([^\"]+)\"\\s*(?://.*)?$");
    GpuProgram(RenderGraph.Program spec, PipelineEngine.Resources res, Capabilities caps) throws IOException {
        compute = spec.stages().containsKey(RenderGraph.Stage.COMPUTE); tessellation = spec.stages().containsKey(RenderGraph.Stage.TESS_CONTROL);
        // Limits are checked before any GL object exists, so these failures need no cleanup.
        if ((compute && !caps.compute()) || (tessellation && !caps.tessellation())) throw new IllegalArgumentException("Unsupported shader stage");
        for (int slot : spec.attributes().values()) if (slot >= caps.maxVertexAttributes()) throw new IllegalArgumentException("Attribute device limit");
        for (int slot : spec.outputs().values()) if (slot >= caps.maxColorAttachments()) throw new IllegalArgumentException("Output device limit");
        id=glCreateProgram(); List<Integer> shaders = new ArrayList<>();
        try {
            for (var entry : spec.stages().entrySet()) {
                List<String> sourceIds = new ArrayList<>();
                // Each stage gets a fresh include stack; sourceIds lists files in first-seen
                // order, and a file's index is its #line source number.
                String src = expand(entry.getValue(), res, new LinkedHashSet<>(), sourceIds);
                // Patches run on the fully expanded text, so they also see included code.
                try { src = ShaderPatches.apply(entry.getValue(), entry.getKey(), ShaderPatches.Scope.MANAGED, src); }
                catch (Exception e) { throw new IOException("Shader patch " + entry.getValue() + ": " + e.getMessage(), e); }
                if (!src.stripLeading().startsWith("#version")) throw new IOException(entry.getValue()+": first directive must be #version");
                // end is the newline closing the #version line; a #version with no following
                // newline fails here.
                int end=src.indexOf('\n', src.indexOf("#version")); if(end<0) throw new IOException("No shader body");
                // Defines go right after the #version line; #line restores original numbering
                StringBuilder defines=new StringBuilder(); spec.defines().forEach((k,v)->defines.append("#define ").append(k).append(' ').append(v).append('\n'));
                // Inserting "#line 2 0" after the defines keeps compiler line numbers matching the
                // root file when #version is its first line.
                src = src.substring(0,end+1)+defines+"#line 2 0\n"+src.substring(end+1);
                int type=switch(entry.getKey()){case VERTEX->GL_VERTEX_SHADER; case FRAGMENT->GL_FRAGMENT_SHADER; case GEOMETRY->GL_GEOMETRY_SHADER; case TESS_CONTROL->GL_TESS_CONTROL_SHADER; case TESS_EVALUATION->GL_TESS_EVALUATION_SHADER; case COMPUTE->GL_COMPUTE_SHADER;};
                // The shader is recorded before compiling so the finally block deletes it even
                // when compilation fails; sourceIds lets source numbers in the log be mapped back
                // to files.
                int shader=glCreateShader(type);shaders.add(shader);glShaderSource(shader,src);glCompileShader(shader); if(glGetShaderi(shader,GL_COMPILE_STATUS)==GL_FALSE) throw new IOException(entry.getValue()+"\n"+glGetShaderInfoLog(shader)+"\nSource IDs: "+sourceIds); glAttachShader(id,shader);
            }
            // Attribute and fragment output locations only take effect if bound before
            // glLinkProgram.
            spec.attributes().forEach((name,slot)->glBindAttribLocation(id,slot,name)); spec.outputs().forEach((name,slot)->glBindFragDataLocation(id,slot,name)); glLinkProgram(id); if(glGetProgrami(id,GL_LINK_STATUS)==GL_FALSE) throw new IOException("Link: "+glGetProgramInfoLog(id));
        } catch(IOException | RuntimeException failure){glDeleteProgram(id);throw failure;} finally {for(int shader:shaders)glDeleteShader(shader);}
    }
    /**
     * stack holds the active include chain: a path already in it is a cycle, and more than 24
     * entries is too deep. A file included twice outside the chain is allowed and keeps its first
     * source id.
     */
    private static String expand(String path, PipelineEngine.Resources res, Set<String> stack, List<String> sourceIds) throws IOException {
        RenderGraph.id(path); if (stack.size() > 24 || !stack.add(path)) throw new IOException("Include cycle/depth: "+path);
        int sourceId=sourceIds.indexOf(path); if(sourceId<0){sourceId=sourceIds.size();sourceIds.add(path);} byte[] raw=res.read(path); if(raw.length>2 * 1024 * 1024) throw new IOException("Shader over 2 MiB: "+path);
        // The -1 limit keeps trailing empty lines so line numbering matches the file.
        String[] lines=new String(raw,StandardCharsets.UTF_8).split("\n",-1); StringBuilder out=new StringBuilder();
        // Relative includes resolve against the includer's folder or namespace:
        // "mod:shaders/main.vsh" including "common.glsl" gives "mod:shaders/common.glsl". The
        // trailing #line i+2 resumes at the next one-based line, e.g. an include on the fifth line
        // resumes at 6.
        for(int i=0;i<lines.length;i++){Matcher m=INCLUDE.matcher(lines[i]); if(m.matches()){String child=m.group(1); if(!child.contains(":")) child=path.substring(0,Math.max(path.lastIndexOf('/'),path.indexOf(':'))+1)+child; RenderGraph.id(child); int childId=sourceIds.indexOf(child); if(childId<0){childId=sourceIds.size();sourceIds.add(child);} out.append("#line 1 ").append(childId).append('\n').append(expand(child,res,stack,sourceIds)).append("\n#line ").append(i+2).append(' ').append(sourceId).append('\n');}
            else {if(stack.size()>1 && lines[i].stripLeading().startsWith("#version")) throw new IOException("Include must omit #version: "+path); out.append(lines[i]).append('\n');}
            if(out.length()>4 * 1024 * 1024) throw new IOException("Expanded shader over 4 MiB");}
        // Popping the path lets a later sibling include the same file again.
        stack.remove(path); return out.toString();
    }
    int location(String name){return locations.computeIfAbsent(name,n->glGetUniformLocation(id,n));}
    /**
     * JOML writes column-major order, so no transpose is requested.
     */
    void matrix(String name, Matrix4fc value){matrix.clear();value.get(matrix);glUniformMatrix4fv(location(name),false,matrix);}
    @Override public void close(){glDeleteProgram(id);}
}
