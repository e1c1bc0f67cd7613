/*
 * Checks SharedBloom. bloomed renders one frame in which an addon pass writes a small bright
 * square into its own HDR target, and SharedBloom.attach blends its bloom over the scene into the
 * output. The first test compares a pixel near the square and one in a corner against the plain
 * frame. The second test checks what arguments are refused.
 */
package com.github.prinevo.cosmicentropy.api.render;

import static com.github.prinevo.cosmicentropy.api.render.AddonFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import launcher.TestGame;

import org.junit.jupiter.api.Test;

class SharedBloomTest {
    static final String GLOW = "testaddon:glow";

    /** A bright red 8-pixel square in the middle of the emission target, bloomed over the scene. */
    static int[] bloomed(SharedBloom.Settings settings) throws Exception {
        return frameWith((g, caps) -> {
            g.resource(GLOW, RenderGraph.Target.hdr(1, false));
            g.pass("testaddon:emit", Map.of(GLOW, WRITE), c -> {
                c.target(GLOW);
                // Clearing to black first leaves the emission zero outside the square.
                c.clear(0, 0, 0, 1, false);
                c.scissor(W / 2 - 4, H / 2 - 4, 8, 8);
                // With the scissor on, this clear fills only the 8x8 square around the centre. Its
                // red value is 8, well above the 0..1 range of an 8-bit target.
                c.clear(8, 0, 0, 1, false);
                c.scissorOff();
            });
            SharedBloom.attach(g, RenderGraph.SCENE, GLOW, 0, RenderGraph.OUTPUT, settings);
        });
    }

    @Test
    void brightEmissionBloomsAroundItInItsColourOrGrey() throws Exception {
        TestGame.fresh();
        int[] plain = TestGame.frame();
        int[] red = bloomed(SharedBloom.Settings.balanced(1, 1));
        int[] grey = bloomed(new SharedBloom.Settings(1, .5F, 1, .68F, 0, .65F, 0, .72F));
        // near sits 14 pixels right of centre, so 10 pixels past the square's right edge. corner
        // is pixel (5, 5), far from the square.
        int near = H / 2 * W + W / 2 + 14, corner = 5 * W + 5;
        assertTrue(r(red[near]) > r(plain[near]) + 20);
        // Red-only emission with balanced settings must leave green untouched.
        assertEquals(g(plain[near]), g(red[near]));
        int redRise = r(grey[near]) - r(plain[near]), greenRise = g(grey[near]) - g(plain[near]);
        // With these settings the glow lifts red and green by nearly the same amount, so it reads
        // as grey rather than red.
        assertTrue(greenRise >= 5 && Math.abs(redRise - greenRise) <= 2, redRise + " " + greenRise);
        // With either settings the bloom must not reach the corner.
        assertEquals(plain[corner], red[corner]);
        assertEquals(plain[corner], grey[corner]);
    }

    @Test
    void refusesBadSettingsAttachmentAndAliasedOutput() {
        // NaN, a fourth value of 1.1 and a last value of 0.96 are each refused.
        assertThrows(IllegalArgumentException.class, () -> new SharedBloom.Settings(Float.NaN, .5F, 1, .5F, 1, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new SharedBloom.Settings(1, .5F, 1, 1.1F, 1, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new SharedBloom.Settings(1, .5F, 1, .5F, 1, 0, 0, 0.96F));
        SharedBloom.Settings ok = SharedBloom.Settings.balanced(1, 1);
        // An attachment index of -1 is refused.
        assertEquals("Bloom attachment", assertThrows(IllegalArgumentException.class,
                () -> SharedBloom.attach(new RenderGraph.Builder(), RenderGraph.SCENE, GLOW, -1, RenderGraph.OUTPUT, ok)).getMessage());
        // Using OUTPUT as both the scene input and the output is refused.
        assertEquals("Bloom output aliases input", assertThrows(IllegalArgumentException.class,
                () -> SharedBloom.attach(new RenderGraph.Builder(), RenderGraph.OUTPUT, GLOW, 0, RenderGraph.OUTPUT, ok)).getMessage());
    }
}
