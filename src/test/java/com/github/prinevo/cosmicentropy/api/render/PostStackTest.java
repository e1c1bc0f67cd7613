/*
 * Checks PostStack, which chains an addon's fullscreen programs from a graph input to its output.
 * chained renders one frame with the stages in the given order. The first test compares those
 * frames against colours worked out from the plain scene. The second passes bad arguments and
 * checks the refusals and their messages.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class PostStackTest {
    static final RenderGraph.Program INVERT = RenderGraph.Program.raster(FULLSCREEN, "testaddon:shaders/invert.frag");
    static final RenderGraph.Program TINT = RenderGraph.Program.raster(FULLSCREEN, "testaddon:shaders/tint.frag");

    /** The addon's programs chained from the scene to the output in the given order. */
    static int[] chained(String... stages) throws Exception {
        return frameWith((g, caps) -> {
            PostStack post = PostStack.begin(g, "testaddon:post", RenderGraph.SCENE, RenderGraph.OUTPUT);
            // Every stage gets the same uTint of (1, 0, 0.5). Only the name "invert" picks INVERT,
            // and any other name picks TINT.
            for (String stage : stages)
                post.stage(stage, stage.equals("invert") ? INVERT : TINT, null, c -> c.uniform("uTint", 1F, 0F, 0.5F));
            post.finish();
        });
    }

    @Test
    void stagesRunTheAddonsProgramsInOrder() throws Exception {
        TestGame.fresh();
        // The centre pixel of a frame without the addon is the sky colour that both chains start
        // from.
        int sky = TestGame.frame()[H / 2 * W + W / 2];
        int r = r(sky), g = g(sky), b = b(sky);
        int[] invertThenTint = chained("invert", "tint"), tintThenInvert = chained("tint", "invert");
        // The top-left, middle and bottom-right pixels are sampled, so the fullscreen stages must
        // cover the whole frame.
        for (int i : new int[] {0, W * H / 2 + W / 2, W * H - 1}) {
            // The expected values treat tint as multiplying by (1, 0, 0.5). Invert then tint gives
            // (255-r, 0, (255-b)/2), and tint then invert gives (255-r, 255, 255-b/2). Each
            // channel may differ by up to 2.
            assertRgb((255 - r) << 16 | (255 - b) / 2, invertThenTint[i], 2);
            assertRgb((255 - r) << 16 | 255 << 8 | 255 - b / 2, tintThenInvert[i], 2);
        }
    }

    @Test
    void refusesAliasesBadNamesAndWrongPrograms() {
        RenderGraph.Builder g = new RenderGraph.Builder();
        // Reading and writing the same resource, here SCENE on both sides, is refused before any
        // stage is added.
        assertEquals("Post stack input/output alias", assertThrows(IllegalArgumentException.class,
                () -> PostStack.begin(g, "testaddon:post", RenderGraph.SCENE, RenderGraph.SCENE)).getMessage());
        // A stack name without a namespace, such as "Post", is refused, unlike "testaddon:post".
        assertThrows(IllegalArgumentException.class, () -> PostStack.begin(g, "Post", RenderGraph.SCENE, RenderGraph.OUTPUT));
        PostStack post = PostStack.begin(g, "testaddon:post", RenderGraph.SCENE, RenderGraph.OUTPUT);
        assertEquals("Stage name", assertThrows(IllegalArgumentException.class,
                () -> post.stage("a/b", INVERT, null, c -> {})).getMessage());
        // Declaring a read of the stack's own "testaddon:post/ping" resource is reported as the
        // stage's output aliasing its input.
        assertEquals("Post stage output aliases input", assertThrows(IllegalArgumentException.class,
                () -> post.stage("invert", INVERT, Map.of("testaddon:post/ping", READ), c -> {})).getMessage());
        // compute refuses a raster program such as INVERT.
        assertEquals("Compute stage requires compute program", assertThrows(IllegalArgumentException.class,
                () -> post.compute("count", INVERT, Map.of(), c -> {})).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new PostStack.Output(1, List.of(RenderGraph.Format.RGBA8), false, true, false));
    }
}
