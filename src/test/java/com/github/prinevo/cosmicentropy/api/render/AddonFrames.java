package com.github.prinevo.cosmicentropy.api.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import launcher.Launcher;
import launcher.TestGame;

/** Renders frames with one addon feature registered at the FINAL stage, and reads their pixels. */
final class AddonFrames {
    static final int W = Launcher.WIDTH, H = Launcher.HEIGHT;
    static final String FULLSCREEN = "cosmicentropy:shaders/api/fullscreen.vert";
    static final RenderGraph.Access READ = RenderGraph.Access.READ, WRITE = RenderGraph.Access.WRITE;

    private AddonFrames() {}

    /** The frame drawn while the feature is registered; it is removed again afterwards. */
    static int[] frameWith(CosmicRender.Feature feature) throws Exception {
        try (CosmicRender.Registration ignored = CosmicRender.register("testaddon:feature", feature)) {
            return TestGame.frame();
        }
    }

    static int at(int[] frame, int x, int y) { return frame[y * W + x]; }

    static int r(int rgb) { return rgb >> 16 & 255; }
    static int g(int rgb) { return rgb >> 8 & 255; }
    static int b(int rgb) { return rgb & 255; }

    /** Each channel within the tolerance. */
    static void assertRgb(int expected, int actual, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= tolerance,
                    String.format("expected %06X, was %06X", expected, actual));
    }
}
