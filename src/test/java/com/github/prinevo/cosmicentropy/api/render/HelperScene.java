package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.H;
import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.W;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import launcher.TestGame;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A test addon's scene for the render-graph helpers: a grey floor with a box on it, drawn with depth
 * into GEOMETRY by the addon's own pass, with the player at spawn looking 30 degrees down.
 * Positions are camera-relative: +Z ahead, the floor 1.62 below the eye.
 */
final class HelperScene {
    static final String FEATURE = "helpertest:feature", GEOMETRY = "helpertest:geometry", GEO = "helpertest:geo",
            SHOW = "helpertest:show", FLOOR = "helpertest:floor", BOX = "helpertest:box";
    static final float Y = -1.62F;
    static final RenderContext.Raster DEPTH = new RenderContext.Raster(true, true, false, RenderContext.Blend.OPAQUE);
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f()
            .setPerspective((float) Math.toRadians(70), W / (float) H, 0.05F, 1024F)
            .mul(new Matrix4f().rotationX((float) Math.toRadians(30)).rotateY((float) Math.PI));

    private HelperScene() {}

    static void fresh() throws Exception {
        TestGame.fresh();
        TestGame.run("look 0 30");
    }

    static RenderGraph.Program program(String vertex, String fragment) {
        return RenderGraph.Program.raster(vertex.contains(":") ? vertex : "helpertest:shaders/" + vertex, "helpertest:shaders/" + fragment);
    }

    /** Axis-aligned box from corner to corner; a zero size on one axis makes it a quad. */
    static RenderGraph.Mesh box(float x0, float y0, float z0, float x1, float y1, float z1) {
        MeshBuilder b = new MeshBuilder(12, List.of(new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0)), RenderGraph.Topology.TRIANGLES);
        for (int i = 0; i < 8; i++) b.vertex((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        b.quad(0, 1, 3, 2).quad(0, 1, 5, 4).quad(0, 2, 6, 4);
        // The far faces, left out where they would lie on the near ones.
        if (z1 != z0) b.quad(4, 5, 7, 6);
        if (y1 != y0) b.quad(2, 3, 7, 6);
        if (x1 != x0) b.quad(1, 3, 7, 5);
        return b.build();
    }

    /** Declares the floor (0.4 grey) and box (0.6 grey) drawn over a sky-blue clear into GEOMETRY, colour and depth. */
    static void geometry(RenderGraph.Builder g) {
        g.resource(GEOMETRY, RenderGraph.Target.hdr(1, true));
        g.resource(FLOOR, box(-15, Y, 0, 15, Y, 30));
        g.resource(BOX, box(-0.75F, Y, 4, 0.75F, Y + 1, 5.5F));
        g.program(GEO, program("geo.vert", "geo.frag"));
        g.pass("helpertest:draw", Map.of(GEOMETRY, RenderGraph.Access.WRITE, FLOOR, RenderGraph.Access.READ, BOX, RenderGraph.Access.READ), c -> {
            c.target(GEOMETRY);
            c.clear(0.5F, 0.7F, 1F, 1F, true);
            c.raster(DEPTH);
            c.program(GEO);
            c.uniform("uViewProj", c.frame().viewProjection());
            c.uniform("uColor", 0.4F, 0.4F, 0.4F);
            c.draw(FLOOR, 1);
            c.uniform("uColor", 0.6F, 0.6F, 0.6F);
            c.draw(BOX, 1);
        });
    }

    /** The scene alone, copied to the output. */
    static void plain(RenderGraph.Builder g) {
        geometry(g);
        g.pass("helpertest:copy", Map.of(GEOMETRY, RenderGraph.Access.READ, RenderGraph.OUTPUT, RenderGraph.Access.WRITE),
                c -> c.blit(GEOMETRY, RenderGraph.OUTPUT, true, false));
    }

    interface Graph { void build(RenderGraph.Builder g) throws Exception; }

    static CosmicRender.Registration register(Graph graph) {
        return CosmicRender.register(FEATURE, RenderStage.FINAL, (g, caps) -> graph.build(g));
    }

    /** A frame with the feature's graph run and no feature quarantined. */
    static int[] frame() throws Exception {
        int[] pixels = TestGame.frame();
        assertEquals(List.of("[chat] FINAL quarantined=[]"), TestGame.run("/entropyclient pipeline faults"));
        return pixels;
    }

    static int[] frameWith(Graph graph) throws Exception {
        try (CosmicRender.Registration r = register(graph)) {
            return frame();
        }
    }

    /** Index into a frame's pixels of the camera-relative point. */
    static int at(float x, float y, float z) {
        Vector4f p = VIEW_PROJECTION.transform(new Vector4f(x, y, z, 1));
        return (int) ((p.y / p.w * 0.5F + 0.5F) * H) * W + (int) ((p.x / p.w * 0.5F + 0.5F) * W);
    }
}
