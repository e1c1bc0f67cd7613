/*
 * Runs three more helpers on HelperScene's floor and box: weighted order-independent transparency
 * for two overlapping half-transparent quads, temporal resolve of a colour that changes between
 * two frames, and scene features read back one attachment at a time. Each rendering test registers
 * a graph, renders through HelperScene.frame, which also asserts that no feature was quarantined,
 * and compares pixels with the plain scene or with expected colours. The last test passes bad
 * arguments to each helper and checks the exact refusal message or exception.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static com.github.prinevo.cosmicentropy.api.render.HelperScene.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import launcher.TestGame;

/** A11 WeightedOit, A12 TemporalResolve and A13 SceneFeatures on the test scene, and the helpers' argument checks. */
class OitTemporalSceneFeaturesTest {
    /**
     * A short local alias for the read access used in pass maps below.
     */
    static final RenderGraph.Access READ = RenderGraph.Access.READ;

    @BeforeEach
    void fresh() throws Exception { HelperScene.fresh(); }

    /** A red and a blue half-transparent quad standing on the floor behind the box, overlapping left of it. */
    static int[] transparent(String depth) throws Exception {
        String red = "helpertest:red", blue = "helpertest:blue", program = "helpertest:oit";
        return frameWith(g -> {
            plain(g);
            // A zero depth on z makes each box a single upright quad at z 6.5, 0.4 tall; red spans
            // x -3 to -0.2 and blue spans x -1.5 to 1.5, so they overlap from -1.5 to -0.2.
            g.resource(red, box(-3, Y, 6.5F, -0.2F, Y + 0.4F, 6.5F));
            g.resource(blue, box(-1.5F, Y, 6.5F, 1.5F, Y + 0.4F, 6.5F));
            // Position is fixed at attribute 0, and the shader's two outputs go to colour
            // attachments 0 and 1, accumulation and revealage.
            g.program(program, new RenderGraph.Program(Map.of(RenderGraph.Stage.VERTEX, "helpertest:shaders/geo.vert", RenderGraph.Stage.FRAGMENT, "helpertest:shaders/oit.frag"),
                    Map.of(), Map.of("Position", 0), Map.of("fragAccum", 0, "fragReveal", 1)));
            // depth picks the source that hides the quads: GEOMETRY holds the box's depth, while
            // SCENE lacks it, as the open case shows.
            WeightedOit.attach(g, "helpertest:glass", Map.of(red, READ, blue, READ), depth, RenderGraph.OUTPUT, c -> {
                c.program(program);
                c.uniform("uViewProj", c.frame().viewProjection());
                // The alpha of 0.5 makes each quad half transparent.
                c.uniform("uColor", 1, 0, 0, 0.5F);
                c.draw(red, 1);
                c.uniform("uColor", 0, 0, 1, 0.5F);
                c.draw(blue, 1);
            });
        });
    }

    @Test
    void weightedOitResolvesOverlapOrderFreeAndHidesWhatTheDepthSourceCovers() throws Exception {
        // overlap is mid-height at x -1.3, inside both quads; behindBox at x 0.3 lies only in the
        // blue quad, behind the box, which ends at z 5.5.
        int overlap = at(-1.3F, Y + 0.2F, 6.5F), behindBox = at(0.3F, Y + 0.2F, 6.5F);
        int[] plain = frameWith(HelperScene::plain), occluded = transparent(GEOMETRY), open = transparent(RenderGraph.SCENE);
        // Half red and half blue averaged, covering 1 - 0.5 * 0.5 of the floor.
        int mixed = occluded[overlap];
        assertRgb(0x791A79, mixed, 1);
        assertEquals(plain[behindBox], occluded[behindBox], "the box hides the blue quad");
        // Without the box's depth the blue quad shows through: more blue and less red than the
        // plain scene.
        assertTrue(b(open[behindBox]) > b(plain[behindBox]) + 40 && r(open[behindBox]) < r(plain[behindBox]), "no depth to hide it");
    }

    static int[] temporal(TemporalResolve.Settings settings) throws Exception {
        // The colour is kept in an array so the fill pass, which runs on every frame, sees the
        // change made between frames.
        float[] colour = {1, 0, 0};
        String current = "helpertest:current";
        try (CosmicRender.Registration r = register(g -> {
            g.resource(current, RenderGraph.Target.hdr(1, false));
            g.pass("helpertest:fill", Map.of(current, RenderGraph.Access.WRITE), c -> {
                c.target(current);
                c.clear(colour[0], colour[1], colour[2], 1, false);
            });
            TemporalResolve.attach(g, "helpertest:taa", current, null, RenderGraph.OUTPUT, settings);
        })) {
            // W × H / 2 is the first pixel of the middle row; the fill is uniform, so any pixel
            // would do.
            int first = frame()[W * H / 2];
            assertEquals(0xff0000, first, "no history on the first frame");
            // The second frame clears to blue, so anything red in it can only come from history.
            colour[0] = 0; colour[2] = 1;
            return frame();
        }
    }

    @Test
    void temporalResolveBlendsHistoryIntoTheCurrentFrame() throws Exception {
        // With 0.75 weight on history: red 0.75 × 255 ≈ 191, 0xBF, and blue 0.25 × 255 ≈ 64, 0x40.
        int ghost = temporal(new TemporalResolve.Settings(0.75F, 0, 10, 1, 0, 0))[W * H / 2];
        // The stable settings clamp history to this frame's colours, so the red of the previous
        // frame is nearly all removed.
        int clamped = temporal(TemporalResolve.Settings.stable(0.75F))[W * H / 2];
        assertRgb(0xBF0040, ghost, 2); // three quarters of last frame's red
        assertTrue(r(clamped) < 10 && b(clamped) > 245, "history clamped to this frame's blue: " + Integer.toHexString(clamped));
    }

