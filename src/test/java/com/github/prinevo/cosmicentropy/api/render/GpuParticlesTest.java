/*
 * Checks GpuParticles, which attaches a compute simulation pass that writes particle state and an
 * indirect draw command, and a raster pass that draws a shared quad mesh once per particle. sparks
 * declares the mesh and both programs and attaches the system with uniforms for spacing, size and
 * colour; frame registers it for a single rendered frame. The first test reads pixels to show how
 * capacity and index count shape the drawn particles. The second test checks Spec's limits and
 * that each prefix names its own state and command buffers.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.at;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class GpuParticlesTest {
    static final String SHADERS = "testaddon:shaders/gpu_particles/";

    /**
     * Only the prefix, capacity, per-particle stride and index count vary; the program and mesh
     * ids stay fixed.
     */
    static GpuParticles.Spec spec(String prefix, int capacity, int stride, int indexCount) {
        return new GpuParticles.Spec(prefix, capacity, stride, indexCount, "testaddon:sparks/simulate", "testaddon:sparks/draw",
                "testaddon:sparks/quad", RenderContext.Raster.FULLSCREEN);
    }

    /** Particles 0.5 apart in a row across the centre, each a quad of half size 0.2. */
    static void sparks(RenderGraph.Builder g, int capacity, int indexCount) {
        var s = spec("testaddon:sparks", capacity, 16, indexCount);
        // A square with corners at ±1, 8 bytes per vertex, with six indices making two triangles;
        // the simulation's uSize of 0.2 matches the half size in the method comment.
        g.resource(s.mesh(), new RenderGraph.Mesh(GpuDrivenTest.bytes(-1, -1, 1, -1, 1, 1, -1, 1), 8, new int[] {0, 1, 2, 0, 2, 3},
                GpuDrivenTest.LAYOUT.attributes(), RenderGraph.Topology.TRIANGLES));
        g.program(s.simulationProgram(), RenderGraph.Program.compute(SHADERS + "simulate.comp"));
        g.program(s.renderProgram(), RenderGraph.Program.raster(SHADERS + "draw.vert", SHADERS + "draw.frag"));
        // The two empty maps add no extra resources to either pass, and the particles are drawn
        // straight into OUTPUT.
        GpuParticles.attach(g, s, Map.of(), Map.of(), RenderGraph.OUTPUT,
                c -> { c.uniform("uSpacing", .5f); c.uniform("uSize", .2f); }, c -> c.uniform("uColor", 1f, 0f, 1f));
    }

    /**
     * The registration is closed even when the frame throws, so each call leaves no feature
     * behind.
     */
    static int[] frame(int capacity, int indexCount) throws Exception {
        var registration = CosmicRender.register("testaddon:sparks", (g, caps) -> sparks(g, capacity, indexCount));
        try { return TestGame.frame(); } finally { registration.close(); }
    }

    @Test
    void capacityAndIndexCountShapeTheSimulatedIndirectDraw() throws Exception {
        TestGame.fresh();
        // one has capacity 1 with all six indices, giving one whole quad; three has three
        // particles but only three indices, giving one triangle each.
        int[] plain = TestGame.frame(), one = frame(1, 6), three = frame(3, 3);
        assertEquals(0xFF00FF, at(one, 144, 99), "one whole quad in the centre");
        // The first pixel of the no-addon frame stands for the background colour.
        assertEquals(plain[0], at(one, 96, 81), "nothing on the left");
        assertEquals(plain[0], at(three, 144, 99), "three indices leave out the upper triangle");
        assertEquals(0xFF00FF, at(three, 176, 81), "lower triangle in the centre");
        assertEquals(0xFF00FF, at(three, 96, 81), "and a particle on the left");
    }

    @Test
    void specRefusesBadCapacitiesAndLayoutsAndPrefixesDoNotAlias() {
        // 4,000,000 × 64 is 256,000,000 bytes and is accepted, while 4,000,000 × 68 is 272,000,000
        // bytes, over the 268,435,456 bytes of 256 MiB, and is refused.
        spec("testaddon:p", 4_000_000, 64, 1);
        assertThrows(IllegalArgumentException.class, () -> spec("testaddon:p", 4_000_001, 16, 6));
        // Refused in turn: a 1025-byte stride, zero indices, and a prefix without a namespace.
        assertThrows(IllegalArgumentException.class, () -> spec("testaddon:p", 1, 1025, 6));
        assertThrows(IllegalArgumentException.class, () -> spec("testaddon:p", 1, 16, 0));
        assertThrows(IllegalArgumentException.class, () -> spec("testaddon:p", 4_000_000, 68, 6), "over 256 MiB");
        assertThrows(IllegalArgumentException.class, () -> spec("P", 1, 16, 6));
        // The state and command buffers are named from the prefix: a second system needs its own.
        var g = new RenderGraph.Builder();
        GpuParticles.Setup none = c -> {};
        // The mesh id is declared once, and both systems below share it.
        g.resource("testaddon:sparks/quad", new RenderGraph.Buffer(4, null));
        GpuParticles.attach(g, spec("testaddon:a", 100, 32, 6), Map.of(), Map.of(), RenderGraph.OUTPUT, none, none);
        GpuParticles.attach(g, spec("testaddon:b", 100, 32, 6), Map.of(), Map.of(), RenderGraph.OUTPUT, none, none);
        // Prefix a has already declared its state buffer, so a second system with that prefix is
        // refused even though its capacity differs.
        assertThrows(IllegalArgumentException.class, () -> GpuParticles.attach(g, spec("testaddon:a", 1, 16, 6), Map.of(), Map.of(), RenderGraph.OUTPUT, none, none));
        var built = g.build();
        // 100 particles at 32 bytes each make 3200 bytes.
        assertEquals(3200, ((RenderGraph.Buffer) built.resources.get("testaddon:a/state")).bytes());
        // Each attach adds exactly a state and an indirect buffer under its prefix.
        assertEquals(Set.of("testaddon:sparks/quad", "testaddon:a/state", "testaddon:a/indirect", "testaddon:b/state", "testaddon:b/indirect"),
                built.resources.keySet());
    }
}
