/*
 * Checks GpuDriven's four-stage pipeline, in which three compute stages cull objects, pick a level
 * of detail and write indirect draw commands that a raster pass then draws. quads declares two 2D
 * quads with their vertex, index, object and command buffers and the stage programs, then attaches
 * the stages with one configure callback each, in the order visibility, lod, commands, draw. The
 * first test renders the quads with and without culling and LOD and compares pixels with a frame
 * drawn without the addon. The second test checks Spec's argument checks and how attach orders the
 * passes and overrides shared access entries.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.at;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class GpuDrivenTest {
    /**
     * Each vertex is one attribute of two floats, an x, y position 8 bytes long, which is why the
     * layout stride is 8.
     */
    static final RenderGraph.VertexLayout LAYOUT = new RenderGraph.VertexLayout(8,
            List.of(new RenderGraph.Attribute(0, 2, RenderGraph.AttributeType.FLOAT, false, false, 0)), RenderGraph.Topology.TRIANGLES);
    static final String SHADERS = "testaddon:shaders/gpu_driven/";

    static byte[] bytes(float... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (float v : values) b.putFloat(v);
        return b.array();
    }

    /**
     * Only the draw capacity and command stride vary, so the validation test can probe them while
     * every resource and program id stays fixed.
     */
    static GpuDriven.Spec spec(int maxDraws, int stride) {
        return new GpuDriven.Spec("testaddon:quads", maxDraws, LAYOUT, "testaddon:quads/vertices", "testaddon:quads/indices",
                "testaddon:quads/objects", "testaddon:quads/visibility", "testaddon:quads/lod", "testaddon:quads/commands",
                "testaddon:quads/draw", "testaddon:quads/indirect", stride, PipelineState.FULLSCREEN);
    }

    /** Two quads, left (x -0.8..-0.2) and right (x 0.2..0.8); objects left of cullX are culled, lod 1 draws one triangle. */
    static void quads(RenderGraph.Builder g, float cullX, int lod) {
        // Two draws at a 20-byte stride is why the command buffer below is 40 bytes.
        var s = spec(2, 20);
        // Eight corners, the left quad's four first and then the right quad's four, at 2 floats
        // each, 16 floats in all.
        g.resource(s.vertexBuffer(), new RenderGraph.Buffer(64, bytes(-.8f, -.3f, -.2f, -.3f, -.2f, .3f, -.8f, .3f, .2f, -.3f, .8f, -.3f, .8f, .3f, .2f, .3f)));
        // One quad's six int indices, two triangles of 4 bytes an index, which makes 24 bytes.
        ByteBuffer indices = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
        for (int i : new int[] {0, 1, 2, 0, 2, 3}) indices.putInt(i);
        g.resource(s.indexBuffer(), new RenderGraph.Buffer(24, indices.array()));
        // Two objects of four floats each, 32 bytes; the first float is the object's x, -0.5 for
        // the left quad and 0.5 for the right, which the visibility stage compares with uCullX.
        g.resource(s.objectBuffer(), new RenderGraph.Buffer(32, bytes(-.5f, 0, 0, 0, .5f, 0, 0, 0)));
        // No initial contents: the compute stages fill the command buffer before the draw pass
        // reads it.
        g.resource(s.indirectBuffer(), new RenderGraph.Buffer(40, null));
        // The compute program ids must match the visibility, lod and commands ids in spec.
        for (String stage : List.of("visibility", "lod", "commands"))
            g.program("testaddon:quads/" + stage, RenderGraph.Program.compute(SHADERS + stage + ".comp"));
        g.program(s.drawProgram(), RenderGraph.Program.raster(SHADERS + "draw.vert", SHADERS + "draw.frag"));
        // The shared map gives every stage OUTPUT write access, and the four callbacks bind
        // per-stage buffers and uniforms in stage order: visibility reads objects and writes
        // commands, lod and commands update the commands in place, and draw targets OUTPUT in
        // green.
        GpuDriven.attach(g, s, Map.of(RenderGraph.OUTPUT, RenderGraph.Access.WRITE),
                c -> { c.storageBuffer(s.objectBuffer(), 0, RenderGraph.Access.READ); c.storageBuffer(s.indirectBuffer(), 1, RenderGraph.Access.WRITE); c.uniform("uCullX", cullX); },
                c -> { c.storageBuffer(s.indirectBuffer(), 1, RenderGraph.Access.READ_WRITE); c.uniform("uLod", lod); },
                c -> c.storageBuffer(s.indirectBuffer(), 1, RenderGraph.Access.READ_WRITE),
                c -> { c.target(RenderGraph.OUTPUT); c.uniform("uColor", 0f, 1f, 0f); });
    }

    @Test
    void computeStagesCullPickLodAndPlaceTheIndirectDraws() throws Exception {
        // The frame rendered with no addon registered is the reference for pixels that nothing
        // draws.
        TestGame.fresh();
        int[] plain = TestGame.frame();
        // A cullX of -1 lies left of both objects, so neither quad is culled, and lod 0 draws
        // whole quads.
        var registration = CosmicRender.register("testaddon:quads", (g, caps) -> quads(g, -1f, 0));
        int[] all;
        // Closing in finally frees the feature id before it is registered again below, even if the
        // frame throws.
        try { all = TestGame.frame(); } finally { registration.close(); }
        // A cullX of 0 culls the left object at x -0.5, and lod 1 draws only one triangle of the
        // right quad.
        registration = CosmicRender.register("testaddon:quads", (g, caps) -> quads(g, 0f, 1));
        int[] culled;
        try { culled = TestGame.frame(); } finally { registration.close(); }
        assertEquals(0x00FF00, at(all, 80, 90), "left quad");
        assertEquals(0x00FF00, at(all, 208, 108), "upper left of the right quad");
        // The culled frame equals the no-addon frame there, meaning nothing was drawn over the
        // background.
        assertEquals(at(plain, 80, 90), at(culled, 80, 90), "left quad culled");
        assertEquals(at(plain, 208, 108), at(culled, 208, 108), "lod 1 leaves out the upper triangle");
        // This pixel lies in the triangle that lod 1 keeps, while the pixel at 208, 108 lies in
        // the one it drops.
        assertEquals(0x00FF00, at(culled, 272, 72), "lower right triangle of the right quad");
    }

    @Test
    void specRefusesBadIdsCapacitiesAndStridesAndPassesOverrideSharedAccess() {
        // 65535 draws is accepted and 65536 is refused; strides of 16 and 22 are refused while 20
        // is accepted.
        spec(65535, 20);
        assertThrows(IllegalArgumentException.class, () -> spec(65536, 20));
        assertThrows(IllegalArgumentException.class, () -> spec(1, 16));
        assertThrows(IllegalArgumentException.class, () -> spec(1, 22));
        // Only the visibility program id differs here, and it has no namespace.
        assertThrows(IllegalArgumentException.class, () -> new GpuDriven.Spec("testaddon:q", 1, LAYOUT, "testaddon:v", "testaddon:i",
                "testaddon:o", "Visibility", "testaddon:l", "testaddon:c", "testaddon:d", "testaddon:x", 20, PipelineState.FULLSCREEN));
        // A shared entry naming the object or command buffer is replaced in the passes that use them.
        var s = spec(2, 20);
        var g = new RenderGraph.Builder();
        for (String id : List.of(s.vertexBuffer(), s.indexBuffer(), s.objectBuffer(), s.indirectBuffer())) g.resource(id, new RenderGraph.Buffer(64, null));
        GpuDriven.Configure none = c -> {};
        // The shared map gives the object buffer WRITE and the command buffer READ, which are the
        // opposite of what the visibility stage needs.
        GpuDriven.attach(g, s, Map.of(s.objectBuffer(), RenderGraph.Access.WRITE, s.indirectBuffer(), RenderGraph.Access.READ), none, none, none, none);
        var passes = g.build().passes;
        // The passes come out in stage order, with the draw pass last.
        assertEquals(List.of("testaddon:quads/visibility", "testaddon:quads/lod", "testaddon:quads/commands", "testaddon:quads/draw"),
                passes.stream().map(RenderGraph.Pass::id).toList());
        // The configure callbacks declare nothing, so these entries come from attach itself and
        // replace the shared ones for the visibility pass.
        assertEquals(Map.of(s.objectBuffer(), RenderGraph.Access.READ, s.indirectBuffer(), RenderGraph.Access.WRITE), passes.get(0).resources());
        // The draw pass only reads the commands, again overriding the shared entry.
        assertEquals(RenderGraph.Access.READ, passes.get(3).resources().get(s.indirectBuffer()));
    }
}
