/*
 * Drives the /entropylogo commands in the shared test game and checks their chat replies. It also
 * checks that turning the logo on changes the rendered frame, both at the centre and at pixel 5,
 * where the background replaces the scene.
 */
package com.github.prinevo.cosmicentropy.client.logo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import launcher.Launcher;
import launcher.TestGame;

import org.junit.jupiter.api.Test;

class EntropyLogoFeatureTest {
    static final int CENTER = Launcher.HEIGHT / 2 * Launcher.WIDTH + Launcher.WIDTH / 2;

    @Test
    void logoCommandsShowTheProceduralEInTheFrame() throws Exception {
        TestGame.fresh();
        int[] off = TestGame.frame();
        try {
            assertEquals(List.of("[chat] Cosmic Entropy procedural logo: ON"), TestGame.run("/entropylogo on"));
            int[] on = TestGame.frame();
            assertNotEquals(off[CENTER], on[CENTER]);
            assertNotEquals(off[5], on[5], "the background replaces the scene");
            assertEquals(List.of("[chat] Procedural logo intensity: 2.5"), TestGame.run("/entropylogo intensity 2.5"));
            // Intensities below 0.1 are refused by the command's argument range.
            assertTrue(TestGame.run("/entropylogo intensity 0.05").get(0).startsWith("[error] Float must not be less than 0.1"));
            assertEquals(List.of("[chat] Procedural E: ON | intensity=2.5 | textureLogo=false"), TestGame.run("/entropylogo status"));
            // With the logo on, the pipeline statistics report 12 passes.
            assertTrue(TestGame.run("/entropyclient pipeline status").get(0).startsWith("[chat] FINAL Statistics[passes=12"));
            assertEquals(List.of("[chat] Cosmic Entropy procedural logo: OFF"), TestGame.run("/entropylogo toggle"));
            // Turning the logo off restores the centre pixel of the earlier frame.
            assertEquals(off[CENTER], TestGame.frame()[CENTER]);
        } finally {
            // Restores off and intensity 1 even when an assertion fails, so later tests see the
            // default logo state.
            TestGame.run("/entropylogo off", "/entropylogo intensity 1");
        }
    }
}
