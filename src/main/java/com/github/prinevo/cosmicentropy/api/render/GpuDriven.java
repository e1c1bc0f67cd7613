/*
 * Builds a GPU-driven indirect draw chain in a render graph: three compute dispatches (visibility,
 * LOD and command build) followed by one multi-draw indirect call. Each pass's access map starts
 * as a copy of the caller's shared map and then adds the object, indirect, vertex or index buffers
 * with that stage's access. Each later pass lists the previous pass's name as its dependency, so
 * the order is visibility, lod, commands, draw. Each caller callback runs after the stage's
 * program is bound and before its dispatch or draw, so it can bind stage-specific inputs.
 */
package com.github.prinevo.cosmicentropy.api.render;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Reusable indirect geometry graph. Applications configure each stage's bindings through
 * callbacks; this class owns the pass ordering and barriers.
 */
public final class GpuDriven {
    /** Every stage references its programs and buffers by logical ID. */
    public record Spec(String id, int maxDraws, RenderGraph.VertexLayout layout,
                       String vertexBuffer, String indexBuffer, String objectBuffer,
                       String visibilityProgram, String lodProgram, String commandProgram,
                       String drawProgram, String indirectBuffer, int indirectStride, PipelineState state) {
        /**
         * Rejects bad IDs or sizes when the spec is built, before any pass is attached.
         */
        public Spec {
            RenderGraph.id(id); Objects.requireNonNull(layout);
            // Each of the eight buffer and program IDs is passed through RenderGraph.id.
            for (String s : List.of(vertexBuffer,indexBuffer,objectBuffer,visibilityProgram,
                    lodProgram,commandProgram,drawProgram,indirectBuffer)) RenderGraph.id(s);
            // maxDraws must be 1 to 65535, and the indirect stride must be a multiple of 4 and at
            // least 20 bytes, which is five 4-byte integers.
            if (maxDraws < 1 || maxDraws > 65535 || indirectStride < 20 || indirectStride % 4 != 0)
                throw new IllegalArgumentException("GPU-driven draw capacity/stride");
            Objects.requireNonNull(state);
        }
    }
    /**
     * May throw a checked exception, so callbacks can do fallible setup inside a pass.
     */
    @FunctionalInterface public interface Configure { void apply(RenderContext context) throws Exception; }

    /**
     * Adds four chained passes: visibility, LOD and command dispatches, then the indirect draw.
     * The same command buffer is read and written in place, sequenced by explicit barriers.
     */
    public static void attach(RenderGraph.Builder g, Spec s, Map<String, RenderGraph.Access> shared,
                              Configure visibility, Configure lod, Configure commands, Configure draw) {
        // The put calls come after the copy of shared, so they override any access the caller gave
        // these buffers. Visibility only writes the indirect buffer, and the later compute stages
        // read and write it.
        LinkedHashMap<String,RenderGraph.Access> vis=new LinkedHashMap<>(shared); vis.put(s.objectBuffer(),RenderGraph.Access.READ); vis.put(s.indirectBuffer(),RenderGraph.Access.WRITE);
        // One 64-wide group per 64 draws; for example, maxDraws 100 gives (100+63)/64 = 2 groups.
        // The storage and command barrier makes these writes visible to the next dispatch.
        g.pass(s.id()+"/visibility",vis,c->{ c.program(s.visibilityProgram()); visibility.apply(c); c.dispatch(Math.max(1,(s.maxDraws()+63)/64),1,1); c.memoryBarrier(EnumSet.of(RenderContext.Barrier.SHADER_STORAGE,RenderContext.Barrier.COMMAND)); });
        LinkedHashMap<String,RenderGraph.Access> lodAccess=new LinkedHashMap<>(shared); lodAccess.put(s.objectBuffer(),RenderGraph.Access.READ); lodAccess.put(s.indirectBuffer(),RenderGraph.Access.READ_WRITE);
        g.pass(new RenderGraph.Pass(s.id()+"/lod",lodAccess,Set.of(s.id()+"/visibility"),c->{ c.program(s.lodProgram()); lod.apply(c); c.dispatch(Math.max(1,(s.maxDraws()+63)/64),1,1); c.memoryBarrier(EnumSet.of(RenderContext.Barrier.SHADER_STORAGE,RenderContext.Barrier.COMMAND)); }));
        LinkedHashMap<String,RenderGraph.Access> cmd=new LinkedHashMap<>(shared); cmd.put(s.objectBuffer(),RenderGraph.Access.READ); cmd.put(s.indirectBuffer(),RenderGraph.Access.READ_WRITE);
        // The last compute stage adds command, vertex-attribute and element-array barriers so the
        // draw sees the final commands and any geometry writes.
        g.pass(new RenderGraph.Pass(s.id()+"/commands",cmd,Set.of(s.id()+"/lod"),c->{ c.program(s.commandProgram()); commands.apply(c); c.dispatch(Math.max(1,(s.maxDraws()+63)/64),1,1); c.memoryBarrier(EnumSet.of(RenderContext.Barrier.COMMAND,RenderContext.Barrier.VERTEX_ATTRIBUTE,RenderContext.Barrier.ELEMENT_ARRAY)); }));
        LinkedHashMap<String,RenderGraph.Access> render=new LinkedHashMap<>(shared); render.put(s.vertexBuffer(),RenderGraph.Access.READ); render.put(s.indexBuffer(),RenderGraph.Access.READ); render.put(s.indirectBuffer(),RenderGraph.Access.READ);
        // Pipeline state is set before the draw program is bound. The draw reads maxDraws commands
        // starting at offset 0, spaced by the spec's stride.
        g.pass(new RenderGraph.Pass(s.id()+"/draw",render,Set.of(s.id()+"/commands"),c->{ c.state(s.state()); c.program(s.drawProgram()); draw.apply(c); c.multiDrawBufferMeshIndirect(s.layout(),s.vertexBuffer(),s.indexBuffer(),s.indirectBuffer(),0,s.maxDraws(),s.indirectStride()); }));
    }
    private GpuDriven(){}
}
