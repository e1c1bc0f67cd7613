/*
 * Checks ColorPipeline on the centre pixel of a frame: a grey grade must give the pixel's luma,
 * and a black-to-red palette must put that luma into red. A second test covers the stop, palette
 * and grade checks and the refusal of an output that aliases its input.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class ColorPipelineTest {
    /**
     * Renders one frame with the pipeline reading SCENE and writing OUTPUT.
     */
    static int[] graded(ColorPipeline.Palette palette, ColorPipeline.Grade grade) throws Exception {
        return frameWith((g, caps) -> ColorPipeline.attach(g, "testaddon:grade", RenderGraph.SCENE, RenderGraph.OUTPUT, palette, grade));
    }

    @Test
    void greyGradeAndBlackToRedPaletteRecolourTheFrame() throws Exception {
        TestGame.fresh();
        int centre = H / 2 * W + W / 2;
        // The ungraded centre pixel is the reference the graded results are derived from.
        int sky = TestGame.frame()[centre];
        int grey = graded(null, new ColorPipeline.Grade(0, 1, 0, 1, 0, 0, 0, 0))[centre];
        int red = graded(new ColorPipeline.Palette(List.of(new ColorPipeline.Stop(0, 0, 0, 0), new ColorPipeline.Stop(1, 1, 0, 0)), 1),
                new ColorPipeline.Grade(0, 1, 1, 1, 0, 0, 0, 0))[centre];
        // The Rec. 709 luma weights; the grade and palette results are both checked against this
        // single value.
        int luma = Math.round(0.2126F * r(sky) + 0.7152F * g(sky) + 0.0722F * b(sky));
        // Multiplying by 0x010101 copies the luma into all three channels; shifting it left by 16
        // puts it into red alone.
        assertRgb(luma * 0x010101, grey, 1);
        assertRgb(luma << 16, red, 1);
    }

    @Test
    void refusesBadPalettesGradesAndAliasedOutput() {
        ColorPipeline.Stop black = new ColorPipeline.Stop(0, 0, 0, 0), white = new ColorPipeline.Stop(1, 1, 1, 1);
        assertThrows(IllegalArgumentException.class, () -> new ColorPipeline.Stop(1.5F, 0, 0, 0));
        // A single stop is refused; at least two are needed.
        assertEquals("Palette", assertThrows(IllegalArgumentException.class, () -> new ColorPipeline.Palette(List.of(black), 1)).getMessage());
        // Stops must be sorted, so white at position 1 before black at position 0 is refused.
        assertEquals("Palette stops must be sorted", assertThrows(IllegalArgumentException.class,
                () -> new ColorPipeline.Palette(List.of(white, black), 1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new ColorPipeline.Grade(0, 1, 1, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new ColorPipeline.Grade(0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 7));
        // OUTPUT as both input and output is refused at attach time.
        assertEquals("Color pipeline output aliases input", assertThrows(IllegalArgumentException.class,
                () -> ColorPipeline.attach(new RenderGraph.Builder(), "testaddon:grade", RenderGraph.OUTPUT, RenderGraph.OUTPUT, null, ColorPipeline.Grade.neutral())).getMessage());
    }
}