    static int[] features(SceneFeatures.Settings settings, int attachment) throws Exception {
        return frameWith(g -> features(g, settings, attachment));
    }

    /**
     * The show pass draws one attachment of the features target to OUTPUT; the tests read 0 as
     * normals, 1 as velocity and 2 as edges.
     */
    static void features(RenderGraph.Builder g, SceneFeatures.Settings settings, int attachment) {
        geometry(g);
        SceneFeatures.Outputs out = SceneFeatures.attach(g, "helpertest:features", GEOMETRY, settings);
        g.program(SHOW, program("cosmicentropy:shaders/api/fullscreen.vert", "show.frag"));
        g.pass("helpertest:show", Map.of(out.target(), READ, RenderGraph.OUTPUT, RenderGraph.Access.WRITE), c -> {
            c.target(RenderGraph.OUTPUT);
            c.program(SHOW);
            c.texture(out.target(), attachment, 0, "uTexture");
            c.fullscreen();
        });
    }

    @Test
    void sceneFeaturesGiveNormalsAndEdgesFromDepth() throws Exception {
        int floor = at(2, Y, 3), boxTop = at(0, Y + 1, 4.75F);
        int[] normals = features(SceneFeatures.Settings.balanced(), 0);
        int[] edges = features(SceneFeatures.Settings.balanced(), 2);
        // These settings produce no edge pixels, unlike the balanced ones.
        int[] noEdges = features(new SceneFeatures.Settings(1, 0, 0, 0), 2);
        // An upward normal, 0, 1, 0, is shown as pure green.
        assertEquals(0x00ff00, normals[floor], "the floor faces up");
        assertEquals(0x00ff00, normals[boxTop], "the box top faces up");
        assertEquals(0, r(edges[floor]));
        // Over 100 fully red pixels, along the box outline and the horizon.
        assertTrue(Arrays.stream(edges).filter(p -> r(p) == 255).count() > 100, "the box outline and the horizon");
        assertEquals(0, Arrays.stream(noEdges).filter(p -> r(p) > 0).count());
    }

    @Test
    void sceneFeatureVelocityFollowsTheCameraMove() throws Exception {
        try (CosmicRender.Registration r = register(g -> features(g, SceneFeatures.Settings.balanced(), 1))) {
            frame();
            // Moving from z 0.5 to -0.5 puts the camera one block back at the same height.
            TestGame.run("move 0.5 64 -0.5");
            // One block back: the floor point now 3 ahead of the camera was 2 ahead of it last frame.
            int now = at(1, Y, 3), before = at(1, Y, 2), velocity = frame()[now];
            // The expected velocity is the point's pixel shift between frames, scaled to 255 over
            // the frame width, with a tolerance of 3.
            assertEquals(255 * (now % W - before % W) / W, r(velocity), 3);
            assertEquals(255 * (now / W - before / W) / H, g(velocity), 3);
        }
    }

    @Test
    void helpersRejectBadIdsAliasingAndSettings() {
        // The builder is never built; each call below must throw before it can leave anything
        // declared.
        RenderGraph.Builder g = new RenderGraph.Builder();
        String in = "helpertest:in";
        Lighting.ScreenSettings light = new Lighting.ScreenSettings(0, 0, 0, 1, 0, 1, 1);
        // Each helper is given the same id as input and output, which it refuses as aliasing.
        rejects("Lighting output aliases input", () -> Lighting.attachScreenSpace(g, "helpertest:a", in, in, null, in, light, f -> null));
        rejects("Shadow output aliases input", () -> Shadows.attachScreenSpace(g, "helpertest:b", in, in, in, new Shadows.Settings(1, 8, 1, 1, 0, 1, 0, 0, 0, 0), c -> {}));
        rejects("Volumetric output aliases input", () -> Volumetrics.attach(g, "helpertest:c", null, in, in, "helpertest:c/history", new Volumetrics.Settings(2, 0.5F, 1, 1, 0), c -> {}));
        // A depth source that the pass can only write cannot be read for depth.
        rejects("OIT depth source cannot be write-only: " + in, () -> WeightedOit.attach(g, "helpertest:d", Map.of(in, RenderGraph.Access.WRITE), in, RenderGraph.OUTPUT, c -> {}));
        // Attachment 8 is refused as the velocity attachment.
        rejects("Velocity attachment", () -> TemporalResolve.attach(g, "helpertest:e", in, in, 8, RenderGraph.OUTPUT, TemporalResolve.Settings.stable(0.5F)));
        rejects("Expected namespace:path: Features", () -> SceneFeatures.attach(g, "Features", in, SceneFeatures.Settings.balanced()));
        // Each settings call is out of range in one value: a shadow setting of 5, a volumetric
        // 0.97 or NaN, a temporal weight of 0.99, a feature setting of 9.
        assertThrows(IllegalArgumentException.class, () -> new Shadows.Settings(5, 8, 1, 1, 0, 1, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Volumetrics.Settings(2, 0.97F, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new Volumetrics.Settings(2, 0.5F, Float.NaN, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> TemporalResolve.Settings.stable(0.99F));
        assertThrows(IllegalArgumentException.class, () -> new SceneFeatures.Settings(9, 1, 1, 0));
    }

    /**
     * Checks the exact message as well as the exception type.
     */
    static void rejects(String message, org.junit.jupiter.api.function.Executable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
